package com.pelmefen.abiviewersdk.utils.file

import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    /**
     * Writes text (UTF-8; null writes nothing) to file, replacing its content when overwrite is
     * true, appending otherwise. Missing parent folders are created.
     *
     * @return false when the file could not be written
     */
    fun writeStringToFile(text: String?, file: File, overwrite: Boolean): Boolean = try {
        file.parentFile?.mkdirs()
        FileOutputStream(file, !overwrite).use { it.write((text ?: "").toByteArray(Charsets.UTF_8)) }
        true
    } catch (e: IOException) {
        Timber.e(e, "Cannot write %s", file)
        false
    }
}
