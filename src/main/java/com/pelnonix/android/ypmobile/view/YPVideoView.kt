/*
 * Wraps VideoView so that each start or pause call, after the base class has acted, notifies an
 * optional PlayPauseListener set through setPlayPauseListener.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class YPVideoView(context: Context?, attrs: AttributeSet?) : VideoView(context, attrs) {
    private var playPauseListener: PlayPauseListener? = null

    override fun pause() {
        super.pause()
        playPauseListener?.onPause()
    }

    override fun start() {
        super.start()
        playPauseListener?.onPlay()
    }

    interface PlayPauseListener {
        fun onPlay()
        fun onPause()
    }

    /**
     * Only one listener is held at a time; passing null stops the notifications.
     */
    fun setPlayPauseListener(listener: PlayPauseListener?) {
        playPauseListener = listener
    }
}
