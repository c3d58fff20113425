/*
 * Prints the launcher's step, status, progress and committed session count once each attempt
 * settles, using the test's awaitTry. It makes no assertions, so it passes whatever the attempts
 * do.
 */
package dev.torraro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start (README), not a test: launches the activity, tries -Durl=MANIFEST_URL, plays the installer's success. */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    private static void report(BootstrapLauncherActivity activity) throws InterruptedException {
        BootstrapLauncherActivityTest.awaitTry(activity);
        System.out.println("step: " + activity.stepText.getText() + "\nstatus: " + activity.statusText.getText()
                + "\nprogress: " + activity.progressBar.progress + "%\ncommitted sessions: "
                + activity.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void launch() throws Exception {
        // setup() runs the full start of the activity lifecycle, and the attempt started there is
        // reported first.
        BootstrapLauncherActivity activity = Robolectric.buildActivity(BootstrapLauncherActivity.class).setup().get();
        report(activity);
        // Without the url property, only that first attempt is reported.
        if (System.getProperty("url") != null) {
            activity.urlInput.setText(System.getProperty("url"));
            activity.retryButton.performClick();
            report(activity);
        }
        // A hand-made status intent carrying STATUS_SUCCESS stands in for the installer's answer.
        activity.sendBroadcast(new Intent(activity, LiteInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Idling delivers the broadcast, so the receiver has run before the toast is read.
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("installer success: toast " + ShadowToast.getTextOfLatestToast()
                + "; started " + shadowOf(activity).getNextStartedActivity());
    }
}
