package dortanex.tech.dsp.presentation.activities;

/**
 * Holds one click token string, fixed when the object is constructed.
 */
public final class ClickTokenHolder {
    public final String token;

    public ClickTokenHolder(String token) {
        this.token = token;
    }
}
