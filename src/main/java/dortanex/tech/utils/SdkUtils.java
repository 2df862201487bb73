package dortanex.tech.utils;

public final class SdkUtils {
    private SdkUtils() {
    }

    public static String getFormattedClassName(Class<?> cls) {
        // getName gives the binary name, so a nested class reads as Outer$Inner.
        return cls.getName();
    }

    /**
     * True when the installed version is older than the minimum supported one.
     */
    public static boolean isDeprecatedVersion(String minimumVersion, String installedVersion) {
        return compareVersions(installedVersion, minimumVersion) < 0;
    }

    public static boolean isNewVersionAvailable(String latestVersion, String installedVersion) {
        // True only when the installed version is strictly older than the latest; equal versions
        // give false.
        return compareVersions(installedVersion, latestVersion) < 0;
    }

    /**
     * Compares dotted numeric versions part by part ("1.10.0" is newer than "1.9.2"). A missing
     * version compares equal, so it never marks an adapter deprecated or outdated.
     */
    private static int compareVersions(String a, String b) {
        if (a == null || b == null) {
            return 0;
        }
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as 0, so "1.2" equals "1.2.0".
            int va = i < pa.length ? parsePart(pa[i]) : 0;
            int vb = i < pb.length ? parsePart(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        // Keeps only the leading digits: "2-beta" reads as 2, and "rc1" reads as 0.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
