/*
 * DSP ad events; a failed load also reports its RequestInfo.
 */
package dortanex.tech.dsp;

public interface AdListener {
    void onAdLoaded();

    void onAdShown();

    void onAdLoadFailed(Throwable cause, RequestInfo requestInfo);

    void onAdShowFailed(Throwable cause);

    void onAdClicked();

    void onAdClosed();
}
