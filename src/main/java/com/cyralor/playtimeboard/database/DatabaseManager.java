/*
 * Opens a SQLite database file in the plugin's data folder and hands out connections. Each
 * connection first gets a busy timeout, so a locked database makes callers wait instead of failing
 * at once. Tasks go through run, which executes them on one daemon worker thread when async
 * database work is on, and inline otherwise, and reports the outcome through a future. initialize
 * must be called before getConnection or run, and shutdown waits up to a minute for queued tasks.
 */
package com.cyralor.playtimeboard.database;

import com.cyralor.playtimeboard.PlaytimeBoardPlugin;
import com.cyralor.playtimeboard.config.ConfigManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class DatabaseManager {

    /**
     * SQLite waits this many milliseconds on a locked database before it returns a busy error.
     */
    private static final int BUSY_TIMEOUT_MS = 5000;
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 60L;

    private final PlaytimeBoardPlugin plugin;
    private final ConfigManager configManager;

    private String jdbcUrl;
    private ExecutorService executor;
    /**
     * Kept so getConnection can tell whether it is running on the worker itself.
     */
    private Thread worker;

    public DatabaseManager(PlaytimeBoardPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void initialize() {
        File dataFolder = this.plugin.getDataFolder();
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists, which would otherwise look like a failure.
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
            throw new IllegalStateException("Failed to create data folder " + dataFolder.getAbsolutePath());
        }

        File databaseFile = new File(dataFolder, this.configManager.settings().database().fileName());
        this.jdbcUrl = "jdbc:sqlite:" + databaseFile.getAbsolutePath();
        try {
            // Opening and closing one connection here makes a bad path or a missing driver fail at
            // startup rather than at the first query.
            getConnection().close();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to open database " + databaseFile.getAbsolutePath(), exception);
        }

        // A single-thread executor creates its thread when the first task arrives, so worker stays
        // null until then.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            this.worker = new Thread(runnable, "PlaytimeBoard-Database");
            this.worker.setDaemon(true);
            return this.worker;
        });
    }

    public Connection getConnection() throws SQLException {
        // A caller off the worker waits for an empty task to pass through the queue, so writes
        // queued before this call finish before the caller reads. The worker skips the wait,
        // because joining its own queue would block it forever.
        if (this.executor != null && !this.executor.isShutdown() && Thread.currentThread() != this.worker) {
            CompletableFuture.runAsync(() -> { }, this.executor).join();
        }
        Connection connection = DriverManager.getConnection(this.jdbcUrl);
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA busy_timeout = " + BUSY_TIMEOUT_MS);
        } catch (SQLException exception) {
            connection.close();
            throw exception;
        }
        return connection;
    }

    public CompletableFuture<Void> run(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Runnable work = () -> {
            try {
                task.run();
                future.complete(null);
            } catch (RuntimeException exception) {
                this.plugin.getLogger().log(Level.SEVERE, "Database task failed.", exception);
                future.completeExceptionally(exception);
            }
        };

        // The setting is read on every call, so after a reload later tasks switch between queued
        // and inline running. In inline mode the future is already complete when it is returned.
        if (this.configManager.settings().performance().asyncDatabase()) {
            this.executor.execute(work);
        } else {
            work.run();
        }
        return future;
    }

    public void shutdown() {
        if (this.executor == null) {
            return;
        }

        this.executor.shutdown();
        try {
            // Tasks queued before shutdown still run. This waits for them and only logs a warning
            // if they are still running after the timeout.
            if (!this.executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                this.plugin.getLogger().warning("Timed out waiting for queued database writes to finish.");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that awaitTermination cleared, so callers further up can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
