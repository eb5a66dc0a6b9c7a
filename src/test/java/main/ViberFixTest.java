/*
 * Tests that ViberFix.main, run against a temporary user.home, patches ViberUpdater.cmd under
 * AppData/Roaming/ViberPC and starts the app. Each test builds its folder tree under the
 * TemporaryFolder rule, points user.home at it and then calls main. Patching inserts "exit 0"
 * before "call update", makes the nested copy read-only and writes fixed.txt beside the outer
 * script, but only when every copy was replaced.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViberFixTest {

    /**
     * Unpatched updater script that every fixture starts from.
     */
    private static final List<String> SCRIPT = List.of("@echo off", "SETLOCAL ENABLEEXTENSIONS", "call update");

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private Path script(String folder) throws IOException {
        Path dir = home.getRoot().toPath().resolve("AppData/Roaming/ViberPC/" + folder);
        Files.createDirectories(dir);
        return Files.write(dir.resolve("ViberUpdater.cmd"), SCRIPT);
    }

    private void runMain() {
        // main finds the tree through user.home, so this property must be set before each call.
        System.setProperty("user.home", home.getRoot().getPath());
        ViberFix.main(new String[0]);
    }

    @Test
    public void patchesVersionFoldersOnce() throws IOException {
        Path outer = script("21.1.0.2");
        Path nested = script("21.1.0.2/21.1.0.2");
        Path other = script("cache");
        // "exit 0" goes right after the first two lines, so "call update" is never reached.
        List<String> patched = List.of("@echo off", "SETLOCAL ENABLEEXTENSIONS", "exit 0", "call update");

        runMain();
        assertEquals(patched, Files.readAllLines(outer));
        assertEquals(patched, Files.readAllLines(nested));
        assertFalse(Files.getPosixFilePermissions(nested).contains(PosixFilePermission.OWNER_WRITE));
        assertTrue(Files.exists(outer.resolveSibling("fixed.txt")));
        // A non-version folder such as "cache" is left untouched.
        assertEquals(SCRIPT, Files.readAllLines(other));

        // The second run must not insert another "exit 0".
        runMain();
        assertEquals(patched, Files.readAllLines(outer));
        assertEquals(patched, Files.readAllLines(nested));
    }

    @Test
    public void missingNestedScriptLeavesNoMarker() throws IOException {
        Path outer = script("21.1.0.2");
        // Creates the nested folder without a script, so the fix is incomplete and no marker may
        // appear.
        Files.createDirectories(outer.resolveSibling("21.1.0.2"));

        runMain();
        assertFalse(Files.exists(outer.resolveSibling("fixed.txt")));
    }

    @Test
    public void scriptThatCannotBeReplacedIsLeftForALaterRun() throws Exception {
        Path outer = script("21.1.0.2");
        script("21.1.0.2/21.1.0.2");
        // An immutable file can't be deleted, as a script held open by the running app can't be.
        assumeTrue(new ProcessBuilder("chattr", "+i", outer.toString()).start().waitFor() == 0);
        try {
            runMain();
        } finally {
            // Clears the flag so TemporaryFolder can delete the file afterwards.
            new ProcessBuilder("chattr", "-i", outer.toString()).start().waitFor();
        }
        assertEquals(SCRIPT, Files.readAllLines(outer));
        assertFalse(Files.exists(outer.resolveSibling("tmp.txt")));
        assertFalse(Files.exists(outer.resolveSibling("fixed.txt")));
    }

    @Test
    public void startsTheAppThroughCmd() throws Exception {
        // The space in the folder name checks that the path survives the launch through cmd.
        File userHome = home.newFolder("user home");
        Path app = userHome.toPath().resolve("AppData/Local/Viber");
        Files.createDirectories(app);
        Files.copy(new File("stubs/Viber.exe").toPath(), app.resolve("Viber.exe"));

        System.setProperty("user.home", userHome.getPath());
        ViberFix.main(new String[0]);
        Path log = app.resolve("started.log");
        // The launch is asynchronous, so this polls up to 50 times at 100 ms, about 5 seconds.
        for (int i = 0; i < 50 && !Files.exists(log); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(log));
    }
}
