/*
 * Sends a private message from a player to a named online player after a chain of checks, each
 * answered with a configured Messages.Message text. The checks run in a fixed order: the recipient
 * is online, neither side ignores the other, neither side has messages toggled off in the SQL
 * handler, and the sender is not messaging themselves. The first failing check ends the command.
 * When the sender is blocked by an ignore or by their own toggle, their entry in the shared reply
 * map is also removed. Messages that pass every check go to Utils.sendMessage.
 */
package it.ellevio.privatemessages.commands;

import it.ellevio.privatemessages.Main;
import it.ellevio.privatemessages.configuration.ConfigHandler;
import it.ellevio.privatemessages.utils.DataStorage;
import it.ellevio.privatemessages.utils.Utils;

import java.util.Arrays;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

/**
 * Command /message
 *
 */
public class MessageCommand extends Command {
    public MessageCommand() {
        // Registers message with no permission node and the aliases w, msg, tell, whisper and t.
        super("message", null, "w", "msg", "tell", "whisper", "t");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Check if the command sender is a player
        if (!(sender instanceof ProxiedPlayer)) return;
        ProxiedPlayer p = (ProxiedPlayer) sender;
        Configuration config = ConfigHandler.getConfig();
        // Check for arguments
        if (args.length > 1) {
            // Looks up the first argument as a player name on the proxy; null means no player by
            // that name is online.
            ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
            try {
                // Check if the recipient is online
                if (target == null) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Message.PlayerNotOnline").replace("%player%", args[0])));
                    return;
                }
                DataStorage data = Main.getInstance().getDataStorage();
                // Check if the player has ignored the recipient
                if (Utils.hasIgnored(p, target)) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Message.PlayerIgnored").replace("%player%", target.getName())));
                    data.getReply().remove(p.getUniqueId());
                    return;
                }
                // Check if the player has been ignored by the recipient
                if (Utils.hasIgnored(target, p)) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Message.TargetIgnored").replace("%player%", target.getName())));
                    data.getReply().remove(p.getUniqueId());
                    return;
                }
                // Check if the player has disabled messages
                if (Main.getInstance().getSql().hasMessagesToggled(p).get()) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Message.MessagesDisabled")));
                    data.getReply().remove(p.getUniqueId());
                    return;
                }
                // Check if the recipient has disabled messages
                if (Main.getInstance().getSql().hasMessagesToggled(target).get()) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Message.TargetMessagesDisabled").replace("%player%", target.getName())));
                    return;
                }
                // Check if the player tried to send a message to themselves
                if (target == p) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Message.ErrorYourself")));
                    return;
                }
                // Everything after the name is rejoined with single spaces, so /msg Name hello
                // there sends hello there.
                String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                Utils.sendMessage(p, target, message);
                return;
            } catch (Exception e) {
                // The exception is printed, and execution then falls through to the IncorrectUsage
                // reply below.
                e.printStackTrace();
            }
        }
        // Reached with fewer than two arguments or after an exception in the checks or the send.
        p.sendMessage(Utils.createMessage(config.getString("Messages.Message.IncorrectUsage")));
    }
}
