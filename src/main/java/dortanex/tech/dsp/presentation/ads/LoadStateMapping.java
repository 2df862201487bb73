package dortanex.tech.dsp.presentation.ads;

import dortanex.tech.dsp.AdState;

/** Maps load state ordinals to switch case indices. */
public abstract class LoadStateMapping {
    /**
     * Indexed by AdState ordinal. Unmapped entries stay 0.
     */
    static final int[] CASE_BY_ORDINAL = new int[AdState.values().length];

    static {
        // Each catch lets the class still initialise if that enum constant no longer exists.
        try {
            CASE_BY_ORDINAL[AdState.NOT_LOADED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[AdState.LOADED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
