/*
 * Starts the plugin on the proxy. onEnable prepares the config, builds the shared DataStorage and
 * SQLManager, and registers the five commands and the join listener. onDisable hands shutdown to
 * the SQLManager. Other classes reach these shared objects through getInstance, getSql and
 * getDataStorage.
 */
package it.ellevio.privatemessages;

import it.ellevio.privatemessages.commands.IgnoreCommand;
import it.ellevio.privatemessages.commands.MessageCommand;
import it.ellevio.privatemessages.commands.ReplyCommand;
import it.ellevio.privatemessages.commands.SocialSpyCommand;
import it.ellevio.privatemessages.commands.ToggleMessageCommand;
import it.ellevio.privatemessages.configuration.ConfigHandler;
import it.ellevio.privatemessages.listeners.PlayerJoinListener;
import it.ellevio.privatemessages.sql.SQLManager;
import it.ellevio.privatemessages.utils.DataStorage;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class Main extends Plugin {

    /**
     * Set at the start of onEnable and null before it, so getInstance only works once the proxy
     * has enabled the plugin.
     */
    private static Main instance;
    private SQLManager sql;
    private DataStorage dataStorage;

    @Override
    public void onEnable() {
        // Comes first so that anything built below may already call getInstance.
        instance = this;
        // Must run before the SQLManager, since the database settings come from
        // ConfigHandler.getConfig, which ConnectionPoolManager reads when it opens its pool.
        ConfigHandler.checkConfig();
        // ReplyCommand reads the DataStorage when it is constructed, so it exists first.
        dataStorage = new DataStorage();
        sql = new SQLManager(this);
        PluginManager pluginManager = getProxy().getPluginManager();
        pluginManager.registerCommand(this, new MessageCommand());
        pluginManager.registerCommand(this, new ReplyCommand());
        pluginManager.registerCommand(this, new IgnoreCommand());
        pluginManager.registerCommand(this, new SocialSpyCommand());
        pluginManager.registerCommand(this, new ToggleMessageCommand());
        pluginManager.registerListener(this, new PlayerJoinListener());
    }

    @Override
    public void onDisable() {
        getSql().onDisable();
    }

    public static Main getInstance() {
        return instance;
    }

    public SQLManager getSql() {
        return sql;
    }

    public DataStorage getDataStorage() {
        return dataStorage;
    }
}
