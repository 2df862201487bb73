package dortanex.tech.dsp.presentation.activities;

/**
 * Holds one token string, fixed when the object is constructed.
 */
public final class TokenHolder {
    public final String token;

    public TokenHolder(String token) {
        this.token = token;
    }
}
