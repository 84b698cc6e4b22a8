/*
 * Keeps one row per player in a players table: name, total and active ticks, last sync time and
 * two display toggles. initializeSchema creates the table, adds active_ticks and board_enabled
 * when an existing table lacks them, backfills active ticks and builds a sorting index; it must
 * run before any load or save. loadAllSync turns every row into a record through mapRecord.
 * upsertSync writes a whole record back, and upsertAsync hands that same write to
 * databaseManager.run.
 */
package com.cyralor.playtimeboard.repository;

import com.cyralor.playtimeboard.database.DatabaseManager;
import com.cyralor.playtimeboard.model.PlayerPlaytimeRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class PlayerPlaytimeRepository {
    private final DatabaseManager databaseManager;

    public PlayerPlaytimeRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void initializeSchema() {
        try (Connection connection = databaseManager.getConnection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS players (
                        uuid TEXT PRIMARY KEY,
                        last_known_name TEXT NOT NULL,
                        total_ticks INTEGER NOT NULL,
                        active_ticks INTEGER NOT NULL DEFAULT 0,
                        last_sync_epoch_ms INTEGER NOT NULL,
                        sidebar_enabled INTEGER NOT NULL DEFAULT 1,
                        board_enabled INTEGER NOT NULL DEFAULT 1
                    )
                    """
            );
            // ensureColumn returns true only when it had to add the column, so the backfill below
            // runs just once.
            boolean addedActiveTicks = ensureColumn(connection, "players", "active_ticks", "INTEGER NOT NULL DEFAULT 0");
            if (addedActiveTicks) {
                // A newly added active_ticks column defaults to 0, which would make afkTicks equal
                // the whole total. A row with 72000 total ticks would show 72000 AFK ticks.
                // Copying total_ticks into active_ticks makes that row show 0 AFK ticks instead.
                statement.executeUpdate("UPDATE players SET active_ticks = total_ticks");
            }
            ensureColumn(connection, "players", "board_enabled", "INTEGER NOT NULL DEFAULT 1");
            // The index orders rows by active ticks descending, then total ticks descending,
            // newest sync first, then name ignoring case. It is created after ensureColumn because
            // it refers to active_ticks, which may not exist before that call.
            statement.executeUpdate(
                    """
                    CREATE INDEX IF NOT EXISTS idx_players_leaderboard
                    ON players(active_ticks DESC, total_ticks DESC, last_sync_epoch_ms DESC, last_known_name COLLATE NOCASE ASC)
                    """
            );
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to initialize players table.", exception);
        }
    }

    /**
     * Returns every stored record in no guaranteed order. An empty table gives an empty list.
     */
    public List<PlayerPlaytimeRecord> loadAllSync() {
        List<PlayerPlaytimeRecord> records = new ArrayList<>();
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     """
                     SELECT uuid, last_known_name, total_ticks, active_ticks, last_sync_epoch_ms, sidebar_enabled, board_enabled
                     FROM players
                     """
             );
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                records.add(mapRecord(resultSet));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to load cached player playtime records.", exception);
        }
        return records;
    }

    public CompletableFuture<Void> upsertAsync(PlayerPlaytimeRecord record) {
        return databaseManager.run(() -> upsertSync(record));
    }

    /**
     * Upsert keyed by uuid that overwrites every column, so the caller must pass the full current
     * record, not a partial update.
     */
    public void upsertSync(PlayerPlaytimeRecord record) {

        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     """
                     INSERT INTO players (uuid, last_known_name, total_ticks, active_ticks, last_sync_epoch_ms, sidebar_enabled, board_enabled)
                     VALUES (?, ?, ?, ?, ?, ?, ?)
                     ON CONFLICT(uuid) DO UPDATE SET
                         last_known_name = excluded.last_known_name,
                         total_ticks = excluded.total_ticks,
                         active_ticks = excluded.active_ticks,
                         last_sync_epoch_ms = excluded.last_sync_epoch_ms,
                         sidebar_enabled = excluded.sidebar_enabled,
                         board_enabled = excluded.board_enabled
                     """
             )) {
            statement.setString(1, record.uuid().toString());
            statement.setString(2, record.lastKnownName());
            statement.setLong(3, record.totalTicks());
            statement.setLong(4, record.activeTicks());
            statement.setLong(5, record.lastSyncEpochMs());
            statement.setInt(6, record.sidebarEnabled() ? 1 : 0);
            statement.setInt(7, record.boardEnabled() ? 1 : 0);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to save playtime record for " + record.uuid(), exception);
        }
    }

    /**
     * Toggle columns are read as true only when they hold 1, which matches the 1 or 0 written by
     * upsertSync.
     */
    private PlayerPlaytimeRecord mapRecord(ResultSet resultSet) throws SQLException {
        return new PlayerPlaytimeRecord(
                UUID.fromString(resultSet.getString("uuid")),
                resultSet.getString("last_known_name"),
                resultSet.getLong("total_ticks"),
                resultSet.getLong("active_ticks"),
                resultSet.getLong("last_sync_epoch_ms"),
                resultSet.getInt("sidebar_enabled") == 1,
                resultSet.getInt("board_enabled") == 1
        );
    }

    private boolean ensureColumn(Connection connection, String tableName, String columnName, String definition) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("PRAGMA table_info(" + tableName + ")");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                if (columnName.equalsIgnoreCase(resultSet.getString("name"))) {
                    return false;
                }
            }
        }

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + definition);
        }
        return true;
    }
}
