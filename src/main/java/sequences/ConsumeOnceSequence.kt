/*
 * Wraps a sequence so that only the first iterator() call receives the source's iterator, and
 * every later call throws.
 */
package sequences

import java.util.concurrent.atomic.AtomicReference

/**
 * 此序列仅允许消费一次。此约束由原子引用提供。
 */
internal class ConsumeOnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sourceRef = AtomicReference(sequence)

    override fun iterator(): Iterator<T> {
        // getAndSet is atomic, so exactly one caller gets the source.
        val source = sourceRef.getAndSet(null)
        return source?.iterator()
            ?: throw IllegalStateException("This sequence can be consumed only once.")
    }
}
