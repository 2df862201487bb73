package com.solrivia.ads.adapter.applovin;

/**
 * For a given flag value, only one of the two hooks runs its callback. This keeps a single
 * load-success report per load.
 */
final class OptimisticMediationLoad {

    private OptimisticMediationLoad() {}

    /**
     * For non-optimistic mediation, signal load success once the creative is ready.
     * Optimistic mode skips this creative-ready signal.
     */
    static void onCreativeLoaded(boolean optimisticMediationLoad, Runnable onlyWhenNonOptimistic) {
        if (!optimisticMediationLoad) {
            onlyWhenNonOptimistic.run();
        }
    }

    /**
     * For optimistic mediation, signal load success as soon as the bid succeeds
     * (see {@link #onCreativeLoaded} for the non-optimistic case).
     */
    static void onBidSuccess(boolean optimisticMediationLoad, Runnable runLoadSuccessCallback) {
        if (optimisticMediationLoad) {
            runLoadSuccessCallback.run();
        }
    }

    /**
     * Parses a boolean remote flag value. An absent value is {@code false}.
     */
    static boolean isFlagEnabled(String raw) {
        if (raw == null) {
            return false;
        }
        // Matching is case- and space-insensitive. " TRUE " and "on" are enabled; "0", "no" and ""
        // are not.
        final String v = raw.trim().toLowerCase();
        return "1".equals(v) || "true".equals(v) || "yes".equals(v) || "on".equals(v);
    }
}
