/*
 * Each test builds a new server over its own temporary folder, loads and enables the plug-in named
 * by the plugin.yml on the test class path, and drives it with console lines. All output goes to
 * one buffer, and lines a player would see carry that player's bracketed name. run clears the
 * buffer first, so each assertion sees only what its own lines printed. restart disables the
 * plug-in and starts again over the same folder, so saved settings reach the next start.
 */
package valdarel.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Ac in the stand-in server, loaded by its plugin.yml, and reads what the console lines print. */
class AcTest {
    /**
     * JUnit gives each test method a new empty folder, so a config written in one test never
     * reaches another.
     */
    @TempDir
    File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        out.reset();
        // Creating a Server also repoints the static Bukkit accessors at it, so the previous
        // test's server is no longer reached.
        server = new Server(dir, new PrintStream(out, true));
        server.load(Ac.class.getClassLoader());
        server.enablePlugins();
    }

    private String run(String... lines) {
        // The buffer is cleared first, and dispatch runs pending tasks after each line, so the
        // result holds everything these lines caused and nothing earlier.
        out.reset();
        for (String line : lines) server.dispatch(line);
        return out.toString();
    }

    private String restart() throws Exception {
        out.reset();
        server.stop();
        // Taken before start clears the buffer, so the caller can check what disabling printed.
        String stopped = out.toString();
        start();
        return stopped;
    }

    @Test
    void startWritesDefaultConfigAndStopSavesVanishList() throws Exception {
        assertEquals("[Ac] Ac enabled.\n", out.toString());
        File config = new File(dir, "plugins/Ac/config.yml");
        assertTrue(Files.readString(config.toPath()).contains("phantom_block_lore: 'Seeing: %s'"));
        run("join Bob", "as Bob ac vanish");
        assertEquals("[Ac] Ac disabled.\n", restart());
        assertTrue(Files.readString(config.toPath()).contains("vanished-players:"));
    }

    @Test
    void usageAndUnknownSubcommand() {
        // Sub-commands match whatever their case, but the error shows the name in lower case, so
        // FLY comes back as fly.
        assertEquals("Usage: /ac <vanish|unvanish|pblock>\nUnknown sub-command: fly\n", run("ac", "ac FLY"));
    }

    @Test
    void vanishSelfAndTargetErrors() {
        run("join Alice", "join Bob");
        assertEquals("[Bob] no longer sees Alice\n[Alice] You are now vanished.\n", run("as Alice ac vanish"));
        assertEquals("Only a player can use this command.\n", run("ac vanish"));
        assertEquals("[Alice] Player Zed not found.\n", run("as Alice ac vanish Zed"));
        // A mode flag with no player after it is treated as wrong usage, while an unknown flag
        // gets its own message on the next line.
        assertEquals("Usage: /ac vanish [player] [-p|+p player]\n", run("ac vanish Bob -p"));
        assertEquals("Invalid parameter: x (use -p or +p).\n", run("ac vanish Bob x Alice"));
    }

    @Test
    void vanishOnlineTargetByMode() {
        run("join Alice", "join Bob", "join Carol");
        assertEquals("[Bob] no longer sees Alice\n[Carol] no longer sees Alice\nAlice is now vanished.\n",
                run("ac vanish Alice"));
        // With -p only Bob is shown Alice again, and look then reports invisible=false and
        // pickup=false, unlike the full vanish after a restart further down, where invisible is
        // true.
        assertEquals("[Bob] sees Alice\nAlice is now hidden from everyone but Bob.\n"
                + "Alice: invisible=false list-name= sleeping-ignored=true pickup=false\n", run("ac vanish Alice -p Bob", "look Alice"));
        assertEquals("[Bob] no longer sees Alice\n[Carol] sees Alice\nAlice is now hidden from Bob only.\n",
                run("ac vanish Alice +p Bob"));
    }

    @Test
    void storedVanishAppliesOnJoinByModeAndHidesJoinAndQuit() {
        run("join Alice", "join Bob", "join Carol", "quit Carol", "quit Bob");
        assertEquals("Bob will be hidden from everyone but Alice on joining.\n"
                + "Carol will be hidden from Alice only on joining.\n",
                run("ac vanish Bob -p Alice", "ac vanish Carol +p Alice"));
        // The empty output shows the join message was cleared, and Alice, the only other player
        // online and Bob's one allowed viewer, still sees him.
        assertEquals("", run("join Bob"));
        assertEquals("[Carol] no longer sees Bob\n[Alice] no longer sees Carol\n", run("join Carol"));
        // Dave is not vanished, so his join message appears, but as a new viewer he is hidden from
        // Bob, who stays hidden from everyone but Alice.
        assertEquals("[Dave] no longer sees Bob\nDave joined the game\n", run("join Dave"));
        assertEquals("", run("quit Bob"));
    }

    @Test
    void unvanishSelfOnlineAndOffline() {
        run("join Alice", "join Bob", "join Carol", "as Alice ac vanish", "ac vanish Bob", "quit Carol", "ac vanish Carol");
        assertEquals("[Bob] sees Alice\n[Alice] You are visible again.\n", run("as Alice ac unvanish"));
        assertEquals("[Alice] sees Bob\nBob is visible again.\n", run("ac unvanish Bob"));
        assertEquals("Carol will be visible on joining.\nCarol joined the game\n", run("ac unvanish Carol", "join Carol"));
        assertEquals("Player Zed not found.\n", run("ac unvanish Zed"));
    }

    @Test
    void storedVanishSurvivesRestart() throws Exception {
        // Bob is offline when he is vanished, so the vanish is only stored, and after the restart
        // it has to be read back from the saved config.
        run("join Bob", "quit Bob", "ac vanish Bob");
        restart();
        assertEquals("Alice joined the game\n[Alice] no longer sees Bob\n", run("join Alice", "join Bob"));
        assertEquals("Bob: invisible=true list-name= sleeping-ignored=true pickup=false\nfull\n",
                run("look Bob", "papi Bob %acvanish_vanish_mode%"));
    }

    @Test
    void pblockGivesNamedItemOrSaysWhy() {
        run("join Alice", "join Bob");
        // The block name is accepted in any case and upper-cased, and the lore lists the giver and
        // then the target.
        assertEquals("[Alice] received 1 STONE named Phantom Block, lore [Seeing: Alice, Bob]\n"
                + "[Alice] You received a phantom STONE block, seen by Alice and Bob.\n", run("as Alice ac pblock stone Bob"));
        assertEquals("Only a player can use this command.\n", run("ac pblock STONE Bob"));
        assertEquals("[Alice] Usage: /ac pblock <block> <player>\n", run("as Alice ac pblock STONE"));
        assertEquals("[Alice] Invalid block: LAVA_CAKE\n", run("as Alice ac pblock lava_cake Bob"));
        assertEquals("[Alice] Player Zed not found.\n", run("as Alice ac pblock STONE Zed"));
        assertEquals("[Alice] You cannot target yourself for a phantom block.\n", run("as Alice ac pblock STONE Alice"));
    }

    @Test
    void phantomBlockIsSentToViewersAndRefreshedWithin64Blocks() {
        run("join Alice", "join Bob", "join Carol", "as Alice ac pblock DIRT Bob");
        // No placed line follows, so the place event was cancelled, and the block is sent only to
        // the two players in the lore, not to Carol.
        assertEquals("[Alice] sees DIRT at 10 64 10\n[Bob] sees DIRT at 10 64 10\n", run("place Alice 10 64 10"));
        // Bob at x=73 is 63 blocks from the block and is sent it again, at x=74 he is 64 blocks
        // away and is sent nothing, and Carol is not a viewer, so she gets nothing even standing
        // on it.
        assertEquals("[Bob] sees DIRT at 10 64 10\n", run("move Bob 73 64 10", "move Bob 74 64 10", "move Carol 10 64 10"));
    }

    @Test
    void tabCompletesSubcommandsPlayersAndBlocks() {
        run("join Alice", "join Bob");
        assertEquals("[Alice] offered: vanish, unvanish, pblock\n[Alice] offered: unvanish\n", run("tab Alice ac ", "tab Alice ac UN"));
        // Names match by prefix whatever the case, so b gives Bob. The block argument completes
        // from the Material names, and after a block every online name is offered, the sender
        // included.
        assertEquals("[Alice] offered: Bob\n[Alice] offered: GRASS_BLOCK\n[Alice] offered: Alice, Bob\n",
                run("tab Alice ac vanish b", "tab Alice ac pblock g", "tab Alice ac pblock DIRT "));
    }

    @Test
    void placeholders() {
        run("join Alice", "join Bob", "join Carol", "quit Carol", "as Alice ac vanish");
        // With Alice and Bob online and only Alice vanished, both vanished_count and real_online
        // are 1. The unknown was_vanished placeholder got null from the expansion, so it stays as
        // written.
        assertEquals("true full 1 1\nfalse none\nunknown %acvanish_is_vanished%\n", run(
                "papi Alice %acvanish_is_vanished% %acvanish_vanish_mode% %acvanish_vanished_count% %acvanish_real_online%",
                "papi Bob %acvanish_is_vanished% %acvanish_vanish_mode%",
                "papi Carol %acvanish_was_vanished% %acvanish_is_vanished%"));
    }
}
