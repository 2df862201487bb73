package dortanex.tech.dsp.unfiled;

/**
 * Options of a DSP banner. A layout ID of 0 makes the banner build its own view; otherwise the
 * view with that ID in the activity is used.
 */
public final class DortanexBannerSettings {
    private final int bannerLayoutID;
    private final boolean showCloseButton;

    private DortanexBannerSettings(Builder builder) {
        this.bannerLayoutID = builder.bannerLayoutID;
        this.showCloseButton = builder.showCloseButton;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getBannerLayoutID() {
        return bannerLayoutID;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    public static final class Builder {
        private int bannerLayoutID = 0;
        private boolean showCloseButton = false;

        public Builder setShowCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
            return this;
        }

        public DortanexBannerSettings build() {
            return new DortanexBannerSettings(this);
        }
    }
}
