package sequences

/**
 * The one iterator is shared, so a second pass would resume where the first stopped. The once-only
 * wrapper makes it throw instead.
 */
fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()

/**
 * 返回只能迭代一次的序列。
 *
 * 若当前序列已是 [ConsumeOnceSequence] 则原样返回，否则将其包装；
 * 第二次调用 iterator 时抛出 IllegalStateException。
 */
internal fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    return if (this is ConsumeOnceSequence<*>) this else ConsumeOnceSequence(this)
}
