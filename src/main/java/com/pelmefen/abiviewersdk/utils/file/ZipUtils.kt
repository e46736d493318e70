package com.pelmefen.abiviewersdk.utils.file

import timber.log.Timber
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream

object ZipUtils {

    /**
     * Decompresses the GZIP file input into output, replacing output; missing parent folders are created.
     *
     * @return false when either file is null or the data could not be read or written
     */
    fun decompressGZIP(input: File?, output: File?): Boolean {
        if (input == null || output == null) return false
        return try {
            output.parentFile?.mkdirs()
            GZIPInputStream(input.inputStream()).use { gzip -> output.outputStream().use { gzip.copyTo(it) } }
            true
        } catch (e: IOException) {
            Timber.e(e, "Cannot decompress %s", input)
            false
        }
    }
}
