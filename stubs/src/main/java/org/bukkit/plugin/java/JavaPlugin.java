// Stand-in for Bukkit's JavaPlugin: a plug-in's description, data folder, config.yml and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File configFile;
    private FileConfiguration config;
    private Logger logger;

    /** Called by the server that loads the plug-in, before it is enabled. */
    public void init(Server server, PluginDescriptionFile description, File dataFolder, PrintStream out) {
        this.server = server;
        this.description = description;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new Logger(description.getName(), null) {
            // Prints only the name and message, dropping the level and any exception Bukkit would
            // show.
            @Override
            public void log(LogRecord record) { out.println("[" + getName() + "] " + record.getMessage()); }
        };
    }

    public void onEnable() {}
    public void onDisable() {}

    public Server getServer()                     { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public Logger getLogger()                     { return logger; }
    public Command getCommand(String name)        { return server.getPluginCommand(name); }

    public FileConfiguration getConfig() {
        try {
            if (config == null) config = FileConfiguration.load(configFile);
            return config;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            // Throws where Bukkit logs the failure and carries on.
            throw new UncheckedIOException(e);
        }
    }

    /** Copies the jar's config.yml into the data folder, unless one is there already. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(configFile.getParentFile().toPath());
            // With no config.yml in the jar, Files.copy throws NullPointerException; Bukkit throws
            // IllegalArgumentException.
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
