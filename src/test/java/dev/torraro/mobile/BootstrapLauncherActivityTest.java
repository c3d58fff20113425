/*
 * Robolectric tests of the launcher activity against a ReleaseServer on a loopback port, serving a
 * temp file as version 2.4.0. Building the activity with create() already starts attempt 1 at the
 * first mirror URL, so each test waits for that attempt before typing another URL. Views are
 * reached by child position under the content root, so the tests depend on layout order. Failures
 * are judged by the status text, which holds the exception's class name and message.
 */
package dev.torraro.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class BootstrapLauncherActivityTest {
    private final byte[] apkBytes = "core apk bytes".getBytes();
    private Path apk;
    private HttpServer server;
    private String stubUrl;
    private BootstrapLauncherActivity activity;
    private ViewGroup card;

    /** Lets the main looper run until the download try ends: failed (button enabled) or committed. */
    static void awaitTry(BootstrapLauncherActivity activity) throws InterruptedException {
        // Polls at most 1000 times with a 10 ms sleep each time, about 10 s in all. The sleep lets
        // the background work advance, and idle runs the UI updates it posted. Polling stops when
        // the button is enabled (a failure) or the bar reaches 100 (a commit).
        for (int i = 0; i < 1000 && !activity.retryButton.isEnabled() && activity.progressBar.progress != 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        apk = Files.write(Files.createTempFile("core", ".apk"), apkBytes);
        // Port 0 lets the system pick a free port, which the next line reads back.
        server = ReleaseServer.start(apk, 0, "2.4.0");
        stubUrl = "http://localhost:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(BootstrapLauncherActivity.class).create().get();
        // The card is the first child of the content root's first child.
        card = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Types a URL, clicks retry, waits for that attempt and returns its status line.
     */
    private String tryWith(String url) throws InterruptedException {
        activity.urlInput.setText(url);
        activity.retryButton.performClick();
        awaitTry(activity);
        return activity.statusText.getText().toString();
    }

    @Test
    public void screenOpensAndStartsTheDownload() throws Exception {
        assertEquals("dev.torraro.mobile", activity.getPackageName());
        assertNotNull(((ImageView) ((ViewGroup) card.getChildAt(2)).getChildAt(0)).getDrawable());
        assertEquals(activity.mirrorUrls.get(0), activity.urlInput.getText().toString());
        assertFalse(activity.retryButton.isEnabled());
        awaitTry(activity);
        assertEquals("Attempt 1 failed", activity.stepText.getText().toString());
    }

    @Test
    public void retryAtTheStubCommitsTheCheckedApk() throws Exception {
        awaitTry(activity);
        // Waiting first lets the attempt started at creation fail before the retry at the stub.
        tryWith(stubUrl + ReleaseServer.MANIFEST_PATH);
        assertEquals("Version 2.4.0 sent to the installer", activity.stepText.getText().toString());
        assertArrayEquals(apkBytes, Files.readAllBytes(new File(activity.getCacheDir(), "core.apk").toPath()));
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Robolectric's installer answers the session's status with no extras: LiteInstallReceiver got it
        assertEquals("Install pending/failed: status=1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresShowTheirReasonAndEnableTheButton() throws Exception {
        awaitTry(activity);
        // A blank field is trimmed to empty and fails before any request.
        assertTrue(tryWith(" ").contains("Enter the manifest URL"));
        assertTrue(tryWith(stubUrl + "/missing").contains("HTTP 404"));
        // The APK bytes are not JSON, and the status begins with the exception's simple class
        // name.
        assertTrue(tryWith(stubUrl + "/files/core.apk").startsWith("JSONException"));
        // The server hashed the file at start but rereads it on each request, so rewriting it now
        // makes the downloaded bytes mismatch.
        Files.write(apk, "tampered".getBytes());
        assertTrue(tryWith(stubUrl + ReleaseServer.MANIFEST_PATH).contains("Checksum mismatch"));
        assertTrue(activity.retryButton.isEnabled());
        // The checksum is checked before a session is created, so none of these failures leaves a
        // session.
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void languageButtonFlipsTheTexts() {
        TextView language = (TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(1);
        TextView tagline = (TextView) card.getChildAt(1);
        language.performClick();
        assertEquals("Một lớp vỏ nhẹ — Norva luôn lặng lẽ đổi mới vì bạn.", tagline.getText().toString());
        assertEquals("Tải & Mở Phiên Bản Mới Nhất", activity.retryButton.getText().toString());
        assertEquals("English", language.getText().toString());
        language.performClick();
        // The second click restores the texts the listener snapshotted from the views.
        assertEquals("One lightweight shell — Norva always evolves quietly for you.", tagline.getText().toString());
        assertEquals("Tiếng Việt", language.getText().toString());
    }
}
