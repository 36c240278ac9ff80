/*
 * Tests the ColoredName plug-in end to end: each test starts it afresh with StandInServer.start in
 * a temporary folder, feeds it console lines through StandInServer.handle, and compares what those
 * lines printed. start redirects System.out into a buffer, and run returns only the output of its
 * own lines. ColoredNameManager.playerInfos and ColoredName.debug are static, so start resets them
 * before each test. Files are checked only after flush, which writes a marker through YamlFile and
 * waits for it to appear, because saveFile returns before the file is on disk. stop restores
 * System.out and flushes so that no queued write is still pending when the test ends.
 */
package com.welvinia.coloredname;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.StandInServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plug-in on the stand-in server and drives it with console lines, one test per job. */
class ColoredNameTest {

    /**
     * JUnit gives each test a new empty folder, so config.yml and userdata never carry over from
     * one test to the next.
     */
    @TempDir
    File dir;
    /**
     * The real System.out, kept so that stop can put it back after start has redirected it.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private File folder;

    @BeforeEach
    void start() throws Exception {
        // Both fields are static and outlive the previous test's plug-in instance, so without this
        // reset cached players or debug output would leak into this test.
        ColoredNameManager.playerInfos.clear();
        ColoredName.debug = false;
        // Autoflush makes each println reach the buffer at once, and UTF-8 keeps the section-sign
        // colour codes comparable with the expected strings.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Writes the default config under dir/plugins/ColoredName and prints an "enabled" line,
        // which run drops later when it resets the buffer.
        StandInServer.start(dir);
        folder = new File(dir, "plugins/ColoredName");
    }

    @AfterEach
    void stop() throws Exception {
        System.setOut(stdout);
        flush();
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) throws Exception {
        // Clearing the buffer first means the result holds only these lines' output, for example
        // never the "[Server] enabled" line from start.
        out.reset();
        for (String line : lines) {
            StandInServer.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Waits until every save queued so far is on disk: writes run one at a time, in order. */
    private void flush() throws InterruptedException {
        // The marker sits outside the plug-in folder, so it never appears in a listing of userdata
        // such as the one in joinWithABrokenFileRenamesItAndKeepsThePlainName.
        final File marker = new File(dir, "flushed.yml");
        // Deleting first makes exists() mean that this flush's save landed, not a save from an
        // earlier call.
        marker.delete();
        final YamlFile yaml = new YamlFile(marker);
        yaml.set("flushed", true);
        yaml.saveFile();
        // 500 polls of 10 ms each give the 5 s limit that the failure message states.
        for (int i = 0; i < 500 && !marker.exists(); i++) {
            Thread.sleep(10);
        }
        assertTrue(marker.exists(), "saves not written within 5 s");
    }

    private File userFile(String name) {
        // A throwaway Player is built only for its UUID, which is derived from the name, so the
        // path matches the file of any player who joins with that name.
        return new File(folder, "userdata/" + new Player(name, false, Set.of()).getUniqueId() + ".yml");
    }

    private String read(File file) throws Exception {
        // Flushing first makes the read see the last queued save rather than an older or missing
        // file.
        flush();
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Edits the text of config.yml, so the change takes effect only once the plug-in reads the
     * file again, after a restart or a reload; if the text to replace is not found, the file is
     * left unchanged without any error.
     */
    private void writeConfig(String replace, String with) throws IOException {
        final File config = new File(folder, "config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace(replace, with));
    }

    @Test
    void startWritesTheDefaultConfigOnlyWhenAbsentAndHooksUpTheCommands() throws Exception {
        // The userdata folder already exists after start, before any player has joined.
        assertTrue(new File(folder, "userdata").isDirectory());
        // Restarting over the edited file shows that saveDefaultConfig left it alone: the join
        // then colours with &c instead of the default &f.
        writeConfig("DefaultColor: '&f'", "DefaultColor: '&c'");
        StandInServer.start(dir);
        assertEquals("[Steve] display name: \u00a7cSteve\n[CONSOLE] \u00a7aSteve's name is now \u00a7cSteve\n",
                run("join Steve", "nick Steve Bob"));
    }

    @Test
    void helpShowsTheEntriesTheSenderMayUseWithTheVersion() throws Exception {
        assertEquals("[Bob] === \u00a7e[\u00a7aColoredName Commands List (1.0)\u00a7e] \u00a7r===\n"
                + "[Bob] \u00a76/coloredname help \u00a7f- shows this list\n"
                + "[Bob] \u00a76/nick <name> \u00a7f- colours your name, e.g. /nick \u00a7aSteve\n",
                run("join Bob coloredname.use", "Bob: coloredname help"));
        // From the console, which holds every permission, help prints the header and four entries,
        // five lines in all, where Bob's two permissions showed him only two entries.
        assertEquals(5, run("coloredname").lines().count());
    }

    @Test
    void helpWithoutHelpMessagesSendsOnlyTheHeader() throws Exception {
        // Renaming the key removes the HelpMessages section, so after the reload help has no
        // entries to print.
        writeConfig("HelpMessages:", "Unused:");
        assertEquals("[CONSOLE] \u00a7b[ColoredName] Success: config file is reloaded.\n"
                + "[CONSOLE] === \u00a7e[\u00a7aColoredName Commands List (1.0)\u00a7e] \u00a7r===\n",
                run("coloredname reload", "coloredname"));
    }

    @Test
    void debugIsSwitchedByOpsAndTheConsoleOnlyAndPrintsEachSave() throws Exception {
        // Bob holds coloredname.use but is not an op, so his debug command leaves the flag false.
        run("join Bob coloredname.use", "Bob: coloredname debug true");
        assertFalse(ColoredName.debug);
        run("coloredname debug true");
        // Bob's nick saves his file, and with debug on that save prints "userfile = " followed by
        // the file's path.
        assertTrue(run("Bob: nick Bob").contains("userfile = " + userFile("Bob") + "\n"));
        // An op player may switch debug as well, here turning it off again.
        run("join Op op", "Op: coloredname debug false");
        assertFalse(run("Bob: nick Bob").contains("userfile"));
    }

    @Test
    void reloadRereadsTheConfigForPermittedPlayersOnly() throws Exception {
        writeConfig("DefaultColor: '&f'", "DefaultColor: '&c'");
        // Without coloredname.reload, Bob gets no reply at all and the config is not read again.
        assertEquals("", run("join Bob coloredname.use", "Bob: coloredname reload"));
        assertEquals("[Ann] \u00a7b[ColoredName] Success: config file is reloaded.\n",
                run("join Ann coloredname.reload", "Ann: coloredname reload"));
        // Bob's later nick uses &c, which shows that Ann's reload read the edited file; "Notch" is
        // not Bob's name, so he gets the default colour and his real name.
        assertTrue(run("Bob: nick Notch").contains("display name: \u00a7cBob\n"));
    }

    @Test
    void nickSetsSavesAndConfirmsTheDisplayName() throws Exception {
        // &a becomes §a and a §r is appended, both in the display name and in the confirmation.
        assertEquals("[Steve] display name: \u00a7aSteve\u00a7r\n[Steve] \u00a7aSteve's name is now \u00a7aSteve\u00a7r\n",
                run("join Steve coloredname.use coloredname.use.a", "Steve: nick &aSteve"));
        // The userdata file stores the translated name, with § codes instead of &.
        assertEquals("name: \u00a7aSteve\u00a7r\n", read(userFile("Steve")));
    }

    @Test
    void nickRemovesCodesTheTargetLacksInEitherCase() throws Exception {
        // Steve holds only coloredname.use.a, so &a stays while &l goes in either case, including
        // the nested &&ll and &&LL, which would still leave an &l behind if each were removed only
        // once.
        assertTrue(run("join Steve coloredname.use.a", "join Bob op", "Bob: nick Steve &a&l&&llSt&&LLeve")
                .startsWith("[Steve] display name: \u00a7aSteve\u00a7r\n"));
    }

    @Test
    void nickOfAnotherTextGivesTheDefaultColourAndTheRealName() throws Exception {
        // Text whose stripped form is not the player's own name is not used: the display name
        // becomes the default colour &f, the real name and no §r.
        assertTrue(run("join Steve coloredname.use coloredname.use.a", "Steve: nick &aNotch")
                .startsWith("[Steve] display name: \u00a7fSteve\n"));
    }

    @Test
    void nickWithoutANameOrFromTheConsoleWithoutATargetIsAnswered() throws Exception {
        // A nick with no name is answered with the usage line only.
        assertEquals("[Steve] \u00a76/nick <name> \u00a7f- colours your name, e.g. /nick \u00a7aSteve\n",
                run("join Steve coloredname.use", "Steve: nick"));
        // One argument is not enough from the console, since it has no name of its own to colour.
        assertEquals("[CONSOLE] \u00a7cThe console must name a player: /nick <player> <name>\n", run("nick Steve"));
    }

    @Test
    void nickOfAnotherPlayerNeedsUseOtherAndAnOnlineTarget() throws Exception {
        run("join Steve coloredname.use.a", "join Bob coloredname.use coloredname.use.other", "join Eve coloredname.use");
        // The target is found in any case ("steve" finds Steve), and the confirmation repeats the
        // name as it was typed.
        assertEquals("[Steve] display name: \u00a7aSteve\u00a7r\n[Bob] \u00a7asteve's name is now \u00a7aSteve\u00a7r\n",
                run("Bob: nick steve &aSteve"));
        // Eve holds coloredname.use but not coloredname.use.other.
        assertEquals("[Eve] \u00a7cYou do not have permission to do that.\n", run("Eve: nick Steve Steve"));
        // A target who is not online is refused with a message, and nothing is set.
        assertEquals("[CONSOLE] \u00a7cAlex is not online.\n", run("nick Alex Alex"));
    }

    @Test
    void joinAppliesASavedNameAndLeavesItAloneWithoutOne() throws Exception {
        // The saved name in & form is translated on join to §b, with no §r appended, and the extra
        // prefix and chat_color keys do not get in the way.
        Files.writeString(userFile("Steve").toPath(), "name: '&bSteve'\nprefix: \u00a77\nchat_color: RED\n");
        assertEquals("[Steve] display name: \u00a7bSteve\n", run("join Steve"));
        // With no saved file the display name is not touched at all, so nothing is printed.
        assertEquals("", run("join Bob"));
    }

    @Test
    void joinWithABrokenFileRenamesItAndKeepsThePlainName() throws Exception {
        // Unclosed flow YAML, which the loader cannot parse.
        Files.writeString(userFile("Steve").toPath(), "name: [unclosed\n");
        // The display name is still set, to the plain name.
        assertEquals("[Steve] display name: Steve\n", run("join Steve"));
        // The file is renamed to its own name followed by ".broken." and a suffix; list()[0] is
        // enough here because the folder holds only that file.
        assertTrue(new File(folder, "userdata").list()[0].startsWith(userFile("Steve").getName() + ".broken."));
    }

    @Test
    void joinWithAnUnknownChatColorAppliesNothing() throws Exception {
        // The name itself is valid, yet the unknown chat_color stops the whole join: no display
        // name is set and no cache entry is made.
        Files.writeString(userFile("Steve").toPath(), "name: '&bSteve'\nchat_color: BLURPLE\n");
        assertEquals("", run("join Steve"));
        assertTrue(ColoredNameManager.playerInfos.isEmpty());
    }

    @Test
    void quitSavesThePlayerAndDropsTheCacheEntry() throws Exception {
        Files.writeString(userFile("Steve").toPath(), "name: '&bSteve'\n");
        run("join Steve");
        // Deleting the file after the join shows that quit writes from the cached entry: the new
        // file holds only the name, in § form, without the prefix or other keys.
        userFile("Steve").delete();
        run("quit Steve");
        assertTrue(ColoredNameManager.playerInfos.isEmpty());
        assertEquals("name: \u00a7bSteve\n", read(userFile("Steve")));
    }

    @Test
    void aSavedFileIsReadAgainOnceTheSaveIsWritten() throws Exception {
        // Saving, then changing the value in memory, then loading shows that load reads the disk
        // again and discards the unsaved "Ann"; the flush in between makes sure "Bob" is on disk
        // first.
        final YamlFile yaml = new YamlFile(userFile("Steve"));
        yaml.set("name", "Bob");
        yaml.saveFile();
        flush();
        yaml.set("name", "Ann");
        yaml.load();
        assertEquals("Bob", yaml.getString("name"));
    }
}
