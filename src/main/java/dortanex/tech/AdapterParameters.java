/*
 * Per-request inputs to an adapter's load and show calls: consent, debug switch, ad unit,
 * placement ID and server parameters.
 */
package dortanex.tech;

import java.util.HashMap;

public interface AdapterParameters {
    boolean isDebugMode();

    boolean hasUserConsent();

    String getAdUnitId();

    String getThirdPartyAdPlacementId();

    HashMap<String, Object> getServerParameters();
}
