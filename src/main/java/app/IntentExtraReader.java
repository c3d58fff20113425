package app;

import android.content.Intent;

public final class IntentExtraReader {
    private IntentExtraReader() {
    }

    /** The Intent under EXTRA_INTENT, read with the typed getter of API 33. */
    public static Intent readIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
