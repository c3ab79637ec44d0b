/*
 * Handles the ignore command for players. With add or remove, it edits the sender's ignore list of
 * lowercased names and passes the whole list to the SQL handler's updateIgnore. With list, it
 * prints one page of ten entries, each with an optional clickable remove button. Any other input
 * prints the configured help lines. Every reply text comes from the shared configuration under
 * Messages.Ignore, and console senders get no reply.
 */
package it.ellevio.privatemessages.commands;

import it.ellevio.privatemessages.Main;
import it.ellevio.privatemessages.configuration.ConfigHandler;
import it.ellevio.privatemessages.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

/**
 * Command /ignore
 *
 */
public class IgnoreCommand extends Command {
    /**
     * Registers the command as ignore with no permission node and the single alias ignores.
     */
    public IgnoreCommand() {
        super("ignore", null, "ignores");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) return;
        ProxiedPlayer p = (ProxiedPlayer) sender;
        Configuration config = ConfigHandler.getConfig();
        // A missing first argument, or any first argument other than add, remove or list, falls
        // through to the help output at the end of the method.
        if (args.length > 0) {
            // Loaded once up front. Each subcommand checks this list, and add and remove pass the
            // edited list to updateIgnore.
            List<String> ignoreList = Utils.getIgnoreList(p);
            if (args[0].equalsIgnoreCase("add")) {
                if (args.length < 2) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.Add.IncorrectUsage")));
                    return;
                }
                // Comparing against the sender's name without case blocks self-ignore however the
                // name is capitalized.
                if (args[1].equalsIgnoreCase(p.getName())) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.Add.CantAddSelfToIgnored")));
                    return;
                }
                // Entries are kept lowercased, so the lookup lowercases the argument, while the
                // reply still shows the name as it was typed.
                if (ignoreList.contains(args[1].toLowerCase())) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.Add.PlayerAlreadyIgnored").replace("%player%", args[1])));
                    return;
                }
                ignoreList.add(args[1].toLowerCase());
                Main.getInstance().getSql().updateIgnore(p, ignoreList);
                p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.Add.PlayerNowIgnored").replace("%player%", args[1])));
                return;
            } else if (args[0].equalsIgnoreCase("remove")) {
                if (args.length < 2) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.Remove.IncorrectUsage")));
                    return;
                }
                if (!ignoreList.contains(args[1].toLowerCase())) {
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.Remove.PlayerNotIgnored")));
                    return;
                }
                // List.remove(Object) drops only the first matching entry.
                ignoreList.remove(args[1].toLowerCase());
                Main.getInstance().getSql().updateIgnore(p, ignoreList);
                p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.Remove.PlayerNowNotIgnored").replace("%player%", args[1])));
                return;
            } else if (args[0].equalsIgnoreCase("list")) {
                try {
                    int page = 1;
                    int size = ignoreList.size();
                    // An empty list answers with NotIgnoringAnyone before any page argument is
                    // parsed, so even an invalid page number gets this message.
                    if (size == 0) {
                        p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.List.NotIgnoringAnyone")));
                        return;
                    }
                    if (args.length >= 2) {
                        try {
                            page = Integer.parseInt(args[1]);
                            if (page < 1) {
                                p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.List.NeedPositiveNumber")));
                                return;
                            }
                        } catch (NumberFormatException e) {
                            p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.List.NeedANumber")));
                            return;
                        }
                        // Page n starts at entry (n*10)-9 counting from one. With 23 entries, page
                        // 3 starts at 21 and exists, while page 4 would start at 31 and is
                        // rejected.
                        if (size < ((page * 10) - 9)) {
                            p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.List.PageDoesntExist").replace("%page%", String.valueOf(page))));
                            return;
                        }
                    }
                    p.sendMessage(Utils.createMessage(config.getString("Messages.Ignore.List.IgnoredPlayersHeader").replace("%page%", String.valueOf(page))));
                    // Walks indices from zero up to page*10-1, stops at the end of the list and
                    // skips indices below (page-1)*10; page 2 of 15 entries therefore prints
                    // indices 10 to 14.
                    for (int i = 0; i < page * 10; i++) {
                        if (i >= ignoreList.size()) break;
                        if (i < (page * 10) - 10) continue;
                        String player = ignoreList.get(i);
                        String ignoredPlayersList = config.getString("Messages.Ignore.List.IgnoredPlayersList");
                        // The placeholder is blanked out of the line text, and the button is
                        // appended as an extra component, so it shows at the end of the line
                        // wherever the placeholder stood.
                        TextComponent message = Utils.createMessage(ignoredPlayersList.replace("%player%", player).replace("%remove_button%", ""));
                        if (ignoredPlayersList.contains("%remove_button%")) {
                            TextComponent remove = Utils.createMessage(config.getString("Messages.Ignore.List.RemoveButtonPlaceholder"));
                            // Clicking runs the remove subcommand with the stored lowercase name,
                            // which re-enters this method's remove branch.
                            remove.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ignore remove " + player));
                            remove.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(Utils.colorize(config.getString("Messages.Ignore.List.RemoveButtonHoverText").replace("%player%", player)))));
                            message.addExtra(remove);
                        }
                        p.sendMessage(message);
                    }
                } catch (Exception e) {
                    // Any exception while listing is only printed to the console, and the player
                    // gets no further reply.
                    e.printStackTrace();
                }
                return;
            }
        }
        TextComponent component = new TextComponent();
        // Each configured help line is colorized and added to one component with a newline after
        // it, except that a line equal to the last entry gets no trailing newline.
        List<String> list = config.getStringList("Messages.Ignore.CommandList").stream().map(Utils::colorize).collect(Collectors.toList());
        list.forEach(string -> {
            if (!string.equals(list.get(list.size() - 1)))
                component.addExtra(string + "\n");
            else
                component.addExtra(string);
        });
        p.sendMessage(component);
    }
}
