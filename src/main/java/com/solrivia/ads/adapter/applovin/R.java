package com.solrivia.ads.adapter.applovin;

public final class R {

    private R() {
    }
}
