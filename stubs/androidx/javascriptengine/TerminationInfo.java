// Stand-in for androidx.javascriptengine.TerminationInfo: what an isolate's termination callback receives.
package androidx.javascriptengine;

/**
 * Has no status or message, unlike the real class.
 */
public final class TerminationInfo {
}
