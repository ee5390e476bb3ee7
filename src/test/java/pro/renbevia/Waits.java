package pro.renbevia;

import java.util.Map;
import java.util.function.BooleanSupplier;

import page.Page;

/** Test helper: waiting for a condition while the app works, and whether the app's code runs on another thread. */
public final class Waits {

    private Waits() {
    }

    /** Lets the app work (the main looper running) until condition holds, up to about 30 s; whether it holds. */
    public static boolean until(Page page, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            page.waitFor(20);
        }
        return condition.getAsBoolean();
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
