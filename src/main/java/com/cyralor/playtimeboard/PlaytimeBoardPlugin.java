/*
 * Starts and stops the playtime board and keeps its services running on a timer. On enable it
 * builds everything in a fixed order: configuration and messages first, then the database and
 * repository schemas, then the milestone file merged with the stored milestones, then the
 * services. It fills their caches from the database before registering the command, listeners and
 * repeating sync task, and finally processes players already online. Disable cancels the timer,
 * syncs online players one last time and then shuts down the sidebar and database.
 * reloadPluginState re-reads configuration and milestones without rebuilding the playtime cache,
 * database connection or listeners.
 */
package com.cyralor.playtimeboard;

import com.cyralor.playtimeboard.command.PlaytimeCommand;
import com.cyralor.playtimeboard.config.ConfigManager;
import com.cyralor.playtimeboard.config.MessageManager;
import com.cyralor.playtimeboard.config.MilestoneFileManager;
import com.cyralor.playtimeboard.database.DatabaseManager;
import com.cyralor.playtimeboard.listener.PlayerActivityListener;
import com.cyralor.playtimeboard.listener.PlayerJoinQuitListener;
import com.cyralor.playtimeboard.model.MilestoneDefinition;
import com.cyralor.playtimeboard.model.PlayerPlaytimeRecord;
import com.cyralor.playtimeboard.repository.MilestoneRepository;
import com.cyralor.playtimeboard.repository.PlayerPlaytimeRepository;
import com.cyralor.playtimeboard.service.LeaderboardService;
import com.cyralor.playtimeboard.service.MilestoneService;
import com.cyralor.playtimeboard.service.PlayerLookupService;
import com.cyralor.playtimeboard.service.PlaytimeService;
import com.cyralor.playtimeboard.service.RewardService;
import com.cyralor.playtimeboard.service.SidebarService;
import com.cyralor.playtimeboard.util.TimeFormatter;
import com.cyralor.playtimeboard.util.TimeParser;
import com.cyralor.playtimeboard.util.VersionSupport;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class PlaytimeBoardPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private MessageManager messageManager;
    private DatabaseManager databaseManager;
    private PlayerPlaytimeRepository playerPlaytimeRepository;
    private MilestoneRepository milestoneRepository;
    private TimeFormatter timeFormatter;
    private TimeParser timeParser;
    private MilestoneFileManager milestoneFileManager;

    private LeaderboardService leaderboardService;
    private PlaytimeService playtimeService;
    private RewardService rewardService;
    private MilestoneService milestoneService;
    private PlayerLookupService playerLookupService;
    private SidebarService sidebarService;
    private VersionSupport versionSupport;

    /**
     * Handle of the repeating sync timer; scheduleSyncTask replaces it and onDisable sets it back
     * to null.
     */
    private BukkitTask syncTask;

    @Override
    public void onEnable() {
        this.configManager = new ConfigManager(this);
        // Loaded first because the database, sidebar and timer all read their values from the
        // settings it builds.
        this.configManager.load();

        this.messageManager = new MessageManager(this);
        this.messageManager.load();

        this.timeFormatter = new TimeFormatter();
        this.timeParser = new TimeParser();
        this.versionSupport = new VersionSupport(getServer().getBukkitVersion());

        this.databaseManager = new DatabaseManager(this, this.configManager);
        // The database must be open before the repositories create their schemas and before any
        // synchronous load below.
        this.databaseManager.initialize();

        this.playerPlaytimeRepository = new PlayerPlaytimeRepository(this.databaseManager);
        this.milestoneRepository = new MilestoneRepository(this.databaseManager);
        this.playerPlaytimeRepository.initializeSchema();
        this.milestoneRepository.initializeSchema();

        this.milestoneFileManager = new MilestoneFileManager(this, this.timeParser);
        // The file manager gets the milestones already stored and returns the configured list,
        // which then overwrites the stored set, so later repository reads see the merged result.
        List<MilestoneDefinition> configuredMilestones = this.milestoneFileManager.initializeAndLoad(
                this.milestoneRepository.loadAllMilestonesSync()
        );
        this.milestoneRepository.replaceMilestonesSync(configuredMilestones);

        this.leaderboardService = new LeaderboardService(this.configManager);
        this.playtimeService = new PlaytimeService(this, this.playerPlaytimeRepository, this.leaderboardService, this.configManager);
        this.rewardService = new RewardService(this.configManager, this.messageManager, this.timeFormatter);
        this.milestoneService = new MilestoneService(
                this.milestoneRepository,
                this.milestoneFileManager,
                this.rewardService,
                this.configManager,
                this.timeFormatter
        );
        this.playerLookupService = new PlayerLookupService(this.playtimeService);
        this.sidebarService = new SidebarService(
                this,
                this.configManager,
                this.playtimeService,
                this.leaderboardService,
                this.timeFormatter,
                this.versionSupport
        );

        // Caches are filled synchronously here, before any listener or command is registered, so
        // the first event or command already sees loaded data.
        this.playtimeService.loadCache(this.playerPlaytimeRepository.loadAllSync());
        this.milestoneService.loadCache(
                this.milestoneRepository.loadAllMilestonesSync(),
                this.milestoneRepository.loadAllProgressSync()
        );

        PlaytimeCommand command = new PlaytimeCommand(
                this,
                this.configManager,
                this.messageManager,
                this.playtimeService,
                this.leaderboardService,
                this.sidebarService,
                this.milestoneService,
                this.playerLookupService,
                this.timeParser,
                this.timeFormatter
        );

        PluginCommand pluginCommand = getCommand("playtime");
        // getCommand returns null when the command is not declared in plugin.yml; throwing here
        // stops the enable instead of running without a command.
        if (pluginCommand == null) {
            throw new IllegalStateException("Command /playtime is missing from plugin.yml");
        }
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);

        Bukkit.getPluginManager().registerEvents(
                new PlayerJoinQuitListener(this.playtimeService, this.milestoneService, this.sidebarService),
                this
        );
        Bukkit.getPluginManager().registerEvents(new PlayerActivityListener(this.playtimeService), this);

        // The timer's first run waits one full interval, so the loop below handles online players
        // immediately.
        scheduleSyncTask();

        // Covers players who were already online when the plugin enabled, such as after a reload,
        // since no join event fires for them: mark active, sync, check milestones with the synced
        // active ticks, then show the sidebar.
        for (Player player : Bukkit.getOnlinePlayers()) {
            this.playtimeService.markPlayerActive(player);
            PlayerPlaytimeRecord record = this.playtimeService.syncOnlinePlayer(player);
            this.milestoneService.evaluatePlayer(player, record.activeTicks());
            this.sidebarService.applyIfEnabled(player);
        }
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because enabling may have stopped partway, leaving later
        // fields unassigned.
        if (this.syncTask != null) {
            this.syncTask.cancel();
            this.syncTask = null;
        }

        if (this.playtimeService != null) {
            // Final sync runs before the sidebar and database shut down so each online player's
            // last playtime is written while storage is still open.
            for (Player player : Bukkit.getOnlinePlayers()) {
                this.playtimeService.syncOnlinePlayer(player);
            }
        }

        if (this.sidebarService != null) {
            this.sidebarService.shutdown();
        }

        if (this.databaseManager != null) {
            this.databaseManager.shutdown();
        }
    }

    /**
     * Re-reads config, messages and milestones and rebuilds the milestone cache; the playtime
     * cache, database file and listeners stay as they are.
     */
    public void reloadPluginState() {
        this.configManager.load();
        this.messageManager.load();

        List<MilestoneDefinition> configuredMilestones = this.milestoneFileManager.initializeAndLoad(
                this.milestoneRepository.loadAllMilestonesSync()
        );
        this.milestoneRepository.replaceMilestonesSync(configuredMilestones);
        this.milestoneService.loadCache(
                this.milestoneRepository.loadAllMilestonesSync(),
                this.milestoneRepository.loadAllProgressSync()
        );

        // Rescheduled so a changed update interval takes effect; views are reset before the
        // refresh so sidebars are redrawn under the new settings.
        scheduleSyncTask();
        this.sidebarService.resetViews();
        this.sidebarService.refreshAll();
    }

    private void scheduleSyncTask() {
        // The previous timer is cancelled first so reloading never leaves two sync timers running.
        if (this.syncTask != null) {
            this.syncTask.cancel();
        }

        // Periodically syncs online playtime, evaluates milestones and refreshes sidebars on change.
        long ticks = this.configManager.settings().sidebar().updateIntervalTicks();
        this.syncTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // While the plugin is disabled in config, sidebars are still refreshed each run but no
            // playtime is synced and no milestones are checked.
            if (!this.configManager.settings().general().enabled()) {
                this.sidebarService.refreshAll();
                return;
            }

            boolean changed = this.playtimeService.syncOnlinePlayers(Bukkit.getOnlinePlayers());
            // Milestones are checked for every online player that has a cached record, whether or
            // not anything changed this run.
            for (Player player : Bukkit.getOnlinePlayers()) {
                this.playtimeService.getRecord(player.getUniqueId())
                        .ifPresent(record -> this.milestoneService.evaluatePlayer(player, record.activeTicks()));
            }

            // Sidebars are redrawn only when the sync reported a change, which avoids scoreboard
            // updates on idle runs.
            if (changed) {
                this.sidebarService.refreshAll();
            }
        }, ticks, ticks);
    }
}
