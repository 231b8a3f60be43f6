/*
 * Runs submitted tasks one at a time, in order, on a single worker thread whose executor is
 * created on the first call and reused afterwards.
 */
package app.permission

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SingleThreadRunner {
    /**
     * 持有线程池实例
     */
    private var executor: ExecutorService? = null

    /**
     * 将需要执行的任务放在子线程中执行
     * @param runnable 任务
     */
    fun execute(runnable: Runnable) {
        ensureExecutor()
        // Non-null after ensureExecutor, whose synchronized check stops concurrent first calls
        // from creating two executors.
        executor!!.execute(runnable)
    }

    /**
     * 需要使用时创建单线程线程池
     */
    @Synchronized
    private fun ensureExecutor() {
        // 当且仅当executor为null时申请新的线程池
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor()
        }
    }
}
