package dortanex.tech.dsp;

/**
 * Различные события, возникающие при работе с видеорекламой.
 */
public interface VideoAdListener extends AdListener {
    /**
     * Both callbacks take no arguments, so listeners receive no ad data.
     */
    void onVideoStarted();

    void onVideoCompleted();
}
