/*
 * Callback for an adapter's initialize result: success, or failure with its AdException.
 */
package dortanex.tech;

public interface AdapterInitializationListener {
    void onInitializationFinished();

    void onInitializationFailed(AdException error);
}
