package common;

/** Which language the screen shows: English at start. */
public final class LanguageState {
    private boolean vietnamese;

    /** Flips between English and Vietnamese; returns true when Vietnamese shows now. */
    public boolean toggle() {
        vietnamese = !vietnamese;
        return vietnamese;
    }
}
