package it.ellevio.privatemessages.configuration;

import com.google.common.io.ByteStreams;

import it.ellevio.privatemessages.Main;
import it.ellevio.privatemessages.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ConfigHandler {

    private static File configFile;
    private static Configuration config;

    //This method checks if the config file exists.
    //If not, a new one will be created.
    public static void checkConfig() {
        if (!Main.getInstance().getDataFolder().exists()) {
            //If the folder doesn't exist, it will be created.
            //(It will be created also if the path is written like this: 'folder/anotherfolder/').
            Main.getInstance().getDataFolder().mkdirs();
        }
        // The file lives in the plugin data folder, which is created above so that the
        // FileOutputStream has a parent directory to write into.
        configFile = new File(Main.getInstance().getDataFolder(), "config.yml");
        // An existing config.yml is never overwritten, so edits survive restarts; only a missing
        // file is copied from the resource bundled in the jar.
        if (!configFile.exists()) {
            try {
                //If the file doesn't exist, it will be created in the plugin folder.
                try (InputStream in = Main.getInstance().getResourceAsStream("config.yml"); OutputStream os = new FileOutputStream(configFile)) {
                    ByteStreams.copy(in, os);
                    Main.getInstance().getLogger().info(Utils.colorize("&aThe 'config.yml' was created successfully."));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This runs whether or not the copy succeeded. If loading fails, config keeps its
        // previous value, which is null on the first call.
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            e.printStackTrace();
            Main.getInstance().getLogger().info(Utils.colorize("&cUnable to reload the file 'config.yml'."));
        }
    }

    //Save the new config
    public static void saveConfig() {
        try {
            // This writes the in-memory configuration back to config.yml; it does not read the
            // file again.
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
        } catch (IOException e) {
            e.printStackTrace();
            Main.getInstance().getLogger().info(Utils.colorize("&cUnable to reload the file 'config.yml'."));
        }
    }

    //Get the Configuration.
    public static Configuration getConfig() {
        // This is null until checkConfig has loaded the file at least once.
        return config;
    }
}
