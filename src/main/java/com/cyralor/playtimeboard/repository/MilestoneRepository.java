package com.cyralor.playtimeboard.repository;

import com.cyralor.playtimeboard.database.DatabaseManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyralor.playtimeboard.model.MilestoneDefinition;
import com.cyralor.playtimeboard.model.PlayerMilestoneProgress;
import com.cyralor.playtimeboard.model.RewardCommand;
import com.cyralor.playtimeboard.util.ItemStackSerialization;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.inventory.ItemStack;

public final class MilestoneRepository {
    /**
     * One shared Gson instance handles writing the command lists in saveMilestoneSync and reading
     * them in mapMilestone.
     */
    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic element type. Parsing with a raw List would give Gson's
     * generic map objects instead of RewardCommand records.
     */
    private static final Type REWARD_COMMAND_LIST_TYPE = new TypeToken<List<RewardCommand>>() {
    }.getType();

    private final DatabaseManager databaseManager;

    public MilestoneRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void initializeSchema() {
        try (Connection connection = databaseManager.getConnection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS milestones (
                        id TEXT PRIMARY KEY,
                        threshold_ticks INTEGER NOT NULL,
                        enabled INTEGER NOT NULL DEFAULT 1,
                        repeatable INTEGER NOT NULL DEFAULT 0,
                        reward_item_yaml TEXT NULL,
                        reward_commands_json TEXT NULL,
                        player_message TEXT NULL,
                        broadcast_message TEXT NULL
                    )
                    """
            );
            // The composite primary key allows one row per player per milestone. The ON CONFLICT
            // upsert in saveProgressSync depends on it.
            statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS player_milestones (
                        uuid TEXT NOT NULL,
                        milestone_id TEXT NOT NULL,
                        claim_count INTEGER NOT NULL DEFAULT 0,
                        last_claim_epoch_ms INTEGER NULL,
                        PRIMARY KEY (uuid, milestone_id)
                    )
                    """
            );
            // The index columns match the ORDER BY in loadAllMilestonesSync.
            statement.executeUpdate(
                    """
                    CREATE INDEX IF NOT EXISTS idx_milestones_threshold
                    ON milestones(threshold_ticks ASC, id COLLATE NOCASE ASC)
                    """
            );
            // New tables already get these columns from the CREATE above. ensureColumn adds them
            // only to an existing milestones table that lacks them, so these calls must follow the
            // CREATE statements.
            ensureColumn(connection, "milestones", "player_message", "TEXT NULL");
            ensureColumn(connection, "milestones", "broadcast_message", "TEXT NULL");
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to initialize milestone tables.", exception);
        }
    }

    /**
     * Returns a new mutable list ordered by threshold ascending, then by id ignoring case.
     * Thresholds 72000 "b", 72000 "A" and 36000 "z" load as z, A, b. An empty table gives an empty
     * list.
     */
    public List<MilestoneDefinition> loadAllMilestonesSync() {
        List<MilestoneDefinition> milestones = new ArrayList<>();
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     """
                     SELECT id, threshold_ticks, enabled, repeatable, reward_item_yaml, reward_commands_json, player_message, broadcast_message
                     FROM milestones
                     ORDER BY threshold_ticks ASC, id COLLATE NOCASE ASC
                     """
             );
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                milestones.add(mapMilestone(resultSet));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to load milestones.", exception);
        }
        return milestones;
    }

    /**
     * Reads every progress row for every player in no guaranteed order.
     */
    public List<PlayerMilestoneProgress> loadAllProgressSync() {
        List<PlayerMilestoneProgress> progressEntries = new ArrayList<>();
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     """
                     SELECT uuid, milestone_id, claim_count, last_claim_epoch_ms
                     FROM player_milestones
                     """
             );
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // getObject is checked first because getLong returns 0 for SQL NULL. Without the
                // check, a row with no claim time could not be told apart from a claim stored at
                // epoch 0.
                progressEntries.add(new PlayerMilestoneProgress(
                        UUID.fromString(resultSet.getString("uuid")),
                        resultSet.getString("milestone_id"),
                        resultSet.getInt("claim_count"),
                        resultSet.getObject("last_claim_epoch_ms") == null ? null : resultSet.getLong("last_claim_epoch_ms")
                ));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to load player milestone progress.", exception);
        }
        return progressEntries;
    }

    public CompletableFuture<Void> saveMilestoneAsync(MilestoneDefinition milestoneDefinition) {
        return databaseManager.run(() -> saveMilestoneSync(milestoneDefinition));
    }

    /**
     * Makes the stored milestones match the given list. Each definition is upserted, then every
     * stored milestone whose id is absent from the list is deleted together with its progress
     * rows. An empty list deletes all milestones and all progress. When an id appears twice, the
     * later entry wins because both upserts hit the same row. Every save and delete runs as a
     * separate call, so a failure partway through keeps the writes already done.
     */
    public void replaceMilestonesSync(List<MilestoneDefinition> milestoneDefinitions) {
        Set<String> targetIds = new HashSet<>();
        for (MilestoneDefinition milestoneDefinition : milestoneDefinitions) {
            targetIds.add(milestoneDefinition.id());
            saveMilestoneSync(milestoneDefinition);
        }

        // Reloading after the saves returns both the new and the old rows. Only ids missing from
        // targetIds are removed.
        for (MilestoneDefinition existingMilestone : loadAllMilestonesSync()) {
            if (!targetIds.contains(existingMilestone.id())) {
                deleteMilestoneSync(existingMilestone.id());
                deleteMilestoneProgressSync(existingMilestone.id());
            }
        }
    }

    /**
     * Upsert keyed by id. On conflict, every other column is overwritten with this definition's
     * values.
     */
    public void saveMilestoneSync(MilestoneDefinition milestoneDefinition) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     """
                     INSERT INTO milestones (
                         id, threshold_ticks, enabled, repeatable, reward_item_yaml, reward_commands_json, player_message, broadcast_message
                     ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                     ON CONFLICT(id) DO UPDATE SET
                         threshold_ticks = excluded.threshold_ticks,
                         enabled = excluded.enabled,
                         repeatable = excluded.repeatable,
                         reward_item_yaml = excluded.reward_item_yaml,
                         reward_commands_json = excluded.reward_commands_json,
                         player_message = excluded.player_message,
                         broadcast_message = excluded.broadcast_message
                     """
             )) {
            statement.setString(1, milestoneDefinition.id());
            statement.setLong(2, milestoneDefinition.thresholdTicks());
            // Booleans are stored as 1 or 0. mapMilestone reads only 1 as true.
            statement.setInt(3, milestoneDefinition.enabled() ? 1 : 0);
            statement.setInt(4, milestoneDefinition.repeatable() ? 1 : 0);
            statement.setString(5, ItemStackSerialization.serializeList(milestoneDefinition.rewardItems()));
            // An empty command list is written as the JSON text "[]", not as SQL NULL.
            statement.setString(6, GSON.toJson(milestoneDefinition.rewardCommands()));
            statement.setString(7, milestoneDefinition.playerMessage());
            statement.setString(8, milestoneDefinition.broadcastMessage());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to save milestone " + milestoneDefinition.id(), exception);
        }
    }

    /**
     * The definition is deleted first, then its progress rows, inside one run task. If the first
     * delete throws, the second does not run.
     */
    public CompletableFuture<Void> deleteMilestoneAsync(String milestoneId) {
        return databaseManager.run(() -> {
            deleteMilestoneSync(milestoneId);
            deleteMilestoneProgressSync(milestoneId);
        });
    }

    public CompletableFuture<Void> saveProgressAsync(PlayerMilestoneProgress progress) {
        return databaseManager.run(() -> saveProgressSync(progress));
    }

    public CompletableFuture<Void> resetProgressAsync(UUID uuid, String milestoneId) {
        return databaseManager.run(() -> resetProgressSync(uuid, milestoneId));
    }

    public CompletableFuture<Void> resetAllProgressAsync(UUID uuid) {
        return databaseManager.run(() -> resetAllProgressSync(uuid));
    }

    /**
     * Upsert on the (uuid, milestone_id) key, replacing the claim count and the last claim time.
     */
    private void saveProgressSync(PlayerMilestoneProgress progress) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     """
                     INSERT INTO player_milestones (uuid, milestone_id, claim_count, last_claim_epoch_ms)
                     VALUES (?, ?, ?, ?)
                     ON CONFLICT(uuid, milestone_id) DO UPDATE SET
                         claim_count = excluded.claim_count,
                         last_claim_epoch_ms = excluded.last_claim_epoch_ms
                     """
             )) {
            statement.setString(1, progress.uuid().toString());
            statement.setString(2, progress.milestoneId());
            statement.setInt(3, progress.claimCount());
            // A null time is bound with setObject so the column stores SQL NULL rather than 0.
            // loadAllProgressSync then reads it back as null.
            if (progress.lastClaimEpochMs() == null) {
                statement.setObject(4, null);
            } else {
                statement.setLong(4, progress.lastClaimEpochMs());
            }
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to save milestone progress for " + progress.uuid() + " and " + progress.milestoneId(), exception);
        }
    }

    private void deleteMilestoneSync(String milestoneId) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM milestones WHERE id = ?")) {
            statement.setString(1, milestoneId);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to delete milestone " + milestoneId, exception);
        }
    }

    /**
     * Matches progress rows of all players for this milestone.
     */
    private void deleteMilestoneProgressSync(String milestoneId) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM player_milestones WHERE milestone_id = ?")) {
            statement.setString(1, milestoneId);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to delete milestone progress for " + milestoneId, exception);
        }
    }

    /**
     * Removes the row instead of writing a zero count, so afterward loadAllProgressSync returns no
     * entry for this pair. Deleting a row that does not exist is not an error.
     */
    private void resetProgressSync(UUID uuid, String milestoneId) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM player_milestones WHERE uuid = ? AND milestone_id = ?"
             )) {
            statement.setString(1, uuid.toString());
            statement.setString(2, milestoneId);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to reset milestone progress for " + uuid + " and " + milestoneId, exception);
        }
    }

    /**
     * Removes this player's progress rows for every milestone.
     */
    private void resetAllProgressSync(UUID uuid) {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM player_milestones WHERE uuid = ?"
             )) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to reset all milestone progress for " + uuid, exception);
        }
    }

    /**
     * Builds a definition from the current row. The constructor then clones the items, drops air
     * stacks and copies the command list.
     */
    private MilestoneDefinition mapMilestone(ResultSet resultSet) throws SQLException {
        List<ItemStack> rewardItems = ItemStackSerialization.deserializeList(resultSet.getString("reward_item_yaml"));
        String commandsJson = resultSet.getString("reward_commands_json");
        List<RewardCommand> rewardCommands;
        // A null or blank command column gives an empty list.
        if (commandsJson == null || commandsJson.isBlank()) {
            rewardCommands = List.of();
        } else {
            List<RewardCommand> parsedCommands = GSON.fromJson(commandsJson, REWARD_COMMAND_LIST_TYPE);
            // When Gson yields null, the list is treated as empty. List.copyOf makes the list
            // unmodifiable and throws if any parsed element is null.
            rewardCommands = parsedCommands == null ? List.of() : List.copyOf(parsedCommands);
        }

        return new MilestoneDefinition(
                resultSet.getString("id"),
                resultSet.getLong("threshold_ticks"),
                resultSet.getInt("enabled") == 1,
                resultSet.getInt("repeatable") == 1,
                rewardItems,
                rewardCommands,
                resultSet.getString("player_message"),
                resultSet.getString("broadcast_message")
        );
    }

    /**
     * Adds a column only when the table has none with that name.
     */
    private void ensureColumn(
            Connection connection,
            String tableName,
            String columnName,
            String definition
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("PRAGMA table_info(" + tableName + ")");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // The comparison ignores case, so "Player_Message" counts as already present.
                if (columnName.equalsIgnoreCase(resultSet.getString("name"))) {
                    return;
                }
            }
        }

        // Reached only when no column matched. It runs on the caller's connection inside
        // initializeSchema.
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + definition);
        }
    }
}
