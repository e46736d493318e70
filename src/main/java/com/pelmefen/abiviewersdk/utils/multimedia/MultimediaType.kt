package com.pelmefen.abiviewersdk.utils.multimedia

/**
 * Media kinds AudioManager writes, with the file extension their temp files get.
 */
enum class MultimediaType(val extension: String) {
    MP4(".mp4")
}
