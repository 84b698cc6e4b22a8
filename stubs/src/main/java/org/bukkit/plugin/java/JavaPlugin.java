// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;

    /** Called by the server before onEnable, with what plugin.yml names. */
    public final void init(Server server, String name, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        // This is a plain named logger, where Bukkit gives a PluginLogger that prefixes each
        // message with the plugin name.
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return this.name;
    }

    public Server getServer() {
        return this.server;
    }

    public File getDataFolder() {
        return this.dataFolder;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = this.server.getPluginCommand(name);
        // Unlike Bukkit, this neither lower-cases the name nor retries under the plugin-prefixed
        // name, so only an exact match owned by this plugin is returned.
        return command != null && command.getPlugin() == this ? command : null;
    }

    public InputStream getResource(String filename) {
        try {
            URL url = this.classLoader.getResource(filename);
            return url == null ? null : url.openStream();
        } catch (IOException exception) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(this.dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (target.exists() && !replace) {
                this.logger.warning("Could not save " + target.getName() + " to " + target + " because it already exists.");
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            this.logger.severe("Could not save " + target.getName() + " to " + target + ": " + exception);
        }
    }
}
