package dortanex.tech.dsp.presentation.ads;

/** Maps load state ordinals to switch case indices. */
public abstract class LoadStateMapping {
    /**
     * Indexed by LoadState ordinal. Unmapped entries stay 0.
     */
    static final int[] $SwitchMap$dortanex$tech$dsp$unfiled$LoadState = new int[dortanex.tech.dsp.AdState.values().length];

    static {
        // Each catch lets the class still initialise if that enum constant no longer exists.
        try {
            $SwitchMap$dortanex$tech$dsp$unfiled$LoadState[dortanex.tech.dsp.AdState.NOT_LOADED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$dortanex$tech$dsp$unfiled$LoadState[dortanex.tech.dsp.AdState.LOADED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
