/*
 * Base view model that exposes loading state and dialog messages as read-only LiveData backed by
 * private mutable copies. It queues numbered background actions by wrapping itself in a SelfTask
 * as the callback. Subclasses override runTask to handle their actions; here it does nothing.
 */
package com.pelnonix.android.ypmobile.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.task.Tasks
import java.util.concurrent.Future

open class BaseViewModel(application: Application) : AndroidViewModel(application), SelfTask.Callback {
    val isLoading: LiveData<Boolean>
        get() = _isLoading
    val showDialog: LiveData<ViewModelMessage>
        get() = _showDialog
    private val _isLoading = MutableLiveData<Boolean>()
    private val _showDialog = MutableLiveData<ViewModelMessage>()
    /**
     * postValue may be called from any thread, and if several posts arrive before the main thread
     * runs, only the last value is delivered.
     */
    fun setIsLoading(isLoading: Boolean) {
        _isLoading.postValue(isLoading)
    }

    fun showDialog(title: String?, message: String?) {
        _showDialog.postValue(ViewModelMessage(title, message))
    }

    protected fun execBG(action: Int, vararg args: Any?): Future<*> {
        return Tasks.execBG(SelfTask(this, action, *args))
    }

    override fun runTask(action: Int, vararg args: Any?) {
    }
}
