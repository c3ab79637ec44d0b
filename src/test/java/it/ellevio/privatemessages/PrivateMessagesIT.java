package it.ellevio.privatemessages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the stand-in proxy of stubs/ on the packaged jar in a fresh folder, types console
 * lines, and reads what the players were sent and what the messages table holds.
 */
class PrivateMessagesIT {

    /**
     * A new folder for each test, used as the proxy's working directory, so the plugin's data
     * folder and config.yml never carry over from one test to the next.
     */
    @TempDir
    Path folder;

    @BeforeEach
    void freshFolderAndTable() throws Exception {
        Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Path.of("target/PrivateMessages.jar"), folder.resolve("plugins/PrivateMessages.jar"));
        // All tests share the same database, so dropping the table is what keeps rows from earlier
        // tests out of this one.
        try (Connection connection = connect(); Statement drop = connection.createStatement()) {
            drop.execute("DROP TABLE IF EXISTS messages");
        }
    }

    /** Runs the stand-in proxy on these console lines and returns what the players received. */
    private String run(String... lines) throws IOException, InterruptedException {
        // Launches the stub's single source file with this JVM's java launcher, on the classpath
        // listed in target/api.classpath. The temporary folder is the working directory, so the
        // stub's relative plugins folder is the one filled above.
        Process proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Files.readString(Path.of("target/api.classpath")).trim(), Path.of("stubs/StandInProxy.java").toAbsolutePath().toString())
                .directory(folder.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream in = proxy.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nend\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reads all output before waiting, so a full pipe cannot block the child. Errors go to
        // this process's own stderr and stay out of the returned text.
        String output = new String(proxy.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, proxy.waitFor());
        return output;
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/privatemessages", "privatemessages", "privatemessages");
    }

    /** The rows of a player, each as "ignores socialspy toggled". */
    private static List<String> rows(String name) throws SQLException {
        // An empty ignores value still leaves a leading space, as in " false false". A duplicate
        // row for a player shows up as a second list element.
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect();
             PreparedStatement select = connection.prepareStatement("SELECT ignores, socialspy, toggled FROM messages WHERE uuid=?")) {
            select.setString(1, uuid(name).toString());
            try (ResultSet result = select.executeQuery()) {
                while (result.next()) {
                    rows.add(result.getString(1) + " " + result.getBoolean(2) + " " + result.getBoolean(3));
                }
            }
        }
        return rows;
    }

    /** Makes the table, then gives a player a stored row before they join. */
    private void stored(String name, String ignores, boolean socialSpy) throws Exception {
        // If the plugin's data folder is missing, an empty run starts and stops the proxy once, so
        // the plugin creates the table before the insert.
        if (!Files.exists(folder.resolve("plugins/PrivateMessages"))) run();
        try (Connection connection = connect();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO messages VALUES (?, ?, ?, false)")) {
            insert.setString(1, uuid(name).toString());
            insert.setString(2, ignores);
            insert.setBoolean(3, socialSpy);
            insert.executeUpdate();
        }
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void startCopiesTheConfigOnceAndMakesTheTable() throws Exception {
        assertEquals("", run());
        Path config = folder.resolve("plugins/PrivateMessages/config.yml");
        // The copied config.yml must be byte for byte the one in resources.
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/resources/config.yml")), Files.readAllBytes(config));
        assertEquals(List.of(), rows("alice"));
        // Editing the copy and starting again shows that the second start keeps the edited file
        // and reads the usage message from it.
        Files.writeString(config, Files.readString(config).replace("&cUtilizzo corretto: /msg", "&cUsa: /msg"));
        assertEquals("alice <- PixelHaven » Usa: /msg <giocatore> <messaggio>\n", run("join alice", "alice /msg"));
    }

    @Test
    void joinStoresANewPlayerOnce() throws Exception {
        // Joining, leaving and joining again must leave exactly one row, with empty ignores and
        // both flags false.
        run("join alice", "leave alice", "join alice");
        assertEquals(List.of(" false false"), rows("alice"));
    }

    @Test
    void messageReachesTheTargetAndStaffWithSocialSpy() throws Exception {
        // carol and dave both have social spy stored as on, but only carol gets the staff
        // permission, so only carol receives the spy line.
        stored("carol", "", true);
        stored("dave", "", true);
        assertEquals("""
                bob <- PixelHaven » [Tu (lobby) -> alice (lobby)] hello there
                alice <- PixelHaven » [bob (lobby) -> Te (lobby)] hello there
                carol <- [Spy] bob (lobby) -> alice (lobby): hello there
                """,
                run("join alice", "join bob", "join carol", "join dave", "perm carol privatemessages.staff", "bob /tell alice hello there"));
    }

    @Test
    void replyReachesTheLastSender() throws Exception {
        // alice's /r goes to bob because bob was the last to message her.
        assertEquals("""
                bob <- PixelHaven » [Tu (lobby) -> alice (lobby)] hi
                alice <- PixelHaven » [bob (lobby) -> Te (lobby)] hi
                alice <- PixelHaven » [Tu (lobby) -> bob (lobby)] hi bob
                bob <- PixelHaven » [alice (lobby) -> Te (lobby)] hi bob
                """, run("join alice", "join bob", "bob /msg alice hi", "alice /r hi bob"));
    }

    @Test
    void ignoreAddListRemoveAndCommandList() throws Exception {
        // The confirmation keeps the case as typed ("Bob"), but the name is stored and listed in
        // lower case ("bob"). Each listed name carries a click that runs /ignore remove for it.
        assertEquals("""
                alice <- PixelHaven » Ora stai ignorando Bob!
                alice <- PixelHaven » Ora stai ignorando carol!
                alice <- PixelHaven » Giocatori ignorati (pagina 1):
                alice <- - bob [Rimuovi] [click: /ignore remove bob] [hover: Clicca per non ignorare più bob]
                alice <- - carol [Rimuovi] [click: /ignore remove carol] [hover: Clicca per non ignorare più carol]
                alice <- PixelHaven » Non stai più ignorando carol!
                alice <- PixelHaven » Comandi di /ignore:
                alice <- /ignore add <giocatore> - Ignora un giocatore
                alice <- /ignore remove <giocatore> - Smetti di ignorare un giocatore
                alice <- /ignore list [pagina] - Mostra i giocatori ignorati
                """, run("join alice", "alice /ignore add Bob", "alice /ignore add carol", "alice /ignore list",
                "alice /ignore remove carol", "alice /ignore"));
        assertEquals(List.of("bob false false"), rows("alice"));
    }

    @Test
    void socialSpyNeedsTheStaffPermissionAndToggles() throws Exception {
        // bob lacks privatemessages.staff and is refused. alice turns spy on, which is stored as
        // true.
        assertEquals("""
                bob <- PixelHaven » Non hai il permesso di eseguire questo comando!
                alice <- PixelHaven » Hai attivato il social spy con successo!
                """, run("join alice", "join bob", "perm alice privatemessages.staff", "bob /socialspy", "alice /socialspy"));
        assertEquals(List.of(" true false"), rows("alice"));
        // A second run reloads the stored true, so the same command now turns spy off.
        assertEquals("alice <- PixelHaven » Hai disattivato il social spy con successo!\n",
                run("join alice", "perm alice privatemessages.staff", "alice /socialspy"));
        assertEquals(List.of(" false false"), rows("alice"));
    }

    @Test
    void toggleMessageRefusesMessagesToAndFromThePlayer() throws Exception {
        // With messages toggled off, alice can neither receive bob's message nor send her own.
        assertEquals("""
                alice <- PixelHaven » Hai disabilitato i messaggi privati con successo!
                bob <- PixelHaven » alice ha disabilitato i messaggi privati!
                alice <- PixelHaven » Hai disabilitato i messaggi privati! Usa /togglemessage per riabilitarli.
                """, run("join alice", "join bob", "alice /togglemsg", "bob /msg alice hi", "alice /msg bob hi"));
        assertEquals(List.of(" false true"), rows("alice"));
        // /togglemessage reaches the same command as /togglemsg and turns messages back on.
        assertEquals("alice <- PixelHaven » Hai abilitato i messaggi privati con successo!\n", run("join alice", "alice /togglemessage"));
        assertEquals(List.of(" false false"), rows("alice"));
    }

    @Test
    void messageErrorsAndWhichOfThemEndTheConversation() throws Exception {
        stored("carol", "alice", false);
        // The trailing replaceAll drops every delivered line ending in "] hi". The usage, offline
        // and self errors keep bob as alice's reply target, since /r kept reaches him. Being
        // ignored by carol clears the target, so the next /r finds nobody. After bob writes again,
        // alice ignoring him and then failing to write him clears it as well.
        assertEquals("""
                alice <- PixelHaven » Utilizzo corretto: /msg <giocatore> <messaggio>
                alice <- PixelHaven » Il giocatore nobody non è online!
                alice <- PixelHaven » Non puoi inviare un messaggio a te stesso!
                alice <- PixelHaven » [Tu (lobby) -> bob (lobby)] kept
                bob <- PixelHaven » [alice (lobby) -> Te (lobby)] kept
                alice <- PixelHaven » carol ti sta ignorando, non puoi scrivergli!
                alice <- PixelHaven » Non hai nessuno a cui rispondere!
                alice <- PixelHaven » Ora stai ignorando bob!
                alice <- PixelHaven » Stai ignorando questo giocatore! Usa /ignore remove per scrivergli.
                alice <- PixelHaven » Non hai nessuno a cui rispondere!
                """, run("join alice", "join bob", "join carol", "bob /msg alice hi", "alice /message bob", "alice /msg nobody hi",
                "alice /msg alice hi", "alice /r kept", "alice /msg carol hi", "alice /r lost",
                "bob /msg alice hi", "alice /ignore add bob", "alice /msg bob hi", "alice /r lost")
                .replaceAll("(?m)^.*\\] hi\\n", ""));
    }

    @Test
    void replyErrors() throws Exception {
        // In order: /r before anyone wrote, /reply with no text, then /r after bob has left, which
        // reports the target offline.
        assertEquals("""
                alice <- PixelHaven » Non hai nessuno a cui rispondere!
                alice <- PixelHaven » Utilizzo corretto: /r <messaggio>
                alice <- PixelHaven » Il giocatore a cui vuoi rispondere non è online!
                """, run("join alice", "join bob", "alice /r hi", "bob /msg alice hi", "alice /reply", "leave bob", "alice /r hi")
                .replaceAll("(?m)^.*\\] hi\\n", ""));
    }

    @Test
    void ignoreErrorsAndListPages() throws Exception {
        // ALICE is refused as alice herself, so the self check ignores case.
        assertEquals("""
                alice <- PixelHaven » Non stai ignorando nessun giocatore!
                alice <- PixelHaven » Utilizzo corretto: /ignore add <giocatore>
                alice <- PixelHaven » Non puoi ignorare te stesso!
                alice <- PixelHaven » Utilizzo corretto: /ignore remove <giocatore>
                alice <- PixelHaven » Non stai ignorando questo giocatore!
                """, run("join alice", "alice /ignore list", "alice /ignore add", "alice /ignore add ALICE",
                "alice /ignore remove", "alice /ignore remove bob"));
        stored("bob", "p1;p2;p3;p4;p5;p6;p7;p8;p9;p10;p11", false);
        // P1 matches the stored lower-case p1 and is echoed as typed. Page 2 holds only p11, the
        // eleventh name, so a page shows ten names and page 3 is past the end. x and 0 fail the
        // number check and the positive check.
        assertEquals("""
                bob <- PixelHaven » Stai già ignorando P1!
                bob <- PixelHaven » Giocatori ignorati (pagina 2):
                bob <- - p11 [Rimuovi] [click: /ignore remove p11] [hover: Clicca per non ignorare più p11]
                bob <- PixelHaven » La pagina 3 non esiste!
                bob <- PixelHaven » La pagina deve essere un numero!
                bob <- PixelHaven » La pagina deve essere un numero positivo!
                """, run("join bob", "bob /ignore add P1", "bob /ignore list 2", "bob /ignore list 3", "bob /ignore list x", "bob /ignore list 0"));
    }
}
