/*
 * Static helpers for chat formatting and private messaging. They translate '&' color codes, build
 * clickable components, deliver a message to sender, target and social-spy staff, and encode
 * ignore lists as semicolon-separated strings matching the database column. sendMessage reads
 * templates from ConfigHandler, so the config must be loaded before it is called.
 */
package it.ellevio.privatemessages.utils;

import it.ellevio.privatemessages.Main;
import it.ellevio.privatemessages.configuration.ConfigHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class Utils {

    //Colorize a message.
    public static String colorize(String string) {
        // Turns codes such as "&a" into the section-sign form that the client renders as colors.
        return ChatColor.translateAlternateColorCodes('&', string);
    }

    //Create a message.
    public static TextComponent createMessage(String message) {
        return new TextComponent(Utils.colorize(message));
    }

    //Create a Text Component
    public static TextComponent createComponent(String name, String hovertext, ClickEvent.Action action, String clicktext) {
        // The name, hover text and click value are each colorized separately.
        TextComponent base = new TextComponent(ChatColor.translateAlternateColorCodes('&', name));
        base.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(ChatColor.translateAlternateColorCodes('&', hovertext))));
        base.setClickEvent(new ClickEvent(action, ChatColor.translateAlternateColorCodes('&', clicktext)));
        return base;
    }

    //Send a message from sender to target.
    public static void sendMessage(ProxiedPlayer sender, ProxiedPlayer target, String message) {
        Configuration config = ConfigHandler.getConfig();
        // Maps the target to the sender so the target's reply goes back to this sender. A later
        // message to the same target overwrites this entry.
        Main.getInstance().getDataStorage().getReply().put(target.getUniqueId(), sender.getUniqueId());
        sender.sendMessage(Utils.createMessage(config.getString("Messages.Message.ToTarget").replace("%target%", target.getName()).replace("%message%", message).replace("%player_server", sender.getServer().getInfo().getName()).replace("%target_server", target.getServer().getInfo().getName())));
        target.sendMessage(Utils.createMessage(config.getString("Messages.Message.FromTarget").replace("%target%", sender.getName()).replace("%message%", message).replace("%player_server", sender.getServer().getInfo().getName()).replace("%target_server", target.getServer().getInfo().getName())));
        // Each online player other than the sender gets a spy copy if they hold the configured
        // staff permission and have spy on, and the target is not excluded. get() blocks on one
        // database query per player, and any error just skips that player.
        ProxyServer.getInstance().getPlayers().stream().filter(player -> {
            try {
                return player != sender && player.hasPermission(config.getString("StaffPermission")) && Main.getInstance().getSql().hasSocialSpy(player).get();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }).forEach(player -> {
            player.sendMessage(Utils.createMessage(config.getString("Messages.Message.SocialSpyFormat").replace("%target%", target.getName()).replace("%player%", sender.getName()).replace("%message%", message).replace("%player_server", sender.getServer().getInfo().getName()).replace("%target_server", target.getServer().getInfo().getName())));
        });
    }

    //Transform a list of strings to a string.
    public static String toString(List<String> stringsList) {
        if(stringsList.isEmpty()) {
            return "";
        } else {
            // For example, [foo, bar] gives "foo;bar". A name containing ';' would split into two
            // entries when read back.
            return String.join(";", stringsList);
        }
    }

    //Get the ignore list of a player as a list of names.
    public static List<String> getIgnoreList(ProxiedPlayer player) {
        List<String> players = new ArrayList<>();
        try {
            String string = Main.getInstance().getSql().getIgnore(player).get();
            // This check is needed because "".split(";") yields one empty string, which would
            // otherwise show up as an ignored name.
            if (string.equals("")) {
                return players;
            } else {
                players.addAll(Arrays.asList(string.split(";")));
            }
        } catch (Exception e) {
            // A database error or a failed future leaves the list empty, so nobody counts as
            // ignored.
            e.printStackTrace();
        }
        return players;
    }

    //Check if a player has ignored another one.
    public static boolean hasIgnored(ProxiedPlayer player, ProxiedPlayer target) {
        // Looks in the target's list for the player's lower-cased name, so stored entries must be
        // lower case to match.
        return getIgnoreList(target).contains(player.getName().toLowerCase());
    }
}
