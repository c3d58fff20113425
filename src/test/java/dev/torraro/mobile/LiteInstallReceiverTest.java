/*
 * Calls LiteInstallReceiver.onReceive directly with the application context and status intents
 * shaped like the installer's, then checks the latest toast and the activity the receiver asked to
 * start. On success the receiver shows a toast and relaunches the launcher activity. On pending
 * user action it starts the enclosed intent unless that intent targets the launcher activity.
 * Other statuses show a toast with the installer's message or the numeric status.
 */
package dev.torraro.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiteInstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the receiver what an installer sends; returns the activity it started, if any. */
    private Intent receive(Intent result) {
        new LiteInstallReceiver().onReceive(app, result);
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static Intent status(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void successToastsAndRelaunchesTheApp() {
        Intent launch = receive(status(PackageInstaller.STATUS_SUCCESS));
        assertEquals("Norva Mobile Core installed!", ShadowToast.getTextOfLatestToast());
        assertEquals(BootstrapLauncherActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void pendingUserActionOpensTheConfirmationButNotOneOfThisApp() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent started = receive(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // Exact equality shows that the receiver replaced the intent's flags: the read-URI grant
        // added above is gone and only FLAG_ACTIVITY_NEW_TASK remains.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        Intent own = new Intent(app, BootstrapLauncherActivity.class);
        // A confirmation intent aimed at the launcher activity is not started.
        assertNull(receive(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, own)));
    }

    @Test
    public void failureToastsTheInstallersMessageOrTheStatus() {
        receive(status(PackageInstaller.STATUS_FAILURE_STORAGE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertEquals("Install pending/failed: no space", ShadowToast.getTextOfLatestToast());
        receive(status(PackageInstaller.STATUS_FAILURE_ABORTED));
        // Without EXTRA_STATUS_MESSAGE, the numeric status is shown; STATUS_FAILURE_ABORTED is 3.
        assertEquals("Install pending/failed: status=3", ShadowToast.getTextOfLatestToast());
    }
}
