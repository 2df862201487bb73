package dortanex.tech.dsp;

public interface BannerListener extends UnfiledAdListener {
    void onImpression();
}
