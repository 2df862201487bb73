package dortanex.tech.unfiled;

public interface BannerAdapterParameters extends AdapterParameters {
    BannerSettings getBannerSettings();

    BannerView getBannerView();
}
