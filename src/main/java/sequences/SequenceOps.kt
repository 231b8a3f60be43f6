/*
 * map wraps lazily in a TransformingSequence, while toList eagerly drains one iterator.
 */
package sequences

fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
    return TransformingSequence(this, transform)
}

fun <T> Sequence<T>.toList(): List<T> {
    val iterator = iterator()
    // Empty and single-element sequences return without allocating an ArrayList; one element gives
    // listOf(element).
    if (!iterator.hasNext()) {
        return emptyList()
    }
    val element = iterator.next()
    if (!iterator.hasNext()) {
        return listOf(element)
    }
    val destination = ArrayList<T>()
    destination.add(element)
    while (iterator.hasNext()) {
        destination.add(iterator.next())
    }
    return destination
}
