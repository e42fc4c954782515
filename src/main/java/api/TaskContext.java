/*
 * Process-wide holder of the application context and of the thread pool that runs HttpTask jobs.
 * init must be called before getInstance, which throws otherwise, and later init calls keep the
 * first instance. Each started HttpTask takes two pool threads, one for the request and one for
 * its timeout watcher.
 */
package api;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskContext {
    Context appContext;
    private static TaskContext instance;
    ExecutorService executor;

    public static synchronized void init(Context appContext){
        if(instance==null) {
            instance = new TaskContext(appContext);
        }
    }

    public static TaskContext getInstance(){
        if(instance==null)
            throw new RuntimeException("taskcontext hasn't init.");
        return instance;
    }

    private TaskContext(Context appContext){
        this.appContext=appContext;
    }

    public <T> Future<T> submitCallable(Callable<T> task){
        return getExecutor().submit(task);
    }

    public Future<?> submitRunnable(Runnable task){
        return getExecutor().submit(task);
    }

    public ExecutorService getExecutor() {
        // Lazily creates a cached pool, which grows without a fixed limit and reuses idle threads,
        // and replaces it if it has been shut down.
        if(executor==null||executor.isShutdown()){
            executor=Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * 网络检测
     */
    public boolean isAvailable() {
        return NetworkMonitor.getInstance(appContext).isNetworkAvailable();
    }
}
