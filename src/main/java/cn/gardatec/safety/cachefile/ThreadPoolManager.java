/*
 * Runs background work for MyUrlCache on a fixed pool of 100 threads, shared through the eagerly
 * built instance from getInstance; addTask fires a Runnable, and addTaskCallback wraps a Callable
 * in a FutureTask so the caller can block on its result.
 */
package cn.gardatec.safety.cachefile;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class ThreadPoolManager {
    private static final String LOG_TAG = "ThreadPoolManager";
        private final static ThreadPoolManager instance = new ThreadPoolManager();
        private ExecutorService threadPool;
        public ThreadPoolManager() {
            this.threadPool = Executors.newFixedThreadPool(100);
        }
        public static ThreadPoolManager getInstance() {
            return instance;
        }
        public void addTask(Runnable run) {
            if (run != null) {
                try {
                    threadPool.execute(run);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
        }
        public FutureTask addTaskCallback(Callable<Boolean> run) {
            if (run == null) {
                return null;
            }
            // The FutureTask itself is submitted, so the caller's get returns the Callable's value
            // or throws ExecutionException for its failure.
            FutureTask futureTask = new FutureTask(run);
            threadPool.submit(futureTask);
            return futureTask;
        }
    }
