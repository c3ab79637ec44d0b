package it.ellevio.privatemessages.commands;

import it.ellevio.privatemessages.Main;
import it.ellevio.privatemessages.configuration.ConfigHandler;
import it.ellevio.privatemessages.utils.Utils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

/**
 * Command /socialspy
 *
 */
public class SocialSpyCommand extends Command {
    public SocialSpyCommand() {
        // No alias and no command-level permission. Access is checked against the configured node
        // below.
        super("socialspy");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Check if the command sender is a player
        if (!(sender instanceof ProxiedPlayer)) return;
        ProxiedPlayer p = (ProxiedPlayer) sender;
        Configuration config = ConfigHandler.getConfig();
        // Check for permission
        if (!p.hasPermission(ConfigHandler.getConfig().getString("StaffPermission"))) {
            p.sendMessage(Utils.createMessage(config.getString("Messages.NoPermission")));
            return;
        }
        try {
            // Check if the player has socialspy on
            if (Main.getInstance().getSql().hasSocialSpy(p).get()) {
                // socialspy is on, toggle off and update database
                Main.getInstance().getSql().updateSocialSpy(p, false);
                p.sendMessage(Utils.createMessage(config.getString("Messages.SocialSpy.ToggledOff")));
            } else {
                // socialspy is off, toggle on and update database
                Main.getInstance().getSql().updateSocialSpy(p, true);
                p.sendMessage(Utils.createMessage(config.getString("Messages.SocialSpy.ToggledOn")));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
