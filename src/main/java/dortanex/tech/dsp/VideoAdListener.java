package dortanex.tech.dsp;

/**
 * Различные события, возникающие при работе с видеорекламой.
 */
public interface VideoAdListener extends UnfiledAdListener {
    /**
     * Both callbacks take no arguments, so listeners receive no ad data.
     */
    void onVideoStarted();

    void onVideoCompleted();
}
