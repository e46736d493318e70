package com.pelmefen.abiviewersdk.issue.download.service

/**
 * One pack of the search index: downloaded gzipped from url and unpacked to packFilePath. weight
 * is the pack's share of the download progress.
 */
class SearchIndexTaskDescriptor(val url: String, val packFilePath: String?, val weight: Int) {
    override fun toString(): String = "SearchIndexTaskDescriptor($url -> $packFilePath)"
}
