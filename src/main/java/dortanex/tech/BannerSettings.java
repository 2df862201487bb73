package dortanex.tech;

/**
 * Banner options of the app. A layout ID of 0 means the banner gets its own view at the bottom of
 * the screen; otherwise the BannerView with that ID in the activity layout is used.
 */
public final class BannerSettings {
    private final int bannerLayoutID;
    private final boolean showCloseButton;

    /**
     * Values are copied at build time, so later builder changes do not alter settings already
     * built.
     */
    private BannerSettings(Builder builder) {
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
        /**
         * The defaults are layout ID 0, which gives a standalone bottom view, and no close button.
         */
        private int bannerLayoutID = 0;
        private boolean showCloseButton = false;

        public Builder setBannerLayoutID(int bannerLayoutID) {
            this.bannerLayoutID = bannerLayoutID;
            return this;
        }

        public Builder setShowCloseButton(boolean showCloseButton) {
            this.showCloseButton = showCloseButton;
            return this;
        }

        public BannerSettings build() {
            return new BannerSettings(this);
        }
    }
}
