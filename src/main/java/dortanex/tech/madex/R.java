package dortanex.tech.madex;

public final class R {
    private R() {
    }
}
