/*
 * Shows a two-tab pager: index 0 is a SignInFragment and any other index is a JoinFragment, and
 * each one receives the activity's googleHelper. The tab layout is tied to the pager, and the
 * "signUpTab" extra selects the join tab at start. Activity results are passed on to every
 * attached fragment, and the close button finishes the activity.
 */
package com.pelnonix.android.ypmobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.pelnonix.android.ypmobile.databinding.ActivitySignInSignUpTabBinding
import com.pelnonix.android.ypmobile.fragments.JoinFragment
import com.pelnonix.android.ypmobile.fragments.SignInFragment

class SignInSignUpTabActivity : YPActivity(), View.OnClickListener {

    lateinit var binding: ActivitySignInSignUpTabBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignInSignUpTabBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.signInSignUpViewpager.adapter =
            FragmentPagerAdapter(supportFragmentManager)

        binding.signInSignUpTabLayout.setupWithViewPager(binding.signInSignUpViewpager)

        binding.btnClose.setOnClickListener(this)

        if (intent.getBooleanExtra("signUpTab", false)) {
            // Tab 1 is the join page, matching getItem and getPageTitle.
            binding.signInSignUpTabLayout.selectTab(binding.signInSignUpTabLayout.getTabAt(1))
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every fragment in the manager receives each result, whichever one started the request,
        // so fragments have to ignore request codes that are not theirs.
        for (f in supportFragmentManager.fragments) {
            f.onActivityResult(requestCode, resultCode, data)
        }
    }

    inner class FragmentPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm) {
        /**
         * Must stay 2, because getItem and getPageTitle treat every index other than 0 as the join
         * page.
         */
        private val NUM_ITEMS = 2
        override fun getCount(): Int {
            return NUM_ITEMS
        }

        override fun getItem(i: Int): Fragment {
            if (i == 0) {
                val signInFragment = SignInFragment()
                signInFragment.setGoogleHelper(googleHelper)
                return signInFragment
            }
            val joinFragment = JoinFragment()
            joinFragment.setGoogleHelper(googleHelper)
            return joinFragment
        }

        /**
         * POSITION_NONE makes the pager drop and recreate the sign-in page when the data set
         * changes, while the join page is kept at position 1.
         */
        override fun getItemPosition(`object`: Any): Int {
            return if (`object` is SignInFragment) {
                PagerAdapter.POSITION_NONE
            } else {
                if (`object` is JoinFragment) {
                    1
                } else PagerAdapter.POSITION_NONE
            }
        }

        override fun getPageTitle(i: Int): CharSequence? {
            return if (i == 0) getString(R.string.sign_in) else getString(
                R.string.sign_up
            )
        }

        override fun instantiateItem(container: ViewGroup, i: Int): Any {
            return super.instantiateItem(container, i) as Fragment
        }
    }

    override fun onClick(v: View?) {

        // Matches the clicked view by identity against the bound close button, not by id.
        when (v) {
            binding.btnClose -> {
                finish()
            }
        }
    }
}
