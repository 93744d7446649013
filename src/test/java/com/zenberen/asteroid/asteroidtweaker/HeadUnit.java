/*
 * Gives the device the build identity the app checks for features and clears the app's cached
 * statics. It also reads root commands back from the log and records every file, folder and tmpfs
 * mount a test creates, so removeMade can undo them. MADE and MOUNTS are static and shared by all
 * tests in the JVM. Tests fill them during a run and call removeMade from tearDown, which unmounts
 * before deleting.
 */
package com.zenberen.asteroid.asteroidtweaker;

import com.renrinix.hsti.HSTIInterface;
import com.zenberen.asteroid.asteroidtweaker.OTA.OTAHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.Root;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Test helper: gives the device a head unit's identity, as its firmware would, and forgets what the
 * app keeps in statics across the tests of one sandbox (firmware version, zone, the Root instance).
 */
public final class HeadUnit {

    /**
     * Kept in creation order, so deleting from the end removes contents before their folder.
     */
    private static final List<File> MADE = new ArrayList<>();
    private static final List<File> MOUNTS = new ArrayList<>();

    /** e.g. firmware("2.3.38", "rnb5"). */
    public static void firmware(String version, String product) {
        // The version becomes the build id with a _release suffix, e.g. 2.3.38_release.
        ShadowBuild.setId(version + "_release");
        ShadowBuild.setProduct(product);
        ShadowSystemProperties.override("ro.build.version.variant", "asteroid_user_EU");
        // Clears the cached version, zone and Root instance so the app derives them again from the
        // new identity.
        setStatic(OTAHelper.class, "sVersion", null);
        setStatic(OTAHelper.class, "sZone", null);
        setStatic(Root.class, "sHSTIRoot", null);
    }

    /** Lets PreferenceManager migrate old keys again. */
    public static void forgetMigration() {
        setStatic(PreferenceManager.class, "mCompat", false);
    }

    /** The root commands the HSTI stand-in logged, in order. */
    public static List<String> rootCommands() {
        List<String> commands = new ArrayList<>();
        // Each log entry under the STEC tag is one command, in logged order; a ShadowLog.clear
        // between steps limits the list to what came after.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HSTIInterface.STEC_TAG)) {
            commands.add(item.msg);
        }
        return commands;
    }

    static void setStatic(Class<?> c, String name, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A wrong field name fails the test at once instead of leaving the old static in
            // place.
            throw new AssertionError(e);
        }
    }

    /** Creates the missing folders of path, remembering each one created. */
    static File makeDirs(String path) {
        File dir = new File(path);
        // Parents are created first, recursively, so each level is recorded before its children.
        if (dir.getParentFile() != null && !dir.getParentFile().exists()) {
            makeDirs(dir.getParent());
        }
        // Records only folders this call created, so a folder that already existed survives
        // teardown.
        if (dir.mkdir()) {
            MADE.add(dir);
        }
        return dir;
    }

    /** Writes text to path (parents via makeDirs), remembering the file if it is new. */
    static File makeFile(String path, String text) throws IOException {
        File f = new File(path);
        makeDirs(f.getParent());
        // A file that already existed is overwritten but not recorded, so it is not deleted
        // afterwards.
        if (!f.exists()) {
            MADE.add(f);
        }
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** Remembers f, which the test or the app is about to create, for removeMade. */
    static File remember(File f) {
        // Recorded even if it is never created; File.delete on a missing path just returns false.
        MADE.add(f);
        return f;
    }

    /** Mounts a tmpfs named device (a fake USB disk) on dir, remembering it. */
    static File mountTmpfs(String device, File dir) throws Exception {
        // The mount command must exit with 0, which needs enough rights on the host; any other
        // exit fails the test.
        assertEquals(0, new ProcessBuilder("mount", "-t", "tmpfs", device, dir.getPath()).inheritIO().start().waitFor());
        MOUNTS.add(dir);
        return dir;
    }

    /** Unmounts dir, mounted by mountTmpfs, and forgets it. */
    static void unmount(File dir) throws Exception {
        MOUNTS.remove(dir);
        assertEquals(0, new ProcessBuilder("umount", dir.getPath()).inheritIO().start().waitFor());
    }

    /** Unmounts what was mounted, then deletes what was made, both in reverse order. */
    static void removeMade() throws Exception {
        // Each unmount drops the last entry, so this loop ends once every mount is undone.
        while (!MOUNTS.isEmpty()) {
            unmount(MOUNTS.get(MOUNTS.size() - 1));
        }
        for (int i = MADE.size() - 1; i >= 0; i--) {
            delete(MADE.get(i));
        }
        MADE.clear();
    }

    /** Deletes f, and what is inside it unless it is a link. */
    private static void delete(File f) {
        // A symbolic link is deleted without being listed, so the content of its target is kept.
        File[] kids = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) {
            delete(kids[i]);
        }
        f.delete();
    }
}
