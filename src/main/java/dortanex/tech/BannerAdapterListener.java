package dortanex.tech;

public interface BannerAdapterListener extends UnfiledAdapterListener {
    void onImpression(MediationInfo mediationInfo);
}
