package com.fenretec.inviteme.libs.postgresql.util;

import java.sql.SQLException;

/**
 * If an object implements this interface, then the PostgreSQL JDBC driver is able to send that
 * object directly to the database server using PostgreSQL's binary wire format.
 */
public interface PGBinaryObject {
  public void setByteValue(byte[] value, int offset) throws SQLException;
  public int lengthInBytes();
  /**
   * Each method takes an offset into the given array, so the bytes need not start at index zero.
   */
  public void toBytes(byte[] bytes, int offset);
}
