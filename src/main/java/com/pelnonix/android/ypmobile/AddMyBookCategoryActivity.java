/*
 * Drives a screen for creating a new collection or editing an existing one: name and description
 * fields with character counters, an optional cropped photo, a public/private share switch and a
 * delete button. onCreate builds the form from the "category" extra or from saved state, and user
 * actions go through numbered tasks handled in runTask. execBG ids cover downloading and decoding
 * photos and the server calls; execUI ids cover updating views, reverting the switch and
 * finishing. Server results come back through the static set of live instances, which guards the
 * edit state held in m_sharedState, m_preview and m_existingPhotoFlag, and leave the screen
 * through setResult and finish.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.DataUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteCollectionDialog;
import com.pelnonix.android.ypmobile.dialog.MyBookShareCollectionDialog;
import com.pelnonix.android.ypmobile.dialog.MyBookUnshareCollectionDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.intent.CropPhotoIntent;
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.log.YPCST;
import com.pelnonix.android.ypmobile.task.PhotoUploadTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsDeleteTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsShareTask;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Handles clicks, focus, switch changes and keyboard actions for its own views, and routes every
 * numbered task id through runTask.
 */
public class AddMyBookCategoryActivity extends YPContainerActivity
        implements View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener,
        TextView.OnEditorActionListener {
    /**
     * Every instance between onCreate and onDestroy, guarded by the class lock. Background results
     * are sent to all of these, so a result that arrives after the screen is recreated still
     * reaches the new instance.
     */
    private static Set<AddMyBookCategoryActivity> m_activeActivities;
    private TextView mGrayBarErrorView;
    private TextView mCollectionNameErrorView;
    private final YPCST m_ypcst = new YPCST(this);
    /**
     * Null when adding a collection; when editing, the collection being edited, which a successful
     * save or share also updates in place.
     */
    private FavoriteCategory m_category;
    /**
     * Temporary files in the external cache; onDestroy deletes them only when the activity is
     * really finishing, so they survive recreation.
     */
    private File m_cameraFile;
    private File m_previewFile;
    private Bitmap m_preview;
    /**
     * True when the shown preview is the collection's existing icon rather than a newly picked
     * photo; updateSaveButtonState and onClickSave use it to tell whether the photo changed.
     */
    private boolean m_existingPhotoFlag;
    private MyTextWatcher m_nameWatcher;
    private MyTextWatcher m_descWatcher;
    /**
     * 0 private, 1 public, 2 unshare request pending, 3 share request pending; see
     * updateShareViews for how each value maps to the switch and spinner.
     */
    private int m_sharedState;
    private boolean m_isRestrictedUser;
    private Toolbar mToolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerActiveActivity();

        // The intent extra gives the first values. Saved state below overrides the category, the
        // share state and the preview path, because a share or crop may have changed them before
        // recreation.
        m_category = getIntent().getParcelableExtra("category");
        m_cameraFile = new File(getExternalCacheDir(), "camera.jpg");
        m_previewFile = new File(getExternalCacheDir(), "preview.jpg");
        // The photo flag is set here from the intent, but the saved value replaces it only after
        // setupPhotoViews, which reads its own copy from the bundle.
        m_existingPhotoFlag = m_category != null && m_category.icon != null;
        m_sharedState = m_category != null && "PUBLIC".equalsIgnoreCase(m_category.scope) ? 1 : 0;
        if (savedInstanceState != null) {
            m_category = savedInstanceState.getParcelable("category");
            m_sharedState = savedInstanceState.getInt("sharedState");
            String previewPath = savedInstanceState.getString("previewPath");
            if (previewPath != null) m_previewFile = new File(previewPath);
        }

        setContentView(R.layout.activity_add_edit_my_book_category);
        View decor = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(decor, LogClickListener.get(this));

        mGrayBarErrorView = (TextView) findViewById(R.id.category_name_warning_textvew);
        mCollectionNameErrorView = (TextView) findViewById(R.id.category_name_error_textvew);

        setupNameField();
        setupDescriptionField();
        setupAddEditViews();
        setupPhotoViews(savedInstanceState);
        setupShareViews();
        if (savedInstanceState != null) {
            // The bitmap itself is not saved, so if a preview was showing it is decoded again from
            // the file that still sits in the cache.
            boolean previewLoaded = savedInstanceState.getBoolean("previewLoaded");
            boolean existingPhotoFlag = savedInstanceState.getBoolean("existingPhotoFlag");
            m_existingPhotoFlag = existingPhotoFlag;
            if (previewLoaded && m_previewFile.exists()) {
                execBG(5, m_previewFile, existingPhotoFlag);
            }
        }

        // Only on a fresh start: download the existing icon and log page views, so that rotation
        // doesn't repeat either.
        if (savedInstanceState == null) {
            if (m_category != null && m_category.icon != null) {
                execBG(4, m_category.icon);
            }
            logADMSPageView();
            logYPCSTPageView();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title depends on whether the intent has the extra, not on m_category, so it stays
        // the same after a save updates fields.
        boolean addEdit = getIntent().hasExtra("category");
        String title = addEdit ? "Edit Collection" : "Add a Collection";
        mToolBar = getActionBarToolbar();
        mToolBar.setTitle(title);
        mToolBar.setTag(ToolbarMenuItem.MENU_ITEM_SAVE);
        enableToolbarBackButton();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Recolors Save each time the menu is prepared, so it reflects the current fields.
        updateSaveButtonState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_save: {
                onClickSave();
                logClick(R.id.menu_save);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("category", m_category);
        outState.putInt("sharedState", m_sharedState);
        // A flag for the bitmap rather than the bitmap; onCreate decodes previewPath again when
        // this is true.
        outState.putBoolean("previewLoaded", m_preview != null);
        outState.putBoolean("existingPhotoFlag", m_existingPhotoFlag);
        // Saved because a crop result can point m_previewFile at a path other than the default
        // preview.jpg.
        outState.putString("previewPath", m_previewFile.getPath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterActiveActivity();

        if (m_preview != null) {
            m_preview.recycle();
            m_preview = null;
        }

        // On a configuration change the files are kept so the new instance can reload them; they
        // are deleted only when leaving the screen.
        if (isFinishing()) {
            if (m_cameraFile.exists()) m_cameraFile.delete();
            if (m_previewFile.exists()) m_previewFile.delete();
        }
    }

    private void registerActiveActivity() {
        // The lock is the class object, the same one that notifyPhotoLoaded and
        // notifyCategoryShared hold while they iterate, so a background notify can't run during an
        // add or remove.
        synchronized (AddMyBookCategoryActivity.class) {
            if (m_activeActivities == null) {
                m_activeActivities = new HashSet<AddMyBookCategoryActivity>();
            }
            m_activeActivities.add(this);
        }
    }

    private void unregisterActiveActivity() {
        synchronized (AddMyBookCategoryActivity.class) {
            if (m_activeActivities != null) {
                m_activeActivities.remove(this);
            }
        }
    }

    private void setupNameField() {
        EditText editText = (EditText) findViewById(R.id.category_name);
        TextView nameTxteView = (TextView) findViewById(R.id.category_name_limit_txt_view);
        String categoryName = m_category != null ? m_category.name : null;
        if (categoryName == null) categoryName = "";
        // The initial text is what isTextChanged compares against; "" for a new collection or a
        // null name, so any typed text counts as a change.
        m_nameWatcher = new MyTextWatcher(editText, nameTxteView, 50, categoryName);
        editText.addTextChangedListener(m_nameWatcher);
        editText.setOnEditorActionListener(this);
    }

    private void setupDescriptionField() {
        EditText textView = (EditText) findViewById(R.id.category_desc);
        TextView counterView = (TextView) findViewById(R.id.category_desc_limit_text_view);
        String categoryDescription = m_category != null ? m_category.description : null;
        if (categoryDescription == null) categoryDescription = "";
        // Same counter scheme as the name with a 500-character limit; this field also logs when it
        // gains focus.
        m_descWatcher = new MyTextWatcher(textView, counterView, 500, categoryDescription);
        textView.addTextChangedListener(m_descWatcher);
        textView.setOnEditorActionListener(this);
        textView.setOnFocusChangeListener(this);
    }

    private void setupAddEditViews() {
        // Prepopulate for editing
        boolean isEdit = m_category != null;
        if (isEdit) {
            TextView name = (TextView) findViewById(R.id.category_name);
            // setText fires the watchers' afterTextChanged, which fills the counters;
            // updateSaveButtonState then does nothing, because mToolBar stays null until onResume.
            name.setText(m_category.name);
            TextView desc = (TextView) findViewById(R.id.category_desc);
            desc.setText(m_category.description);
        }
        //enable delete button for edit
        View deleteView = findViewById(R.id.delete_category_button_container);
        deleteView.setVisibility(isEdit ? View.VISIBLE : View.GONE);
    }

    private void setupPhotoViews(Bundle savedInstanceState) {
        // Fresh start: show the photo area only if the collection has an icon. After recreation:
        // show it if a preview was loaded or the existing-photo flag was saved as true, even
        // before the bitmap is decoded again.
        boolean showPreview = m_category != null && m_category.icon != null;
        if (savedInstanceState != null) {
            boolean previewLoaded = savedInstanceState.getBoolean("previewLoaded");
            boolean existingPhotoFlag = savedInstanceState.getBoolean("existingPhotoFlag");
            showPreview = previewLoaded || existingPhotoFlag;
        }

        View addView = findViewById(R.id.add_photo_button_container);
        addView.setVisibility(showPreview ? View.GONE : View.VISIBLE);

        View photoViews = findViewById(R.id.photo_view_container);
        photoViews.setVisibility(showPreview ? View.VISIBLE : View.GONE);
    }

    private void setupShareViews() {
        // The empty URL for a new collection is harmless, because the share container is hidden
        // below when m_category is null.
        String url = m_category != null ? m_category.sharedUrl : "";

        TextView urlView = (TextView) findViewById(R.id.share_url);
        urlView.setText("Collection URL:\n" + url);

        View clipboardView = findViewById(R.id.share_clipboard);
        // onClickShareClipboard reads the URL back from this tag.
        clipboardView.setTag(url);

        updateShareViews();

        // Shown only when editing a collection that has items or is already public.
        boolean showShare = m_category != null && (m_category.count > 0 || "PUBLIC"
                .equalsIgnoreCase(m_category.scope));

        View shareView = findViewById(R.id.share_container);
        shareView.setVisibility(showShare ? View.VISIBLE : View.GONE);
    }

    private void updateSaveButtonState() {
        EditText nameTxt = (EditText) findViewById(R.id.category_name);
        boolean nameOk = nameTxt.getText().toString().trim().length() > 0;
        boolean nameChanged = m_nameWatcher.isTextChanged();
        boolean descChanged = m_descWatcher.isTextChanged();

        // Photo change rule: the original had an icon and the flag was cleared (removed or
        // replaced), or the original had none and a preview now exists. For example, an icon that
        // was downloaded and then replaced by a newly cropped photo gives the flag false, so
        // photoFirst is true.
        boolean photoExists = m_category != null && m_category.icon != null;
        boolean photoFirst = photoExists && !m_existingPhotoFlag;
        boolean photoLast = !photoExists && m_preview != null;
        boolean photoChanged = photoFirst || photoLast;

        // Null until onResume runs, so calls made while onCreate sets the fields do nothing.
        if (mToolBar!=null) {
            // Save looks active (black) only when the trimmed name is non-empty and something
            // changed; otherwise it gets the pressed color. Either way it can still be tapped, and
            // onClickSave checks the name again.
            if (nameOk && (nameChanged || descChanged || photoChanged)) {
                setToolbarMenuItemTextColor(getResources().getColor(android.R.color.black));
                // A valid state hides the name-required warnings that an earlier empty save
                // showed.
                if (mGrayBarErrorView.getVisibility() == View.VISIBLE) {
                    mGrayBarErrorView.setVisibility(View.GONE);
                    mCollectionNameErrorView.setVisibility(View.GONE);
                }
            } else {
                setToolbarMenuItemTextColor(getResources().getColor(R.color.ua_blue_pressed));
            }
        }
    }

    private void updatePhotoViews() {
        // Sets the image view even when m_preview is null, which clears it before the caller
        // recycles the old bitmap.
        boolean showPreview = m_preview != null;

        View previewView = findViewById(R.id.photo_preview);
        ((ImageView) previewView).setImageBitmap(m_preview);

        View addView = findViewById(R.id.add_photo_button_container);
        addView.setVisibility(showPreview ? View.GONE : View.VISIBLE);

        View photoViews = findViewById(R.id.photo_view_container);
        photoViews.setVisibility(showPreview ? View.VISIBLE : View.GONE);
    }

    private void updateShareViews() {
        boolean checked;
        boolean uploading;
        // For example, state 3 (share pending) gives the switch on with the spinner, and hides the
        // URL until the server confirms and the state becomes 1.
        switch (m_sharedState) {
            case 0:
                checked = false;
                uploading = false;
                break;
            case 1:
                checked = true;
                uploading = false;
                break;
            case 2:
                checked = false;
                uploading = true;
                break;
            case 3:
                checked = true;
                uploading = true;
                break;
            // Any other value is shown the same as private.
            default:
                checked = false;
                uploading = false;
                break;
        }

        setSharedToggle(checked);
        showSharedSpinner(uploading);
        // The URL and copy button appear only in the confirmed public state.
        showSharedUrl(checked && !uploading);
    }

    private void setSharedToggle(boolean checked) {
        // CompoundButton.setChecked invokes onCheckedChanged(CompoundButton, boolean)
        View toggle = findViewById(R.id.share_toggle);
        ((Switch) toggle).setOnCheckedChangeListener(null);
        ((Switch) toggle).setChecked(checked);
        ((Switch) toggle).setOnCheckedChangeListener(LogClickListener.get(this));
    }

    private void showSharedSpinner(boolean show) {
        View spinner = findViewById(R.id.share_spinner);
        spinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showSharedUrl(boolean show) {
        View url = findViewById(R.id.share_url);
        url.setVisibility(show ? View.VISIBLE : View.GONE);
        url = findViewById(R.id.share_clipboard);
        url.setVisibility(show ? View.VISIBLE : View.GONE);

        // Adds 8dp of bottom padding below the URL only while it is visible.
        int paddingBottom = ViewUtil.convertDp(show ? 8 : 0, this);
        View shareContainer = findViewById(R.id.share_container);
        shareContainer.setPadding(0, 0, 0, paddingBottom);
    }

    private void choosePhoto() {
        PhotoPickerIntent intent = new PhotoPickerIntent(this, false);
        intent.skipVerify(true);
        intent.setIsMybookCustomCollection(true);
        intent.cropImage(true); //Have user crop image
        // Request code 5 is the one onActivityResult handles; the picker returns the cropped photo
        // path in "photo_path".
        startActivityForResult(intent, 5);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Add, change, and remove photo
            case R.id.add_photo_button_container:
                onClickAddPhoto(v);
                break;
            case R.id.change_photo_button:
                onClickChangePhoto(v);
                break;
            case R.id.remove_photo_button:
                onClickRemovePhoto(v);
                break;
            // Share action
            case R.id.share_label:
                onClickShareLabel(v);
                break;
            case R.id.share_clipboard:
                onClickShareClipboard(v);
                break;
            // Delete action
            case R.id.delete_category_button_container:
                onClickDeleteCategory(v);
                break;
        }
        // Logging happens after every click, but logClick records only the ids it lists.
        logClick(v.getId(), v.getTag());
    }

    private void onClickSave() {
        EditText nameTxt = (EditText) findViewById(R.id.category_name);
        EditText descTxt = (EditText) findViewById(R.id.category_desc);
        String name = nameTxt.getText().toString().trim();
        String desc = descTxt.getText().toString().trim();

        // An empty or whitespace-only name shows both warnings and saves nothing;
        // updateSaveButtonState hides them again once the state is valid.
        if (name.length() == 0) {
            mGrayBarErrorView.setVisibility(View.VISIBLE);
            mGrayBarErrorView.setText(getResources().getString(R.string.collection_name_required_warning_message));
            mCollectionNameErrorView.setVisibility(View.VISIBLE);
        } else {
            boolean addEdit = m_category != null;
            boolean isShared = false;
            // For a new collection the switch only records the wish to share, since
            // onCheckedChangedShareToggle ignores it when m_category is null. runTaskAddCategory
            // then shares right after creation. Edits share at once through the switch, so
            // isShared stays false here.
            if (!addEdit) {
                View shareToggle = findViewById(R.id.share_toggle);
                isShared = ((Switch) shareToggle).isChecked();
            }

            boolean photoExists = m_category != null && m_category.icon != null;
            boolean photoFirst = photoExists && !m_existingPhotoFlag;
            boolean photoLast = !photoExists && m_preview != null;
            boolean photoChanged = photoFirst || photoLast;
            // A fifth argument tells runTaskAddCategory to set the icon. It is the preview file
            // for a newly picked photo, or null when the photo was removed, which sends an empty
            // icon id. With no photo change only four arguments are passed and the icon is left as
            // it is.
            if (photoChanged) {
                File previewFile = m_preview != null && !m_existingPhotoFlag ? m_previewFile : null;
                execBG(7, name, desc, isShared, previewFile);
            } else {
                execBG(7, name, desc, isShared);
            }
            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionAddedCustomeCollection, true,
                    false);
        }
    }

    private void onClickAddPhoto(View v) {
        choosePhoto();
    }

    private void onClickChangePhoto(View v) {
        choosePhoto();
    }

    private void onClickRemovePhoto(View v) {
        // Deleting the file means a later save or recreation can't pick up the removed photo; the
        // old bitmap is recycled only after updatePhotoViews has cleared the ImageView.
        m_previewFile.delete();
        Bitmap oldPreview = m_preview;
        m_preview = null;
        m_existingPhotoFlag = false;

        updatePhotoViews();
        updateSaveButtonState();
        if (oldPreview != null) oldPreview.recycle();
    }

    private void onClickShareLabel(View v) {
        View toggle = findViewById(R.id.share_toggle);
        // Tapping the label flips the switch, which goes through onCheckedChanged like a direct
        // tap.
        if (toggle != null) ((Switch) toggle).toggle();
    }

    private void onClickShareClipboard(View v) {
        String url = (String) v.getTag();
        AppUtil.copyClipboard(this, url);
        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    private void onClickDeleteCategory(View v) {
        execBG(12);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (button.getId()) {
            case R.id.share_toggle:
                onCheckedChangedShareToggle(checked);
                break;
        }
    }

    private void onCheckedChangedShareToggle(boolean checked) {
        // New collections have no server code yet; the switch state is read at save time instead.
        if (m_category == null) return;
        // A request starts only on a real change from a settled state: 0 and checked moves to 3
        // and shares, 1 and unchecked moves to 2 and unshares. The result arrives through
        // notifyCategoryShared, which sets the state back to 0 or 1.
        switch (m_sharedState) {
            case 0:
                if (checked) {
                    m_sharedState = 3;
                    showSharedSpinner(true);
                    execBG(8); // Shared
                }
                break;
            case 1:
                if (!checked) {
                    m_sharedState = 2;
                    showSharedSpinner(true);
                    execBG(9); // Unshared
                }
                break;
            case 2:
            case 3:
                // For example, in state 3 the user unchecks the switch, so checked is false and
                // execUI(10, true) puts it back on until the pending share finishes.
                execUI(10, !checked); // Request pending: revert the toggle
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.category_name:
                findViewById(R.id.category_desc).requestFocus();
                break;
            case R.id.category_desc:
                AppUtil.hideVirtualKeyboard(this, v);
                break;
        }
        // Returning true consumes the action, so the keyboard's default handling doesn't run; the
        // name moves focus to the description and the description closes the keyboard.
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the description field has this listener, so this logs a description tap.
        if (hasFocus) logClickDescription();
    }

    @Override
    public void runTask(int id, Object... args) {
        // Task ids used with execBG and execUI come here. 1 to 3 start pickers and crops, 4 to 6
        // download, decode and show the preview, 7 to 9 and 12 call the server, and 10, 11 and 13
        // update the UI or finish.
        switch (id) {
            case 1:
                runTaskChooseCamera(args);
                break;
            case 2:
                runTaskChooseGallery(args);
                break;
            case 3:
                runTaskCropPhoto(args);
                break;
            case 4:
                runTaskDownloadPreview(args);
                break;
            case 5:
                runTaskLoadPreview(args);
                break;
            case 6:
                runTaskSetPreview(args);
                break;
            case 7:
                runTaskAddCategory(args);
                break;
            case 8:
                runTaskShareCategory(args);
                break;
            case 9:
                runTaskUnshareCategory(args);
                break;
            case 10:
                runTaskSharedToggle(args);
                break;
            case 11:
                runTaskSharedUpdate(args);
                break;
            case 12:
                runTaskDeleteCategory(args);
                break;
            case 13:
                runTaskFinish(args);
                break;
            default:
                break;
        }
    }

    private void runTaskChooseCamera(Object... args) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the full-size photo to m_cameraFile, not to the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_cameraFile));
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException ex) {
            // With no activity to handle the intent, only this flag is set and nothing is shown to
            // the user.
            m_isRestrictedUser = true;
            ex.printStackTrace();
        }
    }

    private void runTaskChooseGallery(Object... args) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException ex) {
            m_isRestrictedUser = true;
            ex.printStackTrace();
        }
    }

    private void runTaskCropPhoto(Object... args) {
        String srcPath = (String) args[0];
        int requestCode = (Integer) args[1];
        CropPhotoIntent intent = new CropPhotoIntent(this);
        intent.setSourcePath(srcPath);
        // The crop always writes to the current preview file, so a later decode and save pick it
        // up.
        intent.setDestinationPath(m_previewFile.getPath());
        startActivityForResult(intent, requestCode);
    }

    private void runTaskDownloadPreview(Object... args) {
        try {
            String url = (String) args[0];
            // Asks for a server-sized variant by adding "_<w>x<h>_crop.jpg" to the icon URL. For
            // example, if convertDp gives 560 for 280 and 400 for 200, the request ends in
            // "_560x400_crop.jpg".
            StringBuilder sb = new StringBuilder(url);
            sb.append("_");
            sb.append(ViewUtil.convertDp(280, this));
            sb.append("x");
            sb.append(ViewUtil.convertDp(200, this));
            sb.append("_crop.jpg");
            HttpTask task = new HttpTask(sb.toString());
            byte[] bytes = task.execute();
            DataUtil.writeFile(m_previewFile, bytes);
            // Passing true marks this as the existing icon, so showing it doesn't count as a photo
            // change.
            execBG(5, m_previewFile, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskLoadPreview(Object... args) {
        try {
            File file = (File) args[0];
            boolean existing = (Boolean) args[1];
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the size; the density pair then scales the second decode
            // so its width is about targetWidth. For example, outWidth 1120, densityDpi 320 and
            // targetWidth 560 give inDensity 640, so the scale is 320/640 = 0.5 and the width 560.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int targetWidth = ViewUtil.convertDp(280, this);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Integer division, so the resulting width can be off by a pixel or so.
            options.inDensity = options.outWidth * metrics.densityDpi / targetWidth;
            options.inTargetDensity = metrics.densityDpi;
            options.inJustDecodeBounds = false;
            Bitmap preview = BitmapFactory.decodeFile(file.getPath(), options);
            // The bitmap goes to every registered instance through task 6 on the UI thread, not
            // only to this one.
            notifyPhotoLoaded(preview, existing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskSetPreview(Object... args) {
        Bitmap preview = (Bitmap) args[0];
        boolean existing = (Boolean) args[1];
        // Sets the flag before updateSaveButtonState, which needs it to see whether the photo
        // changed; the replaced bitmap is recycled only after the view shows the new one.
        m_existingPhotoFlag = existing;
        Bitmap oldPreview = m_preview;
        m_preview = preview;

        updatePhotoViews();
        updateSaveButtonState();
        if (oldPreview != null) oldPreview.recycle();
    }

    private void runTaskAddCategory(Object... args) {
        String name = (String) args[0];
        String desc = (String) args[1];
        boolean isShared = (Boolean) args[2];

        // Whether the icon changed depends only on the argument count; onClickSave passes a fifth
        // argument, possibly null, only when the photo changed.
        boolean photoLast = args.length > 3;
        File previewFile = args.length > 3 ? (File) args[3] : null;

        try {
            String iconId = null;
            showLoadingDialog();
            MyBookCollectionsAddTask addTask = new MyBookCollectionsAddTask(this);
            addTask.setName(name);
            addTask.setDescription(desc);
            // Setting the collection code makes this an update of the edited collection instead of
            // creating a new one.
            if (m_category != null) addTask.setCollection(m_category.code);
            // The photo is uploaded first so the returned id can go into the same add or update
            // request; an empty id sends the removal of the icon.
            if (photoLast) {
                if (previewFile != null) {
                    byte[] bytes = DataUtil.readFile(previewFile);
                    User user = Data.appSession().getUser();
                    PhotoUploadTask iconTask = new PhotoUploadTask(this);
                    iconTask.setAccessToken(user.accessToken);
                    iconTask.setContentType("image/jpeg");
                    iconTask.setData(bytes);
                    iconId = iconTask.execute().id;
                } else {
                    iconId = "";
                }
                addTask.setIconId(iconId);
            }
            JSONObject json = addTask.execute();
            Intent data = new Intent();
            data.putExtra("name", name);
            data.putExtra("description", desc);
            data.putExtra("iconId", iconId);
            try {
                FavoriteCategory category = FavoriteCategory.parse(json.getJSONObject("collection"));
                category.type = "USER_DEFINED";
                // When editing, the caller gets the original object with only the name,
                // description and, if the photo changed, the icon taken from the server reply.
                // Fields such as code, scope and count are kept.
                if (m_category != null) {
                    FavoriteCategory rhs = category;
                    category = m_category;
                    category.name = rhs.name;
                    category.description = rhs.description;
                    if (photoLast) category.icon = rhs.icon;
                }
                data.putExtra("category", category);
                // Sharing a new collection needs the code returned by the add, so it happens only
                // after a successful parse.
                if (isShared) {
                    MyBookCollectionsShareTask shareTask = new MyBookCollectionsShareTask(this);
                    shareTask.setCollection(category.code);
                    shareTask.setVisibility(true);
                    shareTask.execute();
                    category.scope = "PUBLIC";
                    YPBroadcast.myBookScopeChanged(this, category);
                }
            } catch (Exception e) {
                // A toast, because a dialog would close with this activity, which finishes below.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "We couldn't complete your request.", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }
            // Runs even after the inner catch: the collection was saved, so listeners are told and
            // the screen closes with RESULT_OK.
            YPBroadcast.myBookChanged(this);
            execUI(13, Activity.RESULT_OK, data);
        } catch (Exception e) {
            // Reached when the upload or add request fails; the screen stays open so the user can
            // try again.
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
            e.printStackTrace();
        } finally {
            hideLoadingDialog();
        }
    }

    private void runTaskShareCategory(Object... args) {
        boolean isShared = false;
        try {
            // The confirmation is shown only while the stored preference is on, and only if no
            // other dialog is already in the foreground; accepting turns the preference off for
            // future shares.
            if (Data.appSettings().myBookSharePrompt().get()) {
                DialogTask dt = new DialogTask(this);
                if (!dt.isDialogInForeground()) {
                    try {
                        dt.setDialog(MyBookShareCollectionDialog.class);
                        int which = dt.execute();
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            logClickShareDialog(false);
                            // Declining returns early, but the finally block still reports false,
                            // so the switch moves back to off.
                            return;
                        }
                        logClickShareDialog(true);
                        Data.appSettings().myBookSharePrompt().set(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                MyBookCollectionsShareTask shareTask = new MyBookCollectionsShareTask(this);
                shareTask.setCollection(m_category.code);
                shareTask.setVisibility(true);
                shareTask.execute();
                logClickShareToggle(true);
                isShared = true;
                m_category.scope = "PUBLIC";
                YPBroadcast.myBookChanged(this);
                YPBroadcast.myBookScopeChanged(this, m_category);
            } catch (Exception e) {
                showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
                e.printStackTrace();
            }
        } finally {
            // Always reports the outcome, which moves m_sharedState out of its pending value 3 and
            // resets the switch.
            notifyCategoryShared(isShared);
        }
    }

    private void runTaskUnshareCategory(Object... args) {
        // Starts as true so that cancelling the confirmation, or a failure, reports the collection
        // as still public and brings the switch back on.
        boolean isShared = true;
        try {
            try {
                DialogTask dt = new DialogTask(this);
                dt.setDialog(MyBookUnshareCollectionDialog.class);
                int which = dt.execute();
                // Unlike sharing, the unshare confirmation is shown every time.
                if (which != DialogInterface.BUTTON_POSITIVE) return;
                logClickUnshareDialog(true);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                MyBookCollectionsShareTask shareTask = new MyBookCollectionsShareTask(this);
                shareTask.setCollection(m_category.code);
                shareTask.setVisibility(false);
                shareTask.execute();
                logClickShareToggle(false);
                isShared = false;
                m_category.scope = "PRIVATE";
                YPBroadcast.myBookChanged(this);
                YPBroadcast.myBookScopeChanged(this, m_category);
            } catch (Exception e) {
                showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
                e.printStackTrace();
            }
        } finally {
            notifyCategoryShared(isShared);
        }
    }

    private void runTaskSharedToggle(Object... args) {
        boolean restore = (Boolean) args[0];
        setSharedToggle(restore);
    }

    private void runTaskSharedUpdate(Object... args) {
        boolean isShared = (Boolean) args[0];
        // Puts the state back to a settled 0 or 1 and sets the result at once, so the caller sees
        // the new scope even if the user leaves with Back.
        m_sharedState = isShared ? 1 : 0;
        updateShareViews();
        Intent data = new Intent();
        data.putExtra("category", m_category); // Shared state changed
        setResult(Activity.RESULT_OK, data);
    }

    private void runTaskDeleteCategory(Object... args) {
        // The delete button is hidden for new collections, so this covers only an unexpected call.
        if (m_category == null) return;

        try {
            DialogTask dt = new DialogTask(this);
            dt.setDialog(MyBookDeleteCollectionDialog.class);
            Bundle arguments = new Bundle();
            // The dialog gets the name and the current scope, so it can mention that a public
            // collection is being removed.
            arguments.putString("category", m_category.name);
            arguments.putString("scope", m_category.scope);
            dt.setArguments(arguments);
            int which = dt.execute();
            if (which != DialogInterface.BUTTON_POSITIVE) return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            showLoadingDialog();
            MyBookCollectionsDeleteTask deleteTask = new MyBookCollectionsDeleteTask(this);
            deleteTask.setCollection(m_category.code);
            deleteTask.execute();
            YPBroadcast.myBookChanged(this);
            logClickDelete();
            // No result data: a RESULT_OK with null data tells the caller the collection is gone.
            execUI(13, Activity.RESULT_OK, null);
        } catch (Exception e) {
            showMessageDialog("Uh oh. Minor network issue.", "We couldn't complete your request.");
            e.printStackTrace();
        } finally {
            hideLoadingDialog();
        }
    }

    private void runTaskFinish(Object... args) {
        int resultCode = (Integer) args[0];
        Intent data = (Intent) args[1];
        setResult(resultCode, data);
        finish();
    }

    private void notifyPhotoLoaded(Bitmap preview, boolean existing) {
        synchronized (AddMyBookCategoryActivity.class) {
            // Runs on the background thread that decoded the bitmap, so the same bitmap object
            // goes to each instance; execUI then moves the work to that instance's UI handling.
            if (m_activeActivities == null || m_activeActivities.isEmpty()) return;
            for (AddMyBookCategoryActivity a : m_activeActivities) {
                a.onPhotoLoaded(preview, existing);
            }
        }
    }

    private void onPhotoLoaded(Bitmap preview, boolean existing) {
        execUI(6, preview, existing);
    }

    private void notifyCategoryShared(boolean isShared) {
        synchronized (AddMyBookCategoryActivity.class) {
            if (m_activeActivities == null || m_activeActivities.isEmpty()) return;
            for (AddMyBookCategoryActivity a : m_activeActivities) {
                a.onCategoryShared(isShared);
            }
        }
    }

    private void onCategoryShared(boolean isShared) {
        execUI(11, isShared);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 5: //crop photo
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String srcPath = data.getStringExtra("photo_path");
                    // The crop result may name a different file, so it replaces m_previewFile;
                    // onSaveInstanceState and a later save then use that path.
                    m_previewFile = new File(srcPath);
                    // false marks a newly picked photo, so m_existingPhotoFlag is cleared and the
                    // save button counts it as a change.
                    execBG(5, m_previewFile, false);
                }
                break;
        }
    }

    private String getADMSPageName() {
        // The add and edit screens log under different page names; the same choice picks the page
        // id below.
        return m_category == null ? "add_custom_collection" : "edit_custom_collection";
    }

    private String getYPCSTPageId() {
        return m_category == null ? "735" : "746";
    }

    private void logADMSPageView() {
        String adms = getADMSPageName();
        Bundle adms_data = new Bundle();
        adms_data.putString("pageName", adms);
        Log.admsPageView(this, adms_data);
    }

    private void logYPCSTPageView() {
        String ypcst = getYPCSTPageId();
        String id = UUID.randomUUID().toString();
        // A new request id is set before each page-view request.
        m_ypcst.setRequestId(id);
        m_ypcst.request(ypcst);
    }

    private void logClick(int res, Object... args) {
        String adms = getADMSPageName();
        Bundle adms_data = null;
        // Ids not listed here send nothing to Log.admsClick, which covers most of the clicks
        // passed from onClick.
        switch (res) {
            case R.id.title_bar_button_left:
                m_ypcst.linkClick("409"); // Back button
                break;
            case R.id.menu_save:
                adms_data = new Bundle();
                adms_data.putString("prop6", "410");
                adms_data.putString("eVar6", "410");
                adms_data.putString("prop8", adms);
                adms_data.putString("eVar8", adms);
                m_ypcst.linkClick("410"); // Save
                break;
            case R.id.add_photo_button_container:
                adms_data = new Bundle();
                adms_data.putString("prop6", "1783");
                adms_data.putString("eVar6", "1783");
                adms_data.putString("prop8", adms);
                adms_data.putString("eVar8", adms);
                m_ypcst.linkClick("1783"); // Add photo
                break;
            case R.id.change_photo_button:
                adms_data = new Bundle();
                adms_data.putString("prop6", "372");
                adms_data.putString("eVar6", "372");
                adms_data.putString("prop8", adms);
                adms_data.putString("eVar8", adms);
                m_ypcst.linkClick("372"); // Change photo
                break;
            case R.id.remove_photo_button:
                adms_data = new Bundle();
                adms_data.putString("prop6", "541");
                adms_data.putString("eVar6", "541");
                adms_data.putString("prop8", adms);
                adms_data.putString("eVar8", adms);
                m_ypcst.linkClick("541"); // Remove photo
                break;
        }
        if (adms_data != null) Log.admsClick(this, adms_data);
    }

    private void logClickDescription() {
        String adms = getADMSPageName();
        Bundle adms_data = new Bundle();
        adms_data.putString("prop6", "545");
        adms_data.putString("eVar6", "545");
        adms_data.putString("prop8", adms);
        adms_data.putString("eVar8", adms);
        Log.admsClick(this, adms_data);
        m_ypcst.linkClick("545");
    }

    private void logClickDelete() {
        String adms = getADMSPageName();
        Bundle adms_data = new Bundle();
        adms_data.putString("prop6", "542");
        adms_data.putString("eVar6", "542");
        adms_data.putString("prop8", adms);
        adms_data.putString("eVar8", adms);
        Log.admsClick(this, adms_data);
        m_ypcst.linkClick("542");
    }

    private void logClickShareDialog(boolean ok) {
        String adms = getADMSPageName();
        String ypcst = ok ? "592" : "591";
        Bundle adms_data = new Bundle();
        adms_data.putString("prop6", ypcst);
        adms_data.putString("eVar6", ypcst);
        adms_data.putString("prop8", adms);
        adms_data.putString("eVar8", adms);
        Log.admsClick(this, adms_data);
        m_ypcst.linkClick(ypcst);
    }

    private void logClickUnshareDialog(boolean ok) {
        String adms = getADMSPageName();
        // Only ever called with true in this class.
        String ypcst = ok ? "391" : "";
        Bundle adms_data = new Bundle();
        adms_data.putString("prop6", ypcst);
        adms_data.putString("eVar6", ypcst);
        adms_data.putString("prop8", adms);
        adms_data.putString("eVar8", adms);
        Log.admsClick(this, adms_data);
        m_ypcst.linkClick(ypcst);
    }

    private void logClickShareToggle(boolean share) {
        String adms = getADMSPageName();
        String ypcst = share ? "585" : "586";
        Bundle adms_data = new Bundle();
        adms_data.putString("prop6", ypcst);
        adms_data.putString("eVar6", ypcst);
        adms_data.putString("prop8", adms);
        adms_data.putString("eVar8", adms);
        Log.admsClick(this, adms_data);
        m_ypcst.linkClick(ypcst);
    }

    /**
     * Keeps one field's remaining-character counter up to date and remembers the text it started
     * with, so the save button can tell whether the field was edited.
     */
    private class MyTextWatcher implements TextWatcher {
        private final TextView m_inputText;
        private final TextView m_countText;
        private final int m_maxLength;
        private final String m_initial;

        public MyTextWatcher(TextView inputText, TextView countText, int maxLength, String initial) {
            m_inputText = inputText;
            m_countText = countText;
            m_maxLength = maxLength;
            m_initial = initial;
        }

        public boolean isTextChanged() {
            // An exact comparison, so adding only spaces counts as a change, even though
            // onClickSave trims the text.
            return !m_initial.contentEquals(m_inputText.getText());
        }

        @Override
        public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence cs, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Shows the remaining characters. For example, with a limit of 50 and 12 typed, the
            // counter reads "38/50"; this method never limits the input itself.
            int count = m_maxLength - editable.length();
            m_countText.setText(count + "/" + m_maxLength);
            // Runs on every edit, so Save's color follows the fields as the user types.
            updateSaveButtonState();
        }
    }

    /**
     * Resizes its height to a ratio based on the available width.
     */
    public static class RatioImageView extends ImageView {
        public RatioImageView(Context context) {
            super(context);
        }

        public RatioImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the height spec; the height is width × 10 / 14 in integer math, so a width
            // of 700 gives 500 and a width of 701 also gives 500.
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec); // Force 7:5 ratio
            int parentHeight = parentWidth * 10 / 14;
            setMeasuredDimension(parentWidth, parentHeight);
        }
    }
}
