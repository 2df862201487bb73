/*
 * Told how initialize ended: success, or failure with an AdException.
 */
package dortanex.tech.core;

import dortanex.tech.AdException;

public interface InitializationListener {
    void onInitializeSuccess();

    void onInitializeFailed(AdException error);
}
