/*
 * Banner loads also receive the app's banner options and the BannerView holder to fill.
 */
package dortanex.tech;

public interface BannerAdapterParameters extends AdapterParameters {
    BannerSettings getBannerSettings();

    BannerView getBannerView();
}
