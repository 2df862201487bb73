/*
 * Adds nothing to VideoAdListener; an interstitial gets exactly its callbacks.
 */
package dortanex.tech.dsp;

public interface InterstitialListener extends VideoAdListener {
}
