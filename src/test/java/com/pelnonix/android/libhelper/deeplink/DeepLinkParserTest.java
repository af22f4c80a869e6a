package com.pelnonix.android.libhelper.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web links YPM takes, rewritten to the yp:// links it routes. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkParserTest {
    private static String parse(String link) {
        // toString on the result means a null return would fail the test with a
        // NullPointerException.
        return DeepLinkParser.parseAndReturnYPMUrl(Uri.parse(link)).toString();
    }

    @Test
    public void aBusinessPageKeepsTheListingAndYpIdsAndTheLocation() {
        // The result puts the lid value first and the number from the end of the slug second, as
        // 678-12345.
        assertEquals("yp://mip/business/678-12345", parse("https://www.listings.example/glendale-ca/mip/joes-pizza-12345?lid=678"));
        assertEquals("glendale-ca", DeepLinkParser.mLocation);
    }

    @Test
    public void aCouponIdMakesItACouponLink() {
        // A coupon_id changes "business" to "coupon", but its value does not appear in the result.
        assertEquals("yp://mip/coupon/678-12345", parse("https://www.listings.example/glendale-ca/mip/joes-pizza-12345?lid=678&coupon_id=9"));
    }

    @Test
    public void aSearchCarriesRefinementsSortAndLocation() {
        // refinements becomes actions/booktable and s becomes s=distance, with the location last.
        assertEquals("yp://srp/business/pizza/actions/booktable/s=distance/los-angeles-ca",
                parse("http://listings.example/los-angeles-ca/pizza?refinements=booktable&s=distance"));
    }

    @Test
    public void gasPricesDefaultToRegular() {
        // A gas-stations path with no grade becomes gas/regular.
        assertEquals("yp://srp/gas/regular/los-angeles-ca", parse("https://www.listings.example/los-angeles-ca/gas-stations"));
    }

    @Test
    public void theSearchAppMarkerIsNoLocation() {
        // The search-app segment is not taken as a location, so none is appended and mLocation is
        // cleared.
        assertEquals("yp://srp/business/pizza", parse("https://www.listings.example/search-app/pizza"));
        assertNull(DeepLinkParser.mLocation);
    }

    @Test
    public void sectionLinksPassThroughAndContributeGoesToTheBusinessPage() {
        // Section links keep their path and end with a slash, and the segment after the section is
        // recorded as the location.
        assertEquals("yp://coupons/chicago-il/pizza/", parse("https://www.listings.example/coupons/chicago-il/pizza"));
        assertEquals("chicago-il", DeepLinkParser.mLocation);
        // A contribute link becomes a business-page link with the action appended.
        assertEquals("yp://mip/business/1-2/review/", parse("https://www.listings.example/contribute/business/1-2/review"));
    }

    @Test
    public void aLinkWithNoPathGivesAnEmptyYpLink() {
        assertEquals("yp://", parse("https://www.listings.example"));
        assertNull(DeepLinkParser.mLocation);
    }
}
