/*
 * Hosts a flow of SocialOptInFragment pages and picks the first one from the current session user.
 * The fragment asks for the next page through changeFragment, and it ends the flow through
 * finishActivity. Back pops pages until one remains, then the activity returns RESULT_OK.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils

import androidx.fragment.app.Fragment

import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.databinding.ActivityFragmentHolderBinding
import com.pelnonix.android.ypmobile.fragments.SocialOptInFragment

class SocialOptInActivity : YPActivity(),
    SocialOptInFragment.OnFragmentChangeListener {

    private lateinit var binding: ActivityFragmentHolderBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding=ActivityFragmentHolderBinding.inflate(layoutInflater)

        setContentView(binding.root)

        val args = Bundle()

        val user = Data.appSession().user
        // With no user, the activity closes before adding any fragment and sets no result.
        if (user == null) {
            finish()
            return
        }

        // Example: a first-time login with a non-empty e-mail gives total_page 2, current_page 1
        // and fragment 0. A returning user, or one with an empty e-mail, gives total_page 1 and
        // fragment 1.
        if (user.profile.firstTimeLogin && !TextUtils.isEmpty(user.profile.email)) {
            args.putInt(
                "total_page",
                2
            )
            args.putInt(
                "current_page",
                1
            )
            addNewFragment(0, args)
        } else {
            args.putInt(
                "total_page",
                1
            )
            args.putInt(
                "current_page",
                1
            )
            addNewFragment(1, args)
        }
    }

    private fun addNewFragment(position: Int, args: Bundle?) {
        // Callers must pass a non-null bundle, and that same bundle is changed to hold the page
        // index.
        args!!.putInt(
            "current_fragment",
            position
        )
        val fragment: Fragment = SocialOptInFragment()
        fragment.arguments = args
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(
            R.id.fragment_holder,
            fragment
        )
        // Even the first page goes on the back stack, so onBackPressed checks for more than one
        // entry and finishes instead of leaving the holder empty.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun changeFragment(
        position: Int,
        args: Bundle?
    ) {
        addNewFragment(
            position,
            args
        )
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount > 1) {
            fragmentManager.popBackStack()
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Ends the flow with the same RESULT_OK that back on the first page gives.
     */
    override fun finishActivity() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
