/*
 * Robolectric tests that drive MainActivity only through its views, menu, back key and dialogs,
 * then check toasts, dialogs, preferences and the files left under /sdcard/MC Skins. Downloads go
 * to a SkinServer rooted at a per-test temporary folder; setUp points the JVM proxy properties at
 * it before each test, and tests that need a silent or failing server swap only the proxy port.
 * download() records the toast count, clicks, then polls the main looper until a new toast
 * appears, so background work can finish before the assertions run. tearDown stops the server and
 * deletes every name in WRITTEN, then the folder.
 */
package com.bravitra.xver2.mcskin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import skinserver.SkinServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * File.delete on a directory only succeeds once it is empty, so tearDown can remove this
     * folder only after deleting everything listed in WRITTEN.
     */
    private static final File SKINS = new File("/sdcard/MC Skins");
    /**
     * Every name a test may create under SKINS: the empty nickname gives ".png", and "../x.png"
     * resolves to /sdcard/x.png. A test that downloads a new nickname must add it here, or the
     * file outlives the test.
     */
    private static final String[] WRITTEN = {"Steve.png", "Alex.png", "Nobody.png", ".png", "../x.png"};

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; its root is the server's
     * root, so a path given to serve() is the request path that returns it.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private SkinServer server;

    @Before
    public void setUp() throws IOException {
        // The app's skin URL stays as it is; the JVM's proxy settings point it at the stand-in.
        this.server = new SkinServer(this.served.getRoot());
        // System properties are JVM-wide and some tests overwrite http.proxyPort, so both are set
        // again before every test.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.port()));
        // Makes Environment.getExternalStorageState() report MEDIA_MOUNTED inside the activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Stopped before the files are deleted, so no request is still being answered during
        // cleanup.
        this.server.close();
        for(String name : WRITTEN) {
            new File(SKINS, name).delete();
        }
        SKINS.delete();
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, so its views and toolbar
        // menu exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private byte[] serve(String path, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes depend only on size: Steve gets 2005 bytes and
        // Alex 2004, so the two skins differ.
        new Random(size).nextBytes(bytes);
        File file = new File(this.served.getRoot(), path);
        // Creates folders such as MinecraftSkins that the path names.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** Types the nickname, presses btn and waits until the job's toast is shown. */
    private static void download(MainActivity activity, String nickname) throws InterruptedException {
        // Counting toasts, rather than reading the last text, detects a new toast even when it
        // repeats the previous text.
        int toasts = ShadowToast.shownToastCount();
        ((EditText)activity.findViewById(R.id.et)).setText(nickname);
        activity.findViewById(R.id.btn).performClick();
        waitForToast(toasts);
    }

    private static void waitForToast(int toasts) throws InterruptedException {
        // Gives up after 1000 rounds of 10 ms, about 10 s, without failing; the caller's
        // assertions then see the stale toast. Each round idles the main looper so that results
        // posted from a background thread run.
        for(int i = 0; i < 1000 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Dialog openThemeDialog(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only if the theme item was found and handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.theme, 0));
        return ShadowDialog.getLatestDialog();
    }

    private static boolean isLightTheme(MainActivity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // The attribute resolves to a nonzero value for light themes and zero for dark ones.
        return value.data != 0;
    }

    @Test
    public void startShowsMainLayoutWithThemeItem() {
        MainActivity activity = start();
        assertTrue(activity.findViewById(R.id.et) instanceof EditText);
        assertTrue(activity.findViewById(R.id.btn) instanceof Button);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.theme));
        assertTrue(isLightTheme(activity));
    }

    @Test
    public void backAsksFirstAndOnlyYesQuits() {
        MainActivity activity = start();
        activity.onBackPressed();
        MaterialDialog dialog = (MaterialDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.quit), dialog.getContentView().getText().toString());
        // The negative button must close the dialog and leave the activity running; only the
        // positive one finishes it.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadSavesServedSkinUnderNickname() throws Exception {
        MainActivity activity = start();
        for(String nickname : new String[]{"Steve", "Alex"}) {
            byte[] skin = this.serve("MinecraftSkins/" + nickname + ".png", 2000 + nickname.length());
            download(activity, nickname);
            // The expected toast is the downcomplete string followed by the file name and ")", for
            // example "Steve.png)".
            assertEquals(activity.getString(R.string.downcomplete) + nickname + ".png)", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertArrayEquals(skin, Files.readAllBytes(new File(SKINS, nickname + ".png").toPath()));
        }
    }

    @Test
    public void unknownOrEmptyNicknameShowsNonickAndSavesNothing() throws Exception {
        MainActivity activity = start();
        // "Nobody" is never served, so the server answers 404; the empty nickname asks for
        // "/MinecraftSkins/.png". Both must produce the nonick toast and leave no file.
        for(String nickname : new String[]{"Nobody", ""}) {
            download(activity, nickname);
            assertEquals(activity.getString(R.string.nonick), ShadowToast.getTextOfLatestToast());
            assertFalse(new File(SKINS, nickname + ".png").exists());
        }
    }

    @Test
    public void checkOnStalledNetworkLeavesMainThreadFree() throws Exception {
        MainActivity activity = start();
        int toasts = ShadowToast.shownToastCount();
        ((EditText)activity.findViewById(R.id.et)).setText("Steve");
        // Takes the connection and never answers, until it is closed.
        try(ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ScheduledExecutorService closer = Executors.newSingleThreadScheduledExecutor();
            closer.schedule(() -> { stalled.close(); return null; }, 3, TimeUnit.SECONDS);
            // After shutdown, the already scheduled close still runs, which is the default for
            // delayed tasks.
            closer.shutdown();
            System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
            long begin = System.nanoTime();
            activity.findViewById(R.id.btn).performClick();
            // The click must return within 2 s, before the 3 s close, so the network wait cannot
            // be on the main thread.
            assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(2));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // Waits for the toast that follows the close, so the job ends before tearDown deletes
        // files.
        waitForToast(toasts);
    }

    @Test
    public void refusedOrDroppedDownloadSavesNothingAndSaysSo() throws Exception {
        // The server answers /MinecraftSkins/../x.png with its x.png.
        this.serve("x.png", 100);
        MainActivity activity = start();
        download(activity, "../x");
        assertEquals(activity.getString(R.string.downfail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(SKINS, "../x.png").exists());

        // Answers the check in full, then drops each later reply after its first 4000 bytes.
        AtomicInteger replies = new AtomicInteger();
        HttpServer dropping = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dropping.createContext("/", exchange -> {
            // A length of 0 sends a chunked body. Throwing after the first reply ends the exchange
            // without the closing chunk, so the client gets exactly 4000 bytes and then a broken
            // stream.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4000]);
            exchange.getResponseBody().flush();
            if(replies.incrementAndGet() > 1) {
                throw new IOException("dropped");
            }
            exchange.close();
        });
        dropping.start();
        System.setProperty("http.proxyPort", String.valueOf(dropping.getAddress().getPort()));
        download(activity, "Steve");
        dropping.stop(0);
        assertEquals(activity.getString(R.string.downfail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A partly received download must not be left behind as a file.
        assertFalse(new File(SKINS, "Steve.png").exists());
    }

    @Test
    public void themeChoiceIsSavedAndUsedAtNextStart() {
        MainActivity activity = start();
        Dialog dialog = openThemeDialog(activity);
        dialog.findViewById(R.id.MaterialDark).performClick();
        // The dialog has its own view with the id btn, separate from the main layout's button.
        dialog.findViewById(R.id.btn).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.theme_saved), ShadowToast.getTextOfLatestToast());
        // The choice is stored under "theme" in the default preferences, and "themeselect" is
        // cleared in the "setting" preferences.
        assertEquals("MaterialDark", PreferenceManager.getDefaultSharedPreferences(activity).getString("theme", null));
        assertFalse(activity.getSharedPreferences("setting", 0).getBoolean("themeselect", true));
        // Preferences persist for the rest of the test, so a second start() reads the saved dark
        // theme.
        assertFalse(isLightTheme(start()));
    }

    @Test
    public void themeWithNothingCheckedAsksForChoice() {
        MainActivity activity = start();
        Dialog dialog = openThemeDialog(activity);
        // Pressed with no theme checked, so nothing may be saved and the dialog must stay open.
        dialog.findViewById(R.id.btn).performClick();
        assertEquals(activity.getString(R.string.theme_none), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("theme"));
    }
}
