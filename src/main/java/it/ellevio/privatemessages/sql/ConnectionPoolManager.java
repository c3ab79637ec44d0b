package it.ellevio.privatemessages.sql;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import it.ellevio.privatemessages.configuration.ConfigHandler;

import java.sql.Connection;
import java.sql.SQLException;

import net.md_5.bungee.config.Configuration;

public class ConnectionPoolManager {

    private final HikariDataSource dataSource;

    //Open the pool with the database settings of the config.yml.
    public ConnectionPoolManager() {
        Configuration config = ConfigHandler.getConfig();
        HikariConfig hikari = new HikariConfig();
        // Named here so that HikariCP finds the driver in the plugin's own class loader.
        hikari.setDriverClassName("org.mariadb.jdbc.Driver");
        hikari.setJdbcUrl("jdbc:mariadb://" + config.getString("Database.Host") + ":" + config.getInt("Database.Port") + "/" + config.getString("Database.Name"));
        hikari.setUsername(config.getString("Database.User"));
        hikari.setPassword(config.getString("Database.Password"));
        hikari.setPoolName("PrivateMessages");
        dataSource = new HikariDataSource(hikari);
    }

    //Get a connection from the pool.
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    //Close the pool.
    public void closePool() {
        dataSource.close();
    }
}
