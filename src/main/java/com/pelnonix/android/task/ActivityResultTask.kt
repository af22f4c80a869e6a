/*
 * Runs an intent through ResultActivity and blocks the calling thread until a result comes back.
 * execute wraps the intent given to setIntent, plus a Messenger bound to a main-looper Handler,
 * into a ResultActivity intent and hands it to SelfTask; runTask starts that activity.
 * handleMessage later stores msg.what and msg.obj and wakes the waiting thread through obj.
 */
package com.pelnonix.android.task

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger

import com.pelnonix.android.app.ResultActivity

class ActivityResultTask(private val m_context: Context) : Task<ActivityResultTask.ActivityResult>(), SelfTask.Callback, Handler.Callback {
    private val obj = Object()
    private var m_intent: Intent? = null
    private var m_received = false
    private var m_results: ActivityResult? = null

    class ActivityResult {
        @JvmField
        var code = 0
        @JvmField
        var data: Intent? = null
    }

    override fun execute(): ActivityResult {
        val intent = Intent(m_context, ResultActivity::class.java)
        intent.putExtra("intent", m_intent)

        val handler = Handler(Looper.getMainLooper(), this)
        val messenger = Messenger(handler)
        intent.putExtra("messenger", messenger)
        try {
            synchronized(obj) {
                m_received = false
                m_results = null
                val self = SelfTask(this, 0, intent)
                Tasks.execUI(self)
                // Looping on m_received guards against spurious wakeups; calling execute on the
                // main thread would block the looper that must deliver the reply.
                while (!m_received)
                    obj.wait()
                return m_results!!
            }
        } catch (exc: InterruptedException) {
            exc.printStackTrace()
        }

        // An interrupted wait yields an empty result with code 0.
        return ActivityResult()
    }

    override fun handleMessage(msg: Message): Boolean {
        synchronized(obj) {
            m_results = ActivityResult()
            m_results!!.code = msg.what
            if (msg.obj != null)
                m_results!!.data = msg.obj as Intent
            m_received = true
            obj.notifyAll()
        }
        return true
    }

    fun setIntent(intent: Intent?) {
        m_intent = intent
    }

    override fun runTask(tag: Int, vararg args: Any?) {
        val intent = args[0] as Intent
        m_context.startActivity(intent)
    }
}
