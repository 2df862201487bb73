package dortanex.tech.unfiled;

public interface BannerAdapterListener extends UnfiledAdapterListener {
    void onImpression(MediationInfo mediationInfo);
}
