// Stand-in for androidx.javascriptengine.EvaluationFailedException (the real library needs the device's WebView
// sandbox service, which is not there under Robolectric); thrown by the rhino-backed JavaScriptIsolate.
package androidx.javascriptengine;

public class EvaluationFailedException extends JavaScriptException {
    public EvaluationFailedException(String error) {
        super(error);
    }
}
