/*
 * Registers each player in the messages table on their first login: it asks the SQL manager
 * whether a row exists, then schedules the insert.
 */
package it.ellevio.privatemessages.listeners;

import it.ellevio.privatemessages.Main;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerJoinListener implements Listener {

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        ProxiedPlayer p = e.getPlayer();

        try {
            // get() blocks the login event until the presence query finishes, and a query error
            // counts as absent.
            if (!Main.getInstance().getSql().isPresent(p).get()) {
                // The insert runs on the proxy scheduler about one millisecond later, not on the
                // event thread.
                ProxyServer.getInstance().getScheduler().schedule(Main.getInstance(), () ->
                        Main.getInstance().getSql().addPlayerToDatabase(p), 1, TimeUnit.MILLISECONDS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
