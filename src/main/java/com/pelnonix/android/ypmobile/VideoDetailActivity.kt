/*
 * Plays a business's video in a video view with standard media controls, building the stream
 * address from a string resource plus the business's video id. The business comes from the
 * "business" intent extra and must be present, because onCreate dereferences it with !!. Playback
 * pauses in onPause, and a completion callback rewinds the video to the start. The toolbar's
 * primary item closes the screen like back.
 */
package com.pelnonix.android.ypmobile

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.MediaController
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.databinding.ActivityVideoDetailBinding
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.log.LogClickListener

class VideoDetailActivity : YPContainerActivity(), MediaPlayer.OnCompletionListener {
    private lateinit var binding: ActivityVideoDetailBinding
    private var mBusiness: Business? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoDetailBinding.inflate(layoutInflater)
        mBusiness = intent.getParcelableExtra("business")
        setContentView(binding.root)
        ViewUtil.addOnClickListeners(window.decorView, LogClickListener[this])
        binding.videoDetailViewer.setMediaController(MediaController(this))
        binding.videoDetailViewer.setOnCompletionListener(this)
        // The id is used as both folder and file name: with id 42 the address is the base string
        // followed by "42/42_360.mp4".
        binding.videoDetailViewer.setVideoURI(Uri.parse(StringBuilder(getString(R.string.video_url)).append(mBusiness!!.videoId).append("/").append(mBusiness!!.videoId).append("_360.mp4").toString()))
        binding.videoDetailViewer.start()
    }

    override fun onResume() {
        super.onResume()
        // actionBarToolbar is dereferenced with !!, so the container must have created the toolbar
        // by resume.
        actionBarToolbar!!.title = getString(R.string.photo_gallery)
        actionBarToolbar!!.tag = ToolbarMenuItem.MENU_ITEM_DONE
        enableToolbarBackButton()
    }

    override fun onPause() {
        super.onPause()
        if (binding.videoDetailViewer.isPlaying) binding.videoDetailViewer.pause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_item_primary) {
            // Calls the superclass back handling directly, so any back override in this class is
            // bypassed.
            super.onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Rewinds to the start once the view no longer reports playing when completion fires.
        if (!binding.videoDetailViewer.isPlaying) {
            binding.videoDetailViewer.seekTo(0)
        }
    }
}
