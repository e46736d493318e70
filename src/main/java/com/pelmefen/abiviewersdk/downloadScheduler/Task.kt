/*
 * Defines background work whose call() runs before() and run() on the calling thread, then posts
 * after(), onTaskFinish() and a completion check to the Android main thread. Subclasses must call
 * setResult first, or that check throws.
 */
package com.pelmefen.abiviewersdk.downloadScheduler

import android.os.Handler
import android.os.Looper
import java.util.Observable
import java.util.Observer

abstract class Task<TResult>(tag: String?, val weight:Int, var priority:Int) : Runnable<TResult>,
    Observer {

    private var isRunning: Boolean = false
    var isInterrupted: Boolean = false
        private set
    private var taskCompleteResult  = TaskCompleteResult.NOT_SETTED

    val tag: String = tag ?: this.toString()

    override fun call(): TResult {

        val uiHandler = Handler(Looper.getMainLooper())
        before()

        isRunning = true
        val result = run()
        // This block runs later on the main thread, so call() returns result first, and isRunning
        // stays true until the block runs.
        uiHandler.post {
            isRunning = false
            after(result)
            onTaskFinish()
            finished()
        }
        return result
    }

    fun addObservable(observable:Observable) {
        observable.addObserver(this)
    }

    fun removeObservable(observable:Observable){
        observable.deleteObserver(this)
    }

    override fun update(observable:Observable?, obj: Any?) {
        //override this method for startNew for this task when observer notifies
    }

    open fun onTaskFinish(){

    }

    override fun after(runResult: TResult) {

    }

    override fun before() {

    }

    /**
     * Only sets the flag; call() never reads it, so run() must check isInterrupted to stop early.
     */
    fun interrupt(){
        isInterrupted = true
    }

    fun setResult(result:TaskCompleteResult){
        taskCompleteResult = result
    }

    /**
     * Throws inside the posted block on the main thread, not in call(), when no setResult was made
     * before this point.
     */
    private fun finished(){
        if (taskCompleteResult == TaskCompleteResult.NOT_SETTED)
            throw IllegalStateException("Task completion result not setted! you must be set the result with: setResult(TaskCompleteResult result) for task $tag")
    }

    enum class TaskCompleteResult {
        NOT_SETTED,
        COMPLETED,
        FAILED
    }
}
