/*
 * Walks a business's photos from the gallery grid to the full-size pager and through flagging. The
 * gallery intent is filled from the business record as the business page fills it. Tapping a grid
 * item starts PhotoDetailActivity at the same index, with all of the business's photos. After Ann
 * signs in, the primary menu item opens the flag dialog, where picking a reason enables Submit and
 * submitting shows the reported message.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.PhotoDetailActivity;
import com.pelnonix.android.ypmobile.PhotoGalleryViewActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.bpp.FlagPhotoFragment;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;
import com.pelnonix.android.ypmobile.intent.PhotoGalleryViewIntent;
import com.pelnonix.android.ypmobile.search.SearchServerRule;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** A business's photos: the gallery grid, a tapped photo opened full size, and flagged. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryViewActivityTest extends PhotosAndTrackingTestBase {

    @Test
    public void aTappedGalleryPhotoOpensInTheDetailPager() throws Exception {
        Business business = business("460001");
        // As BPPUtil.launchPhotoGalleryActivity fills it from the business page.
        PhotoGalleryViewIntent intent = new PhotoGalleryViewIntent(context);
        intent.setFromProfile(false);
        intent.setIsPrivate(false);
        // The photos array is copied into an ArrayList because that is the type the intent setter
        // takes.
        intent.setBusinessPhotos(new ArrayList<BusinessPhoto>(Arrays.asList(business.mediaData.mdPhotos)));
        intent.setBusinessMediaDataTotal(business.media_total_count);
        intent.setBusiness(business);
        PhotoGalleryViewActivity gallery = Robolectric.buildActivity(PhotoGalleryViewActivity.class, intent).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.gallery_recycler_view);
        assertTrue(grid.getAdapter().getItemCount() > 0);
        OnScreen.assertOnScreen(gallery.findViewById(R.id.toolbar_actionbar));
        // The grid must start no higher than the toolbar ends, comparing entry 1 of the grid's
        // bounds with entry 3 of the toolbar's, so no photo is hidden under the bar.
        assertTrue(OnScreen.bounds(grid)[1] >= OnScreen.bounds(gallery.findViewById(R.id.toolbar_actionbar))[3]);

        // The tap index becomes the pager's current item, which is why 1 is expected below.
        gallery.onItemClick(1);
        Intent detail = started(gallery, PhotoDetailActivity.class);
        PhotoDetailActivity activity = Robolectric.buildActivity(PhotoDetailActivity.class, detail).setup().get();
        ViewPager pager = activity.findViewById(R.id.photo_detail_pager);
        assertEquals(1, pager.getCurrentItem());
        // The pager holds every photo of the business, not only the tapped one.
        assertEquals(business.mediaData.mdPhotos.length, pager.getAdapter().getCount());

        // flagging it: a reason picked enables Submit, which reports the photo
        signInAnn();
        // Signed in first, because the primary menu item opens the flag dialog under the tag
        // flag_photo.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_primary));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("flag_photo") != null);
        FlagPhotoFragment flag = (FlagPhotoFragment) activity.getSupportFragmentManager().findFragmentByTag("flag_photo");
        flag.getBinding().rbLowQuality.performClick();
        // Submit stays disabled until a reason is picked.
        assertTrue(flag.getBinding().submitBtn.isEnabled());
        flag.getBinding().submitBtn.performClick();
        // The reported text is searched for anywhere under the content view, since the test does
        // not depend on where it appears.
        waitFor(() -> SearchServerRule.texts(activity.findViewById(android.R.id.content)).contains(activity.getString(R.string.photo_detail_reported)));
    }
}
