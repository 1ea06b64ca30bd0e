/*
 * Hashes, moves and shares files. A move first tries a rename and falls back to a byte copy,
 * reporting progress through a suspending callback. moveFile ignores that progress, while
 * moveFileAsFlow emits each value to its collector. The source is deleted only after a successful
 * move. Hashing reads the file in chunks into a SHA-1 digest and turns it into a non-negative
 * number, which hashIsSameWith compares.
 */
package app.util

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.core.SdkVersionChecker
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Feeds the file through the caller's buffer one chunk at a time; use closes the stream even if a
 * read throws.
 */
private fun File.sha1Digest(buffer: ByteArray): ByteArray {
  val digest = MessageDigest.getInstance("SHA-1")
  FileInputStream(this).use { fis ->
    var n = fis.read(buffer)
    while (n > 0) {
      digest.update(buffer, 0, n)
      n = fis.read(buffer)
    }
  }
  return digest.digest()
}

@SuppressWarnings("MagicNumber")
fun File.hash(): BigInteger? {
  val buffer = ByteArray(16384)
  return try {
    // Signum 1 reads the digest as a non-negative magnitude, so a high leading bit never gives a
    // negative number.
    BigInteger(1, sha1Digest(buffer))
  } catch (e: Exception) {
    // Any read or digest failure, such as a missing file, gives null.
    null
  }
}

fun File.hashIsSameWith(hash: BigInteger?): Boolean {
  return if (hash == null) {
    // A null expected hash always counts as a match; a file that can't be hashed never matches a
    // non-null one.
    true
  } else {
    hash == this.hash()
  }
}

fun File.createParentFileIfNeeded() {
  try {
    val parent = this.parentFile
    if (parent != null && !parent.exists()) {
      parent.mkdirs()
    }
  } catch (e: Exception) {
  }
}

suspend fun File.moveFile(destination: File): Boolean {
  return moveFileWithProgress(destination) { }
}

// The source file is deleted afterwards, only when the move succeeded.
private suspend fun File.moveFileWithProgress(destination: File, progressChange: suspend (progress: Int) -> Unit): Boolean {
  var result = false
  var output: FileOutputStream? = null
  var input: FileInputStream? = null
  try {
    // Throws into the catch below, so a destination without a parent gives false.
    destination.parentFile ?: throw IllegalStateException("parent file is null")
    destination.createParentFileIfNeeded()
    // If the rename fails, for example across filesystems, the content is copied instead.
    if (renameTo(destination)) {
      progressChange(destination.length().toInt())
      result = true
    } else {
      input = FileInputStream(this)
      output = FileOutputStream(destination)
      val buf = ByteArray(1024)
      var completedData = 0
      @SuppressWarnings("VariableNaming") var len = input.read(buf)
      while (len != -1) {
        output.write(buf, 0, len)
        completedData += len
        len = input.read(buf)
        // Progress here is the running byte count, and a successful rename reports the whole length.
        progressChange(completedData)
      }
      result = true
    }
  } catch (e: Exception) {
  } finally {
    if (result) delete()
    input?.close()
    output?.flush()
    output?.close()
  }
  return result
}

suspend fun File.moveFileAsFlow(destination: File): Flow<Int> {
  return flow<Int> {
    val moved = moveFileWithProgress(destination) {
      emit(it)
    }
    // A failed move fails the flow, so its collector sees the failure.
    if (!moved) throw IllegalStateException("move failed")
    delete()
  }
}

fun File.toUri(buildInfo: SdkVersionChecker, context: Context): Uri {
  return if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.N)) {
    // From N on, the URI comes from the app's FileProvider under this authority suffix.
    FileProvider.getUriForFile(context, context.applicationContext.packageName + ".kiki.core.provider", this)
  } else {
    Uri.fromFile(this)
  }
}
