// Stand-in for androidx.javascriptengine.EvaluationResultSizeLimitExceededException (the real library needs the device's WebView
// sandbox service, which is not there under Robolectric); thrown by the rhino-backed JavaScriptIsolate.
package androidx.javascriptengine;

public class EvaluationResultSizeLimitExceededException extends JavaScriptException {
    public EvaluationResultSizeLimitExceededException(String error) {
        super(error);
    }
}
