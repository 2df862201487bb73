// Stand-in for androidx.javascriptengine.JavaScriptSandbox: the real one binds the device's WebView
// sandbox service, which Robolectric lacks; this one hands out isolates that run on rhino.
package androidx.javascriptengine;

import android.content.Context;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class JavaScriptSandbox implements AutoCloseable {
    private final List<JavaScriptIsolate> isolates = new ArrayList<>();

    private JavaScriptSandbox() {
    }

    /**
     * Completes at once; the real one waits to bind the service.
     */
    public static ListenableFuture<JavaScriptSandbox> createConnectedInstanceAsync(Context context) {
        ResolvableFuture<JavaScriptSandbox> future = ResolvableFuture.create();
        future.set(new JavaScriptSandbox());
        return future;
    }

    public synchronized JavaScriptIsolate createIsolate() {
        JavaScriptIsolate isolate = new JavaScriptIsolate();
        isolates.add(isolate);
        return isolate;
    }

    @Override
    public synchronized void close() {
        for (JavaScriptIsolate isolate : isolates) {
            isolate.close();
        }
        isolates.clear();
    }
}
