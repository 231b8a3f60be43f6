package app.permission

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object KtThreadUtils {
    fun launch(tryBlock: suspend CoroutineScope.() -> Unit) {
        launchOnThread {
            // handleCancellation is true and catchBlock is empty, so every Throwable from
            // tryBlock, including cancellation, is swallowed here.
            tryCatch(tryBlock, {}, {}, true)
        }
    }

    fun launchOnThread(block: suspend CoroutineScope.() -> Unit) {
        GlobalScope.launch {
            block()
        }
    }

    /**
     * Runs [block] to its end from code that is not suspending, blocking the calling thread; what
     * it throws is logged.
     */
    fun tryCatch(block: suspend CoroutineScope.() -> Unit) {
        runBlocking {
            tryCatch(block, { Logger.error("KtThreadUtils", it.message) }, {}, true)
        }
    }

    /**
     * 挂起版的try/catch/finally
     * @param tryBlock 执行
     * @param catchBlock catch意外
     * @param finallyBlock 无论是否有意外都会执行
     * @param handleCancellation 为false时协程取消异常只打印日志，不交给catchBlock
     */
    suspend fun tryCatch(
        tryBlock: suspend CoroutineScope.() -> Unit,
        catchBlock: suspend CoroutineScope.(Throwable) -> Unit,
        finallyBlock: suspend CoroutineScope.() -> Unit,
        handleCancellation: Boolean
    ) {
        // Supplies the CoroutineScope receiver the blocks need, and returns only after coroutines
        // launched inside them complete.
        coroutineScope {
            try {
                tryBlock()
            } catch (e: Throwable) {
                // Only with handleCancellation false is a cancellation logged and kept from
                // catchBlock.
                if (e is CancellationException && !handleCancellation) {
                    Logger.error("KtThreadUtils", e.message)
                } else {
                    catchBlock(e)
                }
            } finally {
                finallyBlock()
            }
        }
    }
}
