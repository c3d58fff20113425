/*
 * Fetches a JSON manifest from the URL typed into the activity, downloads the APK it names into
 * the cache as core.apk, checks its SHA-256 against the manifest, then streams the file into a
 * PackageInstaller session committed with a broadcast to LiteInstallReceiver. Every view change is
 * posted through activity.mainHandler. The bar reads 20 at download start, 90 while verifying, 95
 * while installing and 100 once committed. Any exception ends the attempt: the catch block shows
 * the attempt number and reason, clears downloadStarted and re-enables the retry button.
 */
package app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import dev.torraro.mobile.BootstrapLauncherActivity;
import dev.torraro.mobile.LiteInstallReceiver;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public final class DownloadTask implements Runnable {
    private final BootstrapLauncherActivity activity;
    private final int attempt;
    private final String manifestUrl;

    public DownloadTask(BootstrapLauncherActivity activity, int attempt) {
        this.activity = activity;
        this.attempt = attempt;
        // Read once here, so the attempt uses the field's text from when the task was built;
        // trimming turns a blank field into an empty string, which fails the first check.
        manifestUrl = activity.urlInput.getText().toString().trim();
    }

    @Override
    public void run() {
        try {
            if (manifestUrl.isEmpty()) {
                throw new IOException("Enter the manifest URL first.");
            }
            URL base = new URL(manifestUrl);
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            // A total of -1 keeps copy from moving the bar while the manifest loads.
            copy(open(base).getInputStream(), json, -1);
            JSONObject manifest = new JSONObject(json.toString("UTF-8"));
            String version = manifest.getString("version");
            // Resolving against the manifest URL allows a relative path: /files/core.apk keeps the
            // manifest's scheme, host and port and replaces only its path.
            URL apkUrl = new URL(base, manifest.getString("url"));
            String sha256 = manifest.getString("sha256");

            show("Downloading version " + version + "...", apkUrl.toString(), 20);
            HttpURLConnection connection = open(apkUrl);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            File apk = new File(activity.getCacheDir(), "core.apk");
            try (OutputStream out = new FileOutputStream(apk)) {
                // The DigestInputStream hashes the bytes as they are read, so the file needs no
                // second pass. The stream is closed before the file is measured and reread below.
                // A content length of -1 leaves the bar at 20 until verification.
                copy(new DigestInputStream(connection.getInputStream(), digest), out, connection.getContentLengthLong());
            }
            show("Verifying SHA-256 checksum...", sha256, 90);
            // BigInteger drops leading zero bytes, so %064x pads the hash back to 64 hex digits;
            // equalsIgnoreCase also accepts an upper-case hash.
            String actual = String.format("%064x", new BigInteger(1, digest.digest()));
            if (!actual.equalsIgnoreCase(sha256)) {
                throw new IOException("Checksum mismatch: expected " + sha256 + ", got " + actual);
            }

            show("Installing version " + version + "...", "Checksum OK", 95);
            // A session is created only after the checksum passes, so a mismatch leaves no session
            // behind.
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (OutputStream out = session.openWrite("core.apk", 0, apk.length())) {
                    copy(new FileInputStream(apk), out, -1);
                    session.fsync(out);
                }
                Intent status = new Intent(activity, LiteInstallReceiver.class);
                // Using the session id as the request code gives each session its own
                // PendingIntent. FLAG_MUTABLE lets the installer add status extras such as
                // EXTRA_STATUS.
                session.commit(PendingIntent.getBroadcast(activity, sessionId, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            show("Version " + version + " sent to the installer", "Confirm the install if asked.", 100);
        } catch (Exception e) {
            String reason = e.getClass().getSimpleName() + ": " + e.getMessage();
            activity.mainHandler.post(() -> {
                activity.stepText.setText("Attempt " + attempt + " failed");
                activity.statusText.setText(reason);
                activity.downloadStarted = false;
                activity.retryButton.setEnabled(true);
            });
        }
    }

    /**
     * Calling getResponseCode sends the request, so a non-200 answer fails here, reporting the URL
     * and code, before any body is read. Connecting may take up to 15 s and each read up to 30 s.
     */
    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + " answered HTTP " + code);
        }
        return connection;
    }

    /** With a known total, the bar follows the bytes from 20 to 90. */
    private void copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        // Only the input is closed; the caller owns out.
        try (InputStream source = in) {
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    // The long product is taken before the division: with total 1000 and done 500,
                    // 20 + 70*500/1000 = 55. There is one post per chunk of up to 64 KiB.
                    int progress = (int) (20 + 70 * done / total);
                    activity.mainHandler.post(() -> activity.progressBar.setProgress(progress));
                }
            }
        }
    }

    private void show(String step, String status, int progress) {
        activity.mainHandler.post(() -> {
            activity.stepText.setText(step);
            activity.statusText.setText(status);
            activity.progressBar.setProgress(progress);
        });
    }
}
