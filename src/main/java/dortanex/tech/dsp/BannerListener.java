/*
 * The AdListener callbacks, plus one more for a banner's impression.
 */
package dortanex.tech.dsp;

public interface BannerListener extends AdListener {
    void onImpression();
}
