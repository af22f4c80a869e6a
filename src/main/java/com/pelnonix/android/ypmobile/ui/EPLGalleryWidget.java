/*
 * Shows a horizontally scrolling strip of tiles built from a JSON category list, keeps that list
 * refreshed from a remote URL, and turns tile taps into business searches or a sub-category
 * dialog. Construction parses the locally saved file, falling back to a bundled asset, and 100 ms
 * later starts a self-rescheduling runnable. That runnable downloads the JSON on a worker thread,
 * saves it, records the time and posts a reparse back to the UI thread. Each parse rebuilds the
 * tiles and the list of plain search terms that setLocation uses to start prefetch searches. After
 * cleanup, rescheduling, prefetches and the download stop, and later reparses return at once.
 */
package com.pelnonix.android.ypmobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.BrowseCategories;
import com.pelnonix.android.ypmobile.BusinessSERPActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.util.ImageLoader;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widget is both the tile click listener and the dialog cancel listener, so both callbacks
 * share the m_builder state.
 */
public class EPLGalleryWidget extends HorizontalScrollView implements DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Key under which RecordKeeper stores the last successful download time, in whole seconds
     * since the epoch.
     */
    public static final String LAST_UPDATED_KEY = "epl_gallery_lastupdated";

    /**
     * Set by cleanup so that a reparse posted by a download still in flight does nothing.
     */
    private boolean m_cleanedUp;
    private ImageLoader m_imageLoader;
    private Syndication m_syndication;
    private LinearLayout m_linearLayout;
    private LayoutInflater m_inflater;
    /**
     * Search terms of modules that run a search directly (a "search" value and no "categories"
     * array); rebuilt on every parse.
     */
    private ArrayList<String> m_categories;
    /**
     * Requests started by setLocation; kept so a new location or cleanup can cancel the unfinished
     * ones.
     */
    private ArrayList<SyndicationRequest> m_prefetchTasks;
    /**
     * Download target in the app's private files directory; it is read before the bundled asset on
     * every parse.
     */
    private String m_localFilePath;
    /**
     * Last parsed category JSON; also supplies the "expires" interval used to reschedule the
     * refresh.
     */
    private JSONObject m_categoriesJSON;
    private Thread m_downloadThread;
    /**
     * Non-null while a sub-category dialog is being built or shown; onClick ignores taps until it
     * is cleared again.
     */
    private AlertDialog.Builder m_builder;
    /**
     * Refresh task: starts a download, then reposts itself based on how old the saved data is.
     */
    private Runnable m_runnable;

    public EPLGalleryWidget(Context context) {
        super(context);
        __init();
    }

    public EPLGalleryWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        __init();
    }

    public EPLGalleryWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        __init();
    }

    /**
     * Must run on the UI thread, because it removes callbacks posted to this view; afterwards
     * m_prefetchTasks is null.
     */
    public void cleanup() {
        m_cleanedUp = true;
        this.removeCallbacks(m_runnable);
        m_runnable = null;

        __cancelPrefetchTasks();
        m_prefetchTasks = null;

        if (m_builder != null) {
            m_builder = null;
        }

        if (m_downloadThread != null) {
            m_downloadThread.interrupt();
            m_downloadThread = null;
        }

        m_imageLoader.cleanup();
        m_imageLoader.stopThread();
    }

    /**
     * A null location leaves running prefetches untouched; otherwise earlier ones are cancelled
     * and one search is started per term from the last parse, each at page 0 sorted by relevance.
     */
    public void setLocation(YPLocation location) {
        if (location != null) {
            __cancelPrefetchTasks();

            Iterator<String> iter = m_categories.iterator();
            while (iter.hasNext()) {
                String what = iter.next();
                SyndicationRequest task = SyndicationRequest.doBusinessSearch(m_syndication, null, 0, what, location, 0, "relevance");
                m_prefetchTasks.add(task);
            }
        }
    }

    /**
     * Only unfinished tasks get cancel(true), which may interrupt them; the list is then emptied
     * whatever their state.
     */
    private void __cancelPrefetchTasks() {
        if (m_prefetchTasks != null) {
            Iterator<SyndicationRequest> iter = m_prefetchTasks.iterator();
            while (iter.hasNext()) {
                SyndicationRequest task = iter.next();
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
            }

            m_prefetchTasks.clear();
        }
    }

    private void __init() {
        m_cleanedUp = false;

        m_imageLoader = new ImageLoader(getContext());
        // Passes 60 to ImageLoader.setSizeFactor for the tile images.
        m_imageLoader.setSizeFactor(60);

        m_syndication = new Syndication(getContext());
        m_syndication.setShouldCache(true);

        m_categories = new ArrayList<String>();
        m_prefetchTasks = new ArrayList<SyndicationRequest>();

        m_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setHorizontalScrollBarEnabled(false);

        m_linearLayout = new LinearLayout(getContext());
        m_linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        m_linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        this.addView(m_linearLayout);

        // getFileStreamPath("") resolves to the private files directory, so the JSON lives next to
        // other app files.
        m_localFilePath = getContext().getFileStreamPath("").getPath() + "/epl_categories.json";

        m_runnable = new Runnable() {
            @Override
            public void run() {
                // An earlier download still running is interrupted and replaced, so at most one
                // thread is tracked.
                if (m_downloadThread != null) {
                    m_downloadThread.interrupt();
                    m_downloadThread = null;
                }

                m_downloadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            URL url = new URL(getResources().getString(R.string.EPL_GALLERY_JSON));

                            File file = new File(m_localFilePath);

                            URLConnection ucon = url.openConnection();
                            ucon.setConnectTimeout(300000); // 5 minute timeout
                            is = ucon.getInputStream();
                            byte[] data = Utilities.readInputStream(is);

                            // The file is rewritten only after the whole response has been read,
                            // so a failed read leaves the previous copy in place.
                            fos = new FileOutputStream(file);
                            fos.write(data);
                            fos.close();
                            is.close();

                            // The timestamp is stored only when the download and write both
                            // succeed.
                            long time_now_sec = (new Date()).getTime() / 1000;
                            RecordKeeper.getInstance().store(LAST_UPDATED_KEY, time_now_sec);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                }
                                catch (IOException e) {
                                }
                            }
                            if (is != null) {
                                try {
                                    is.close();
                                }
                                catch (IOException e) {
                                }
                            }
                        }

                        // Posted even when the download failed, so the widget always reparses,
                        // then using the existing file or the asset.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                m_downloadThread = null;
                                __parseCategoriesJSONFile();
                            }
                        });
                    }
                });
                m_downloadThread.start();

                // The stored timestamp is read right after the thread starts, typically before
                // this run's download has stored a new one.
                long last_updated_sec = RecordKeeper.getInstance().getLong(LAST_UPDATED_KEY);
                long time_now_sec = (new Date()).getTime() / 1000;
                // Without parsed JSON the interval stays 60 s; with JSON it is "expires" or 1800 s
                // when that key is missing, and never below 60 s.
                long expires_sec = 60;

                if (m_categoriesJSON != null) {
                    expires_sec = m_categoriesJSON.optLong("expires", 1800);
                }

                if (expires_sec < 60) {
                    expires_sec = 60;
                }

                long last_update_diff = time_now_sec - last_updated_sec;
                // Drops any other queued copy of this runnable, so only the single repost below
                // stays pending.
                removeCallbacks(this);

                // Stale data is retried every 60 s; otherwise the next run waits for the rest of
                // the interval, e.g. expires 1800 and last update 600 s ago gives 1200 s, posted
                // as 1,200,000 ms.
                if (last_update_diff > expires_sec) {
                    EPLGalleryWidget.this.postDelayed(this, 60000);
                }
                else {
                    EPLGalleryWidget.this.postDelayed(this, (expires_sec - last_update_diff) * 1000);
                }
            }
        };

        // Tiles are shown straight away from saved or bundled data, before any network request.
        __parseCategoriesJSONFile();

        // The first refresh run starts 100 ms after construction.
        postDelayed(m_runnable, 100);
    }

    private void __parseCategoriesJSONFile() {
        if (m_cleanedUp) {
            return;
        }

        InputStream is = null;
        boolean useAssetsFile = false;
        try {
            is = new FileInputStream(m_localFilePath);
            String data = new String(Utilities.readInputStream(is));

            m_categoriesJSON = new JSONObject(data);
        }
        catch (FileNotFoundException e) {
            // A missing, unreadable or malformed saved file all fall back to the bundled asset.
            useAssetsFile = true;
        }
        catch (IOException e) {
            useAssetsFile = true;
        }
        catch (JSONException e) {
            useAssetsFile = true;
        }

        if (useAssetsFile) {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {

                }
                is = null;
            }

            try {
                is = getContext().getAssets().open("epl_gallery_categories.json");
                String data = new String(Utilities.readInputStream(is));

                m_categoriesJSON = new JSONObject(data);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (is != null) {
            try {
                is.close();
            }
            catch (IOException e) {

            }
        }

        // Tiles are fully rebuilt on each parse; if neither source parsed and m_categoriesJSON is
        // still null, only the More tile remains.
        m_linearLayout.removeAllViews();

        JSONArray modules = m_categoriesJSON != null ? m_categoriesJSON.optJSONArray("modules") : null;
        int length = modules != null ? modules.length() : 0;
        m_categories.clear();
        JSONObject jsonModule;

        for (int i = 0; i < length; i++) {
            jsonModule = modules.optJSONObject(i);

            if (jsonModule != null) {
                View childView = createChildView(jsonModule);
                // The module JSON is the tag, which onClick uses to tell these tiles from the
                // String-tagged More tile.
                childView.setTag(jsonModule);
                childView.setOnClickListener(this);
                m_linearLayout.addView(childView);

                String searchString = jsonModule.optString("search", null);
                JSONArray subCats = jsonModule.optJSONArray("categories");

                // Modules with a "categories" array open a dialog instead, so only direct searches
                // are prefetched.
                if (searchString != null && subCats == null) {
                    m_categories.add(searchString);
                }
            }
        }

        // The More tile always comes last and is added even when there are no modules.
        View childView = createMoreView();
        childView.setTag("More");
        childView.setOnClickListener(this);
        m_linearLayout.addView(childView);
    }

    private View createChildView(JSONObject module) {
        View childView = m_inflater.inflate(R.layout.eplgalleryitem, null);
        childView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT));

        ImageView itemImage = (ImageView) childView.findViewById(R.id.epl_gallery_img);
        itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        try {
            // getString throws when "pImage" is missing; the catch below then leaves the tile
            // without an image.
            String imgPath = module.getString("pImage");

            if (imgPath != null && !imgPath.trim().equals("")) {
                // The value after the 11-character "R.drawable." prefix is resolved by name as a
                // drawable in this package, e.g. "R.drawable.food" gives "food".
                if (imgPath.startsWith("R.drawable.")) {
                    String imgName = imgPath.substring(11);
                    int resId = getContext().getResources().getIdentifier(imgName, "drawable", getContext().getPackageName());
                    itemImage.setImageResource(resId);
                }
                else {
                    // Any other value is handed to ImageLoader as an image location, and the view
                    // is tagged with it.
                    itemImage.setTag(module.getString("pImage"));
                    m_imageLoader.DisplayImage(module.getString("pImage"), getContext(), itemImage);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        TextView itemText = (TextView) childView.findViewById(R.id.epl_gallery_subtype);
        // Spaces become non-breaking spaces, so a label such as "Pizza Places" stays on one line.
        itemText.setText(module.optString("name").replace(" ", "\u00A0"));

        return childView;
    }

    private View createMoreView() {
        View childView = m_inflater.inflate(R.layout.eplgalleryitem, null);
        childView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.FILL_PARENT));

        ImageView itemImage = (ImageView) childView.findViewById(R.id.epl_gallery_img);
        itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        itemImage.setImageResource(R.drawable.epl_more);

        TextView itemText = (TextView) childView.findViewById(R.id.epl_gallery_subtype);
        itemText.setText("More");

        return childView;
    }

    private void startSERPActivity(final String what) {
        // start the business serp activity using this as the launching point.
        Intent intent = new Intent(getContext(), BusinessSERPActivity.class);
        intent.putExtra("biz_serp_what", what);
        // The search always opens at page 0, and the extra flag marks it as started from this
        // gallery.
        intent.putExtra("biz_serp_page_number", 0);
        intent.putExtra("biz_serp_eplgallery", true);
        YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent, false);
    }

    private void showSubCat(JSONObject module) {
        try {
            m_builder = new AlertDialog.Builder(getContext());
            m_builder.setTitle(module.optString("name"));

            // Without a "categories" array, length() throws; the catch then clears m_builder so
            // taps are accepted again.
            final JSONArray subCatArr = module.optJSONArray("categories");
            int size = subCatArr.length();
            final String[] subCatList = new String[size];

            for (int i = 0; i < size; i++) {
                // Non-string entries become their string form and missing ones become "".
                subCatList[i] = subCatArr.optString(i, "");
            }

            m_builder.setItems(subCatList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // apply haptic feedback
                    if (EPLGalleryWidget.this.isHapticFeedbackEnabled()) {
                        EPLGalleryWidget.this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    // Choosing an item clears the guard before launching the search, so the strip
                    // takes taps again.
                    m_builder = null;

                    startSERPActivity(subCatList[item]);
                }
            });
            m_builder.setOnCancelListener(this);

            m_builder.show();
        }
        catch (Exception e) {
            e.printStackTrace();
            m_builder = null;
        }
    }

    @Override
    public void onClick(View v) {
        // While a dialog is pending, taps on every tile are ignored.
        if (m_builder == null) {
            Object tagObject = v.getTag();

            if (tagObject != null) {
                if (tagObject instanceof String) {
                    // the "More" item opens category browsing
                    Intent intent = new Intent(getContext(), BrowseCategories.class);
                    YPM.manager.startChildActivity(getResources().getString(R.string.YPM_BROWSE), intent, false);
                }
                else if (tagObject instanceof JSONObject) {
                    JSONObject module = (JSONObject) tagObject;

                    String searchTerm = module.optString("search");
                    String type = module.optString("type");

                    // apply haptic feedback
                    if (this.isHapticFeedbackEnabled()) {
                        this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    // Only type "category" opens the dialog; any other type, including none,
                    // searches the "search" value, or "" when it is absent.
                    if ("category".equals(type)) {
                        showSubCat(module);
                    }
                    else {
                        startSERPActivity(searchTerm);
                        
                        // omniture call
                        boolean doLog = false;
                        HashMap<String, String> verbLogMap = new HashMap<String, String>();
                        verbLogMap.put("prop8", "home");
                        verbLogMap.put("eVar8", "home");
                        
                        // Only the verbs eat, play and live, in any letter case, lead to the extra
                        // tracking call; others log nothing here.
                        String verb = module.optString("verb", "");
                        
                        if (verb.equalsIgnoreCase("eat")) {
                            doLog = true;
                            verbLogMap.put("prop6", "1554");
                            verbLogMap.put("eVar6", "1554");
                        }
                        else if (verb.equalsIgnoreCase("play")) {
                            doLog = true;
                            verbLogMap.put("prop6", "1555");
                            verbLogMap.put("eVar6", "1555");
                        }
                        else if (verb.equalsIgnoreCase("live")) {
                            doLog = true;
                            verbLogMap.put("prop6", "1556");
                            verbLogMap.put("eVar6", "1556");
                        }
                        
                        if (doLog) {
                            YPM.manager.getOmniLogger().track(verbLogMap);
                        }
                    }

                    // Both branches submit this click log and the combined tracking call; the More
                    // tile reaches neither.
                    YPM.manager.getClickLogger().submit("1171");
                    HashMap<String, String> combinedLog6 = new HashMap<String, String>();

                    combinedLog6.put("prop6", "1171");
                    combinedLog6.put("prop8", "home");

                    combinedLog6.put("eVar6", "1171");
                    combinedLog6.put("eVar8", "home");

                    YPM.manager.getOmniLogger().track(combinedLog6);
                }
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing the dialog without a choice clears the guard so tiles respond again.
        m_builder = null;
    }
}
