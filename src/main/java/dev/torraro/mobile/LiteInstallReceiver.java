/*
 * Handles the status broadcast from a PackageInstaller session. On success it shows a toast and
 * relaunches this app; when the user must act it opens the installer's confirmation screen; on any
 * other status it shows the failure reason.
 */
package dev.torraro.mobile;

import app.IntentExtraReader;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public final class LiteInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a status extra is treated as a failure and falls through to the last
        // branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, "Norva Mobile Core installed!", Toast.LENGTH_LONG).show();
            
            // Relaunch this app
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // getLaunchIntentForPackage returns null when the app has no launcher activity.
            // NEW_TASK is required because a receiver's context is not an activity, and CLEAR_TOP
            // drops activities above an existing instance.
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if (launch != null) {
                try {
                    // Any exception from startActivity is swallowed, so a failed relaunch leaves
                    // only the toast.
                    context.startActivity(launch);
                } catch (Throwable th) {
                    // Launch failures are ignored
                }
            }
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs the user to confirm; open its confirmation screen
            Intent confirmationIntent;
            // Before API 33 the untyped getParcelableExtra is used; from API 33 that form is
            // deprecated and the read goes through IntentExtraReader.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirmationIntent = IntentExtraReader.readIntentExtra(intent);
            } else {
                confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            
            // A confirmation intent that resolves to an activity in this app's own package is
            // dropped before launch.
            if (confirmationIntent != null && !isLaunchableConfirmation(context, confirmationIntent)) {
                confirmationIntent = null;
            }
            if (confirmationIntent != null) {
                // The URI grant flags are stripped before launch, so starting the activity passes
                // no URI permissions along. NEW_TASK is needed again because this is a receiver
                // context.
                confirmationIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (confirmationIntent != null) {
                try {
                    context.startActivity(confirmationIntent);
                } catch (Throwable th) {
                    // Launch failures are ignored
                }
            }
        } else {
            // Prefer the installer's status message when present
            String reason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // With no status message the text falls back to the raw code, for example "Install
            // pending/failed: status=" followed by the number.
            String msg = reason != null ? reason : "status=" + status;
            Toast.makeText(context, "Install pending/failed: " + msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the intent resolves to no activity or to one in another package. An
     * unresolved intent is still let through, and startActivity then fails inside the try block.
     */
    private static boolean isLaunchableConfirmation(Context context, Intent target) {
        ComponentName resolved = target.resolveActivity(context.getPackageManager());
        return resolved == null || !context.getPackageName().equals(resolved.getPackageName());
    }
}
