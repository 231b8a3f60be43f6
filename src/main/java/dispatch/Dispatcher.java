/*
 * Runs asynchronous calls on a thread pool while capping how many are active. enqueue starts a
 * call at once while runningAsyncCalls holds fewer than maxRequests (64), and otherwise parks it
 * in readyAsyncCalls. finished removes a call from the running set, then promoteCalls moves
 * waiting calls into the pool until the cap is reached again. Both deques are only touched while
 * holding the Dispatcher's monitor.
 */
package dispatch;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import call.Call;

public class Dispatcher {
    public final int maxRequests = 64;
    public ExecutorService executorService;
    public ArrayDeque<Call.AsyncCall> readyAsyncCalls;
    public ArrayDeque<Call.AsyncCall> runningAsyncCalls;

    public Dispatcher() {
        // executorService() builds the pool only when the field is null, so this eager call
        // creates the single pool.
        executorService = executorService();
        readyAsyncCalls = new ArrayDeque();
        runningAsyncCalls = new ArrayDeque();
    }

    public static Thread newThread(String name, Boolean daemon, Runnable runnable) {
        Thread result = new Thread(runnable, name);
        result.setDaemon(daemon);
        return result;
    }

    public void enqueue(Call.AsyncCall call) {
        synchronized (this) {
            if (this.runningAsyncCalls.size() < maxRequests) {
                this.runningAsyncCalls.add(call);
                this.executorService.execute(call);
            } else {
                this.readyAsyncCalls.add(call);
            }
        }
    }

    public final ThreadFactory threadFactory(String name, Boolean daemon) {
        return (runnable) -> {
            return newThread(name, daemon, runnable);
        };
    }

    public void onStart(Call call) {
    }

    public final synchronized ExecutorService executorService() {
        if (this.executorService == null) {
            // Has no core threads, no thread limit and a SynchronousQueue handing each task
            // straight to a thread, idle threads ending after 60 seconds. The 64-call cap
            // therefore comes from the deques, not the pool.
            this.executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), this.threadFactory("Epona Route", false));
        }

        return this.executorService;
    }

    /**
     * When promoteCalls is false the call goes back into readyAsyncCalls, so the promotion that
     * follows can run it again.
     */
    public void finished(Call.AsyncCall call, boolean promoteCalls) {
        synchronized (this) {
            this.runningAsyncCalls.remove(call);
            if (!promoteCalls) {
                this.readyAsyncCalls.add(call);
            }
        }

        // Runs after the first lock is released; promoteCalls takes the monitor itself.
        this.promoteCalls();
    }

    public void onEnd(Call call) {
    }

    public Call newCall(Request originalRequest) {
        return Call.create(this, originalRequest);
    }

    public final synchronized void promoteCalls() {
        if (this.runningAsyncCalls.size() < maxRequests && !this.readyAsyncCalls.isEmpty()) {
            Iterator<Call.AsyncCall> i = this.readyAsyncCalls.iterator();
            while (i.hasNext()) {
                Call.AsyncCall call = i.next();
                this.runningAsyncCalls.add(call);
                this.executorService.execute(call);
                this.readyAsyncCalls.remove(call);
                // Stops once the cap is reached; remaining calls stay queued for the next
                // finished.
                if (this.runningAsyncCalls.size() >= maxRequests) {
                    break;
                }
            }
        }

    }
}
