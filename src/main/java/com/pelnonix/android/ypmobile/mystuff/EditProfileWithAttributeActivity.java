/*
 * Shows a profile form beside a live preview card, checks it, and posts the changes together with
 * a set of yes/no user attributes. The "profile_edit" intent extra picks the mode. Edit mode adds
 * email, street address, city/state, a password section and a dual-action toolbar whose Done
 * starts disabled. Sign-in mode shows a shorter form, fetches attributes from the server and shows
 * legal text. Work is queued by id through execBG and execUI and routed in runTask. Done uploads a
 * newly picked photo first if there is one, then checks the form, updates a changed email, and
 * queues the profile post, after which the screen finishes.
 */
package com.pelnonix.android.ypmobile.mystuff;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPContainerActivity;
import com.pelnonix.android.ypmobile.adapters.MyProfileLocationAdapter;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.BusinessPhoto;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserPTAAttribute;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.enums.FormEditTextType;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.intent.ChangePasswordIntent;
import com.pelnonix.android.ypmobile.intent.EditProfileResultIntent;
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.task.EmailUpdateTask;
import com.pelnonix.android.ypmobile.task.GetUserAttributeTasks;
import com.pelnonix.android.ypmobile.task.PhotoLinkToProfileTask;
import com.pelnonix.android.ypmobile.task.PhotoUploadTask;
import com.pelnonix.android.ypmobile.task.ProfileUpdateShieldTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.util.ClickableTextSpan;
import com.pelnonix.android.ypmobile.util.FormUtils;
import com.pelnonix.android.ypmobile.util.PhotoUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView;
import com.pelnonix.android.ypmobile.view.YPFormAutoCompleteTextView;
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileWithAttributeActivity extends YPContainerActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, FormErrorTextListener {
    /**
     * Task ids passed to execBG and execUI and matched in the runTask switch, so each value must
     * stay distinct.
     */
    private static final int TASK_USER_LOGIN = 0;
    private static final int TASK_GET_USER_ATTRIBUTES = 1;
    private static final int TASK_UI_ADD_USER_ATTRIBUTES = 2;
    private static final int TASK_UPDATE_ERROR = 3;
    private static final int TASK_LAUNCH_ACTIVITY = 4;
    private static final int TASK_UPDATE_PROFILE_EMAIL = 5;
    private static final int TASK_UPLOAD_PROFILE_IMAGE = 6;
    private static final int UI_TASK_UPDATE_PROFILE_IMAGE_LOCAL = 7;
    private static final int TASK_UPDATE_PROFILE_AND_ATTRIBUTES = 8;

    /**
     * Request code for the photo picker; onActivityResult acts only on this code and ignores all
     * others.
     */
    private static final int REQUEST_CODE_PROFILE_ADD_PHOTO = 110;

    /**
     * The activity held as a Context so anonymous classes and the network tasks can use it
     * directly.
     */
    private final Context mContext = this;

    private Toolbar mToolbar;
    private Button mDone;
    private YPFormEditTextView mZipCodeTextView;
    private YPFormEditTextView mFirstNameTextView;
    private YPFormEditTextView mLastNameTextView;
    private YPFormEditTextView mAddressTextView;
    private YPFormAutoCompleteTextView mCityStateTextView;
    /**
     * The card image and the edit-form image always receive the same avatar through the
     * updateProfileImageFrom methods.
     */
    private CircularNetworkImageView mUserProfileImage;
    private CircularNetworkImageView mUserCardProfileImage;
    private RelativeLayout mUserPasswordLayout;
    /**
     * Supplies city/state suggestions to mCityStateTextView; onItemClick copies a chosen item into
     * the field only when the click comes from this adapter.
     */
    private MyProfileLocationAdapter m_locationAdapter;
    private TextView mUserCardFirstName;
    private TextView mUserCardLastName;
    /**
     * Comma-separated list of checked attribute names on the preview card, kept in step by
     * addUserAttributeInCard and removeUserAttributeFromCard.
     */
    private TextView mUserCardAttributesTextView;
    /**
     * True only when the intent carries "profile_edit" as true; it selects the edit features in
     * updateView and gates the Done enabling, discard prompt and email checks.
     */
    private boolean mEditProfile;
    private YPFormEditTextView mUserEmailTextView;
    private User mUser;
    private UserProfile mProfile;
    /**
     * Path of a photo picked on this screen, set in onActivityResult. When non-null in edit mode,
     * performDone uploads it before anything else, and back press and updateUserProfile report
     * RESULT_OK.
     */
    private String mLocalImagePath;
    /**
     * Set by any text change, checkbox change or picked photo in edit mode. It decides whether
     * Cancel or Back shows the discard prompt and whether a profile post follows a photo upload.
     */
    private boolean mProfileEditedByUser;

    private ImageLoader mNetworkImageLoader;
    private CircularNetworkImageView mEditImageView;
    private TableLayout mUserAttributesView;
    /**
     * Attributes as loaded; the checkboxes are built from this list and their tags point to its
     * objects.
     */
    private List<UserPTAAttribute> initialAttributes = new ArrayList<UserPTAAttribute>();
    /**
     * Attributes sent with the update request; onCheckedChanged swaps each entry for the tagged
     * object of the box the user toggled.
     */
    private List<UserPTAAttribute> updatedAttributes = new ArrayList<UserPTAAttribute>();
    private ScrollView mScrollView;
    private TextView mFormErrorTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yp_my_profile_edit_v2);

        mNetworkImageLoader = VolleyRequestQueue.getInstance(mContext).getImageLoader();
        // Defaults to false, so a launch without the extra gives the sign-in form.
        mEditProfile = getIntent().getBooleanExtra("profile_edit", false);

        mUser = Data.appSession().getUser();
        mUserCardAttributesTextView = (TextView) findViewById(R.id.profile_user_card_attributes);
        mUserAttributesView = (TableLayout) findViewById(R.id.edit_profile_header_user_attributes_checkboxes);
        mDone = (Button) findViewById(R.id.edit_profile_header_done);
        m_locationAdapter = new MyProfileLocationAdapter(this);
        // Without a signed-in user the view is built only after runTaskUserLogin returns one;
        // otherwise it is built right away.
        if (mUser == null || !mUser.isSignedInToYP()) {
            execBG(TASK_USER_LOGIN);
        } else {
            updateView();
        }

        // Edit mode starts with Done disabled and nothing marked as edited; onFormTextChanged,
        // onCheckedChanged and a picked photo turn Done on.
        if (mEditProfile) {
            setDualToolBarItemsVisibility();
            mDone.setEnabled(false);
            setDualActionToolBarItemEnabled(R.id.menu_item_dual_screen_done, false); // disable DONE action until any changes to the form
            mProfileEditedByUser = false;
        }
        logPageView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The toolbar is fetched again on each resume before it is titled or tagged for the
        // current mode.
        mToolbar = getActionBarToolbar();
        enableToolbarBackButton();

        // Edit mode logs the edit page and shows the cancel/title/done items again; sign-in mode
        // sets the sign-in title and tags the toolbar with the Done item.
        if (mEditProfile) {
            LocalyticsLogging.getInstance().eventPageView(getString(R.string.localytics_edit_profile));
            mToolbar.setTag(R.id.log_screen, ToolbarLogScreen.PROFILE_EDIT);
            setDualToolBarItemsVisibility();
        } else {
            mToolbar.setTitle(getString(R.string.title_activity_my_profile_sign_in));
            mToolbar.setTag(ToolbarMenuItem.MENU_ITEM_DONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The standard menu Done follows the same path as the header button and the dual
            // toolbar Done.
            case R.id.menu_item_done:
                performDone();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        // The header Done button and the dual toolbar Done share performDone.
        if (view.getId() == R.id.edit_profile_header_done || view.getId() == R.id.menu_item_dual_screen_done) {
            performDone();
        } else if (view.getId() == R.id.profile_page_edit_photo) {
            runTaskAddPhoto();
        } else if (view.getId() == R.id.profile_user_password_layout || view.getId() == R.id.profile_user_password
                || view.getId() == R.id.reset_password_text) {
            showPasswordChange();
        } else if (view.getId() == R.id.menu_item_dual_screen_cancel) {
            // if User add/edit profile and press back without updating
            // then show alert popup
            if (mEditProfile && mProfileEditedByUser) {
                alertUser();
            } else {
                finish();
            }
        }
    }

    /**
     * Keep Editing only closes the dialog. Discard Changes closes it and finishes the activity
     * without saving, keeping whatever result was already set.
     */
    private void alertUser() {
        AlertDialog.Builder DiscardCommentDialog = new AlertDialog.Builder(this);
        DiscardCommentDialog.setMessage("Your unsaved changes will be lost");

        DiscardCommentDialog.setCancelable(true);

        DiscardCommentDialog.setPositiveButton("KEEP EDITING",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        DiscardCommentDialog.setNegativeButton("DISCARD CHANGES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog alertDialog = DiscardCommentDialog.create();
        alertDialog.show();
    }

    private void setDualToolBarItemsVisibility() { //Sets up dual action screen menu
        Resources resources = getResources();
        showDualActionToolBarItem(R.id.menu_item_dual_screen_cancel, resources.getString(android.R.string.cancel), this);
        showDualActionToolBarItem(R.id.menu_item_dual_screen_title, resources.getString(R.string.yp_my_profile_edit_title), this);
        showDualActionToolBarItem(R.id.menu_item_dual_screen_done, resources.getString(R.string.yp_done), this);
        showToolbarDefaultItems(false);
    }

    /**
     * Binds the form views, registers this activity as their listener and fills them from
     * mUser.profile. mUser must be non-null here, which holds on both call paths: onCreate with a
     * signed-in user and runTaskUserLogin after a user is returned.
     */
    private void updateView() {
        mProfile = mUser.profile;
        mDone = (Button) findViewById(R.id.edit_profile_header_done);
        mDone.setOnClickListener(this);
        mScrollView = (ScrollView) findViewById(R.id.edit_profile_scroll_view);
        mFormErrorTextView = (TextView) findViewById(R.id.edit_profile_error_message);
        mFirstNameTextView = (YPFormEditTextView) findViewById(R.id.edit_profile_header_user_first_name);
        mFirstNameTextView.setFormErrorTextListener(this);
        mLastNameTextView = (YPFormEditTextView) findViewById(R.id.edit_profile_header_user_last_name);
        mLastNameTextView.setFormErrorTextListener(this);
        mUserCardFirstName = (TextView) findViewById(R.id.profile_user_card_first_name);
        mUserCardLastName = (TextView) findViewById(R.id.profile_user_card_last_name);
        mZipCodeTextView = (YPFormEditTextView) findViewById(R.id.edit_profile_header_zip_code);
        // Zip is numeric and capped at 5 characters, matching the length-5 rule in isFormError and
        // runTaskUpdateError.
        mZipCodeTextView.setTextInputType(InputType.TYPE_CLASS_NUMBER);
        mZipCodeTextView.setTextMaxCharacters(5);
        mZipCodeTextView.setFormErrorTextListener(this);
        mAddressTextView = (YPFormEditTextView) findViewById(R.id.edit_profile_header_street_address);
        mCityStateTextView = (YPFormAutoCompleteTextView) findViewById(R.id.edit_profile_header_city_state);
        mCityStateTextView.setFormErrorTextListener(this);
        mCityStateTextView.setOnItemClickListener(this);
        mCityStateTextView.setAdapter(m_locationAdapter);
        mUserPasswordLayout = (RelativeLayout) findViewById(R.id.profile_user_password_layout);
        mUserPasswordLayout.setOnClickListener(this);
        mUserEmailTextView = (YPFormEditTextView) findViewById(R.id.profile_edit_user_email);
        mUserEmailTextView.setTextInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mUserEmailTextView.setFormErrorTextListener(this);

        mFirstNameTextView.setText(mProfile.firstName);
        mLastNameTextView.setText(mProfile.lastName);
        // An empty saved zip leaves the field as the layout set it.
        if (!TextUtils.isEmpty(mProfile.zip)) {
            mZipCodeTextView.setText(mProfile.zip);
        }

        mUserCardProfileImage = (CircularNetworkImageView) findViewById(R.id.profile_user_card_image);
        mEditImageView = (CircularNetworkImageView) findViewById(R.id.edit_profile_header_edit_photo);
        mEditImageView.setBackgroundColor(getResources().getColor(R.color.profile_edit_background));
        mEditImageView.setLocalDrawableResource(R.drawable.bg_yp_edit_photo_icon);

        mUserProfileImage = (CircularNetworkImageView) findViewById(R.id.profile_page_edit_photo);
        mUserProfileImage.setOnClickListener(this);
        updateUserProfileImage();



        TextView cityTextView = (TextView) findViewById(R.id.profile_user_card_location);
        // Hidden only when city and state are both empty. Otherwise they are joined with a comma
        // and no space, as in "Austin,TX", the form that updateUserProfileExceptAvatar splits back
        // into city and state.
        if (TextUtils.isEmpty(mProfile.city) && TextUtils.isEmpty(mProfile.state)) {
            cityTextView.setVisibility(View.GONE);
        } else {
            String lDisplayText = mProfile.city + "," + mProfile.state;
            cityTextView.setText(lDisplayText);
            mCityStateTextView.setText(lDisplayText);
        }

        // Edit mode copies the saved attributes from the profile, while sign-in mode fetches them
        // from the server in the background task.
        if (mEditProfile) {
            showEditProfileFeatures();

            /** Initialize user attributes list */
            if (mProfile.ptaAttributes != null && mProfile.ptaAttributes.size() > 0) {
                List<UserPTAAttribute> ptaAttributes = mProfile.ptaAttributes;
                try {
                    for (UserPTAAttribute attribute : ptaAttributes) {
                        initialAttributes.add(attribute.clone());
                        updatedAttributes.add(attribute.clone());
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                // Checkboxes are built only when the profile has at least one attribute.
                execUI(TASK_UI_ADD_USER_ATTRIBUTES);
            }
        } else {
            // In sign-in mode zip is the last field, so its keyboard action is Done.
            mZipCodeTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            updateLegalInfo();
            execBG(TASK_GET_USER_ATTRIBUTES);
        }

    }

    /**
     * Shows the edit-only fields, fills email and street address when they are saved, and shows
     * the password section only for users who are not signed in through isSignedInToFB or
     * isSignedInToGoogle.
     */
    private void showEditProfileFeatures() {
        TextView passwordTitle = (TextView) findViewById(R.id.profile_user_password_title);
        EditText passwordEditTextView = (EditText) findViewById(R.id.profile_user_password);
        TextView passwordChangeText = (TextView) findViewById(R.id.reset_password_text);

        mAddressTextView.setVisibility(View.VISIBLE);
        mAddressTextView.setFormErrorTextListener(this);
        mCityStateTextView.setVisibility(View.VISIBLE);

        mUserEmailTextView.setVisibility(View.VISIBLE);
        if (mProfile.email != null) {
            mUserEmailTextView.setText(mProfile.email);
        }

        // Social sign-in users get no password section. All other users get it, plus the click
        // listeners on the field and the reset text that lead to showPasswordChange.
        if (mUser.isSignedInToFB(this)
                || mUser.isSignedInToGoogle(this)) {
            mUserPasswordLayout.setVisibility(View.GONE);
            passwordTitle.setVisibility(View.GONE);
        } else {
            mUserPasswordLayout.setVisibility(View.VISIBLE);
            passwordTitle.setVisibility(View.VISIBLE);
            passwordEditTextView.setOnClickListener(this);
            passwordChangeText.setOnClickListener(this);
        }

        final String streetAddress = mProfile.streetAddress;
        if (!TextUtils.isEmpty(streetAddress)) {
            mAddressTextView.setText(streetAddress);
        }
        mDone.setText(getResources().getString(R.string.yp_done));
    }

    /**
     * Avatar order: a URL first, then an in-memory bitmap, then a default icon and background
     * chosen by PhotoUtil from userId. Both image views always get the same result.
     */
    private void updateUserProfileImage() {
        if (mProfile.avatarUrl != null) {
            updateProfileImageFromUrl(mProfile.avatarUrl);
        } else if (mProfile.avatarImage != null) {
            updateProfileImageFromBitmap(mProfile.avatarImage);
        } else {
            // No avatar URL and no image. Use default.
            int profileBackgroundColor = PhotoUtil.getAvatarBackgroundColor(mContext, mProfile.userId);
            int profileAvatar = PhotoUtil.getAvatarIcon(mContext, mProfile.userId);
            mUserCardProfileImage.setBackgroundColor(getResources().getColor(profileBackgroundColor));
            mUserCardProfileImage.setLocalDrawableResource(profileAvatar);

            mUserProfileImage.setBackgroundColor(getResources().getColor(profileBackgroundColor));
            mUserProfileImage.setLocalDrawableResource(profileAvatar);
        }
    }

    /**
     * Both views load the URL through the shared Volley ImageLoader.
     */
    private void updateProfileImageFromUrl(String url) {
        mUserCardProfileImage.setImageUrl(url, mNetworkImageLoader);
        mUserProfileImage.setImageUrl(url, mNetworkImageLoader);
    }

    // execUI - UI_TASK_UPDATE_PROFILE_IMAGE_LOCAL
    private void updateProfileImageFromLocalPath(String path) {
        // A missing file leaves the current images as they are; an existing one is decoded and
        // shown in both views.
        File imgFile = new File(path);
        if (imgFile.exists()) {
            Bitmap profileBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            updateProfileImageFromBitmap(profileBitmap);
        }
    }


    private void updateProfileImageFromBitmap(Bitmap profileBitmap) {
        mUserCardProfileImage.setImageBitmap(profileBitmap);
        mUserProfileImage.setImageBitmap(profileBitmap);

    }

    /**
     * Only the sign-in form shows the legal text; LinkMovementMethod is what makes the clickable
     * span respond to taps.
     */
    private void updateLegalInfo() {
        TextView legalTextView = (TextView) findViewById(R.id.profile_page_legal);
        legalTextView.setVisibility(View.VISIBLE);
        legalTextView.setText(getLegalInfo(this));
        legalTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Formats linkText into baseText, then makes the linkText part clickable. The span runs from
     * indexOf(linkText) to that index plus its length: a link starting at 30 with length 20 covers
     * 30 to 50. The formatted text must contain linkText, or the span start would be -1.
     */
    public SpannableStringBuilder getLegalInfo(final Context context) {
        String baseText = context.getResources().getString(R.string.yp_my_profile_terms_with_yp);
        String linkText = context.getResources().getString(R.string.yp_general_yp_terms_yp_privacy_policy);
        final String finalLegalText = String.format(baseText, linkText);

        int linkColor = context.getResources().getColor(R.color.yp_my_profile_legal_link_text_color);
        SpannableStringBuilder sb = new SpannableStringBuilder(finalLegalText);

        sb.setSpan(new ClickableTextSpan(linkColor) {
            @Override
            public void onClick(View widget) {
                // A tap opens the terms page in an in-app WebView. The URL is the debug-settings
                // web base URL plus a string resource looked up by id, with zoom controls off.
                final String environmentUrl = Data.debugSettings().ypWebUrl().get();
                String termsUrl = environmentUrl + context.getResources().getString(2131231230);

                final WebViewIntent intent = new WebViewIntent(context);
                intent.setTitle(context.getString(R.string.yp_my_profile_settings_terms_conditions));
                intent.setUrl(termsUrl);
                intent.setUrlInternal(true);
                intent.enableZoomControls(false);
                context.startActivity(intent);
            }
        }, finalLegalText.indexOf(linkText), finalLegalText.indexOf(linkText) + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Lays out the attributes two per TableRow, in initialAttributes order, each column weighted
     * 1. With five attributes, rows (1,2) and (3,4) are added in the loop. The fifth stays in a
     * row that is never added, so the odd-count branch adds a fresh row with a new checkbox for
     * it.
     */
    private void addUserAtttributesCheckBoxes() {
        TextView attributesTitle = (TextView) findViewById(R.id.edit_profile_header_user_attributes_title);
        attributesTitle.setVisibility(View.VISIBLE);
        mUserAttributesView.setVisibility(View.VISIBLE);

        // Rows use zero height with weight 1, so the table shares its height evenly among the
        // rows.
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                0, 1.0f);

        TableRow.LayoutParams leftColumnParams = new TableRow.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        leftColumnParams.topMargin = 20;
        leftColumnParams.rightMargin = 12;

        TableRow.LayoutParams rightColumnParams = new TableRow.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        rightColumnParams.topMargin = 20;
        rightColumnParams.leftMargin = 12;

        TableRow.LayoutParams emptyViewParams = new TableRow.LayoutParams(
                0, 5, 0.2f);

        View emptyView = new View(this);
        emptyView.setLayoutParams(emptyViewParams);

        TableRow currentRow = new TableRow(this);
        // toArray fills and returns the pre-sized array, so ptaAttributesArray1 is the same array
        // object.
        UserPTAAttribute[] ptaAttributesArray = new UserPTAAttribute[initialAttributes.size()];
        UserPTAAttribute[] ptaAttributesArray1 = initialAttributes.toArray(ptaAttributesArray);

        for (UserPTAAttribute attribute : ptaAttributesArray1) {
            if (currentRow.getChildCount() == 0) {
                currentRow.addView(getCheckBox(attribute, leftColumnParams));
            } else if (currentRow.getChildCount() == 1) {
                currentRow.addView(getCheckBox(attribute, rightColumnParams));
            }

            if (currentRow.getChildCount() > 1) {
                mUserAttributesView.addView(currentRow, rowParams);
                currentRow = new TableRow(this);
            }
        }

        // Covers the single leftover item that the loop never places when the count is odd.
        if (ptaAttributesArray1.length % 2 == 1) {
            TableRow currentRow1 = new TableRow(this);
            leftColumnParams.span = 1;
            currentRow1.addView(getCheckBox(ptaAttributesArray1[ptaAttributesArray1.length - 1], leftColumnParams));
            mUserAttributesView.addView(currentRow1, rowParams);
        }

        // setChecked in getCheckBox fires onCheckedChanged for every saved checked attribute,
        // which turns Done on. This resets Done and the edited flag so that loading the saved
        // state does not count as an edit.
        if (mEditProfile) {
            mDone.setEnabled(false);
            setDualActionToolBarItemEnabled(R.id.menu_item_dual_screen_done, false);  // disable DONE action until any changes to the form
            mProfileEditedByUser = false;
        }

    }

    /**
     * Builds a checkbox styled as a toggle button. The transparent button drawable leaves only the
     * background and centered text, and the tag is the attribute object itself, which
     * onCheckedChanged changes.
     */
    private CheckBox getCheckBox(UserPTAAttribute attribute, TableRow.LayoutParams checkBoxParams) {
        CheckBox checkBox = new CheckBox(this);
        Drawable drawable;

        // The getDrawable overload that takes a theme exists from API 21; older releases use the
        // overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(R.drawable.bg_yp_picker_check_box, getTheme());
        } else {
            drawable = getResources().getDrawable(R.drawable.bg_yp_picker_check_box);
        }


        checkBox.setBackground(drawable);
        checkBox.setOnCheckedChangeListener(this);
        checkBox.setTag(attribute);
        checkBox.setText(attribute.name);
        checkBox.setTextColor(getResources().getColorStateList(R.color.text_color_primary));
        checkBox.setTextSize(16);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setButtonDrawable(android.R.color.transparent);
        checkBox.setPadding(10, 20, 10, 20);
        // The listener is set before setChecked, so a checked attribute fires onCheckedChanged as
        // it is built and its name is added to the card.
        checkBox.setChecked(attribute.isChecked);
        checkBox.setLayoutParams(checkBoxParams);

        return checkBox;
    }

    /**
     * Appends a name to the card list unless the text already contains it. contains is a substring
     * test, so a name found inside a longer one is skipped. Examples: "" plus A gives "A", "A"
     * plus B gives "A, B", and "A," plus B gives "A, B".
     */
    private void addUserAttributeInCard(String attribute) {
        String userAttributesText = mUserCardAttributesTextView.getText().toString();
        String tempString = null;
        if (!userAttributesText.contains(attribute)) {

            if (TextUtils.isEmpty(userAttributesText)) {
                tempString = attribute;
            } else if (userAttributesText.endsWith(",")) {
                tempString = userAttributesText + " " + attribute;
            } else {
                tempString = userAttributesText + ", " + attribute;
            }

            mUserCardAttributesTextView.setText(tempString);
        }
    }

    /**
     * Removes ", name" if present, otherwise the bare name, then drops one leading comma and
     * trims. "A, B, C" minus B gives "A, C". Minus A, it first becomes ", B, C", then " B, C", and
     * finally "B, C".
     */
    private void removeUserAttributeFromCard(String attribute) {
        String userAttributesText = mUserCardAttributesTextView.getText().toString();
        if (!TextUtils.isEmpty(userAttributesText)) {
            if (userAttributesText.contains(", " + attribute)) {
                userAttributesText = userAttributesText.replace(", " + attribute, "");
            } else {
                userAttributesText = userAttributesText.replace(attribute, "");
            }
            if (userAttributesText.startsWith(",")) {
                userAttributesText = userAttributesText.replaceFirst(",", "");
            }
            mUserCardAttributesTextView.setText(userAttributesText.trim());
        }
    }

    /**
     * The card shows the full first name and the last initial with a period, so "Smith" shows as
     * "S.". An empty last name clears that part.
     */
    private void updateCardName() {
        String lUserFirstName = mFirstNameTextView.getText();
        String lUserLastName = mLastNameTextView.getText();

        if (lUserFirstName != null) {
            mUserCardFirstName.setText(lUserFirstName);
        }

        if (lUserLastName != null && !TextUtils.isEmpty(lUserLastName)) {
            String lastName = lUserLastName.charAt(0) + ".";
            mUserCardLastName.setText(lastName);
        } else {
            mUserCardLastName.setText("");
        }
    }

    /**
     * The card location follows the city/state text and is hidden when the text is empty;
     * onFormTextChanged calls this only while that field has focus.
     */
    private void updateLocation() {
        String location = mCityStateTextView.getText();
        TextView cityTextView = (TextView) findViewById(R.id.profile_user_card_location);
        if (!TextUtils.isEmpty(location)) {
            cityTextView.setVisibility(View.VISIBLE);
            cityTextView.setText(location);
        } else {
            cityTextView.setVisibility(View.GONE);
        }
    }

    private void showPasswordChange() {
        ChangePasswordIntent intent = new ChangePasswordIntent(this);
        intent.setUserProfile(mProfile);
        startActivity(intent);
    }

    /**
     * The result is set before the prompt so it still stands if the user discards and the dialog
     * finishes the activity. It is OK only when a photo was picked in edit mode.
     */
    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(mLocalImagePath) && mEditProfile) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }

        // if User add/edit profile and press back without updating
        // then show alert popup
        if (mEditProfile && mProfileEditedByUser) {
            alertUser();
        } else {
            super.onBackPressed();
            finish();

        }
    }

    /**
     * The picker returns the path under "photo_path". Storing it makes performDone upload it, and
     * in edit mode a new photo counts as an edit that turns Done on.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PROFILE_ADD_PHOTO:
                if (resultCode == RESULT_OK && data != null) {
                    mLocalImagePath = data.getStringExtra("photo_path");
                    execUI(UI_TASK_UPDATE_PROFILE_IMAGE_LOCAL, mLocalImagePath);

                    if (mEditProfile) {
                        mDone.setEnabled(true);
                        setDualActionToolBarItemEnabled(R.id.menu_item_dual_screen_done, true);
                        mProfileEditedByUser = true;
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void runTask(int id, Object... args) {
        try {
            switch (id) {
                case TASK_USER_LOGIN:
                    runTaskUserLogin();
                    break;
                case TASK_GET_USER_ATTRIBUTES:
                    runTaskGetUserAttributes();
                    break;
                case TASK_UI_ADD_USER_ATTRIBUTES:
                    addUserAtttributesCheckBoxes();
                    break;
                case TASK_UPDATE_ERROR:
                    runTaskUpdateError();
                    break;
                case TASK_LAUNCH_ACTIVITY:
                    launchActivity(args);
                    break;
                case TASK_UPDATE_PROFILE_EMAIL:
                    runTaskUpdateEmail(args);
                    break;
                case TASK_UPLOAD_PROFILE_IMAGE:
                    runTaskUploadPhoto(args);
                    break;
                case UI_TASK_UPDATE_PROFILE_IMAGE_LOCAL:
                    updateProfileImageFromLocalPath((String) args[0]);
                    break;
                case TASK_UPDATE_PROFILE_AND_ATTRIBUTES:
                    runTaskUpdateUser(args);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * args must be (UserProfile, List<UserPTAAttribute>, Boolean) in that order, as queued by
     * updateUserProfile. The session profile is updated only after the request succeeds. Null
     * fields are sent as empty strings. Email and display
     * name are stored locally but are not among the posted parameters.
     */
    private void runTaskUpdateUser(Object... args) {
        // args must be exactly (UserProfile, List, Boolean). These locals shadow the fields of the
        // same names for the rest of the method.
        UserProfile lUserProfile = (UserProfile) args[0];
        List<UserPTAAttribute> updatedAttributes = (List<UserPTAAttribute>) args[1];
        boolean mEditProfile = (Boolean) args[2];

        // Reads the session user rather than mUser. When no signed-in user is found, no request is
        // sent and the method falls through to finish.
        User user = Data.appSession().getUser();
        if (user != null && user.isSignedInToYP()) {


            final ProfileUpdateShieldTask task = new ProfileUpdateShieldTask(mContext);
            task.setAccessToken(user.accessToken);


            String lFirstName = lUserProfile.firstName;
            String lLastName = lUserProfile.lastName;
            String lZipCode = lUserProfile.zip;
            String lStreetAddress = lUserProfile.streetAddress;
            String lCity = lUserProfile.city;
            String lState = lUserProfile.state;
            String email = lUserProfile.email;

            // Every address and name key is always posted, so a cleared field is sent as an empty
            // string, not left out.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("user[first_name]", lFirstName != null ? lFirstName : "");
            params.put("user[last_name]", lLastName != null ? lLastName : "");
            params.put("address[zip_code]", lZipCode != null ? lZipCode : "");
            params.put("address[street_address]", lStreetAddress != null ? lStreetAddress : "");
            params.put("address[city]", lCity != null ? lCity : "");
            params.put("address[state]", lState != null ? lState : "");


            // Each attribute adds the key user[user_attributes][name] with "true" or "false". A
            // checked "Volunteer" gives user[user_attributes][Volunteer] = "true". Two attributes
            // with the same name end up as one key, and the later entry wins.
            if(updatedAttributes != null && updatedAttributes.size() > 0) {
                for (int i = 0; i < updatedAttributes.size(); i++) {
                    String nameTmpl = "user[user_attributes][%s]"; // attribute name template
                    String attrKey = String.format(nameTmpl, updatedAttributes.get(i).name);
                    params.put(attrKey, String.valueOf(updatedAttributes.get(i).isChecked)); // boolean attribute value
                }
            }

            task.setPostParams(params);


            try {
                // execute runs the request within this call. Any exception skips the session
                // update and finish, shows the network message and leaves the screen open.
                task.execute();
                // just update user object on success
                user.profile.firstName = lFirstName;
                user.profile.lastName = lLastName;
                user.profile.zip = lZipCode;
                user.profile.city = lCity;
                user.profile.state = lState;
                user.profile.streetAddress = lStreetAddress;
                user.profile.email = email;
                user.profile.displayName = lUserProfile.displayName;
                // An empty or null attribute list keeps the attributes already stored on the
                // session profile.
                if (updatedAttributes != null && updatedAttributes.size() > 0) {
                    user.profile.ptaAttributes = updatedAttributes;
                }
                user.update();
            } catch (Exception e) {
                e.printStackTrace();
                showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. " +
                        "Please try again.");
                return;
            }
        }

        // The screen closes after a successful update, or when the update was skipped because no
        // user is signed in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                finish();
            }
        });
    }

    /**
     * Sends the old and new email. On success it copies the email the server returns into the
     * profile and continues through updateUserProfile, which queues the profile post. On failure
     * only a message is shown. The new email is read from the field at run time, not from args.
     */
    private void runTaskUpdateEmail(Object... args) {

        final UserProfile userProfile = (UserProfile) args[0];
        String lEmail = mUserEmailTextView.getText();

        if (mUser != null && mUser.isSignedInToYP()) {

            // call update API
            final EmailUpdateTask task = new EmailUpdateTask(this);
            task.setAccessToken(mUser.accessToken);

            String oldEmail = getOldEmail();
            lEmail = lEmail != null ? lEmail : "";

            task.setPostParams(oldEmail, lEmail);
            // The loading dialog is hidden on both the success path and the failure path.
            showLoadingDialog("Updating");
            try {

                final UserProfile updatedEmailProfile = task.execute();
                userProfile.email = updatedEmailProfile.email;
                updateUserProfile(userProfile);
                hideLoadingDialog();
            } catch (Exception e) {
                e.printStackTrace();
                hideLoadingDialog();
                showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. " +
                        "Please try again.");
            }

        }
    }

    private String getOldEmail() {
       return !TextUtils.isEmpty(mUser.profile.email) ? mUser.profile.email
                : !TextUtils.isEmpty(mUser.profile.autoGeneratedEmail) ? mUser.profile.autoGeneratedEmail : "";
    }

    /**
     * args[0] is the Intent and args[1] an optional request code. A missing or negative code means
     * startActivity, with no result expected.
     */
    private void launchActivity(Object... args) {
        final Intent intent = (Intent) args[0];
        int requestCode = -1;
        if (args.length > 1)
            requestCode = (Integer) args[1];

        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    // launch custom photo picker activity
    protected void runTaskAddPhoto() {
        // Configures the picker for a cropped profile picture; the chosen path comes back in
        // onActivityResult under REQUEST_CODE_PROFILE_ADD_PHOTO.
        PhotoPickerIntent intent = new PhotoPickerIntent(this, false);
        intent.skipVerify(true);
        intent.setIsProfilePicture(true);
        intent.cropImage(true);
        startActivityForResult(intent, REQUEST_CODE_PROFILE_ADD_PHOTO);
    }

    /**
     * Sign-in mode only. Reads the "new_user_attributes" array, each item holding attribute_name
     * and attribute_state. Here the same object goes into both lists, so a checkbox change shows
     * in both at once.
     */
    private void runTaskGetUserAttributes(Object... args) {
        GetUserAttributeTasks task = new GetUserAttributeTasks(this);
        try {
            showLoadingDialog();
            task.setAccessToken(mUser.accessToken);
            try {
                JSONObject obj = task.execute();
                JSONArray userAttributes = obj.optJSONArray("new_user_attributes");
                // When the response has no such array, optJSONArray gives null. The exception from
                // length() then reaches the general catch, which shows a message only when the
                // network is off.
                for (int i = 0; i < userAttributes.length(); i++) {

                    JSONObject attribute = userAttributes.getJSONObject(i);
                    UserPTAAttribute ptaAttribute = new UserPTAAttribute();
                    ptaAttribute.name = attribute.getString("attribute_name");
                    ptaAttribute.isChecked = attribute.getBoolean("attribute_state");
                    initialAttributes.add(ptaAttribute);
                    updatedAttributes.add(ptaAttribute);

                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        } catch (HttpTaskResponseException he) {
            hideLoadingDialog();
            try {
                JSONObject responseObject = new JSONObject(he.getError());
                JSONObject messageObject = responseObject.getJSONObject("message");
                JSONArray errorsObjs = messageObject.getJSONArray("Errors");
                String messageToShow = errorsObjs.getString(0);
                showMessageDialog(messageToShow);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            he.printStackTrace();
        } catch (Exception e) {
            hideLoadingDialog();
            if (!AppUtil.isNetworkEnabled(this)) {
                showMessageDialog("Uh oh. Minor network issue. We couldn't complete your request. " +
                        "Please try again.");
            }
            e.printStackTrace();
        }
        // Runs after every path, so attributes parsed before a failure still get their checkboxes.
        hideLoadingDialog();
        if (initialAttributes != null && initialAttributes.size() > 0) {
            execUI(TASK_UI_ADD_USER_ATTRIBUTES);
        }
    }

    /**
     * Fetches the signed-in user. On success the view is built through runOnUiThread, and any
     * error while building it is only printed.
     */
    private void runTaskUserLogin() {
        JoinLandingActivityTask task = new JoinLandingActivityTask(this);
        try {
            mUser = task.execute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Close the screen if no signed-in user was returned
        if (mUser == null || !mUser.isSignedInToYP()) {
            finish();
        }
    }

    // Task - form error
    public void runTaskUpdateError() {

        // Chooses the base message by mode, flags each failing field, and lists the field names
        // through FormUtils.appendError. It then adds a period and lets replaceLastCommaWithAnd
        // turn the last comma into "and" according to the error count.
        String baseErrorString = getResources().getString(R.string.yp_edit_profile_missing_fields);
        if (!mEditProfile) {
            baseErrorString = getResources().getString(R.string.yp_my_profile_sign_in_missing_fields);
        }

        String lFirstName = mFirstNameTextView.getText();
        String lLastName = mLastNameTextView.getText();
        String lZipCode = mZipCodeTextView.getText();

        mFormErrorTextView.setVisibility(View.VISIBLE);
        int count = 0;
        StringBuilder errorBuilder = new StringBuilder();

        if (TextUtils.isEmpty(lFirstName)) {
            mFirstNameTextView.showDefaultError(true);
            errorBuilder = FormUtils.appendError(errorBuilder, FormEditTextType.FIRST_NAME.getName());
            count++;

        }

        if (TextUtils.isEmpty(lLastName)) {
            mLastNameTextView.showDefaultError(true);
            errorBuilder = FormUtils.appendError(errorBuilder, FormEditTextType.LAST_NAME.getName());
            count++;
        }

        // Null zip passes, but any trimmed text shorter than 5 fails, including an empty one. "123
        // " trims to "123", length 3, so it fails.
        if (lZipCode != null && lZipCode.trim().length() < 5) {
            mZipCodeTextView.showDefaultError(true);
            errorBuilder = FormUtils.appendError(errorBuilder, FormEditTextType.ZIP_CODE.getName());
            count++;
        }

        if (mUserEmailTextView.getVisibility() == View.VISIBLE) {
            String lEmail = mUserEmailTextView.getText();
            if (TextUtils.isEmpty(lEmail) || !UIUtil.isEMailValid(lEmail)) {
                mUserEmailTextView.showDefaultError(true);
                errorBuilder = FormUtils.appendError(errorBuilder, FormEditTextType.EMAIL.getName());
                count++;
            }
        }

        errorBuilder.append(".");
        baseErrorString = baseErrorString + errorBuilder.toString();

        baseErrorString = FormUtils.replaceLastCommaWithAnd(baseErrorString, count);

        mFormErrorTextView.setText(baseErrorString);
        // Scrolls to the top so the error message at the head of the form is in view.
        mScrollView.fullScroll(View.FOCUS_UP);
    }


    /**
     * Applies the same rules as runTaskUpdateError without touching the UI, so the two must change
     * together. Done would otherwise show errors that runTaskUpdateError never flags, or the
     * reverse. The email is checked only when visible and in edit mode.
     */
    private boolean isFormError() {
        boolean error = false;
        String lFirstName = mFirstNameTextView.getText();
        String lLastName = mLastNameTextView.getText();
        String lZipCode = mZipCodeTextView.getText();

        if (TextUtils.isEmpty(lFirstName) || TextUtils.isEmpty(lLastName) ||
                (lZipCode != null && lZipCode.trim().length() < 5)) {
            error = true;
        }

        if (mUserEmailTextView.getVisibility() == View.VISIBLE && mEditProfile) {
            String lEmail = mUserEmailTextView.getText();
            if (TextUtils.isEmpty(lEmail) || !UIUtil.isEMailValid(lEmail)) {
                error = true;
            }
        }

        return error;
    }

    private void performDone() {
        // In edit mode a new photo goes first. runTaskUploadPhoto calls
        // updateUserProfileExceptAvatar afterwards when mProfileEditedByUser is set.
        if (mEditProfile && mLocalImagePath != null) {
            // Upload image first, upload user profile after successfully upload avatar
            execBG(TASK_UPLOAD_PROFILE_IMAGE, mLocalImagePath);
        } else {
            // update UserProfile
            updateUserProfileExceptAvatar();
        }
    }

    /**
     * Edit mode builds a new UserProfile, so any field not set here keeps its UserProfile default.
     * Sign-in mode writes straight into mUser.profile before the form is checked.
     */
    private void updateUserProfileExceptAvatar() {
        final UserProfile lUserProfile;
        String lEmail = null;
        if (mEditProfile) {
            lUserProfile = new UserProfile();
            lEmail = mUserEmailTextView.getText();
            lUserProfile.email = lEmail;
            String address = mAddressTextView.getText();
            lUserProfile.streetAddress = address;
            String location = mCityStateTextView.getText();
            if (!TextUtils.isEmpty(location)) {
                // Splits the "city,state" text on commas and trims the state. "Austin,TX" gives city
                // "Austin" and state "TX". "Austin, TX" also gives state "TX".
                // "Austin," splits to one part, so only the city is set. "A,B,C" has three parts,
                // so the city is "A" and no state is set.
                if (location.contains(",") && !location.equals(",")) {
                    String[] cityState = location.split(",");
                    if (cityState.length == 2) {
                        lUserProfile.state = cityState[cityState.length - 1].trim();
                    }
                    lUserProfile.city = cityState[0];
                } else {
                    // No state part; store the whole text as the city
                    lUserProfile.city = location;
                }
            }
        } else {
            lUserProfile = mUser.profile;
        }

        lUserProfile.firstName = mFirstNameTextView.getText();
        lUserProfile.lastName = mLastNameTextView.getText();
        lUserProfile.zip = mZipCodeTextView.getText();
        // The display name is taken from the card, first name plus last initial, as in "Jane S.".
        lUserProfile.displayName = mUserCardFirstName.getText() + " " + mUserCardLastName.getText();

        // hide keyboard
        AppUtil.hideVirtualKeyboard(mContext, mFirstNameTextView);

        // Checking happens after the profile is filled, so in sign-in mode the session profile
        // already holds the typed values even when errors are shown.
        if (isFormError()) {   // show form error
            execUI(TASK_UPDATE_ERROR);
        } else {

            // Check if the email address has changed
            if (mUserEmailTextView.getVisibility() == View.VISIBLE && mEditProfile
                    && updateProfileEmail(lEmail)) {
                execBG(TASK_UPDATE_PROFILE_EMAIL, lUserProfile);
            } else {
                // Email not been changed so now make an update profile call
                updateUserProfile(lUserProfile);
            }

            // The toast appears once the work is queued, before any request has finished.
            showToast(getResources().getString(R.string.yp_my_profile_save_success));
        }
    }

    /**
     * True when there is no saved email or the field differs from it.
     */
    private boolean updateProfileEmail(String lEmail) {
        return mProfile.email == null || !mProfile.email.equals(lEmail);
    }

    /**
     * Queues the post with the current updatedAttributes and mode. The result intent carries the
     * profile and image path but is set only when a photo was picked.
     */
    private void updateUserProfile(UserProfile userProfile) {

        execBG(TASK_UPDATE_PROFILE_AND_ATTRIBUTES, userProfile, updatedAttributes, mEditProfile);

        EditProfileResultIntent intent = new EditProfileResultIntent();
        intent.setUserProfile(userProfile);
        intent.setUpdatedImagePath(mLocalImagePath);

        if (!TextUtils.isEmpty(mLocalImagePath)) {
            setResult(Activity.RESULT_OK, intent);
        }

    }

    /**
     * Linear search by name that returns the first match, or -1 when no entry has that name.
     */
    private int getAttributePosition(String name) {
        int position = -1;
        for (int i = 0; i < updatedAttributes.size(); i++) {
            if (updatedAttributes.get(i).name.equals(name)) {
                position = i;
                break;
            }
        }
        return position;
    }


    @Override
    public void onFormTextChanged() {
        updateCardName();

        if (mCityStateTextView.hasFocus()) {
            updateLocation();
        }

        if (mEditProfile) {

            mDone.setEnabled(true);
            setDualActionToolBarItemEnabled(R.id.menu_item_dual_screen_done, true);
            mProfileEditedByUser = true;
        }

        // The Done background shows whether the form is complete, and a shown error message is
        // hidden once every rule passes.
        if (isFormError()) {
            mDone.setBackgroundResource(R.drawable.btn_xp_profile_edit_partial);
        } else {
            mDone.setBackgroundResource(R.drawable.btn_xp_profile_edit_normal);
        /* Hide the error message once the form is valid */
            if (mFormErrorTextView != null && mFormErrorTextView.getVisibility() == View.VISIBLE) {
                mFormErrorTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The tag is the UserPTAAttribute the box was built from, and that object is mutated in place.
     * Its entry in updatedAttributes, found by name, is then replaced by this object and moved to
     * the end of the list. List order does not matter for the request, because the parameters go
     * into a HashMap.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        UserPTAAttribute attribute = (UserPTAAttribute) buttonView.getTag();

        if (attribute != null && !attribute.equals("")) {
            if (isChecked) {
                addUserAttributeInCard(attribute.name);
                attribute.isChecked = true;
            } else {
                removeUserAttributeFromCard(attribute.name);
                attribute.isChecked = false;
            }
            // The list order changes with each toggle: in [A, B, C], toggling B gives [A, C, B].
            int listPosition = getAttributePosition(attribute.name);
            if (listPosition > -1) {
                updatedAttributes.remove(listPosition);
                updatedAttributes.add(attribute);
            }
            if (mEditProfile) {

                mDone.setEnabled(true);
                setDualActionToolBarItemEnabled(R.id.menu_item_dual_screen_done, true);
                mProfileEditedByUser = true;
            }
        }
    }

    // AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is compared by identity with m_locationAdapter. Suggestion objects give
        // their address, and any other item is cast to String.
        Adapter adapter = parent.getAdapter();
        Object obj = parent.getItemAtPosition(position);
        String text;

        if (obj instanceof AutoSuggestLocation) {
            AutoSuggestLocation location = (AutoSuggestLocation) obj;
            text = location.address;
        } else {
            text = (String) obj;
        }

        if (adapter == m_locationAdapter)
            mCityStateTextView.setText(text);
    }

    /**
     * Sends a page-view analytics bundle with a fixed page name and platform value through
     * Log.admsPageView.
     */
    private void logPageView() {
        final Bundle inData = new Bundle();
        inData.putString("pageName", "account_profile_edit");
        inData.putString("eVar45", "Android");
        Log.admsPageView(this, inData);
    }

    //execBg - TASK_UPLOAD_PROFILE_IMAGE
    private void runTaskUploadPhoto(Object... args) {

        // Get upload image path from args
        String filePath = (String) args[0];
        // PhotoUtil scales, rotates and compresses the file into bytes, which are sent as JPEG
        // under the session user's token.
        showLoadingDialog("Uploading...");

        byte[] imageBytes = PhotoUtil.scaleRotateCompress(filePath);

        final PhotoUploadTask task = new PhotoUploadTask(mContext);
        task.setAccessToken(Data.appSession().getUser().accessToken);
        task.setContentType("image/jpeg");
        task.setData(imageBytes);

        try {
            // A null photo and an exception both hide the dialog, show the upload-failed message
            // and leave the screen open.
            BusinessPhoto photo = task.execute();
            if (photo != null) {
                // Links the uploaded photo id to the profile; linkToProfile prints and ignores its
                // own failures, so the flow goes on.
                linkToProfile(photo.id);
                Bundle inData = new Bundle();
                inData.putString("events", "event36");
                Log.admsClick(mContext, inData);

                hideLoadingDialog();
                // Report the new photo to the caller
                if (!TextUtils.isEmpty(filePath) && mEditProfile) {
                    setResult(Activity.RESULT_OK);
                }

                // YPUserAction tracking
                Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionPostPhotos, true, false);

                // A photo picked in edit mode already sets mProfileEditedByUser, so this branch
                // usually posts the rest of the form. Otherwise the screen finishes with the
                // success toast.
                if (mProfileEditedByUser) {
                    updateUserProfileExceptAvatar();
                } else {
                    finish();
                    showToast(getResources().getString(R.string.yp_my_profile_save_success));
                }
            } else {
                hideLoadingDialog();
                showMessageDialog(mContext.getResources().getString(R.string.add_photo_upload_fail));
            }
        } catch (Exception e) {
            hideLoadingDialog();
            showMessageDialog(mContext.getResources().getString(R.string.add_photo_upload_fail));
        }
    }

    /**
     * Passes the uploaded photo id through setImagePath and runs the link request with the session
     * user's token.
     */
    private void linkToProfile(final String imageId) {
        try {
            User user = Data.appSession().getUser();
            final PhotoLinkToProfileTask linkTask = new PhotoLinkToProfileTask(mContext);
            linkTask.setAccessToken(user.accessToken);
            linkTask.setImagePath(imageId);
            linkTask.execute();

        } catch (Exception e) {
            // Linking failures are ignored
            e.printStackTrace();
        }
    }
}
