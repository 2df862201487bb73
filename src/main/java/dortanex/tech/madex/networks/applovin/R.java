package dortanex.tech.madex.networks.applovin;

public final class R {
    private R() {
    }
}
