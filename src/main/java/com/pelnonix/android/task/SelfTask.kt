/*
 * Turns a callback into a task: execute passes the stored id and arguments to Callback.runTask and
 * returns null.
 */
package com.pelnonix.android.task

class SelfTask(private val m_callback: Callback, private val m_id: Int, vararg args: Any?) :
    Task<Void?>() {
    private val m_args: Array<out Any?>

    interface Callback {
        fun runTask(id: Int, vararg args: Any?)
    }

    init {
        m_args = args
    }

    override fun execute(): Void? {
        m_callback.runTask(m_id, *m_args)
        return null
    }
}
