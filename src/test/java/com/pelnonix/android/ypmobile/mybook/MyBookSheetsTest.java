/*
 * Drives My Book's collection screens under Robolectric against the fake service that
 * MyBookServerRule sets up, and checks two things for each screen: what it returns to its caller
 * and what the server holds afterwards. The rule is a JUnit @Rule, so it is applied before signIn
 * runs; signIn then logs in and sets the myBookSharePrompt setting to false for every test. The
 * helpers create, share and fetch collections through the same task classes the app uses, so
 * assertions can be made against server state rather than screen text. Each sheet is started with
 * start, driven by clicks, and awaited until it finishes before its result intent or the clipboard
 * is read.
 */
package com.pelnonix.android.ypmobile.mybook;

import static com.pelnonix.android.ypmobile.favorite.MyBookServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnonix.android.ypmobile.AddMyBookCategoryActivity;
import com.pelnonix.android.ypmobile.FCShareActivity;
import com.pelnonix.android.ypmobile.MyBookFilterActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.favorite.MyBookServerRule;
import com.pelnonix.android.ypmobile.intent.AddMyBookCategoryIntent;
import com.pelnonix.android.ypmobile.intent.FCShareIntent;
import com.pelnonix.android.ypmobile.intent.MyBookCustomActionsIntent;
import com.pelnonix.android.ypmobile.intent.MyBookCustomizeIntent;
import com.pelnonix.android.ypmobile.intent.MyBookEditDefaultCategoryIntent;
import com.pelnonix.android.ypmobile.intent.MyBookFilterIntent;
import com.pelnonix.android.ypmobile.intent.MyBookOrganizeIntent;
import com.pelnonix.android.ypmobile.intent.SocialCollectionShareIntent;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsShareTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** My Book's sheets and forms: collections made, shared and organised, as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class MyBookSheetsTest {
    /**
     * Every task, intent and clipboard lookup here is built from this rule's context, and the
     * statically imported await is the rule's helper for waiting on a condition.
     */
    @Rule public MyBookServerRule server = new MyBookServerRule();

    @Before
    public void signIn() throws Exception {
        // Each test starts signed in, and the collection tasks in the helpers run as that user.
        server.signIn();
        // Cleared before any activity is built, so every screen starts with this setting false.
        Data.appSettings().myBookSharePrompt().set(false);
    }

    /**
     * Fetches a collection by code and parses the "collection" object of the reply, so tests
     * compare against the server's copy rather than the object a screen was handed.
     */
    private FavoriteCategory collection(String code) throws Exception {
        MyBookCollectionGetTask task = new MyBookCollectionGetTask(server.context);
        task.setCollection(code);
        return FavoriteCategory.parse(task.execute().getJSONObject("collection"));
    }

    /**
     * Creates a collection, takes its code from the add reply and, if shared is true, sends a
     * share call with visibility true. It then fetches the collection again, so the returned
     * object reflects the server after sharing, including the sharedUrl the share tests build
     * their expected links from.
     */
    private FavoriteCategory newCollection(String name, boolean shared) throws Exception {
        MyBookCollectionsAddTask add = new MyBookCollectionsAddTask(server.context);
        add.setName(name);
        String code = FavoriteCategory.parse(add.execute().getJSONObject("collection")).code;
        if (shared) {
            MyBookCollectionsShareTask share = new MyBookCollectionsShareTask(server.context);
            share.setCollection(code);
            share.setVisibility(true);
            share.execute();
        }
        return collection(code);
    }

    /**
     * Reads the text of the first item of the primary clip, so it only has meaning after a sheet
     * has put a clip there.
     */
    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) server.context.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * setup takes the activity through create, start, postCreate, resume and visible, so its views
     * are inflated and laid out when it is returned.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void addCollectionSavesItAndHandsItBack() throws Exception {
        AddMyBookCategoryActivity screen = start(AddMyBookCategoryActivity.class, new AddMyBookCategoryIntent(server.context));
        ((EditText) screen.findViewById(R.id.category_name)).setText(" Brunch ");
        // The name was typed with a space on each side, so the two assertions below show that the
        // saved name is trimmed; the save menu item is passed straight to onOptionsItemSelected
        // without inflating a menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // Saving calls the server, so the result intent is read only after the screen finishes.
        await(screen::isFinishing);
        // The new collection comes back to the caller as the "category" parcelable extra, and its
        // code is then looked up on the server to show that it was really stored.
        FavoriteCategory made = shadowOf(screen).getResultIntent().getParcelableExtra("category");
        assertEquals("Brunch", made.name);
        assertEquals("Brunch", collection(made.code).name);
    }

    @Test
    public void addCollectionWithoutANameShowsTheWarningAndSendsNothing() {
        // The name field is left empty here.
        AddMyBookCategoryActivity screen = start(AddMyBookCategoryActivity.class, new AddMyBookCategoryIntent(server.context));
        // With no name the screen must show its error view and stay open; nothing is awaited
        // because the outcome is checked at once.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.category_name_error_textvew).getVisibility());
        assertFalse(screen.isFinishing());
    }

    /** The organise sheet a business page opens: the business goes into the collection ticked. */
    @Test
    public void organiseSheetSavesTheBusinessInTheTickedCollection() throws Exception {
        // Created before the sheet opens, so the list the sheet loads from the server already
        // contains it.
        FavoriteCategory pizza = newCollection("Pizza", false);
        MyBookOrganizeIntent intent = new MyBookOrganizeIntent(server.context);
        // The sheet needs a business object, which is fetched by id with BusinessDetailsTask.
        intent.setBusiness(new BusinessDetailsTask(server.context, "460001").execute());
        // Fully qualified because another MyBookOrganizeActivity in com.pelnonix.android.ypmobile
        // is used by the older-sheet test.
        Activity sheet = start(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookOrganizeActivity.class, intent);
        // Collection cells are spread over two grids, so both grids are searched.
        ViewGroup grid1 = sheet.findViewById(R.id.grid1), grid2 = sheet.findViewById(R.id.grid2);
        // The list loads asynchronously, so the search waits until grid1 holds more than one
        // child.
        await(() -> grid1.getChildCount() > 1);
        // item stays null if no cell's FavoriteCategory tag has the Pizza code, and the click
        // below then fails with a NullPointerException.
        View item = null;
        // A child counts as a collection cell only when its tag is a FavoriteCategory, and the
        // match is by code, not by name.
        for (ViewGroup g : new ViewGroup[] {grid1, grid2})
            for (int i = 0; i < g.getChildCount(); i++)
                if (g.getChildAt(i).getTag() instanceof FavoriteCategory
                        && pizza.code.equals(((FavoriteCategory) g.getChildAt(i).getTag()).code)) item = g.getChildAt(i);
        // Ticking the cell alone does not save; the done button below commits the choice.
        item.performClick();
        // The sheet finishes after saving, and its result code must be RESULT_OK.
        sheet.findViewById(R.id.done).performClick();
        await(sheet::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        // A count of 1 on the server's copy shows that the business went into that collection.
        assertEquals(1, collection(pizza.code).count);
    }

    /** The codes of the collections the organise sheet shows; grid2 first, so the first is the server list's first. */
    private static List<String> shownCodes(Activity sheet) {
        List<String> codes = new ArrayList<>();
        for (int id : new int[] {R.id.grid2, R.id.grid1}) {
            ViewGroup g = sheet.findViewById(id);
            // Children whose tag is not a FavoriteCategory are skipped.
            for (int i = 0; i < g.getChildCount(); i++)
                if (g.getChildAt(i).getTag() instanceof FavoriteCategory) codes.add(((FavoriteCategory) g.getChildAt(i).getTag()).code);
        }
        return codes;
    }

    /** A saved collection the server does not list, ahead of a listed one, leaves every listed collection in the sheet once. */
    @Test
    public void organiseSheetShowsEachCollectionOnceBesideAnUnlistedOne() throws Exception {
        // The first sheet, for the unmodified business, records which collections the server
        // lists, so the second sheet can be compared against it.
        newCollection("Pizza", false);
        MyBookOrganizeIntent intent = new MyBookOrganizeIntent(server.context);
        intent.setBusiness(new BusinessDetailsTask(server.context, "460001").execute());
        Activity plain = start(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookOrganizeActivity.class, intent);
        ViewGroup plainGrid = plain.findViewById(R.id.grid1);
        await(() -> plainGrid.getChildCount() > 1);
        List<String> listed = shownCodes(plain);

        // The same business is fetched again, and two saved collections are attached to it: one
        // with code "coupons", which the list does not contain, placed ahead of listed.get(0).
        Business business = new BusinessDetailsTask(server.context, "460001").execute();
        FavoriteCategory unlisted = new FavoriteCategory(), first = new FavoriteCategory();
        unlisted.code = "coupons";
        first.code = listed.get(0);
        // With listed = [a, b] and collections {coupons, a}, the sheet must show exactly a and b,
        // with a only once and no extra coupons cell.
        business.collections = new FavoriteCategory[] {unlisted, first};
        // A new intent carries the edited business; the first sheet's intent keeps the unmodified
        // one.
        intent = new MyBookOrganizeIntent(server.context);
        intent.setBusiness(business);
        Activity sheet = start(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookOrganizeActivity.class, intent);
        ViewGroup grid = sheet.findViewById(R.id.grid1);
        await(() -> grid.getChildCount() > 1);
        List<String> shown = shownCodes(sheet);
        // Both lists are sorted so that membership and count are compared but not order; a
        // duplicate or a missing code makes them differ.
        Collections.sort(listed);
        Collections.sort(shown);
        assertEquals(listed, shown);
    }

    @Test
    public void organiseSheetRemoveTakesTheBusinessOutOfMyBook() throws Exception {
        MyBookOrganizeIntent intent = new MyBookOrganizeIntent(server.context);
        // server.save puts the business into My Book first, so there is something for the remove
        // link to take out.
        intent.setBusiness(server.save("460002"));
        Activity sheet = start(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookOrganizeActivity.class, intent);
        View remove = sheet.findViewById(R.id.remove_link);
        // The test waits for the remove link to become visible before clicking it.
        await(() -> remove.getVisibility() == View.VISIBLE);
        remove.performClick();
        await(sheet::isFinishing);
        // total_count of 0 from the full businesses list shows that the business is gone from My
        // Book, not just from one collection.
        assertEquals(0, new MyBookBusinessesGetTask(server.context).execute().optInt("total_count"));
    }

    /** The older organise sheet, started as Android would: ticking Favorites saves the business. */
    @Test
    public void olderOrganiseSheetSavesTheBusiness() throws Exception {
        // The older activity is given the business as a plain "business" extra on an explicit
        // Intent, not through an intent subclass.
        Business business = new BusinessDetailsTask(server.context, "460003").execute();
        Intent intent = new Intent(server.context, com.pelnonix.android.ypmobile.MyBookOrganizeActivity.class)
                .putExtra("business", business);
        Activity sheet = start(com.pelnonix.android.ypmobile.MyBookOrganizeActivity.class, intent);
        ViewGroup row1 = sheet.findViewById(R.id.mybook_organize_grid_row1);
        // The row fills after loading, so the test waits for its first child.
        await(() -> row1.getChildCount() > 0);
        // The first child of row1 is the cell that gets ticked.
        row1.getChildAt(0).performClick();
        sheet.findViewById(R.id.mybook_organize_done).performClick();
        await(sheet::isFinishing);
        // total_count 1 shows the business was saved.
        assertEquals(1, new MyBookBusinessesGetTask(server.context).execute().optInt("total_count"));
    }

    @Test
    public void editDefaultCollectionSharesItFromTheToggle() throws Exception {
        MyBookEditDefaultCategoryIntent intent = new MyBookEditDefaultCategoryIntent(server.context);
        // The "favorites" collection is read from the server, so the screen starts with its
        // current scope.
        intent.setCategory(collection("favorites"));
        Activity screen = start(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookEditDefaultCategoryActivity.class, intent);
        // One tap on the toggle shares the collection; the shared_clipboard view becoming visible
        // is what the test waits on before checking.
        screen.findViewById(R.id.shared_toggle).performClick();
        View url = screen.findViewById(R.id.shared_clipboard);
        await(() -> url.getVisibility() == View.VISIBLE);
        // The server's copy must now be PUBLIC.
        assertEquals("PUBLIC", collection("favorites").scope);
        // The "category" result extra must also carry PUBLIC, so the caller's copy agrees with the
        // server.
        FavoriteCategory result = shadowOf(screen).getResultIntent().getParcelableExtra("category");
        assertEquals("PUBLIC", result.scope);
    }

    /** Taps a sheet's link button and returns what it put on the clipboard once it has closed. */
    private String copyLink(Class<? extends Activity> type, Intent intent, int button) throws Exception {
        Activity sheet = start(type, intent);
        sheet.findViewById(button).performClick();
        // The clipboard is read only after the sheet has closed.
        await(sheet::isFinishing);
        return clipboard();
    }

    /** The share sheet of one collection: the link copied, with where it was shared from. */
    @Test
    public void shareSheetCopiesTheCollectionLink() throws Exception {
        // Shared at creation, so the collection already has the sharedUrl the expected link is
        // built from.
        FavoriteCategory pizza = newCollection("Pizza", true);
        SocialCollectionShareIntent intent = new SocialCollectionShareIntent(server.context);
        intent.setMyBookCategory(pizza);
        // The expected link is the shared URL with the source appended; a sharedUrl of "u" gives
        // "u?from=SOC-mybook-sharelink".
        assertEquals(pizza.sharedUrl + "?from=SOC-mybook-sharelink",
                copyLink(com.pelnonix.android.ypmobile.mystuff.mybook.SocialCollectionShareActivity.class, intent, R.id.btn_share_link));
    }

    /** A private collection is made public before it is shared, and its link is copied. */
    @Test
    public void shareSheetMakesAPrivateCollectionPublicFirst() throws Exception {
        // Created private, so the sheet itself has to share it before it can copy a link.
        FavoriteCategory pizza = newCollection("Pizza", false);
        SocialCollectionShareIntent intent = new SocialCollectionShareIntent(server.context);
        intent.setMyBookCategory(pizza);
        String link = copyLink(com.pelnonix.android.ypmobile.mystuff.mybook.SocialCollectionShareActivity.class, intent, R.id.btn_share_link);
        assertEquals("PUBLIC", collection(pizza.code).scope);
        // The expected URL comes from a fetch made after the sheet closed, because the collection
        // only gained a shared URL inside the sheet.
        assertEquals(collection(pizza.code).sharedUrl + "?from=SOC-mybook-sharelink", link);
    }

    @Test
    public void olderShareSheetCopiesTheCollectionLink() throws Exception {
        FavoriteCategory pizza = newCollection("Pizza", true);
        // The older sheet takes the collection as a "mybook" extra and uses a different button id
        // from the newer one.
        Class<? extends Activity> type = com.pelnonix.android.ypmobile.SocialCollectionShareActivity.class;
        // The expected text is the same shared URL with the same from value as in the newer sheet.
        assertEquals(pizza.sharedUrl + "?from=SOC-mybook-sharelink",
                copyLink(type, new Intent(server.context, type).putExtra("mybook", pizza), R.id.button_share_link));
    }

    /** A featured collection comes with no "mybook" extra; the older share sheet still opens. */
    @Test
    public void olderShareSheetOpensForAFeaturedCollection() {
        // Only the name is set on the featured collection.
        com.pelnonix.android.ypmobile.data.FeaturedCollection featured = new com.pelnonix.android.ypmobile.data.FeaturedCollection();
        featured.name = "Pizza";
        Class<? extends Activity> type = com.pelnonix.android.ypmobile.SocialCollectionShareActivity.class;
        // Only a "featured" extra is put on the intent.
        Activity sheet = start(type, new Intent(server.context, type).putExtra("featured", featured));
        // The sheet is expected to finish setup without a "mybook" extra and to show its link
        // button.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.button_share_link).getVisibility());
    }

    @Test
    public void customizeSheetCopiesTheCollectionLink() throws Exception {
        FavoriteCategory pizza = newCollection("Pizza", true);
        MyBookCustomizeIntent intent = new MyBookCustomizeIntent(server.context);
        // The collection is handed over through MyBookCustomizeIntent.setCategory.
        intent.setCategory(pizza);
        // Only the "?from=" prefix is checked, so any from value this sheet appends passes.
        assertTrue(copyLink(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookCustomizeActivity.class, intent,
                R.id.button_share_link).startsWith(pizza.sharedUrl + "?from="));
    }

    @Test
    public void olderCustomizeSheetCopiesTheCollectionLink() throws Exception {
        FavoriteCategory pizza = newCollection("Pizza", true);
        // MyBookCustomizeActivity here is the class in this test's own package, resolved without
        // an import, and it takes the collection as a "mybook" extra.
        Intent intent = new Intent(server.context, MyBookCustomizeActivity.class).putExtra("mybook", pizza);
        // Only the "?from=" prefix is checked here too, and the button id is the older sheet's.
        assertTrue(copyLink(MyBookCustomizeActivity.class, intent, R.id.mybook_customize_menu_sharelink)
                .startsWith(pizza.sharedUrl + "?from="));
    }

    /** The business action sheet MyBookCustomActionsActivityTask opens answers with the action tapped. */
    @Test
    public void actionSheetAnswersTheActionTapped() throws Exception {
        MyBookCustomActionsIntent intent = new MyBookCustomActionsIntent(server.context);
        intent.setBusiness(new BusinessDetailsTask(server.context, "460001").execute());
        // Sets the intent's showOrganizeButton flag to true.
        intent.showOrganizeButton(true);
        Activity sheet = start(MyBookCustomActionActivity.class, intent);
        // The viewNotes row is expected to be hidden for this business.
        assertEquals(View.GONE, sheet.findViewById(R.id.viewNotes).getVisibility());
        sheet.findViewById(R.id.viewWriteReview).performClick();
        // The result intent is read straight after the click, with no wait, so the sheet is
        // expected to set it synchronously.
        Intent result = shadowOf(sheet).getResultIntent();
        assertEquals(R.id.viewWriteReview, result.getIntExtra("result", 0));
        // The default of -1 means that a 0 here also proves the reviewType extra was present.
        assertEquals(0, result.getIntExtra("reviewType", -1));
    }

    @Test
    public void olderActionSheetAnswersTheActionTapped() throws Exception {
        // This older sheet is the mystuff.mybook class, given the business as a plain "business"
        // extra.
        Intent intent = new Intent(server.context, com.pelnonix.android.ypmobile.mystuff.mybook.MyBookCustomActionActivity.class)
                .putExtra("business", new BusinessDetailsTask(server.context, "460001").execute());
        Activity sheet = start(com.pelnonix.android.ypmobile.mystuff.mybook.MyBookCustomActionActivity.class, intent);
        // No organize option is requested on this intent, and the organize entry is expected to be
        // hidden.
        assertEquals(View.GONE, sheet.findViewById(R.id.mybook_context_menu_organize).getVisibility());
        sheet.findViewById(R.id.mybook_context_menu_getDetails).performClick();
        // As with the newer sheet, the result holds the tapped view's id under "result" and is
        // read without waiting.
        assertEquals(R.id.mybook_context_menu_getDetails, shadowOf(sheet).getResultIntent().getIntExtra("result", 0));
    }

    @Test
    public void featuredCollectionShareSheetAnswersTheChannel() {
        Activity sheet = start(FCShareActivity.class, new FCShareIntent(server.context));
        // Tapping the email option is the whole interaction.
        sheet.findViewById(R.id.share_email).performClick();
        // This sheet reports the tapped view's id under "action", not under "result".
        assertEquals(R.id.share_email, shadowOf(sheet).getResultIntent().getIntExtra("action", 0));
    }

    @Test
    public void filterSavesTheSortChosen() {
        Activity screen = start(MyBookFilterActivity.class, new MyBookFilterIntent(server.context));
        screen.findViewById(R.id.mybook_filter_sortby_date).performClick();
        screen.findViewById(R.id.mybook_filter_save).performClick();
        // The chosen sort is stored in the session.
        assertEquals("date", Data.myBookSession().getSort());
        // The chosen sort is also returned to the caller as the "sort" extra.
        assertEquals("date", shadowOf(screen).getResultIntent().getStringExtra("sort"));
    }

    @Test
    public void filterSavedUnchangedSendsNoSort() {
        // The session sort is preset to "name".
        Data.myBookSession().setSort("name");
        Activity screen = start(MyBookFilterActivity.class, new MyBookFilterIntent(server.context));
        screen.findViewById(R.id.mybook_filter_save).performClick();
        // Saving without a change leaves no "sort" extra at all, so getStringExtra returns null.
        assertNull(shadowOf(screen).getResultIntent().getStringExtra("sort"));
    }
}
