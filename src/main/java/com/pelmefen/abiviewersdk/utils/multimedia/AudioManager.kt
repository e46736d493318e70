/*
 * Records microphone audio into a timestamp-named temp file in a cache directory, plays that file
 * or any other back, measures durations and moves the recording to a chosen destination. The
 * nullable player, recorder and temp-file fields hold all state: being non-null is what isPlaying,
 * isRecording and hasRecordedData report. One runnable on the main looper polls every 500 ms while
 * either is active and forwards progress to the listener, along with completion callbacks. Each
 * startRecording and release deletes the previous temp file, so saveRecordedData must run first.
 */
package com.pelmefen.abiviewersdk.utils.multimedia

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.Calendar
import timber.log.Timber

class AudioManager(context: Context) {

    protected var mPlayer: MediaPlayer? = null
    protected var mRecorder: MediaRecorder? = null
    /**
     * Wall-clock millis taken just after start(); the runnable subtracts it to report elapsed
     * recording time.
     */
    protected var mRecorderStartTime = 0L
    protected var mRecTempFile: File? = null
    protected var mCacheDir: File? = null
    protected var mHandler: Handler
    protected var mListener: OnAudioManagerEventListener? = null

    protected lateinit var mTimeRunnable: Runnable

    companion object {

        /**
         * Sentinel meaning no limit: with -1 neither setMaxDuration nor the info listener is
         * applied.
         */
        protected const val MAX_DURATION_DEFAULT = -1
        protected const val TIME_RUNNABLE_INTERVAL = 500

        private fun getTempFilename(): String {
            val c = Calendar.getInstance()
            // Calendar.MONTH is zero-based, hence the +1; the six fields are zero-padded into a
            // 14-digit name.
            return String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
        }

        fun getTempFilename(type: MultimediaType): String {
            return getTempFilename() + type.extension
        }
    }

    init {
        setDefaultCacheDir(context)
        mHandler = Handler(Looper.getMainLooper())
        // Reports progress periodically while playing or recording; stops once neither is active
        mTimeRunnable = Runnable {
            when {
                // The elvis defaults give 0 if the player is cleared between the check and the
                // read.
                this.isPlaying() -> mListener?.onPlayerTime(mPlayer?.currentPosition?.toLong() ?: 0, mPlayer?.duration?.toLong() ?: 0)
                this.isRecording() -> mListener?.onRecorderTime(System.currentTimeMillis() - mRecorderStartTime)
                else -> return@Runnable
            }
            // Reached only from the first two branches, so the chain stops itself once nothing is
            // active.
            mHandler.postDelayed(mTimeRunnable, TIME_RUNNABLE_INTERVAL.toLong())
        }
    }

    protected fun setDefaultCacheDir(context: Context) {
        // External cache dir may be null; fall back to the internal one
        mCacheDir = context.externalCacheDir ?: context.cacheDir
    }

    fun setCacheDir(cacheDir: File?) {
        // A null argument keeps the current directory rather than clearing it.
        if (cacheDir == null) return
        mCacheDir = cacheDir
    }

    fun startPlayingRecordedData() {
        startPlaying(mRecTempFile)
    }

    fun startPlaying(file: File?) {
        // A missing file is ignored without notifying the listener. A player still held is
        // released first.
        if (file == null || !file.exists()) return
        stopPlaying()
        // mPlayer stays set after completion, so onPlayerTime keeps firing with the final position
        // until stopPlaying.
        mPlayer = MediaPlayer().apply {
            setOnCompletionListener {
                this@AudioManager.mListener?.onPlayerCompletion()
            }
        }
        try {
            mPlayer!!.setDataSource(file.absolutePath)
            mPlayer!!.prepare()
            mPlayer!!.start()
            // Removing first keeps a single polling chain; without it a restart would add a second
            // chain and double the callback rate.
            mHandler.removeCallbacks(mTimeRunnable)
            mHandler.post(mTimeRunnable)
        } catch (e: IOException) {
            Timber.e("prepare() failed")
            // Releases the half-built player so isPlaying returns false again.
            stopPlaying()
        }
    }

    fun stopPlaying() {
        mPlayer?.run {
            release()
            mPlayer = null
        }
    }

    @JvmOverloads
    fun startRecording(maxDurationMillis: Int = MAX_DURATION_DEFAULT) {
        // Deletes the earlier recording before making the new file name.
        generateTempFile()

        mRecorder = MediaRecorder()
        mRecorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Bit rate in bits per second.
            setAudioEncodingBitRate(16000)
            setOutputFile(mRecTempFile?.absolutePath)

            if (maxDurationMillis != MAX_DURATION_DEFAULT) {
                setMaxDuration(maxDurationMillis)
                // When the limit is hit, mRecorder stays set, so isRecording and onRecorderTime
                // continue until stopRecording.
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        this@AudioManager.mListener?.onRecorderCompletion()
                    }
                }
            }

            try {
                prepare()
                start()
                mRecorderStartTime = System.currentTimeMillis()
                mHandler.removeCallbacks(mTimeRunnable)
                mHandler.post(mTimeRunnable)
            } catch (e: IOException) {
                Timber.e("prepare() failed")
                // The temp file reference is kept, so hasRecordedData can still be true after a
                // failed start.
                release()
                mRecorder = null
            }
        }
    }

    fun stopRecording() {
        mRecorder?.run {
            try {
                stop()
            } catch (e: RuntimeException) {
                // Thrown when no audio has been recorded yet; the recorder is released all the same.
            }
            release()
            mRecorder = null
        }
    }

    fun isPlaying(): Boolean {
        // True from a startPlaying that prepared its file until stopPlaying, even after playback
        // has completed.
        return mPlayer != null
    }

    fun isRecording(): Boolean {
        return mRecorder != null
    }

    fun hasRecordedData(): Boolean {
        return mRecTempFile != null
    }

    protected fun generateTempFile() {
        // Runs before the null check, so a missing cache dir leaves no temp file at all.
        destroyTempFile()
        if (mCacheDir == null) return
        mRecTempFile = File(mCacheDir, getTempFilename(MultimediaType.MP4))
    }

    protected fun destroyTempFile() {
        if (mRecTempFile != null && mRecTempFile!!.exists()) {
            mRecTempFile!!.delete()
        }
        mRecTempFile = null
    }

    fun saveRecordedData(outFile: File?): Boolean = if (mRecTempFile != null && mRecTempFile!!.exists() && outFile != null) {
        // A path without a parent, such as File("clip.mp4"), makes success false and the method
        // returns false.
        var success = if (outFile.parentFile != null) outFile.parentFile?.exists() == true else false
        if (!success) {
            success = if (outFile.parentFile != null) outFile.parentFile?.mkdirs() ?: false else false
        }
        if (success) {
            // Moves the file, but mRecTempFile still points at the old path, so hasRecordedData
            // stays true while that path no longer exists.
            mRecTempFile!!.renameTo(outFile)
        } else false
    } else false


    fun release() {
        // The temp recording is deleted here, so call saveRecordedData beforehand to keep it.
        destroyTempFile()
        stopPlaying()
        stopRecording()
    }

    fun getRecordedDataDuration(): Int {
        return getDuration(mRecTempFile)
    }

    fun getDuration(file: File?): Int {
        if (file == null) return 0
        var duration = 0
        // Uses a player of its own and releases it below, so a player held in mPlayer is left as
        // it is. Returns 0 when prepare fails.
        val player = MediaPlayer()
        try {
            player.setDataSource(file.absolutePath)
            player.prepare()
            // Duration in milliseconds.
            duration = player.duration
        } catch (e: IOException) {
            Timber.e("prepare() failed")
        }
        player.release()
        return duration
    }

    fun setOnAudioManagerEventListener(listener: OnAudioManagerEventListener?) {
        mListener = listener
    }

    /**
     * Time callbacks arrive through mHandler on the main thread; completion callbacks come from
     * the player and recorder listeners.
     */
    interface OnAudioManagerEventListener {
        fun onPlayerCompletion()
        fun onPlayerTime(currentMillis: Long, totalMillis: Long)
        fun onRecorderCompletion()
        fun onRecorderTime(millis: Long)
    }
}
