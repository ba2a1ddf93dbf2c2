package com.fenretec.inviteme.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Pooled JDBC connections to one database, built from a dialect and connection settings. The pool
 * starts inside the constructor.
 */
public class HikariConnectionPool {

    private final HikariDataSource dataSource;
    private final SqlDialect dialect;

    public HikariConnectionPool(SqlDialect dialect, String host, int port, String database, String username, String password, int poolSize) {
        this.dialect = dialect;

        String url = dialect.urlPrefix() + host + ":" + port + "/" + database + dialect.urlSuffix();

        HikariConfig cfg = new HikariConfig();
        cfg.setJdbcUrl(url);
        cfg.setDriverClassName(dialect.driverClass());
        cfg.setUsername(username);
        cfg.setPassword(password);
        cfg.setMaximumPoolSize(poolSize);
        cfg.setMinimumIdle(2);
        // Values are in milliseconds: wait up to 30 s for a connection, retire idle connections
        // after 10 min, and replace every connection after 30 min.
        cfg.setConnectionTimeout(30_000);
        cfg.setIdleTimeout(600_000);
        cfg.setMaxLifetime(1_800_000);
        cfg.setPoolName("InviteMe-Pool");
        // fail fast: if the pool can't acquire a connection within 10 s, surface the error
        cfg.setInitializationFailTimeout(10_000);

        // Raise the relocated Hikari logger to WARN through Log4j, looked up reflectively
        // so the plugin still starts when Log4j is missing or incompatible.
        try {
            Class<?> configurator = Class.forName("org.apache.logging.log4j.core.config.Configurator");
            Class<?> level = Class.forName("org.apache.logging.log4j.Level");
            configurator.getMethod("setLevel", String.class, level)
                    .invoke(null, "com.fenretec.inviteme.libs.hikari",
                            level.getField("WARN").get(null));
        } catch (Throwable ignored) {
            // Log4j API not present or incompatible version — safe to skip
        }

        // The logger level is set before this line so the pool's own startup messages are already
        // held at WARN. An unreachable database fails here, not at the first query.
        dataSource = new HikariDataSource(cfg);
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public SqlDialect getDialect() {
        return dialect;
    }

    public boolean isRunning() {
        return dataSource != null && !dataSource.isClosed();
    }

    /**
     * Point-in-time live connection-pool stats, sourced from the HikariCP MXBean.
     *
     * @param active  connections currently checked out
     * @param idle    connections sitting idle in the pool
     * @param total   total connections in the pool
     * @param waiting threads waiting for a connection
     * @param max     configured {@code maximumPoolSize}
     */
    public record Stats(int active, int idle, int total, int waiting, int max) {}

    /**
     * Current pool stats, or {@code null} when the pool is closed or its MXBean is not yet available.
     */
    public Stats stats() {
        if (!isRunning()) return null;
        HikariPoolMXBean bean = dataSource.getHikariPoolMXBean();
        if (bean == null) return null;
        return new Stats(
                bean.getActiveConnections(),
                bean.getIdleConnections(),
                bean.getTotalConnections(),
                bean.getThreadsAwaitingConnection(),
                dataSource.getMaximumPoolSize());
    }

    public void close() {
        // Once closed, further calls do nothing.
        if (isRunning()) {
            dataSource.close();
        }
    }
}
