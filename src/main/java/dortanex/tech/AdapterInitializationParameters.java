/*
 * Inputs an adapter receives at initialization: the consent flag, the debug switch, and maps of
 * metadata and server parameters.
 */
package dortanex.tech;

import java.util.HashMap;

public interface AdapterInitializationParameters {
    boolean hasUserConsent();

    boolean isDebugMode();

    HashMap<String, Object> getMetaData();

    HashMap<String, Object> getServerParameters();
}
