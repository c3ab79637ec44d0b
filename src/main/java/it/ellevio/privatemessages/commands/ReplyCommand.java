package it.ellevio.privatemessages.commands;

import it.ellevio.privatemessages.Main;
import it.ellevio.privatemessages.configuration.ConfigHandler;
import it.ellevio.privatemessages.utils.DataStorage;
import it.ellevio.privatemessages.utils.Utils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

/**
 * Command /reply
 *
 */
public class ReplyCommand extends Command {
    /**
     * Read once at construction, so Main's DataStorage must exist before this command is created.
     */
    private final DataStorage data = Main.getInstance().getDataStorage();

    public ReplyCommand() {
        // /reply with aliases r and re.
        super("reply", null, "r", "re");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Check if the command sender is a player
        if (!(sender instanceof ProxiedPlayer)) return;
        Configuration config = ConfigHandler.getConfig();
        ProxiedPlayer p = (ProxiedPlayer) sender;
        // Check for arguments
        if (args.length > 0) {
            try {
                // Check if the player is in a conversation
                if (!data.getReply().containsKey(p.getUniqueId())) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Reply.NotInConversation")));
                    return;
                }
                // Get the recipient
                ProxiedPlayer target = ProxyServer.getInstance().getPlayer(data.getReply().get(p.getUniqueId()));
                // Check if the recipient is online
                if (target == null) {
                    // The entry is kept while the partner is offline, so /reply reaches them again
                    // once the same UUID is online.
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Reply.PlayerNotOnline")));
                    return;
                }
                // Check if the player has ignored the recipient
                if (Utils.hasIgnored(p, target)) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Reply.PlayerIgnored").replace("%player%", target.getName())));
                    // As in /message, a blocked reply clears the conversation, except when only
                    // the recipient has messages disabled.
                    data.getReply().remove(p.getUniqueId());
                    return;
                }
                // Check if the player has been ignored by the recipient
                if (Utils.hasIgnored(target, p)) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Reply.TargetIgnored").replace("%player%", target.getName())));
                    data.getReply().remove(p.getUniqueId());
                    return;
                }
                // Check if the player has disabled private messages
                if (Main.getInstance().getSql().hasMessagesToggled(p).get()) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Reply.MessagesDisabled")));
                    data.getReply().remove(p.getUniqueId());
                    return;
                }
                // Check if the recipient has disabled private messages
                if (Main.getInstance().getSql().hasMessagesToggled(target).get()) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Reply.TargetMessagesDisabled").replace("%player%", target.getName())));
                    return;
                }
                // Unlike /message, every argument is message text, since the recipient comes from
                // the reply map.
                String message = String.join(" ", args);
                Utils.sendMessage(p, target, message);
                return;
            } catch (Exception e) {
                // Errors are printed and then fall through to the IncorrectUsage message.
                e.printStackTrace();
            }
        }
        p.sendMessage(Utils.createMessage(config.getString("Messages.Reply.IncorrectUsage")));
    }
}
