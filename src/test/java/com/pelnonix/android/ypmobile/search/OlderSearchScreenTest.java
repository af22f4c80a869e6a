/*
 * Drives the root SearchActivity through Robolectric: the helper builds the screen, types a what
 * into the toolbar field, taps the what magnifier, then types a where into the same field and
 * sends it with the keyboard's search action. The PlaceGeocoder shadow answers Geocoder's blocking
 * lookup by name from the static list a test puts in places, so that list decides whether the
 * typed where resolves. A resolved place must start SRPActivity with the term, put the place's
 * city in the app session and finish the screen. An unknown place or an empty what must instead
 * add a fragment tagged "message", start nothing and leave the screen open.
 */
package com.pelnonix.android.ypmobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelnonix.android.ypmobile.favorite.MyBookServerRule.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SearchActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.srp.SRPActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The older search screen (root SearchActivity): a typed what and where, the where found by Android's geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OlderSearchScreenTest.PlaceGeocoder.class)
public class OlderSearchScreenTest {
    /**
     * Before each test the rule starts the servers and sets the session location; after it, the
     * rule clears the location. Its context is the application that every intent here is built
     * with.
     */
    @Rule
    public SearchServerRule server = new SearchServerRule();

    /**
     * Robolectric 4.18's ShadowGeocoder answers only the listener forms of a lookup by name, and
     * per instance; the screen asks a new Geocoder with the blocking form. This one answers that
     * form with the places a test gives.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static because Robolectric makes a new shadow for each Geocoder the screen creates, and
         * only a static field reaches all of them. It outlives a single test, so a test that
         * geocodes sets it first. List.of gives an immutable list, which is fine because the
         * lookup only reads it.
         */
        static List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            // A place matches when the typed where begins with its locality. "Chicago,
            // IL".startsWith("Chicago") is true, so the Chicago address is returned. "Atlantis"
            // matches nothing, so the list comes back empty.
            for (Address a : places) if (name.startsWith(a.getLocality())) found.add(a);
            return found;
        }
    }

    /**
     * The locality "Chicago" is what the lookup matches on and what the first test expects as the
     * session's city.
     */
    private static Address chicago() {
        Address a = new Address(Locale.US);
        a.setLocality("Chicago");
        a.setAdminArea("IL");
        a.setCountryName("United States");
        a.setLatitude(41.8781);
        a.setLongitude(-87.6298);
        return a;
    }

    /** As the older home's search field starts it; the what typed, then the where typed and sent. */
    private SearchActivity search(String what, String where) throws Exception {
        // setup() takes the activity through create, start and resume. The one-second idle then
        // runs whatever the screen posted or delayed on the main looper before any typing.
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, new Intent(server.context, SearchActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EditText field = screen.findViewById(R.id.toolbar_text_box);
        field.setText(what);
        // The what is taken by the magnifier tap while it sits in the field. The idle after the
        // tap lets the screen finish that step before the same field receives the where.
        screen.findViewById(R.id.toolbar_what_magify).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        field.setText(where);
        // The editor action is called directly, with IME_ACTION_SEARCH and an Enter key-down, as
        // the keyboard's search key would deliver it.
        screen.onEditorAction(field, EditorInfo.IME_ACTION_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return screen;
    }

    @Test
    public void aTypedWhatAndWhereOpensTheResultsAtThePlaceFound() throws Exception {
        PlaceGeocoder.places = List.of(chicago());
        SearchActivity screen = search("pizza", "Chicago, IL");
        assertTrue(OnScreen.shows(screen.findViewById(R.id.list)));
        // The started results screen is awaited rather than read at once, because search() returns
        // as soon as the action has been sent.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent results = shadowOf(screen).getNextStartedActivity();
        assertEquals(SRPActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("pizza", results.getStringExtra("searchTerm"));
        // The session city now comes from the matched Address's locality, replacing the Pasadena
        // that the rule put there.
        assertEquals("Chicago", Data.appSession().getLocation().city);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aQuickSearchTileSearchesItsTerm() throws Exception {
        Data.appSession().getLocation().source = 1; // a place picked by name: the where the screen opens with
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, new Intent(server.context, SearchActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = screen.findViewById(R.id.list);
        // getView(0, ...) builds the first row straight from the adapter, with no layout pass, and
        // the quick-search carousel is looked up inside that row.
        ViewGroup tiles = list.getAdapter().getView(0, null, list).findViewById(R.id.quick_search_carousel);
        // The tile is found by a tag, the react_pizza string. The term expected below is a
        // different resource, the pizza string.
        tiles.findViewWithTag(server.context.getString(R.string.react_pizza)).performClick();
        // The start is read with no wait, so the tile's click must start the results screen before
        // performClick returns.
        Intent results = shadowOf(screen).getNextStartedActivity();
        assertEquals(SRPActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(server.context.getString(R.string.pizza), results.getStringExtra("searchTerm"));
    }

    @Test
    public void anUnknownPlaceIsToldAndNothingIsSearched() throws Exception {
        PlaceGeocoder.places = List.of(chicago());
        // "Atlantis" does not begin with "Chicago", so the lookup returns an empty list and the
        // screen has no place to search.
        SearchActivity screen = search("pizza", "Atlantis");
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("message") != null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void noWhatIsAskedForAndNothingIsSearched() throws Exception {
        // With no what typed, the failure does not depend on places, so this test leaves that list
        // as it is.
        SearchActivity screen = search("", "Chicago, IL");
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("message") != null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
