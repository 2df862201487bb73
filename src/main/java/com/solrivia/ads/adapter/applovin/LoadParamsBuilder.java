/*
 * Turns AppLovin MAX response parameters into the Solrivia SDK's request and privacy objects.
 * build takes age and gender from the per-request local extras and falls back to the global
 * UserData values. buildPrivacyParams maps MAX's consent, age-restriction and do-not-sell answers
 * onto PrivacyParams, treating absent or empty values as null.
 */
package com.solrivia.ads.adapter.applovin;

import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.PrivacyParams;
import com.solrivia.mobile.UserData;

import java.util.Map;

class LoadParamsBuilder {
    private static final String KEY_AGE = "age";
    private static final String KEY_GENDER = "gender";

    static LoadParams build(MaxAdapterResponseParameters params) {
        Integer age = null;
        String gender = null;
        Map<String, Object> localExtras = params.getLocalExtraParameters();
        // Missing extras go straight to the fallbacks.
        if (localExtras != null) {
            // A value of the wrong type comes back as null, so it also takes the UserData fallback
            // below.
            age = extractInt(localExtras, KEY_AGE);
            gender = extractString(localExtras, KEY_GENDER);
        }
        // Fall back to globally set user data when the local extras don't provide it
        if (age == null) {
            age = UserData.getAge();
        }
        if (gender == null) {
            gender = UserData.getGender();
        }
        // Only the placement id, age and gender are set; every other position is null.
        return new LoadParams(
                null,
                params.getThirdPartyAdPlacementId(),
                null,
                null,
                null,
                age,
                gender
        );
    }

    static PrivacyParams buildPrivacyParams(MaxAdapterResponseParameters params) {
        Boolean isAgeRestrictedUser = params.isAgeRestrictedUser();
        Boolean userConsent = params.hasUserConsent();
        String tcfString = params.getConsentString();
        Boolean isDoNotSell = params.isDoNotSell();

        Boolean gdprApplies = Boolean.TRUE;
        // gdprApplies stays TRUE if either a consent answer or a non-empty TCF string exists. Only
        // when consent is null and the TCF string is null or "" is it left unknown as null.
        if (userConsent == null && (tcfString == null || tcfString.isEmpty())) {
            gdprApplies = null;
        }

        String usPrivacyString = null;
        if (isDoNotSell != null) {
            // For example, isDoNotSell true gives "1YY-", false gives "1YN-", and null leaves the
            // string null.
            usPrivacyString = isDoNotSell ? "1YY-" : "1YN-";
        }
        // This runs after the GDPR check, which already treats "" as absent, so an empty TCF
        // string is passed on as null.
        if (tcfString != null && tcfString.isEmpty()) {
            tcfString = null;
        }
        // The first argument turns a null age-restriction answer into false, while the third keeps
        // the raw nullable value.
        return new PrivacyParams(
                isAgeRestrictedUser != null && isAgeRestrictedUser,
                gdprApplies,
                isAgeRestrictedUser,
                usPrivacyString,
                null,
                null,
                tcfString,
                null
        );
    }

    private static Integer extractInt(Map<String, Object> extras, String key) {
        Object value = extras.get(key);
        if (value instanceof Integer) return (Integer) value;
        // Other numeric types are narrowed with intValue, so a Double 25.9 becomes 25. A String
        // such as "25" is not parsed and yields null.
        if (value instanceof Number) return ((Number) value).intValue();
        return null;
    }

    private static String extractString(Map<String, Object> extras, String key) {
        Object value = extras.get(key);
        return value instanceof String ? (String) value : null;
    }
}
