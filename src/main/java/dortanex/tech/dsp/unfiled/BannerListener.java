package dortanex.tech.dsp.unfiled;

public interface BannerListener extends UnfiledAdListener {
    void onImpression();
}
