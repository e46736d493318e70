package com.pelmefen.abiviewersdk.issue.download.enums

/**
 * The stages of an issue download, in the order they run. Once STAGE1 is finished the issue is
 * readable. Sent over IIdmServiceCallback by name.
 */
enum class Stages {
    STAGE1,
    STAGE2,
    STAGE3,
    STAGE4;

    companion object {
        /**
         * Null for a null or unknown name.
         */
        fun fromString(stageName: String?): Stages? = values().firstOrNull { it.name == stageName }
    }
}
