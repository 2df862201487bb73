// Stand-in for androidx.javascriptengine.JavaScriptIsolate: one JS global scope run by rhino on its
// own thread. A script's result comes back as text; a returned Promise is awaited, as the real
// isolate does with promise return.
package androidx.javascriptengine;

import androidx.concurrent.futures.ResolvableFuture;
import androidx.core.util.Consumer;

import com.google.common.util.concurrent.ListenableFuture;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativePromise;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class JavaScriptIsolate implements AutoCloseable {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "JavaScriptIsolate");
        t.setDaemon(true);
        return t;
    });
    private final Set<ResolvableFuture<String>> pending = new HashSet<>();
    private volatile JavaScriptConsoleCallback consoleCallback;
    private volatile boolean closed;
    private ScriptableObject scope;

    JavaScriptIsolate() {
        thread.execute(() -> {
            Context cx = enter();
            try {
                scope = cx.initStandardObjects();
                Scriptable console = cx.newObject(scope);
                String[] names = {"log", "debug", "info", "error", "warn"};
                int[] levels = {JavaScriptConsoleCallback.ConsoleMessage.LEVEL_LOG,
                        JavaScriptConsoleCallback.ConsoleMessage.LEVEL_DEBUG,
                        JavaScriptConsoleCallback.ConsoleMessage.LEVEL_INFO,
                        JavaScriptConsoleCallback.ConsoleMessage.LEVEL_ERROR,
                        JavaScriptConsoleCallback.ConsoleMessage.LEVEL_WARNING};
                for (int i = 0; i < names.length; i++) {
                    final int level = levels[i];
                    ScriptableObject.putProperty(console, names[i], new Callback(args -> {
                        JavaScriptConsoleCallback callback = consoleCallback;
                        if (callback != null) {
                            StringBuilder text = new StringBuilder();
                            for (Object arg : args) {
                                if (text.length() > 0) text.append(' ');
                                text.append(Context.toString(arg));
                            }
                            callback.onConsoleMessage(new JavaScriptConsoleCallback.ConsoleMessage(level, text.toString()));
                        }
                    }));
                }
                ScriptableObject.putProperty(scope, "console", console);
            } finally {
                Context.exit();
            }
        });
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setInterpretedMode(true);
        return cx;
    }

    public ListenableFuture<String> evaluateJavaScriptAsync(String code) {
        ResolvableFuture<String> result = ResolvableFuture.create();
        if (closed) {
            result.setException(new JavaScriptException("isolate closed"));
            return result;
        }
        synchronized (pending) {
            pending.add(result);
        }
        result.addListener(() -> {
            synchronized (pending) {
                pending.remove(result);
            }
        }, Runnable::run);
        thread.execute(() -> {
            Context cx = enter();
            try {
                Object value = cx.evaluateString(scope, code, "script", 1, null);
                if (value instanceof NativePromise) {
                    Function then = (Function) ScriptableObject.getProperty((Scriptable) value, "then");
                    then.call(cx, scope, (Scriptable) value, new Object[]{
                            new Callback(args -> result.set(textOf(args))),
                            new Callback(args -> result.setException(new EvaluationFailedException(textOf(args))))
                    });
                } else {
                    // Results of any length are passed back here; the real isolate limits the size
                    // of evaluation results and fails larger ones with
                    // EvaluationResultSizeLimitExceededException, which this stub never throws.
                    result.set(Context.toString(value));
                }
                cx.processMicrotasks();
            } catch (RhinoException e) {
                result.setException(new EvaluationFailedException(e.getMessage()));
            } catch (RuntimeException e) {
                result.setException(new EvaluationFailedException(String.valueOf(e)));
            } finally {
                Context.exit();
            }
        });
        return result;
    }

    private static String textOf(Object[] args) {
        return Context.toString(args.length > 0 ? args[0] : Undefined.instance);
    }

    public void setConsoleCallback(JavaScriptConsoleCallback callback) {
        consoleCallback = callback;
    }

    /** A rhino isolate ends only through close(), so there is no termination to report. */
    public void addOnTerminatedCallback(Consumer<TerminationInfo> callback) {
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        thread.shutdownNow();
        ResolvableFuture<?>[] waiting;
        synchronized (pending) {
            waiting = pending.toArray(new ResolvableFuture<?>[0]);
        }
        for (ResolvableFuture<?> future : waiting) {
            future.setException(new JavaScriptException("isolate closed"));
        }
    }

    private interface Body {
        void run(Object[] args);
    }

    /** A JS function that hands its arguments to Java. */
    private static final class Callback extends BaseFunction {
        private final Body body;

        Callback(Body body) {
            this.body = body;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            body.run(args);
            return Undefined.instance;
        }
    }
}
