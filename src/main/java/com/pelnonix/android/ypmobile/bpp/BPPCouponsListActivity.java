/*
 * Hosts the coupons fragment for the business passed in the "business" extra and shows a titled
 * toolbar with a back arrow.
 */
package com.pelnonix.android.ypmobile.bpp;

import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;

/**
 * The container activity for the BPP coupons fragment.
 */
public class BPPCouponsListActivity extends YPMenuActivity {

    public Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons_list);
        // Adds the fragment only on a fresh start, because after recreation the fragment manager
        // restores it and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            BPPCouponsFragment couponsFragment = BPPCouponsFragment.Companion.newInstance(getIntent().getParcelableExtra("business"), true);
            getSupportFragmentManager().beginTransaction().add(R.id.lv_fragment_container, couponsFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toolbar, back arrow and title are applied on every resume rather than once in
        // onCreate.
        mToolbar = getActionBarToolbar();
        enableToolbarBackButton();
        mToolbar.setTitle("Coupons");
    }
}
