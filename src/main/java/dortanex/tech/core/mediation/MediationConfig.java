package dortanex.tech.core.mediation;

import org.json.JSONObject;

/**
 * The versions answer of the init request: for each adapter class name, the latest published
 * adapter version and the oldest one still supported, e.g.
 * {"dortanex.tech.adapters.dortanex.DortanexAdapter": {"latest": "1.7.0", "min": "1.5.0"}}.
 */
public final class MediationConfig {
    /**
     * Only a holder for the nested types. It is never instantiated.
     */
    private MediationConfig() {
    }

    public static final class ConfigSource {
        private final JSONObject versions;

        /**
         * versions must not be null, because getVersionInfo reads it directly.
         */
        public ConfigSource(JSONObject versions) {
            this.versions = versions;
        }

        /**
         * Null when the answer names no versions for the class.
         */
        public AdapterVersionInfo getVersionInfo(String className) {
            // optJSONObject gives null both for a missing key and for a value that is not an
            // object.
            JSONObject info = versions.optJSONObject(className);
            if (info == null) {
                return null;
            }
            // Either version may be null when its key is missing, so callers must handle a
            // half-filled entry.
            return new AdapterVersionInfo(info.optString("latest", null), info.optString("min", null));
        }
    }

    public static final class AdapterVersionInfo {
        public final String latestVersion;
        public final String minVersion;

        public AdapterVersionInfo(String latestVersion, String minVersion) {
            this.latestVersion = latestVersion;
            this.minVersion = minVersion;
        }
    }
}
