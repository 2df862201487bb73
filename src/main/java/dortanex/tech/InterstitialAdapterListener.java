/*
 * Interstitials use the common adapter callbacks unchanged; this type only marks the ad format.
 */
package dortanex.tech;

public interface InterstitialAdapterListener extends AdapterListener {
}
