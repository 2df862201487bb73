// Stand-in for androidx.javascriptengine.JavaScriptException (the real library needs the device's WebView
// sandbox service, which is not there under Robolectric); thrown by the rhino-backed JavaScriptIsolate.
package androidx.javascriptengine;

public class JavaScriptException extends Exception {
    public JavaScriptException(String error) {
        super(error);
    }
}
