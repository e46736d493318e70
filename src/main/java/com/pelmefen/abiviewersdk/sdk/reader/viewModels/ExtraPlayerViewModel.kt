package com.pelmefen.abiviewersdk.sdk.reader.viewModels

import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.lifecycle.MutableLiveData

import com.pelmefen.abiviewersdk.core.filesystem.FileManager
import com.pelmefen.abiviewersdk.issue.datamanager.data.IssueDataManager
import com.pelmefen.abiviewersdk.issue.datamanager.interfaces.IExtraContent
import com.pelmefen.abiviewersdk.reader.extra.ExtraGalleryFragment
import com.pelmefen.abiviewersdk.sdk.Utils
import com.pelmefen.abiviewersdk.ui.BaseViewModel
import com.pelmefen.abiviewersdk.ui.BaseWebViewFragment

import java.io.File

class ExtraPlayerViewModel: BaseViewModel() {
    var issueId: String? = null
    var extraContentId: String? = null
    val audioUriLiveData: MutableLiveData<Uri> = MutableLiveData()
    val videoUriLiveData: MutableLiveData<Uri> = MutableLiveData()

    /**
     * Returns null when issueId is unset; extraContentId is passed to the issue context as it
     * stands, even when null.
     */
    fun getExtraContent(): IExtraContent? = issueId?.let {
        IssueDataManager.getInstance().getIssueContext(it)?.getExtraContent(extraContentId)
    }

    /**
     * Builds one Data per gallery item in definition order, and returns an empty list when the
     * content, its gallery definition or its item list is missing.
     */
    fun getGalleryData(context: Context): List<ExtraGalleryFragment.Data>{
        val dataList: MutableList<ExtraGalleryFragment.Data> = mutableListOf()
        val extraContent = getExtraContent()
        val definition = extraContent?.definitionForGallery
        definition?.itemList?.also { list ->
            list.forEach { item ->
                if (extraContent?.isEmbedded == true){
                    val dir = extraContent.id?.let {
                        FileManager.getInstance().getIssueFilesystemDescriptor(extraContent.issueId).getExtraDir(it, false)
                    }
                    val file = File(dir, item.fileName)
                    val url = if (Build.VERSION.SDK_INT> Build.VERSION_CODES.M) Utils.getUriForFile(context, file).toString() else Uri.fromFile(file).toString()
                    dataList.add(ExtraGalleryFragment.Data(url, item.caption))
                }
                else{
                    // Non-embedded items keep their own url unchanged.
                    dataList.add(ExtraGalleryFragment.Data(item.url, item.caption))
                }
            }
        }
        return dataList
    }

    /**
     * A LINK gives the definition URL. Embedded HTML gives a file URL to its index page, and other
     * HTML gives the definition's file name. Any other type, or missing content, gives null.
     */
    fun getData(): BaseWebViewFragment.Data? {
        val extraContent = getExtraContent()
        if(extraContent?.type == IExtraContent.Type.LINK){
            val definition = extraContent.definitionForLink
            return (BaseWebViewFragment.Data(definition?.uRL, extraContent.title))
        }
        else if (extraContent?.type == IExtraContent.Type.HTML){
            if (extraContent.isEmbedded) {
                val extraDir = extraContent.id?.let {
                    FileManager.getInstance().getIssueFilesystemDescriptor(extraContent.issueId).getExtraDir(it, false)
                }
                val definition = extraContent.definitionForHTML
                val value = "file://${extraDir?.absolutePath}/${definition?.directory}/${definition?.indexFile}"
                return (BaseWebViewFragment.Data(value, extraContent.title))
            }
            else {
                val definition = extraContent.definitionForHTML
                return (BaseWebViewFragment.Data(definition?.fileName, extraContent.title))
            }
        }
        return null
    }

    /**
     * The result is not returned but posted to audioUriLiveData. postValue may be called off the
     * main thread, and observers receive the value later on the main thread. A null Uri is posted
     * when no content is found.
     */
    fun getAudioData(context: Context) {
        val extraContent = getExtraContent()
        val definition = extraContent?.definitionForAudio
        var uri: Uri? = null
        if (extraContent?.isEmbedded == true) {
            FileManager.getInstance().getIssueFilesystemDescriptor(extraContent.issueId)?.let { descriptor ->
                val dir = descriptor.getExtraDir("${extraContent.id}", false)
                val file = File(dir, definition?.fileName.toString())
                uri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) Utils.getUriForFile(context, file) else Uri.fromFile(file)
            }
        } else if (extraContent != null) {
            // Non-embedded audio is played from its remote URL.
            uri = Uri.parse(definition?.uRL)
        }
        audioUriLiveData.postValue(uri)
    }

    /**
     * Works like getAudioData but reads the video definition and posts to videoUriLiveData.
     */
    fun getVideoData(context: Context) {
        val extraContent = getExtraContent()
        val definition = extraContent?.definitionForVideo
        var uri: Uri? = null
        if (extraContent?.isEmbedded == true) {
            val dir = extraContent.id?.let {
                FileManager.getInstance().getIssueFilesystemDescriptor(extraContent.issueId).getExtraDir(it, false)
            }
            val file = File(dir, definition?.fileName.toString())
            uri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) Utils.getUriForFile(context, file) else Uri.fromFile(file)
        } else if (extraContent != null) {
            uri = Uri.parse(definition?.uRL)
        }
        videoUriLiveData.postValue(uri)
    }

}
