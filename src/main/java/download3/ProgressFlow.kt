/*
 * A cold flow adapter: each collect subscribes to upstream and sends its values through a
 * ProgressCollector, so collectors receive overall percentages instead of raw per-file values.
 */
package download3

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.io.File

class ProgressFlow(
    private val upstream: Flow<Int>,
    private val sourceFile: File,
    private val destFile: File,
    private val copiedBytes: Long,
    private val totalBytes: Long
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ProgressCollector(collector, sourceFile, destFile, copiedBytes, totalBytes))
    }
}
