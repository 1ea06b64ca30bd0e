/*
 * Wraps a downstream collector and rescales each upstream value into an overall percentage,
 * (copiedBytes + value) / totalBytes × 100 truncated, so 300 + 200 over 1000 gives 50.
 */
package download3

import kotlinx.coroutines.flow.FlowCollector
import java.io.File

class ProgressCollector(
    private val collector: FlowCollector<Int>,
    private val sourceFile: File,
    private val destFile: File,
    private val copiedBytes: Long,
    private val totalBytes: Long
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        val totalPercentage = ((copiedBytes.toFloat() + value) / totalBytes * 100).toInt()
        collector.emit(totalPercentage)
    }
}
