/*
 * Gives typed access to the views of the layout for adding a category. These are a name field with
 * label and counter text, error text views, a photo section with its image view and buttons, and
 * the included toolbar as a nested binding. inflate creates the view tree and hands it to bind,
 * and bind alone can wrap a tree that already exists. Both paths look up thirteen required
 * children by id in a fixed order and throw at the first one missing. Each lookup is assigned to a
 * declared type, so a view of a different class under an id fails with ClassCastException instead.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.AddFavoriteCategoryActivity;
import com.pelnonix.android.ypmobile.R;

public final class ActivityAddmybookcategoryBinding {
  /**
   * Root of the view tree. Bind casts the passed view to RelativeLayout, so a different root type
   * raises ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView addMyBookError;

  @NonNull
  public final TextView collectionNameErrorMessage;

  /**
   * Typed as FrameLayout, not Button. The layout must use a FrameLayout, or a subclass of it,
   * under this id for the assignment in bind to succeed.
   */
  @NonNull
  public final FrameLayout mybookAddButtonAddPhoto;

  @NonNull
  public final Button mybookAddButtonDelete;

  @NonNull
  public final TextView mybookAddDescLable;

  @NonNull
  public final EditText mybookAddName;

  @NonNull
  public final TextView mybookAddNameCount;

  @NonNull
  public final TextView mybookAddNameLable;

  @NonNull
  public final RelativeLayout mybookAddPhoto;

  @NonNull
  public final Button mybookAddPhotoChange;

  /**
   * Uses the view class nested in AddFavoriteCategoryActivity, so code holding this binding can
   * reach that class's members without a cast.
   */
  @NonNull
  public final AddFavoriteCategoryActivity.RatioImageView mybookAddPhotoImage;

  @NonNull
  public final Button mybookAddPhotoRemove;

  /**
   * A nested binding for the included toolbar layout, not a single view.
   */
  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  private ActivityAddmybookcategoryBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView addMyBookError, @NonNull TextView collectionNameErrorMessage,
      @NonNull FrameLayout mybookAddButtonAddPhoto, @NonNull Button mybookAddButtonDelete,
      @NonNull TextView mybookAddDescLable, @NonNull EditText mybookAddName,
      @NonNull TextView mybookAddNameCount, @NonNull TextView mybookAddNameLable,
      @NonNull RelativeLayout mybookAddPhoto, @NonNull Button mybookAddPhotoChange,
      @NonNull AddFavoriteCategoryActivity.RatioImageView mybookAddPhotoImage, @NonNull Button mybookAddPhotoRemove,
      @NonNull ToolbarActionbarBinding toolbarActionbar) {
    this.rootView = rootView;
    this.addMyBookError = addMyBookError;
    this.collectionNameErrorMessage = collectionNameErrorMessage;
    this.mybookAddButtonAddPhoto = mybookAddButtonAddPhoto;
    this.mybookAddButtonDelete = mybookAddButtonDelete;
    this.mybookAddDescLable = mybookAddDescLable;
    this.mybookAddName = mybookAddName;
    this.mybookAddNameCount = mybookAddNameCount;
    this.mybookAddNameLable = mybookAddNameLable;
    this.mybookAddPhoto = mybookAddPhoto;
    this.mybookAddPhotoChange = mybookAddPhotoChange;
    this.mybookAddPhotoImage = mybookAddPhotoImage;
    this.mybookAddPhotoRemove = mybookAddPhotoRemove;
    this.toolbarActionbar = toolbarActionbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddmybookcategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddmybookcategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params to the inflated root, while false defers attaching to the
    // step below.
    View root = inflater.inflate(R.layout.activity_addmybookcategory, parent, false);
    if (attachToParent) {
      // addView is called on parent directly, so attachToParent true with a null parent throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddmybookcategoryBinding bind(@NonNull View rootView) {
    // id holds the first required view that was not found, for the error message.
    int id;
    // Each lookup sets id before searching, so a break reports the current one. For example, if
    // mybook_add_name and mybook_add_photo are both absent, the message names mybook_add_name,
    // because it is checked first.
    missingId: {
      id = R.id.add_my_book_error;
      TextView addMyBookError = ViewBindings.findChildViewById(rootView, id);
      if (addMyBookError == null) {
        break missingId;
      }

      id = R.id.collection_name_error_message;
      TextView collectionNameErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (collectionNameErrorMessage == null) {
        break missingId;
      }

      id = R.id.mybook_add_button_add_photo;
      FrameLayout mybookAddButtonAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (mybookAddButtonAddPhoto == null) {
        break missingId;
      }

      id = R.id.mybook_add_button_delete;
      Button mybookAddButtonDelete = ViewBindings.findChildViewById(rootView, id);
      if (mybookAddButtonDelete == null) {
        break missingId;
      }

      id = R.id.mybook_add_desc_lable;
      TextView mybookAddDescLable = ViewBindings.findChildViewById(rootView, id);
      if (mybookAddDescLable == null) {
        break missingId;
      }

      id = R.id.mybook_add_name;
      EditText mybookAddName = ViewBindings.findChildViewById(rootView, id);
      if (mybookAddName == null) {
        break missingId;
      }

      id = R.id.mybook_add_name_count;
      TextView mybookAddNameCount = ViewBindings.findChildViewById(rootView, id);
      if (mybookAddNameCount == null) {
        break missingId;
      }

      id = R.id.mybook_add_name_lable;
      TextView mybookAddNameLable = ViewBindings.findChildViewById(rootView, id);
      if (mybookAddNameLable == null) {
        break missingId;
      }

      id = R.id.mybook_add_photo;
      RelativeLayout mybookAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (mybookAddPhoto == null) {
        break missingId;
      }

      id = R.id.mybook_add_photo_change;
      Button mybookAddPhotoChange = ViewBindings.findChildViewById(rootView, id);
      if (mybookAddPhotoChange == null) {
        break missingId;
      }

      id = R.id.mybook_add_photo_image;
      // findChildViewById is generic, so the view's actual class is checked only by this
      // assignment.
      AddFavoriteCategoryActivity.RatioImageView mybookAddPhotoImage = ViewBindings.findChildViewById(rootView, id);
      if (mybookAddPhotoImage == null) {
        break missingId;
      }

      id = R.id.mybook_add_photo_remove;
      Button mybookAddPhotoRemove = ViewBindings.findChildViewById(rootView, id);
      if (mybookAddPhotoRemove == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // The toolbar's own child views are resolved by ToolbarActionbarBinding.bind from the view
      // just found.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      // Reached only after all thirteen lookups succeed, so every final field gets a non-null
      // value.
      return new ActivityAddmybookcategoryBinding((RelativeLayout) rootView, addMyBookError,
          collectionNameErrorMessage, mybookAddButtonAddPhoto, mybookAddButtonDelete,
          mybookAddDescLable, mybookAddName, mybookAddNameCount, mybookAddNameLable, mybookAddPhoto,
          mybookAddPhotoChange, mybookAddPhotoImage, mybookAddPhotoRemove, binding_toolbarActionbar);
    }
    // Produces text such as com.pelnonix.android.ypmobile:id/mybook_add_name, which points to the
    // layout id that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
