/*
 * Switches the tagline, retry button and language button between fixed Vietnamese texts and the
 * English texts captured at construction, flipping the shared LanguageState on each click.
 */
package app;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import common.LanguageState;
import dev.torraro.mobile.BootstrapLauncherActivity;

public final class LanguageToggleListener implements View.OnClickListener {
    /** Tagline, download button, language button. */
    private static final CharSequence[] VIETNAMESE = {
            "Một lớp vỏ nhẹ — Norva luôn lặng lẽ đổi mới vì bạn.",
            "Tải & Mở Phiên Bản Mới Nhất",
            "English"};

    private final LanguageState state;
    private final Button button;
    private final TextView tagline;
    private final BootstrapLauncherActivity activity;
    private final CharSequence[] english;

    public LanguageToggleListener(LanguageState state, Button button, TextView tagline, BootstrapLauncherActivity activity) {
        this.state = state;
        this.button = button;
        this.tagline = tagline;
        this.activity = activity;
        // Snapshots what the three views show now as the English set, in the same order as
        // VIETNAMESE, so the listener must be built after those texts are set.
        english = new CharSequence[]{tagline.getText(), activity.retryButton.getText(), button.getText()};
    }

    @Override
    public void onClick(View view) {
        CharSequence[] texts = state.toggle() ? VIETNAMESE : english;
        tagline.setText(texts[0]);
        activity.retryButton.setText(texts[1]);
        button.setText(texts[2]);
    }
}
