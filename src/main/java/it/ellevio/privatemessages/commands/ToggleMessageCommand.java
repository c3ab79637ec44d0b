/*
 * Flips the sender's private-message toggle. It reads the current state through the SQL handler,
 * stores the opposite value with updateToggled and confirms with fixed colored text rather than a
 * configured message. Console senders are ignored, and errors are only printed.
 */
package it.ellevio.privatemessages.commands;

import it.ellevio.privatemessages.Main;
import it.ellevio.privatemessages.utils.Utils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ToggleMessageCommand extends Command {
    public ToggleMessageCommand() {
        super("togglemessage", null, "togglemsg", "togglepm", "toggleprivatemessages", "toggleprivatemessage");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) return;
        ProxiedPlayer p = (ProxiedPlayer) sender;
        try {
            // False means messages are currently enabled, so this branch disables them, and the
            // else branch re-enables them.
            if (!Main.getInstance().getSql().hasMessagesToggled(p).get()) {
                Main.getInstance().getSql().updateToggled(p, true);
                p.sendMessage(Utils.createMessage("&6&lPixelHaven &8» &cHai disabilitato i messaggi privati con successo!"));
            } else {
                Main.getInstance().getSql().updateToggled(p, false);
                p.sendMessage(Utils.createMessage("&6&lPixelHaven &8» &aHai abilitato i messaggi privati con successo!"));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
}
