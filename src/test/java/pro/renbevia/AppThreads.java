package pro.renbevia;

import java.util.Map;

/** Test helper: whether the app's code is running on a thread other than the test's. */
public final class AppThreads {

    private AppThreads() {
    }

    /** Whether another thread is in a method of a class whose name starts with prefix (any method if method is null). */
    public static boolean running(String prefix, String method) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(prefix) && (method == null || frame.getMethodName().equals(method))) return true;
            }
        }
        return false;
    }
}
