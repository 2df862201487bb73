// Stand-in for androidx.javascriptengine.JavaScriptConsoleCallback: receives the script's console output.
package androidx.javascriptengine;

public interface JavaScriptConsoleCallback {
    void onConsoleMessage(ConsoleMessage message);

    final class ConsoleMessage {
        public static final int LEVEL_LOG = 1;
        public static final int LEVEL_DEBUG = 2;
        public static final int LEVEL_INFO = 4;
        public static final int LEVEL_ERROR = 8;
        public static final int LEVEL_WARNING = 16;

        private final int level;
        private final String message;

        ConsoleMessage(int level, String message) {
            this.level = level;
            this.message = message;
        }

        public int getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }
    }
}
