package app.util

import io.sigpipe.jbsdiff.Patch
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * Applies the bsdiff delta read from patchStream to this file and writes the new file to newOutputStream.
 */
fun File.decodePatch(patchStream: InputStream, newOutputStream: OutputStream) {
  Patch.patch(readBytes(), patchStream.readBytes(), newOutputStream)
}
