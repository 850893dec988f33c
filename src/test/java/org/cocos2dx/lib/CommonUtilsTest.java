/*
 * Runs Robolectric tests against the CommonUtils file helpers and its native-library loader. setUp
 * registers a fresh activity as the current game activity, and every path below is resolved inside
 * that activity's files directory. The library tests use download() to stage a library in so_lib
 * with an so_conf.json that gives its name, size and md5. Then utils_load_so("game") runs. When
 * the digest matches, both files are copied to so_lib_run. When it does not, both folders are
 * deleted and the load falls back to a library that does not exist here.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    // any real shared library of the machine will do: one of the JDK's own
    private static final File NATIVE_LIB = new File(System.getProperty("java.home"), "lib/libzip.so");

    private File files;

    @Before
    public void setUp() {
        // The activity has to be registered before any helper is called, because the writable path
        // and the library folders come from it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonUtils.util_set_cur_game_Activity(activity);
        files = activity.getFilesDir();
    }

    private void write(File file, String text) throws Exception {
        // FileWriter cannot create missing directories, so nested paths such as a/hello.txt need
        // their parents made first.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    @Test
    public void fileUtilities() throws Exception {
        assertEquals(files.getAbsolutePath(), CommonUtils.utils_get_writable_path());
        File text = new File(files, "a/hello.txt");
        write(text, "hello");
        assertEquals("hello", CommonUtils.util_get_string_from_file(text.getPath()));
        // A missing file gives null rather than an exception; the read is overloaded for both a
        // path String and a File.
        assertNull(CommonUtils.util_get_string_from_file(new File(files, "none.txt")));
        assertEquals("5d41402abc4b2a76b9719d911017c592", CommonUtils.utils_get_file_md5(text));
        File zeros = new File(files, "a/zeros.txt");
        write(zeros, "hello33");
        // The expected digest starts with two zero digits, so leading zero bytes must still appear
        // in the hex string.
        assertEquals("005529451481309d2b8f708bbb81ea41", CommonUtils.utils_get_file_md5(zeros));
        assertNull(CommonUtils.utils_get_file_md5(new File(files, "none.txt")));

        File copy = new File(files, "a/copy.txt");
        CommonUtils.utils_copy_file(text, copy);
        assertEquals("hello", CommonUtils.util_get_string_from_file(copy));
    }

    private void download(String md5) throws Exception {
        File lib = new File(files, "so_lib/libgame.so");
        lib.getParentFile().mkdirs();
        CommonUtils.utils_copy_file(NATIVE_LIB, lib);
        // Only the digest varies between calls; so_size is always the copied file's real length,
        // so the caller decides between a match and a mismatch.
        write(new File(files, "so_lib/so_conf.json"), new JSONObject().put("name", "libgame.so")
                .put("so_size", lib.length()).put("so_md5", md5).toString());
    }

    @Test
    public void downloadedLibraryIsCopiedToRunAndLoaded() throws Exception {
        // Failing here says plainly that the machine lacks the sample library, rather than letting
        // a later assertion fail without a clear cause.
        assertTrue(NATIVE_LIB.isFile());
        download(CommonUtils.utils_get_file_md5(NATIVE_LIB));
        CommonUtils.utils_load_so("game");
        assertEquals(NATIVE_LIB.length(), new File(files, "so_lib_run/libgame.so").length());
        assertTrue(new File(files, "so_lib_run/so_conf.json").isFile());
    }

    @Test
    public void mismatchDeletesBothFoldersAndFallsBackToTheBundledLibrary() throws Exception {
        // A digest that cannot belong to the staged file.
        download("0123456789abcdef");
        try {
            CommonUtils.utils_load_so("game");
            // Reached only if the load succeeded, which it cannot do when no libgame exists in the
            // test environment.
            fail("no bundled libgame here");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(expected.getMessage().contains("game"));
        }
        assertFalse(new File(files, "so_lib").exists());
        assertFalse(new File(files, "so_lib_run").exists());
    }
}
