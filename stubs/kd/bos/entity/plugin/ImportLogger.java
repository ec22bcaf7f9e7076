// Stand-in for the host platform: the log of an import.
package kd.bos.entity.plugin;

public class ImportLogger {
    /** One log line: the row it concerns (may be null) and the message. */
    public static class ImportLog {
        private final String name;
        private final Object message;

        public ImportLog(Object message) {
            this(null, message);
        }

        public ImportLog(String name, Object message) {
            this.name = name;
            this.message = message;
        }

        public Object getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return name == null ? String.valueOf(message) : name + ": " + message;
        }
    }
}
