/*
 * Shows one Ad Manager banner inside a fragment and passes the user's CCPA sharing setting to the
 * ad as a restricted-data-processing flag. onCreateView inflates the binding and then sets up the
 * ad: it builds the request, starts the load, saves the same flag in the activity's preferences
 * and attaches a listener that hides the banner if loading fails. The pause, resume and destroy
 * callbacks forward to the ad view, so they depend on binding having been set in onCreateView.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.databinding.FragmentBppAdbannerBinding

class BPPAdBannerFragment : Fragment() {

    private lateinit var binding: FragmentBppAdbannerBinding

    private fun setupAdSenseContent() {
        val extras: Bundle = Bundle().apply {
            // The flag is inverted from the setting: sharing disallowed (false) gives rdp 1, and
            // sharing allowed gives 0.
            putInt("rdp", if (!Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get()) 1 else 0)
        }

        // Create an ad request.
        val adRequest = AdManagerAdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()

        // Start loading the ad in the background.
        binding.publisherAdView.loadAd(adRequest)

        // Stores the same 0/1 flag under gad_rdp in the activity's private preferences; commit
        // writes it synchronously.
        requireActivity().getPreferences(Context.MODE_PRIVATE).edit().apply {
            putInt(
                "gad_rdp",
                if (!Data.userSettings().allowPersonalInfoToBeSharedUnderCCPA().get()) 1 else 0
            )
            commit();
        }

        binding.publisherAdView.adListener = object: AdListener() {

            // A failed load collapses the banner with GONE, so it takes no layout space.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                binding.publisherAdView.visibility = View.GONE
            }

            override fun onAdLoaded() {
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentBppAdbannerBinding.inflate(layoutInflater)
        setupAdSenseContent()
        return binding.root
    }

    /**
     * Releases the ad view's resources when the fragment is destroyed, before the superclass
     * teardown.
     */
    override fun onDestroy() {
        binding.publisherAdView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        binding.publisherAdView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.publisherAdView.resume()
    }

    companion object {
        fun newInstance(): BPPAdBannerFragment = BPPAdBannerFragment()
    }
}
