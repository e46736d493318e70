/*
 * Models one extra-content item attached to an issue page, holding its record fields plus a raw
 * JSON `definition` string. `page` is looked up through the shared `IIssueContext` page map by
 * `pageId`. Each `definitionForX` getter parses that same string on every read with one Jackson
 * mapper, into the shape chosen by the getter. A parse failure yields null. Which getter fits is
 * left to the caller, typically by checking `type`.
 */
package com.pelmefen.abiviewersdk.issue.datamanager.data

import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IIssueContext
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IPage
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException

class ExtraContent(

    var issueContext: IIssueContext,
    override var id: String,
    override var issueId: String,
    override var pageId: String,
    override var title: String,
    override var caption: String,
    override var type: IExtraContent.Type?,
    override var isEmbedded: Boolean,
    override var isRestricted: Boolean,
    override var isLocalContent: Boolean,
    override var viewMode: String,
    override var icon: String,
    override var groupId: String,
    override var definition: String

): IExtraContent {

    companion object {
        /**
         * One mapper serves every instance and every definition getter, and nothing here
         * reconfigures it after creation.
         */
        private val EXTRA_DEFINITION_MAPPER: ObjectMapper = ObjectMapper()
    }

    /**
     * A null `type` maps to `UNKNOWN`, so callers can branch on the enum without a null check.
     */
    val typeOrUnknown: IExtraContent.Type
        get() = type ?: IExtraContent.Type.UNKNOWN

    /**
     * This is null when the context has no page map yet or the map has no entry for `pageId`.
     */
    override val page: IPage?
        get() = issueContext.pageMap?.get(pageId)

    override val definitionForStory: IExtraContent.ExtraDefinitionStory?
        get() {

            try {
                // Nothing is cached, so every read parses `definition` again and returns a new
                // object. Keys the target class does not declare are ignored, and absent keys keep
                // the class defaults.
                return EXTRA_DEFINITION_MAPPER.readValue(definition, IExtraContent.ExtraDefinitionStory::class.java)
            } catch (e: IOException) {
                // Malformed JSON raises a Jackson exception that extends `IOException`; it is
                // printed and the getter returns null instead of throwing.
                e.printStackTrace()
                return null
            }

        }

    override val definitionForGallery: IExtraContent.ExtraDefinitionGallery?
        get() {

            try {
                return EXTRA_DEFINITION_MAPPER.readValue(definition, IExtraContent.ExtraDefinitionGallery::class.java)
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

        }

    override val definitionForAudio: IExtraContent.ExtraDefinitionAudio?
        get() {

            try {
                return EXTRA_DEFINITION_MAPPER.readValue(definition, IExtraContent.ExtraDefinitionAudio::class.java)
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

        }

    override val definitionForHTML: IExtraContent.ExtraDefinitionHTML?
        get() {

            try {
                return EXTRA_DEFINITION_MAPPER.readValue(definition, IExtraContent.ExtraDefinitionHTML::class.java)
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

        }

    override val definitionForLink: IExtraContent.ExtraDefinitionLink?
        get() {

            try {
                return EXTRA_DEFINITION_MAPPER.readValue(definition, IExtraContent.ExtraDefinitionLink::class.java)
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

        }

    override val definitionForPageLink: IExtraContent.ExtraDefinitionPageLink?
        get() {

            try {
                return EXTRA_DEFINITION_MAPPER.readValue(definition, IExtraContent.ExtraDefinitionPageLink::class.java)
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

        }

    override val definitionForVideo: IExtraContent.ExtraDefinitionVideo?
        get() {

            try {
                return EXTRA_DEFINITION_MAPPER.readValue(definition, IExtraContent.ExtraDefinitionVideo::class.java)
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

        }

    /**
     * `caption`, `issueId` and `groupId` are left out. A null `type` prints as "null", and any
     * other type prints its wire value through `Type.toString`.
     */
    override fun toString(): String {
        return "ID: " + id + " | pageId: " + pageId + " | title: " + title +
                " | type: " + type + " | embedded: " + isEmbedded + " | restricted: " + isRestricted +
                " | localContent: " + isLocalContent + " | viewMode: " + viewMode +
                " | icon: " + icon + " | definition: " + definition
    }

}
