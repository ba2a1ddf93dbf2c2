/*
 * Wraps a ByteBuffer as a ByteStreamWriter whose length is the buffer's remaining bytes at
 * construction. writeTo copies those bytes straight from the backing array when there is one,
 * otherwise through a channel over the target's output stream.
 */
package com.fenretec.inviteme.libs.postgresql.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public class ByteBufferByteStreamWriter implements ByteStreamWriter {

  private final ByteBuffer buf;
  private final int length;

  public ByteBufferByteStreamWriter(ByteBuffer buf) {
    this.buf = buf;
    this.length = buf.remaining();
  }

  @Override
  public int getLength() {
    return length;
  }

  @Override
  public void writeTo(ByteStreamTarget target) throws IOException {
    if (buf.hasArray()) {
      // The array path leaves the buffer's position unchanged, while the channel path advances it.
      target.getOutputStream().write(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
    } else {
      try (WritableByteChannel c = Channels.newChannel(target.getOutputStream())) {
        c.write(buf);
      }
    }
  }
}
