/*
 * Builds a launcher screen entirely in code and starts fetching the latest core as soon as the
 * activity is created. onCreate lays out a card with a header, step line, progress bar, status
 * line, an editable manifest URL and a download button, then calls startDownload. startDownload
 * runs at most once per instance, guarded by downloadStarted, and hands this activity to a
 * DownloadTask on a new thread. RetryClickListener and LanguageToggleListener are also handed this
 * activity, and the toggle listener gets a LanguageState, the toggle button and the tagline as
 * well.
 */
package dev.torraro.mobile;

import app.DownloadTask;
import app.LanguageToggleListener;
import app.ProgressBarView;
import app.RetryClickListener;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.LanguageState;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

public final class BootstrapLauncherActivity extends Activity {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread, the only
     * thread allowed to touch the views held in the fields below.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public TextView statusText;
    public TextView stepText;
    public ProgressBarView progressBar;
    public EditText urlInput;
    public TextView retryButton;
    /**
     * Set by startDownload and never cleared in this class, so every later call to startDownload
     * returns at once.
     */
    public boolean downloadStarted = false;

    /**
     * Candidate manifest endpoints in order; only the first is read here, to prefill urlInput.
     * Arrays.asList gives a fixed-size list, so add or remove on it throws.
     */
    public final List<String> mirrorUrls = Arrays.asList(
            "https://updates.example/api/rejoin/releases/mobile",
            "http://127.0.0.1:3000/api/rejoin/releases/mobile",
            "http://10.0.2.2:3000/api/rejoin/releases/mobile");

    /**
     * Converts density-independent pixels to pixels by multiplying by the screen density and
     * truncating: at density 2.75, dp(22) gives 60.5, cast down to 60.
     */
    public final int dp(int v) {
        return (int)(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pale bar colors plus the LIGHT_STATUS_BAR and LIGHT_NAVIGATION_BAR flags make the system
        // draw dark bar icons, so they stay visible.
        getWindow().setStatusBarColor(Color.parseColor("#EAF3FB"));
        getWindow().setNavigationBarColor(Color.parseColor("#F3EAF4"));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#EAF3FB"), Color.parseColor("#F5F8FD"), Color.parseColor("#F8EAF3")}));

        setContentView(root);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(24), dp(22), dp(24));

        GradientDrawable cardBg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.WHITE, Color.parseColor("#F3F8FE"), Color.parseColor("#F8EFF8")});
        cardBg.setCornerRadius(dp(24));
        cardBg.setStroke(dp(1), Color.parseColor("#E1ECF8"));
        card.setBackground(cardBg);
        card.setElevation(dp(4));

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        // getIdentifier returns 0 when this package has no drawable named brand, and the header
        // then holds only the text column.
        int brandResId = getResources().getIdentifier("brand", "drawable", getPackageName());
        if (brandResId != 0) {
            ImageView brandIcon = new ImageView(this);
            brandIcon.setImageResource(brandResId);
            brandIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams shellLp = new LinearLayout.LayoutParams(dp(54), dp(54));
            shellLp.rightMargin = dp(12);
            headerLayout.addView(brandIcon, shellLp);
        }
        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Norva Bootstrap Shell");
        title.setTextSize(20);
        title.setTextColor(Color.parseColor("#233047"));
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        textLayout.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Lightweight Loader v0.1 • Downloads Latest Core");
        subtitle.setTextSize(12);
        subtitle.setTextColor(Color.parseColor("#5D708B"));
        textLayout.addView(subtitle);
        // Width 0 with weight 1 lets the text column take all the space left after the optional 54
        // dp icon and its 12 dp margin.
        headerLayout.addView(textLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(headerLayout);

        // Step indicator
        stepText = new TextView(this);
        stepText.setText("Connecting to updates.example...");
        stepText.setTextSize(14);
        stepText.setTextColor(Color.parseColor("#2563EB"));
        stepText.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        stepText.setPadding(0, dp(18), 0, dp(8));
        card.addView(stepText);

        // ProgressBarView
        progressBar = new ProgressBarView(this);
        // The bar's max is set to 100 before the first setProgress call, and the values 10 here
        // and 15 in startDownload are on that scale.
        progressBar.max = 100;
        progressBar.invalidate();
        progressBar.setProgress(10);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        card.addView(progressBar, pbLp);

        // Descriptive status
        statusText = new TextView(this);
        statusText.setText("Checking latest client manifest and SHA-256 checksum...");
        statusText.setTextSize(12);
        statusText.setTextColor(Color.parseColor("#475569"));
        statusText.setPadding(0, dp(8), 0, dp(14));
        card.addView(statusText);

        // Manifest URL input, prefilled with the first mirror
        urlInput = new EditText(this);
        urlInput.setSingleLine(true);
        if (mirrorUrls.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        urlInput.setText(mirrorUrls.get(0));
        urlInput.setTextSize(12);
        urlInput.setTextColor(Color.parseColor("#233047"));
        urlInput.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable urlBg = new GradientDrawable();
        urlBg.setColor(Color.WHITE);
        urlBg.setCornerRadius(dp(12));
        urlBg.setStroke(dp(1), Color.parseColor("#CBD5E1"));
        urlInput.setBackground(urlBg);
        card.addView(urlInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        retryButton = new TextView(this);
        retryButton.setText("Download & Launch Latest Version");
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setTextSize(14);
        retryButton.setTextColor(Color.parseColor("#1E3A5F"));
        retryButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        retryButton.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#C7E2FA"));
        btnBg.setCornerRadius(dp(14));
        retryButton.setBackground(btnBg);
        // The listener is handed this activity, which gives it access to the public view fields
        // and to startDownload.
        retryButton.setOnClickListener(new RetryClickListener(this));
        LinearLayout.LayoutParams rbtnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rbtnLp.topMargin = dp(14);
        card.addView(retryButton, rbtnLp);

        // Centers the card in the root, with a 20 dp margin on every side.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cardLp.setMargins(dp(20), dp(20), dp(20), dp(20));

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, 0, 0, dp(6));

        TextView footerText = new TextView(this);
        footerText.setText("UPDATES.EXAMPLE · LITE SHELL");
        footerText.setTextSize(10);
        footerText.setTextColor(Color.parseColor("#4C749D"));
        footerText.setTypeface(Typeface.DEFAULT_BOLD);
        footerText.setBackgroundColor(Color.parseColor("#E0ECF9"));
        footerText.setPadding(dp(10), dp(5), dp(10), dp(5));
        
        LanguageState languageState = new LanguageState();
        
        TextView tagline = new TextView(this);
        tagline.setText("One lightweight shell — Norva always evolves quietly for you.");
        tagline.setTextSize(13.5f);
        tagline.setTextColor(Color.parseColor("#5D4C6E"));
        tagline.setTypeface(Typeface.create("serif", Typeface.ITALIC));
        tagline.setPadding(0, dp(4), 0, dp(8));

        Button btnLangToggle = new Button(this);
        btnLangToggle.setText("Tiếng Việt");
        btnLangToggle.setTextSize(11);
        btnLangToggle.setAllCaps(false);
        btnLangToggle.setTextColor(Color.parseColor("#223A55"));
        btnLangToggle.setBackgroundColor(Color.parseColor("#D9EBFC"));
        btnLangToggle.setPadding(dp(12), dp(4), dp(12), dp(4));
        // The toggle listener gets the language state, the button itself and the tagline, the only
        // other view passed to it from here.
        btnLangToggle.setOnClickListener(new LanguageToggleListener(languageState, btnLangToggle, tagline, this));

        footer.addView(footerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        footer.addView(btnLangToggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));

        // Inserting at indices 0 and 1 puts the footer row, then the tagline, above the header, so
        // the card reads footer, tagline, header, step line, progress bar, status, URL field,
        // button.
        card.addView(footer, 0);
        card.addView(tagline, 1);

        root.addView(card, cardLp);

        // Called last, after every field startDownload uses has been assigned; calling it earlier
        // would reach a null retryButton or progressBar.
        startDownload();
    }

    /**
     * The first call disables the button, moves progress to 15, updates the step line and starts
     * the download. The flag is read and set on the calling thread, which is the UI thread when
     * called from onCreate.
     */
    public final void startDownload() {
        if (downloadStarted) return;
        downloadStarted = true;
        retryButton.setEnabled(false);
        progressBar.setProgress(15);
        stepText.setText("Fetching updates.example manifest...");
        // A plain Thread keeps the download off the UI thread; the task receives this activity and
        // the argument 1.
        new Thread(new DownloadTask(this, 1)).start();
    }
}
