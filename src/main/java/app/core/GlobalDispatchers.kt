/*
 * Bundles the main, IO and default coroutine dispatchers into one value.
 */
package app.core

import kotlinx.coroutines.CoroutineDispatcher

data class GlobalDispatchers(val main: CoroutineDispatcher, val io: CoroutineDispatcher, val default: CoroutineDispatcher)
