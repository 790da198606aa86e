/*
 * Drives the dog plugin end to end: each test starts a HytaleServer on a fresh temporary folder,
 * feeds it console lines (joins, ops, /gdog commands, page clicks, teleports, attacks) and asserts
 * on the text it prints. start writes an optional config.json before the server is built, and run
 * executes lines and then drains the captured output, so each assertion sees only what was printed
 * since the previous drain. Helpers such as entity, pos, name and id parse entity listings and
 * command replies. Timed behaviour is checked by sleeping before draining, and tearDown stops any
 * server a test left running.
 */
package de.fenmenex.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every job of FenmenexDogs, through the plugin as the stand-in server loads it and its console lines. */
class FenmenexDogsTest {
    /**
     * File name under players/ of the player every test joins first; tests read, delete and
     * truncate that JSON file directly.
     */
    private static final String ALICE = "158bfe7b-c505-381c-8fc3-279a1b76eaa3";
    /**
     * GROWL is counted in output to learn how many growls played. WOLF has spaces on both sides so
     * it matches a wolf's own entity line but not a dog line that merely ends in "LockedTarget
     * Wolf".
     */
    private static final String GROWL = "volume=3.5, pitch=0.55", WOLF = " Wolf at ";
    /**
     * New for each test; config.json and players/ live here, so a restart inside one test reuses
     * the same saved data.
     */
    @TempDir Path dir;
    /**
     * Receives everything the server prints, from any thread; run empties it after each batch.
     */
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private HytaleServer server;

    /**
     * A null config leaves any existing config.json as is, which lets the server write its
     * defaults on first start and lets a test write the file by hand before restarting. The final
     * run() discards startup output.
     */
    private void start(String config) throws IOException {
        if (config != null) Files.writeString(dir.resolve("config.json"), config);
        server = new HytaleServer(dir, new PrintStream(buf, true, StandardCharsets.UTF_8));
        run();
    }

    /** Runs the lines and returns all that was printed since the last call. */
    private String run(String... lines) {
        for (String line : lines) server.run(line);
        // ByteArrayOutputStream synchronizes its writes on itself, so holding that lock across
        // toString and reset keeps a line printed by a server timer between the two from being
        // lost.
        synchronized (buf) { String out = buf.toString(StandardCharsets.UTF_8); buf.reset(); return out; }
    }

    /**
     * The sleep lets the server's timed tasks run; called with no lines it only drains what they
     * printed meanwhile.
     */
    private String after(long ms, String... lines) throws InterruptedException { Thread.sleep(ms); return run(lines); }

    /**
     * Clearing the field keeps tearDown from stopping the same server twice in tests that stop and
     * restart.
     */
    private void stop() { server.stop(); server = null; }

    @AfterEach
    void tearDown() { if (server != null) stop(); }

    /**
     * Op rights are needed for the spawn, spawnpick and preview commands, as the op-only test
     * shows.
     */
    private String aliceOp() { return run("join Alice", "op Alice"); }

    /**
     * Takes capture group 1 of the first match and fails with the whole output as the message when
     * nothing matches.
     */
    private static String group(String out, String regex) { Matcher m = Pattern.compile(regex).matcher(out); assertTrue(m.find(), out); return m.group(1); }

    /**
     * Eight word characters in square brackets, the short id at the end of a spawn reply; the
     * player prefix in brackets has fewer than eight characters here, so it is skipped.
     */
    private static String id(String out) { return group(out, "\\[(\\w{8})]"); }

    private static String name(String out) { return group(out, "'([^']+)'"); }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
     * counts: "x,y," split on "," gives 3 pieces, hence 2 matches. Pattern.quote makes dots in
     * texts such as GROWL literal.
     */
    private static int count(String out, String text) { return out.split(Pattern.quote(text), -1).length - 1; }

    /** The entities line that contains this text. */
    private String entity(String text) {
        // Calling run here drains any pending output too, so tests read output they need before
        // looking up entities.
        for (String line : run("entities").split("\n")) if (line.contains(text)) return line;
        // Null means no listed entity contains the text, which tests use to assert that an NPC was
        // removed.
        return null;
    }

    private static double[] pos(String line) {
        // Entity lines carry " at x y z " followed by more text; the three tokens are parsed as
        // doubles.
        Matcher m = Pattern.compile(" at (\\S+) (\\S+) (\\S+) ").matcher(line);
        assertTrue(m.find(), line);
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    /**
     * Horizontal distance only, y is ignored: a dog at x 2, z 0 is 2.0 from a player at 0, 0.
     */
    private static double distance(String line, double x, double z) { double[] p = pos(line); return Math.hypot(p[0] - x, p[2] - z); }

    private String playerFile() throws IOException { return Files.readString(dir.resolve("players/" + ALICE + ".json")); }

    /** A wolf standing where the dog of that line stands; returns the wolf's short id. */
    private String wolfAt(String dogLine) { double[] p = pos(dogLine); return run("spawn Wolf " + p[0] + " " + p[1] + " " + p[2]).trim().split(" ")[2]; }

    @Test
    void lifeCycleWritesDefaultsAndShutdownDespawnsAndSaves() throws Exception {
        start(null);
        String config = Files.readString(dir.resolve("config.json"));
        // With no config.json present the server writes one with defaults; the check matches the
        // exact "key": value spacing.
        assertTrue(config.contains("\"maxDogsOwned\": 5") && config.contains("\"followTeleportDistance\": 50") && config.contains("\"attackIntervalMs\": 1200"), config);
        aliceOp();
        String dog = name(run("/gdog spawn dog"));
        // An open preview is left running so the test shows that shutdown still completes and
        // saves.
        run("/gdog preview");
        stop();
        // Read from buf directly because shutdown output was never drained by run.
        assertTrue(buf.toString(StandardCharsets.UTF_8).contains("stopped"));
        assertTrue(playerFile().contains("\"name\": \"" + dog + "\""));
    }

    @Test
    void dogPageShowsTitleCardsAndOpButtonsOnlyForOp() throws Exception {
        start(null);
        String page = run("join Alice", "/gdog");
        // Default limits show here as 5 owned and 3 active.
        assertTrue(page.contains("set #PageTitle.Text = My Dogs  (0/5  |  Active: 0/3)"), page);
        assertTrue(page.contains("No dogs yet. Place a Dog Spawner Block."));
        // The op bar is not bound until the player is an op.
        assertFalse(page.contains("SpawnDogSlot"));
        run("op Alice", "/gdog spawn dog");
        String resting = name(run("/gdog spawn corgi"));
        // Dismissing the corgi gives one active and one dismissed card, hence 2/5 owned and 1/3
        // active.
        run("/gdog dismiss " + resting);
        page = run("/gdog");
        assertTrue(page.contains("My Dogs  (2/5  |  Active: 1/3)"));
        // Cards follow spawn order: index 0 is the active dog, index 1 the dismissed corgi.
        assertTrue(page.contains("bind #OpBar #SpawnDogSlot[0] {Action=spawn_dog, Index=0}") && page.contains("{Action=spawn_corgi, Index=0}"));
        assertTrue(page.contains("set #DogGrid[0] #StatusLabel.Text = ACTIVE") && page.contains("#DogGrid[1] #StatusLabel.Text = DISMISSED"));
        assertTrue(page.contains("#DogGrid[1] #TypeLabel.Text = Corgi - ") && page.contains("#DogGrid[1] #Name.Text = " + resting));
        // An active card's mode button dismisses, while a dismissed card's mode button calls and
        // it also offers release.
        assertTrue(page.contains("#DogGrid[0] #ComeBtnSlot[0] {Action=come") && page.contains("#DogGrid[0] #ModeBtnSlot[0] {Action=dismiss"));
        assertTrue(page.contains("#DogGrid[1] #ModeBtnSlot[0] {Action=call, Index=1}") && page.contains("#DogGrid[1] #ReleaseBtnSlot[0] {Action=release, Index=1}"));
        assertEquals(2, count(page, "append #DogGrid Pages/DogCard.ui"));
    }

    @Test
    void pageButtonsActTellSaveAndReopen() throws Exception {
        start(null);
        aliceOp();
        // The corgi is spawned by a page click; after(400) sends no lines, so the refreshed page
        // text it checks must come from the server re-sending the page.
        run("/gdog", "click #OpBar #SpawnCorgiSlot[0]");
        String page = after(400);
        assertTrue(page.contains("Active: 1/3") && page.contains("#TypeLabel.Text = Corgi - "), page);
        String dog = group(page, "#Name.Text = (\\S+)");
        // The owner moves to 10 64 0, and the come button must bring the corgi within 2.1 of that
        // spot.
        run("tp 10 64 0", "click #DogGrid[0] #ComeBtnSlot[0]");
        assertTrue(distance(entity("FenmenexDogs_Corgi"), 10, 0) < 2.1);
        assertTrue(run("click #DogGrid[0] #ModeBtnSlot[0]").contains(dog + " dismissed."));
        // Each 400 ms wait lets the refreshed page arrive, so the next click hits the button's new
        // binding, call instead of dismiss.
        assertTrue(after(400).contains("#DogGrid[0] #ModeBtnSlot[0] {Action=call"));
        assertTrue(run("click #DogGrid[0] #ModeBtnSlot[0]").contains(dog + " called!"));
        assertTrue(entity("FenmenexDogs_Corgi") != null);
        after(400);
        assertTrue(run("click #DogGrid[0] #ReleaseBtnSlot[0]").contains(dog + " has been released."));
        assertTrue(after(400).contains("No dogs yet."));
        // Release deletes the dog from the saved player file as well.
        assertFalse(playerFile().contains(dog));
    }

    @Test
    void spawnBringsANamedDogTwoMetresAway() throws Exception {
        start(null);
        aliceOp();
        String out = run("/gdog spawn dog");
        // The whole reply must match, allowing only trailing whitespace; the coat in parentheses
        // is one of the ten dog variants.
        assertTrue(out.matches("(?s)\\[Alice] Your new Dog '\\w+' \\((Brown|Chestnut|Tawny|Golden|LightBrown|Amber|Reddish|DarkBrown|Mahogany|Rusty)\\) has appeared\\. \\[\\w{8}]\\s*"), out);
        String line = entity("FenmenexDogs_Dog");
        // The player stands at the origin after joining, so the dog appears 2.0 away.
        assertEquals(2.0, distance(line, 0, 0), 0.1);
        assertTrue(line.contains("LockedTarget Alice"));
        assertTrue(run("/gdog spawn cat").contains("Usage: /gdog spawn <dog|corgi>"));
    }

    @Test
    void spawnPickAppliesCoatAndScarf() throws Exception {
        start(null);
        aliceOp();
        // Variant names match without regard to case: golden_red gives Coat=Golden, Scarf=Red,
        // since corgi variants are coat_scarf pairs.
        assertTrue(run("/gdog spawnpick corgi golden_red").contains("Spawned Corgi '"));
        assertTrue(entity("FenmenexDogs_Corgi").contains("model FenmenexDogs_Corgi{Coat=Golden, Scarf=Red}"));
        run("/gdog spawnpick dog Rusty");
        assertTrue(entity("FenmenexDogs_Dog").contains("model FenmenexDogs_Dog{Coat=Rusty}"));
        // The unknown variant is echoed back exactly as typed.
        assertTrue(run("/gdog spawnpick corgi Purple_Haze").contains("Unknown variant 'Purple_Haze'. Use /gdog variants for list."));
    }

    @Test
    void variantsListsBothLists() throws Exception {
        start(null);
        String out = run("join Alice", "/gdog variants");
        assertTrue(out.contains("Dog variants (10):") && out.contains("Brown, Chestnut, Tawny, Golden, LightBrown, Amber, Reddish, DarkBrown, Mahogany, Rusty"));
        assertTrue(out.contains("Corgi variants (10, coat_scarf):") && out.contains("Golden_Red, Wheaten_Blue") && out.contains("Chocolate_Turquoise"));
    }

    @Test
    void previewRingsTwentyVariantsAndClears() throws Exception {
        start("{ \"previewDurationSeconds\": 1 }");
        aliceOp();
        run("/gdog preview");
        String[] lines = run("entities").split("\n");
        // The first listed line is not a preview dog, so 20 previewed variants make 21 lines.
        assertEquals(21, lines.length);
        for (int i = 1; i < lines.length; i++) {
            // Odd lines are dogs and even lines corgis, all on a radius 5 ring around the origin
            // and locked onto no one.
            assertTrue(lines[i].contains(i % 2 == 1 ? "FenmenexDogs_Dog{Coat=" : "FenmenexDogs_Corgi{Coat=") && lines[i].endsWith("LockedTarget none"), lines[i]);
            assertEquals(5.0, distance(lines[i], 0, 0), 0.1);
        }
        // The first corgi shown is Golden_Red.
        assertTrue(lines[2].contains("{Coat=Golden, Scarf=Red}"));
        // A second preview command clears the first; the third one is left to expire after the
        // configured 1 s, checked at 1.3 s.
        assertTrue(run("/gdog preview").contains("Preview cleared."));
        assertEquals(null, entity("FenmenexDogs"));
        run("/gdog preview");
        assertTrue(after(1300).contains("Preview auto-cleared after 1s."));
        assertEquals(null, entity("FenmenexDogs"));
    }

    @Test
    void listShowsEachDogWithStatus() throws Exception {
        start(null);
        aliceOp();
        assertTrue(run("/gdog list").contains("You have no dogs."));
        // One active dog and one corgi that is then dismissed, listed as "active" and "resting"
        // with Type/Variant.
        String active = run("/gdog spawnpick dog Amber"), resting = run("/gdog spawnpick corgi Tan_Green");
        run("/gdog dismiss " + name(resting));
        String list = run("/gdog list");
        assertTrue(list.contains("Your dogs (2/5, active 1/3):"));
        assertTrue(list.contains("[" + id(active) + "] " + name(active) + " (Dog/Amber) - active"), list);
        assertTrue(list.contains("[" + id(resting) + "] " + name(resting) + " (Corgi/Tan_Green) - resting"));
    }

    @Test
    void comeTeleportsActiveDogsAroundThePlayer() throws Exception {
        start(null);
        aliceOp();
        // Both dogs are active, so come moves both, each 2.0 from the player's new spot at 20, -5.
        run("/gdog spawn dog", "/gdog spawn corgi", "tp 20 64 -5");
        assertTrue(run("/gdog come").contains("2 dog(s) came to you."));
        for (String type : new String[] {"FenmenexDogs_Dog", "FenmenexDogs_Corgi"}) {
            String line = entity(type);
            assertEquals(2.0, distance(line, 20, -5), 0.1);
            assertTrue(line.endsWith("LockedTarget Alice"));
        }
    }

    @Test
    void callSpawnsADismissedDogAndAnswersTheRest() throws Exception {
        start(null);
        aliceOp();
        String dog = name(run("/gdog spawn dog"));
        // Call answers differently for an active dog, a dismissed one, an unknown name and a
        // missing argument.
        assertTrue(run("/gdog call " + dog).contains(dog + " is already active."));
        run("/gdog dismiss " + dog);
        assertTrue(run("/gdog call " + dog).contains(dog + " called!"));
        assertTrue(entity("FenmenexDogs_Dog").contains("LockedTarget Alice"));
        assertTrue(run("/gdog call Nobody").contains("Dog not found: Nobody"));
        assertTrue(run("/gdog call").contains("Usage: /gdog call <id>"));
    }

    @Test
    void dismissRemovesTheNpcAndKeepsTheDog() throws Exception {
        start(null);
        aliceOp();
        String dog = name(run("/gdog spawn corgi"));
        assertTrue(run("/gdog dismiss " + dog).contains(dog + " dismissed."));
        assertEquals(null, entity("FenmenexDogs_Corgi"));
        // A second dismiss finds the dog inactive; the saved flag turns false right away.
        assertTrue(run("/gdog dismiss " + dog).contains(dog + " is not active."));
        assertTrue(playerFile().contains("\"isActive\": false"));
    }

    @Test
    void nameRenamesAndSaves() throws Exception {
        start(null);
        aliceOp();
        String out = run("/gdog spawn dog");
        // The dog is named by its short id here, and the rename is saved.
        assertTrue(run("/gdog name " + id(out) + " Bingo").contains("Renamed " + name(out) + " to 'Bingo'."));
        assertTrue(playerFile().contains("\"name\": \"Bingo\""));
        assertTrue(run("/gdog name Nobody Bingo").contains("Dog not found: Nobody"));
    }

    @Test
    void removeDeletesTheDog() throws Exception {
        start(null);
        aliceOp();
        String dog = name(run("/gdog spawn dog"));
        assertTrue(run("/gdog remove " + dog).contains(dog + " has been released."));
        assertEquals(null, entity("FenmenexDogs_Dog"));
        assertFalse(playerFile().contains(dog));
    }

    @Test
    void statusCountsPlayersAndDogs() throws Exception {
        start(null);
        aliceOp();
        // The inner run executes first and spawns the dog whose name is dismissed, leaving 1 of 2
        // dogs active. Console commands act as the most recently joined player, so the reply
        // carries the second player's prefix.
        run("/gdog spawn dog", "/gdog dismiss " + name(run("/gdog spawn dog")), "join Bob");
        assertTrue(run("/gdog status").contains("[Bob] FenmenexDogs v2.0.0 - 2 players, 1/2 dogs active."));
    }

    @Test
    void configIsClamped() throws Exception {
        // Owned 0 is raised to 1 and active 4 is cut to 1, the list shows; a teleport distance of
        // 1 is raised too.
        start("{ \"maxDogsOwned\": 0, \"maxDogsActive\": 4, \"followTeleportDistance\": 1, \"followCheckIntervalMs\": 100 }");
        aliceOp();
        run("/gdog spawn dog");
        assertTrue(run("/gdog list").contains("Your dogs (1/1, active 1/1):"));
        double[] before = pos(entity("FenmenexDogs_Dog"));
        run("tp 6 64 0");
        Thread.sleep(300);
        // An unchanged x means the dog was not teleported when the owner moved only 6 along x.
        assertEquals(before[0], pos(entity("FenmenexDogs_Dog"))[0]);
        run("tp 30 64 0");
        Thread.sleep(300);
        // A 30 move is past the raised distance, so the follow check teleports the dog near the
        // owner.
        assertTrue(distance(entity("FenmenexDogs_Dog"), 30, 0) < 2.1);
        stop();
        start("{ \"maxDogsOwned\": 3, \"maxDogsActive\": -2 }");
        // A negative active limit also becomes 1, and the dog saved before the restart is still
        // owned.
        assertTrue(run("join Alice", "/gdog list").contains("Your dogs (1/3, active 0/1):"));
        stop();
        start("{ \"maxDogsOwned\": 3, ");
        // Unreadable JSON falls back to the defaults, 5 owned and 3 active.
        assertTrue(run("join Alice", "/gdog list").contains("Your dogs (1/5, active 0/3):"));
    }

    @Test
    void ownedAndActiveLimitsHoldEverywhere() throws Exception {
        start("{ \"maxDogsOwned\": 2, \"maxDogsActive\": 1 }");
        aliceOp();
        String first = name(run("/gdog spawn dog"));
        // Each path has its own refusal text: spawn, spawnpick, call and the page button.
        assertTrue(run("/gdog spawn dog").contains("Max 1 dogs active at once."));
        assertTrue(run("/gdog spawnpick dog Brown").contains("Max 1 dogs active."));
        run("/gdog dismiss " + first, "/gdog spawn corgi");
        assertTrue(run("/gdog spawn dog").contains("You already own 2 dogs (max)."));
        assertTrue(run("/gdog spawnpick corgi Red_Yellow").contains("Max dogs owned (2)."));
        assertTrue(run("/gdog call " + first).contains("Max 1 dogs active. Dismiss one first."));
        String page = run("/gdog");
        // At the active limit a dismissed card shows "Max Active" and gets no call binding.
        assertTrue(page.contains("#DogGrid[0] #ModeBtnSlot[0].TextSpans = Max Active") && !page.contains("Action=call"));
        assertTrue(run("click #OpBar #SpawnDogSlot[0]").contains("Max dogs owned (2)."));
    }

    @Test
    void dogsAreFoundByNameOrIdPrefix() throws Exception {
        start(null);
        aliceOp();
        String out = run("/gdog spawn dog"), dog = name(out);
        // Lookup by name ignores case; a four-character prefix of the short id also works.
        assertTrue(run("/gdog dismiss " + dog.toUpperCase()).contains(dog + " dismissed."));
        assertTrue(run("/gdog call " + id(out).substring(0, 4)).contains(dog + " called!"));
        // The greedy leading .* makes this capture the last "id" value in the saved file.
        String full = playerFile().replaceAll("(?s).*\"id\": \"([^\"]+)\".*", "$1");
        assertTrue(run("/gdog dismiss " + full.toUpperCase()).contains(dog + " dismissed."));
        // Dropping the first character of the id makes it no longer a prefix, so the lookup fails.
        assertTrue(run("/gdog call " + id(out).substring(1)).contains("Dog not found"));
    }

    @Test
    void randomNamesAreNotReused() throws Exception {
        // Limits are raised to 40 so that no spawn is refused; all 40 names must differ, compared
        // in lower case.
        start("{ \"maxDogsOwned\": 40, \"maxDogsActive\": 40 }");
        aliceOp();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 40; i++) assertTrue(names.add(name(run(i % 2 == 0 ? "/gdog spawn dog" : "/gdog spawn corgi")).toLowerCase()));
    }

    @Test
    void opOnlyPathsRefuseOthers() throws Exception {
        start(null);
        String out = run("join Alice", "/gdog spawn dog", "/gdog spawnpick dog Brown", "/gdog preview");
        assertTrue(out.contains("This command is OP-only. Craft a Dog Spawner Block to get dogs."));
        // Spawn gets the longer refusal; spawnpick and preview each get the short one, hence two.
        assertEquals(2, count(out, "[Alice] OP-only."));
        run("/gdog");
        // For a non-op the page has no op bar binding, so the click is answered with "no binding".
        assertTrue(run("click #OpBar #SpawnDogSlot[0]").contains("no binding on #OpBar #SpawnDogSlot[0]"));
        assertEquals(null, entity("FenmenexDogs"));
        assertTrue(run("op Alice", "/gdog spawn dog").contains("Your new Dog"));
    }

    @Test
    void spawnerBlockBecomesEmptyAndBringsADogOrIsCancelledAtALimit() throws Exception {
        start("{ \"maxDogsOwned\": 2, \"maxDogsActive\": 1 }");
        run("join Alice", "tp 0 64 8", "hold FenmenexDogs_SpawnerBlock");
        String out = run("place 3 64 3");
        // The spawner block spawns a dog at the block's centre, 3.5 64.0 3.5, and the block is
        // left Empty.
        assertTrue(out.contains("placed FenmenexDogs_SpawnerBlock at 3 64 3") && out.matches("(?s).*A new (Dog|Corgi) '\\w+' \\(\\w+\\) has appeared! \\[\\w{8}].*"), out);
        assertTrue(run("block 3 64 3").contains("block 3 64 3: Empty"));
        assertTrue(entity("FenmenexDogs_").contains(" at 3.5 64.0 3.5 "));
        out = run("place 4 64 4");
        // With one active dog the next placement is refused and cancelled.
        assertTrue(out.contains("Max 1 dogs can be active at once.") && out.contains("placement cancelled"));
        // The name is taken from the list line "[id] name (Type/...)"; after the dismiss, placing
        // at 5 64 5 brings a second dog, reaching the owned limit of 2.
        run("/gdog dismiss " + group(run("/gdog list"), "] (\\S+) \\("), "place 5 64 5");
        out = run("place 6 64 6");
        assertTrue(out.contains("You already own 2 dogs (max).") && out.contains("placement cancelled"));
        // A cancelled placement leaves no block behind.
        assertTrue(run("block 6 64 6").contains("Empty"));
    }

    @Test
    void rejoinAndRestartBringActiveDogsBack() throws Exception {
        start(null);
        aliceOp();
        run("/gdog spawn dog", "/gdog spawn corgi", "leave", "join Alice");
        // Leaving removes the NPCs, and rejoining does not bring them back at once; the 2.5 s
        // sleep allows for the delayed respawn.
        assertEquals(null, entity("FenmenexDogs"));
        Thread.sleep(2500);
        assertTrue(entity("FenmenexDogs_Dog") != null && entity("FenmenexDogs_Corgi") != null);
        stop();
        // Written by hand because start(null) keeps an existing file; with an active limit of 1,
        // only one dog comes back.
        Files.writeString(dir.resolve("config.json"), "{ \"maxDogsActive\": 1 }");
        start(null);
        run("join Alice");
        Thread.sleep(2500);
        assertEquals(2, run("entities").split("\n").length);
        stop();
        // The first 60 characters of the saved file, too short to parse, are written back as the
        // player file.
        String cut = playerFile().substring(0, 60);
        Files.writeString(dir.resolve("players/" + ALICE + ".json"), cut);
        start(null);
        run("join Alice", "leave");
        // On load the unreadable file is kept byte for byte under .json.bad.
        assertEquals(cut, Files.readString(dir.resolve("players/" + ALICE + ".json.bad")));
    }

    @Test
    void leaveDespawnsAndSaves() throws Exception {
        start(null);
        aliceOp();
        String dog = name(run("/gdog spawn dog"));
        // Deleting the file shows that leaving writes it anew.
        Files.delete(dir.resolve("players/" + ALICE + ".json"));
        // "as" makes the first player act again after the second joined, so leave applies to the
        // dogs' owner.
        run("join Bob", "as Alice", "leave");
        assertEquals(null, entity("FenmenexDogs"));
        assertTrue(playerFile().contains(dog));
    }

    @Test
    void dogsDefendTheirOwnerAndGrowlOnce() throws Exception {
        start(null);
        aliceOp();
        run("/gdog spawn dog", "/gdog spawn corgi");
        String wolf = run("spawn Wolf 30 64 30").trim().split(" ")[2];
        // An attack on the owner makes each of the two dogs growl once; the second attack adds
        // none, since both already target the wolf.
        assertEquals(2, count(run("attack " + wolf + " Alice 5"), GROWL));
        assertEquals(0, count(run("attack " + wolf + " Alice 5"), GROWL));
        assertTrue(entity("FenmenexDogs_Dog").endsWith("LockedTarget Wolf") && entity("FenmenexDogs_Corgi").endsWith("LockedTarget Wolf"));
    }

    @Test
    void aDogDefendsItself() throws Exception {
        start(null);
        aliceOp();
        run("/gdog spawn dog", "/gdog spawn corgi");
        String wolf = run("spawn Wolf 30 64 30").trim().split(" ")[2], dog = entity("FenmenexDogs_Dog").substring(0, 8);
        String out = run("attack " + wolf + " " + dog + " 5");
        // The dog's line starts with its short id; 5 damage takes the default 1000 health to 995.
        assertTrue(out.contains("damage 5.0, FenmenexDogs_Dog Health 995.0/1000.0"));
        assertEquals(1, count(out, GROWL));
        assertEquals(0, count(run("attack " + wolf + " " + dog + " 5"), GROWL));
        // Only the attacked dog turns on the wolf; the corgi stays locked onto its owner.
        assertTrue(entity("FenmenexDogs_Dog").endsWith("LockedTarget Wolf") && entity("FenmenexDogs_Corgi").endsWith("LockedTarget Alice"));
    }

    @Test
    void ownersTouchFeedsOrPets() throws Exception {
        start("{ \"dogMaxHealth\": 100, \"feedHealAmount\": 30 }");
        aliceOp();
        run("/gdog spawn dog");
        String dog = entity("FenmenexDogs_Dog").substring(0, 8);
        String out = run("attack Alice " + dog);
        // The owner's hit on its own dog is cancelled; at full health this pets, with the volume
        // 2.5, pitch 1.3 sound.
        assertTrue(out.contains("damage cancelled") && out.contains("Merchant_Sold") && out.contains("volume=2.5, pitch=1.3"), out);
        run("spawn Wolf 30 64 30");
        // 60 damage leaves 40 of 100 health before the owner touches the dog holding one raw beef.
        run("attack " + entity(WOLF).substring(0, 8) + " " + dog + " 60", "hold Food_Beef_Raw 1");
        out = run("attack Alice " + dog);
        assertTrue(out.contains("damage cancelled") && out.contains("Merchant_Sold") && !out.contains("volume=2.5"));
        // Feeding heals 30: 40 + 30 = 70, and no pet sound plays.
        assertTrue(entity("FenmenexDogs_Dog").contains("Health 70.0/100.0"));
        // The single beef is gone after feeding, so the next touch pets although health is below
        // full.
        assertTrue(run("attack Alice " + dog).contains("volume=2.5, pitch=1.3"));
    }

    @Test
    void damageSystemsTakeOrLeaveByAttacker() throws Exception {
        start("{ \"dogMaxHealth\": 100, \"feedHealAmount\": 30 }");
        aliceOp();
        run("/gdog spawn dog");
        String dog = entity("FenmenexDogs_Dog").substring(0, 8);
        run("join Bob", "op Bob");
        String out = run("attack Bob Alice 5", "attack Bob " + dog + " 10");
        // Damage from another player is not cancelled: 100 - 10 = 90, and it causes neither a
        // growl nor a new target.
        assertTrue(out.contains("FenmenexDogs_Dog Health 90.0/100.0") && !out.contains(GROWL));
        assertTrue(entity("FenmenexDogs_Dog").endsWith("LockedTarget Alice"));
        // The second player is acting now, so this corgi belongs to that player.
        run("/gdog spawn corgi");
        String foreign = entity("FenmenexDogs_Corgi").substring(0, 8);
        out = run("attack " + foreign + " " + dog + " 5");
        // The corgi's 5 damage leaves 85; the growl is heard by both players.
        assertEquals(2, count(out, GROWL), "one growl, heard by both players");
        assertTrue(entity("FenmenexDogs_Dog").endsWith("LockedTarget FenmenexDogs_Corgi"));
        run("as Alice", "hold Food_Beef_Raw 5", "attack Alice " + dog);
        // Feeding heals 30 but stops at the maximum: 85 + 30 = 115 is capped at 100.
        assertTrue(entity("FenmenexDogs_Dog").contains("Health 100.0/100.0"));
    }

    @Test
    void followTickTeleportsAttacksWhinesAndFalls() throws Exception {
        start("{ \"followTeleportDistance\": 10, \"followCheckIntervalMs\": 100, \"attackIntervalMs\": 200, \"dogMaxHealth\": 100, \"deathCooldownSeconds\": 60 }");
        aliceOp();
        String dogName = name(run("/gdog spawnpick dog Brown"));
        run("tp 40 64 0");
        Thread.sleep(300);
        String dog = entity("FenmenexDogs_Dog");
        // A 40 move is past the teleport distance of 10, so within 300 ms the dog is brought near
        // the owner.
        assertTrue(distance(dog, 40, 0) < 2.1 && dog.endsWith("LockedTarget Alice"), dog);
        String wolf = wolfAt(dog);
        run("attack " + wolf + " Alice 1");
        String out = after(500);
        // Within 500 ms the dog has attacked the wolf that hit its owner, with the
        // Impact_Sword_Basic sound, and hurt it.
        assertTrue(out.contains("Impact_Sword_Basic") && out.contains("volume=4.0"));
        assertFalse(entity(WOLF).contains("Health 100.0/100.0"));
        run("attack " + wolf + " " + dog.substring(0, 8) + " 85");
        // 85 damage leaves 15 of 100, and the whine plays once, even though several checks run in
        // the 400 ms.
        assertEquals(1, count(after(400), "volume=3.0, pitch=1.4"));
        run("attack " + wolf + " " + dog.substring(0, 8) + " 15");
        // The last 15 damage brings health to 0: the owner is told, and the NPC is removed.
        assertTrue(after(400).contains("[Alice] Your dog " + dogName + " has fallen! Cooldown: 60s."));
        assertEquals(null, entity("FenmenexDogs_Dog"));
        // Less than a second into the 60 s cooldown, the remaining time already reads in the
        // fifties in list, call and page.
        assertTrue(run("/gdog list").contains(" - respawn in 5"));
        assertTrue(run("/gdog call " + dogName).contains(dogName + " is recovering (5"));
        assertTrue(run("/gdog").contains("#StatusLabel.Text = RESPAWN in 5"));
    }

    @Test
    void attacksKeepTheirInterval() throws Exception {
        start("{ \"followCheckIntervalMs\": 100, \"attackIntervalMs\": 1000 }");
        aliceOp();
        run("/gdog spawnpick corgi Golden_Red");
        String wolf = wolfAt(entity("FenmenexDogs_Corgi"));
        run("attack " + wolf + " Alice 1");
        Thread.sleep(600);
        // The first hit comes at once and takes 15 health (100 to 85); the next must wait the full
        // 1000 ms interval, so 600 ms allows no second hit.
        assertTrue(entity(WOLF).contains("Health 85.0/100.0"));
    }

    @Test
    void aFallenDogStaysAwayOnRejoin() throws Exception {
        start("{ \"followCheckIntervalMs\": 100 }");
        aliceOp();
        run("/gdog spawn dog", "spawn Wolf 30 64 30");
        // 1000 damage fells the dog at the default health.
        run("attack " + entity(WOLF).substring(0, 8) + " " + entity("FenmenexDogs_Dog").substring(0, 8) + " 1000");
        Thread.sleep(400);
        run("leave", "join Alice");
        Thread.sleep(2500);
        // After the rejoin delay the fallen dog is still cooling down, so it does not return.
        assertEquals(null, entity("FenmenexDogs"));
    }

    @Test
    void barkTickBarksAtAnotherPlayerNearby() throws Exception {
        start("{ \"barkIntervalMs\": 150 }");
        aliceOp();
        run("/gdog spawn dog");
        // With only the owner present the dog does not bark.
        assertFalse(after(400).contains("PlaySoundEvent3D"));
        run("join Bob");
        // Once a second player is near, that player receives the bark sound.
        assertTrue(after(400).contains("[Bob] PlaySoundEvent3D[soundEventIndex=0, category=SFX"));
    }

    @Test
    void dogsInCombatBarkEveryThreeSeconds() throws Exception {
        start(null);
        aliceOp();
        run("/gdog spawn dog");
        run("spawn Wolf 30 64 30");
        run("attack " + entity(WOLF).substring(0, 8) + " Alice 1");
        // The wait is just over three seconds so that one combat bark interval can pass.
        assertTrue(after(3200).contains("volume=4.0"));
    }

    @Test
    void autoSaveWritesCachedPlayers() throws Exception {
        start("{ \"autoSaveIntervalSeconds\": 1 }");
        run("join Alice");
        // Joining alone does not write the player file; only the 1 s autosave, checked after 1.3
        // s, does.
        assertFalse(Files.exists(dir.resolve("players/" + ALICE + ".json")));
        Thread.sleep(1300);
        assertTrue(playerFile().contains("\"playerName\": \"Alice\""));
    }
}
