package app.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits the first value, then drops values until timeout milliseconds have passed since the last emitted one.
 */
fun <T> Flow<T>.throttleFirst(timeout: Long): Flow<T> = flow {
  var lastEmitted: Long? = null
  collect { value ->
    val now = System.currentTimeMillis()
    if (lastEmitted == null || now - lastEmitted!! >= timeout) {
      lastEmitted = now
      emit(value)
    }
  }
}
