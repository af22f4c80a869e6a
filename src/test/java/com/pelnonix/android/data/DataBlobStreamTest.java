/*
 * Tests DataBlob parceling and DataBlobStream's read defaults under Robolectric. throughParcel
 * writes a blob, rewinds, and reads it back with the given creator. The parcel tests use objects
 * built by hand or parsed from JSON: a nested blob, arrays of strings and blobs with nulls, and a
 * suggestion with promo points. The last test checks what each read method returns for a key that
 * is missing.
 */
package com.pelnonix.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness;
import com.pelnonix.android.ypmobile.data.MenuItem;
import com.pelnonix.android.ypmobile.data.MenuItemPrice;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.RestaurantRadius;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBlobStreamTest {
    /**
     * The creator must produce the same class as the blob, since the cast is unchecked. The rewind
     * to 0 is needed because after writing, the position sits at the end and a read would find no
     * data.
     */
    private static <T extends DataBlob> T throughParcel(T blob, android.os.Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        blob.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        @SuppressWarnings("unchecked") T copy = (T) creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void nestedBlobSurvivesParcel() {
        RestaurantFilter filter = new RestaurantFilter();
        filter.distance = 2.5;
        filter.features = 3;
        // The nested RestaurantRadius is parceled inside its parent and must come back as a real
        // object.
        filter.radius = new RestaurantRadius();
        filter.radius.setGeoType("Point");
        filter.radius.setRadius(10.0);

        RestaurantFilter copy = throughParcel(filter, RestaurantFilter.CREATOR);

        assertEquals(2.5, copy.distance, 0);
        assertEquals(3, copy.features);
        // The geo type "Point" set before parceling is read back by isTypePoint.
        assertTrue(copy.radius.isTypePoint());
        assertEquals(10.0, copy.radius.getRadius(), 0);
    }

    @Test
    public void blobArraysAndNullsSurviveParcel() throws Exception {
        // The JSON includes a null inside allergens, and two prices written in different formats.
        MenuItem item = MenuItem.parse(new JSONObject(
                "{\"id\":\"m1\",\"name\":\"Soup\",\"orderNum\":4,\"allergens\":[\"nuts\",null],"
                        + "\"prices\":[{\"title\":\"Bowl\",\"price\":\"4.50\"},{\"title\":\"Cup\",\"price\":\"$3\"}]}"));

        MenuItem copy = throughParcel(item, MenuItem.CREATOR);

        assertEquals("m1", copy.mid);
        assertEquals(4, copy.orderNum);
        assertArrayEquals(new String[] {"nuts", null}, copy.allergens);
        // The copy's array class is MenuItemPrice[], so the element type is restored and not a
        // general array.
        assertEquals(MenuItemPrice[].class, copy.prices.getClass());
        // The price "4.50" comes out as "$4.50" after parse and parcel.
        assertEquals("$4.50", copy.prices[0].amount);
        assertEquals("Cup", copy.prices[1].title);
        // Never set, so written as null: read back as null, not "".
        assertNull(copy.spicy);
        assertNull(copy.restrictions);
    }

    @Test
    public void suggestionKeepsRateableAndPromoPointsThroughParcel() throws Exception {
        // rateable is given as the string "true" and must become a boolean field.
        AutoSuggestBusiness suggestion = AutoSuggestBusiness.Companion.parse(new JSONObject(
                "{\"ypid\":\"b1\",\"suggestion\":\"Luigi's\",\"rateable\":\"true\","
                        + "\"promo_points\":{\"review_points\":5,\"total_points\":7}}"));

        AutoSuggestBusiness copy = throughParcel(suggestion, AutoSuggestBusiness.CREATOR);

        assertEquals("b1", copy.ypid);
        // The field name is spelled as it stands in the data class.
        assertTrue(copy.isPtaRatebale);
        assertEquals(5, copy.promoPoints.reviewPoints);
        assertEquals(7, copy.promoPoints.totalPoints);
    }

    @Test
    public void missingKeysReadAsEmptyValues() {
        // The stream is rebuilt from an empty stream's marshalled bytes, so it also checks that an
        // empty round trip reads back.
        DataBlobStream stream = new DataBlobStream(new DataBlobStream().marshall());
        stream.write("name", "x");
        // Writing null for a key removes it instead of storing an empty value.
        stream.write("name", (String) null);

        assertFalse(stream.has("name"));
        assertNull(stream.readString("name"));
        // Missing keys read as 0, 0L and false for primitives, and as null for strings, arrays and
        // blobs.
        assertEquals(0, stream.readInt("count"));
        assertEquals(0L, stream.readLong("ts"));
        assertFalse(stream.readBoolean("flag"));
        assertNull(stream.readStringArray("list"));
        assertNull(stream.readDataBlob("radius", RestaurantRadius.class));
        assertNull(stream.readDataBlobArray("prices", MenuItemPrice.class));
    }
}
