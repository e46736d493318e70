/*
 * Declares the read-only contract for an extra-content item and the view-mode string constants. It
 * holds the Jackson-bound classes that the JSON `definition` string is parsed into, one per kind.
 * It also holds the `Type` enum that maps wire strings to kinds.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.interfaces

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

interface IExtraContent {

    companion object {
        /**
         * These are plain string values for `viewMode`; nothing in this interface checks that
         * `viewMode` holds one of them.
         */
        const val VIEW_MODE_IN_PLACE = "inplace"
        const val VIEW_MODE_CLEAR = "clear"
        const val VIEW_MODE_THUMBNAIL = "thumbnail"
        const val VIEW_MODE_ICON = "icon"
    }

    val id: String
    val issueId: String
    val pageId: String
    val title: String
    val caption: String
    val type: Type?
    val isEmbedded: Boolean
    val isRestricted: Boolean
    /**
     * The deprecation carries an empty message.
     */
    @Deprecated("")
    val isLocalContent: Boolean
    val viewMode: String
    val icon: String
    val groupId: String
    val definition: String

    val page: IPage?

    val definitionForStory: ExtraDefinitionStory?
    val definitionForGallery: ExtraDefinitionGallery?
    val definitionForAudio: ExtraDefinitionAudio?
    val definitionForHTML: ExtraDefinitionHTML?
    val definitionForLink: ExtraDefinitionLink?
    val definitionForPageLink: ExtraDefinitionPageLink?
    val definitionForVideo: ExtraDefinitionVideo?

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ExtraDefinitionStory {
        // Each definition class ignores unknown JSON keys, and a missing key leaves the property
        // at its empty-string default.
        @JsonProperty("storyId")
        var storyId = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ExtraDefinitionGallery {

        @JsonIgnoreProperties(ignoreUnknown = true)
        class Item {

            /**
             * The JSON key is the upper-case "URL", not the Kotlin property name.
             */
            @JsonProperty("URL")
            var url = ""

            @JsonProperty("caption")
            var caption = ""

            @JsonProperty("fileName")
            var fileName = ""

        }

        @JsonProperty("items")
        var itemList: List<ExtraDefinitionGallery.Item> = ArrayList()

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ExtraDefinitionAudio {
        @JsonProperty("fileName")
        var fileName = ""

        @JsonProperty("URL")
        var uRL = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ExtraDefinitionHTML {
        @JsonProperty("fileName")
        var fileName = ""

        @JsonProperty("directory")
        var directory = ""

        @JsonProperty("indexFile")
        var indexFile = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ExtraDefinitionLink {
        @JsonProperty("URL")
        var uRL = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ExtraDefinitionPageLink {
        @JsonProperty("pageId")
        var pageId = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ExtraDefinitionVideo {
        @JsonProperty("fileName")
        var fileName = ""

        @JsonProperty("URL")
        var uRL = ""
    }

    enum class Type(val value: String) {
        /**
         * `UNKNOWN` must stay first because `getEnum` starts its scan at index 1. Its value "null"
         * is therefore never matched directly, and that input falls through to the `UNKNOWN`
         * return.
         */
        UNKNOWN("null"),
        LINK("link"),
        STORY("story"),
        PAGE_LINK("pageLink"),
        VIDEO("video"),
        GALLERY("gallery"),
        HTML("html"),
        AUDIO("audio"),
        ;

        /**
         * The enum prints as its wire value, such as "pageLink", not its constant name.
         */
        override fun toString(): String {
            return value
        }

        companion object {
            /**
             * The match is exact and case-sensitive: "video" gives `VIDEO`, while "Video", null or
             * any unlisted string gives `UNKNOWN`.
             */
            fun getEnum(type: String?): Type {
                val total = values().size
                for (i in 1 until total) {
                    if (values()[i].value == type) return values()[i]
                }
                return UNKNOWN
            }
        }

    }

}
