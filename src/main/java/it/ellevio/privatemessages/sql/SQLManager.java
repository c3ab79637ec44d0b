/*
 * Stores one row per player UUID, holding an ignore list, a social-spy flag and a messages-toggled
 * flag, using connections from a pool. Reads return CompletableFutures computed on the common
 * fork-join pool, while updates are fire-and-forget tasks on the proxy's async scheduler. The
 * constructor creates the table, so it exists before any read or write. Every method borrows a
 * connection and closes it with try-with-resources. SQL errors are printed and turned into default
 * values, except in getIgnore, which fails its future.
 */
package it.ellevio.privatemessages.sql;

import it.ellevio.privatemessages.Main;
import it.ellevio.privatemessages.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class SQLManager {

    /**
     * Every query gets its connection here, and try-with-resources closes it after each use.
     */
    private final ConnectionPoolManager pool;

    public SQLManager(Main plugin) {
        // The pool has to exist before makeTable runs, because creating the table borrows a
        // connection from it.
        pool = new ConnectionPoolManager();
        //Make the table
        makeTable();
    }

    private void makeTable() {
        // IF NOT EXISTS lets this run on every start without error. A failure is only printed, so
        // construction still succeeds.
        try (Connection connection = pool.getConnection();
             PreparedStatement ps = connection.prepareStatement("CREATE TABLE IF NOT EXISTS `messages` (uuid varchar(36), ignores longtext NOT NULL, socialspy boolean NOT NULL, toggled boolean NOT NULL)")) {
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //Close the pool.
    public void onDisable() {
        pool.closePool();
    }

    //Add a player to the database.
    public void addPlayerToDatabase(ProxiedPlayer player) {
        // New rows start with an empty ignore list and both flags off, which getIgnoreList reads
        // as no ignored players. The uuid column has no key, so this insert does not by itself
        // stop a second row for the same player; the join listener checks isPresent first.
        try (Connection connection = pool.getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO messages (uuid, ignores, socialspy, toggled) VALUES (?, ?, ?, ?);")) {

            // The UUID's string form is 36 characters, matching the varchar(36) column.
            statement.setString(1, player.getUniqueId().toString());
            statement.setString(2, "");
            statement.setBoolean(3, false);
            statement.setBoolean(4, false);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //Check if a player has his social spy on.
    public CompletableFuture<Boolean> hasSocialSpy(ProxiedPlayer player) {
        // supplyAsync with no executor runs on ForkJoinPool.commonPool(). Callers that call get()
        // block until the query completes.
        return CompletableFuture.supplyAsync(() -> {
            try {
                try (Connection connection = pool.getConnection();
                     PreparedStatement select = connection.prepareStatement("SELECT socialspy FROM messages WHERE uuid=?")) {
                    select.setString(1, player.getUniqueId().toString());
                    try (ResultSet result = select.executeQuery()) {
                        if (result.next()) {
                            return result.getBoolean("socialspy");
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // A missing row and an SQL error both yield false, so an unregistered player reads as
            // spy off.
            return false;
        });
    }

    //Check if a player has toggled the messages.
    public CompletableFuture<Boolean> hasMessagesToggled(ProxiedPlayer player) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                try (Connection connection = pool.getConnection();
                     PreparedStatement select = connection.prepareStatement("SELECT toggled FROM messages WHERE uuid=?")) {

                    select.setString(1, player.getUniqueId().toString());
                    try (ResultSet result = select.executeQuery()) {
                        if (result.next()) {
                            return result.getBoolean("toggled");
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Uses the same defaults as hasSocialSpy: a missing row or an error reads as not
            // toggled.
            return false;
        });
    }

    //Get the ignore list of a Player
    public CompletableFuture<String> getIgnore(ProxiedPlayer player) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = pool.getConnection()) {
                try (PreparedStatement select = connection.prepareStatement("SELECT ignores FROM messages WHERE uuid=?")) {
                    select.setString(1, player.getUniqueId().toString());
                    try (ResultSet selectResult = select.executeQuery()) {
                        if (selectResult.next()) {
                            return selectResult.getString("ignores");
                        }
                    }
                }

            } catch (SQLException e) {
                // Unlike the other reads, an error fails the future, so get() throws
                // ExecutionException. Utils.getIgnoreList catches this and returns an empty list.
                throw new CompletionException(e);
            }
            // A missing row gives an empty string, the same value a new row stores.
            return "";
        });
    }

    //Update the ignore list of a Player
    public void updateIgnore(ProxiedPlayer player, List<String> ignores) {
        // Returns at once while the write runs on a scheduler thread, so a read issued right after
        // may still see the old value.
        ProxyServer.getInstance().getScheduler().runAsync(Main.getInstance(), () -> {
            try (Connection connection = pool.getConnection();
                 PreparedStatement update = connection.prepareStatement("UPDATE messages SET ignores=? WHERE uuid=?;")) {
                // The list is stored as a semicolon-joined string: for example, [foo, bar] becomes
                // "foo;bar", and an empty list becomes "".
                update.setString(1, Utils.toString(ignores));
                update.setString(2, player.getUniqueId().toString());
                update.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    //Update the toggled state of a Player
    public void updateToggled(ProxiedPlayer player, boolean toggled) {
        // Uses the same async pattern as updateIgnore: an SQL error is printed and the caller is
        // not told.
        ProxyServer.getInstance().getScheduler().runAsync(Main.getInstance(), () -> {
            try (Connection connection = pool.getConnection();
                 PreparedStatement update = connection.prepareStatement("UPDATE messages SET toggled=? WHERE uuid=?;")) {

                update.setBoolean(1, toggled);
                update.setString(2, player.getUniqueId().toString());
                update.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    //Update the social spy state of a Player
    public void updateSocialSpy(ProxiedPlayer player, boolean toggled) {
        // The toggled argument is written to the socialspy column.
        ProxyServer.getInstance().getScheduler().runAsync(Main.getInstance(), () -> {
            try (Connection connection = pool.getConnection();
                 PreparedStatement update = connection.prepareStatement("UPDATE messages SET socialspy=? WHERE uuid=?;")) {

                update.setBoolean(1, toggled);
                update.setString(2, player.getUniqueId().toString());
                update.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    //Check if a player is present in the database
    public CompletableFuture<Boolean> isPresent(ProxiedPlayer player) {
        // Only tests whether a row exists. An SQL error reads as absent, which leads the join
        // listener to insert a row.
        return CompletableFuture.supplyAsync(() -> {
            try {
                try (Connection connection = pool.getConnection();
                     PreparedStatement select = connection.prepareStatement("SELECT uuid FROM messages WHERE uuid=?")) {

                    select.setString(1, player.getUniqueId().toString());
                    try (ResultSet result = select.executeQuery()) {
                        if (result.next()) {
                            return true;
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return false;
        });
    }
}
