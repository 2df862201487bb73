package dortanex.tech.dsp;

/**
 * The error object of an ad response.
 */
public final class AdError {
    private final String message;

    /**
     * message may be null. AdResponse passes null when the error object has no message.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
