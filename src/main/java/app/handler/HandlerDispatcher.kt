package app.handler

import android.os.Handler
import android.os.Looper
import dispatch.TaskDispatcher

open class HandlerDispatcher(@JvmField val handler: Handler) : TaskDispatcher() {

    // Without a delay the task runs at once when already on the handler's thread.
    final override fun dispatchDelayed(task: Runnable, delayMillis: Long) {
        if (delayMillis > 0) handler.postDelayed(task, delayMillis)
        else if (Looper.myLooper() == handler.looper) task.run()
        else handler.post(task)
    }

    /**
     * Removes only pending posts of this exact Runnable; a task already run inline or already
     * started is not stopped.
     */
    final override fun cancel(task: Runnable) {
        handler.removeCallbacks(task)
    }
}
