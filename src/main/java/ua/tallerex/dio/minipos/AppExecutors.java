package ua.tallerex.dio.minipos;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executors for the manager's work: mainThread runs on the main looper (listener callbacks),
 * networkIO runs blocking REST calls off it.
 */
public class AppExecutors {

    private final Executor mainThread;
    private final ExecutorService networkIO;

    public AppExecutors() {
        final Handler handler = new Handler(Looper.getMainLooper());
        this.mainThread = handler::post;
        this.networkIO = Executors.newCachedThreadPool();
    }

    public Executor mainThread() {
        return mainThread;
    }

    public Executor networkIO() {
        return networkIO;
    }
}
