// Stand-in of the platform class: plain logging; warnings and errors go to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getName();
        return new Log() {
            @Override
            public void debug(String msg, Object... args) {
            }

            @Override
            public void info(String msg, Object... args) {
            }

            @Override
            public void warn(String msg, Object... args) {
                System.err.println("WARN " + name + ": " + msg);
            }

            @Override
            public void warn(Throwable e) {
                System.err.println("WARN " + name + ": " + e);
            }

            @Override
            public void error(String msg, Object... args) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("ERROR " + name + ": " + e);
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }

            @Override
            public boolean isInfoEnabled() {
                return false;
            }

            @Override
            public boolean isWarnEnabled() {
                return true;
            }
        };
    }
}
