/*
 * Full-screen activity that plays a book GIF from raw resources as a loading indicator and closes
 * on a tap. onCreate inflates the binding first, because the progress display and the click
 * listeners both reach their views through it.
 */
package com.pelnonix.android.ypmobile.view

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.databinding.ActivityBookAnimationBinding

class BookAnimationActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBookAnimationBinding


    private fun showLoadingProgress()
    {
        // Runs on the main thread so that the Glide load and the visibility change touch views
        // safely; binding must already be set.
        runOnUiThread{
            Glide
                .with(this)
                .asGif()
                .load(R.raw.book_progress)
                .into(binding.bookProgressView)
            binding.loadingProgressbar.visibility = View.VISIBLE
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBookAnimationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // On API 30 and above, status and navigation bars are hidden through the insets
        // controller; older versions let the window extend past the screen limits instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.hide(WindowInsets.Type.statusBars() or  WindowInsets.Type.navigationBars())
        }else{
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        supportActionBar?.hide()

        showLoadingProgress()
        // The root and the GIF view both finish the activity, so a tap on either dismisses it.
        binding.root.setOnClickListener {
            finish()
        }
        binding.bookProgressView.setOnClickListener {
            finish()
        }
    }
}
