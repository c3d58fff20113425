/*
 * Forwards each click to the activity's startDownload, whichever view was clicked.
 */
package app;

import android.view.View;

import dev.torraro.mobile.BootstrapLauncherActivity;

public final class RetryClickListener implements View.OnClickListener {
    private final BootstrapLauncherActivity activity;

    public RetryClickListener(BootstrapLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startDownload();
    }
}
