/*
 * Binds a LinearLayout root holding a title TextView, one BPPSecondaryActionItem and three
 * BusinessListItem rows into final fields. inflate loads the layout and passes its root to bind,
 * which looks up the five children in a fixed order, casts the root and calls the private
 * constructor. If any child is absent, bind throws an exception naming that ID, so an instance
 * always has all five fields set.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.BPPSecondaryActionItem;
import com.pelnonix.android.ypmobile.view.BusinessListItem;

public final class FragmentNearbyAdsenseBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bppPeopleAlsoViewedTitle;

  @NonNull
  public final BPPSecondaryActionItem businessMipBtnViewSimilarBusinesses;

  /**
   * The three list items share one type and differ only by ID, so their order on screen follows
   * the layout, not these field names.
   */
  @NonNull
  public final BusinessListItem businessMipMorelikethisListitem1;

  @NonNull
  public final BusinessListItem businessMipMorelikethisListitem2;

  @NonNull
  public final BusinessListItem businessMipMorelikethisListitem3;

  private FragmentNearbyAdsenseBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bppPeopleAlsoViewedTitle,
      @NonNull BPPSecondaryActionItem businessMipBtnViewSimilarBusinesses,
      @NonNull BusinessListItem businessMipMorelikethisListitem1,
      @NonNull BusinessListItem businessMipMorelikethisListitem2,
      @NonNull BusinessListItem businessMipMorelikethisListitem3) {
    this.rootView = rootView;
    this.bppPeopleAlsoViewedTitle = bppPeopleAlsoViewedTitle;
    this.businessMipBtnViewSimilarBusinesses = businessMipBtnViewSimilarBusinesses;
    this.businessMipMorelikethisListitem1 = businessMipMorelikethisListitem1;
    this.businessMipMorelikethisListitem2 = businessMipMorelikethisListitem2;
    this.businessMipMorelikethisListitem3 = businessMipMorelikethisListitem3;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNearbyAdsenseBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNearbyAdsenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached even if attaching is requested, so the returned root is the layout's own
    // view.
    View root = inflater.inflate(R.layout.fragment_nearby_adsense, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNearbyAdsenseBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // A break leaves id at the failed lookup. For example, with listitem2 and listitem3 both
    // absent, the message names business_mip_morelikethis_listitem2 and listitem3 is never
    // searched.
    missingId: {
      id = R.id.bpp_people_also_viewed_title;
      TextView bppPeopleAlsoViewedTitle = ViewBindings.findChildViewById(rootView, id);
      if (bppPeopleAlsoViewedTitle == null) {
        break missingId;
      }

      id = R.id.business_mip_btn_view_similar_businesses;
      // The assignment casts to BPPSecondaryActionItem, so a view of another class under this ID
      // throws ClassCastException.
      BPPSecondaryActionItem businessMipBtnViewSimilarBusinesses = ViewBindings.findChildViewById(rootView, id);
      if (businessMipBtnViewSimilarBusinesses == null) {
        break missingId;
      }

      id = R.id.business_mip_morelikethis_listitem1;
      BusinessListItem businessMipMorelikethisListitem1 = ViewBindings.findChildViewById(rootView, id);
      if (businessMipMorelikethisListitem1 == null) {
        break missingId;
      }

      id = R.id.business_mip_morelikethis_listitem2;
      BusinessListItem businessMipMorelikethisListitem2 = ViewBindings.findChildViewById(rootView, id);
      if (businessMipMorelikethisListitem2 == null) {
        break missingId;
      }

      id = R.id.business_mip_morelikethis_listitem3;
      BusinessListItem businessMipMorelikethisListitem3 = ViewBindings.findChildViewById(rootView, id);
      if (businessMipMorelikethisListitem3 == null) {
        break missingId;
      }

      // Only reached when all five children exist; throws ClassCastException if the root is not a
      // LinearLayout.
      return new FragmentNearbyAdsenseBinding((LinearLayout) rootView, bppPeopleAlsoViewedTitle,
          businessMipBtnViewSimilarBusinesses, businessMipMorelikethisListitem1,
          businessMipMorelikethisListitem2, businessMipMorelikethisListitem3);
    }
    // The message carries the full resource name of the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
