package api

@Suppress("NOTHING_TO_INLINE")
internal inline fun <V> Result2<V>.getOrNull(): V? = (this as? Result2.Success)?.value

@Suppress("NOTHING_TO_INLINE")
internal inline fun <V> Result2<V>.isSuccessFull(): Boolean {
    return this is Result2.Success
}
