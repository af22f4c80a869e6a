/*
 * Binds the activity_webview layout, rooted at a RelativeLayout, to seven typed references: five
 * views and two nested bindings for the included toolbar and search-box layouts. inflate builds
 * the tree and passes its root to bind. bind fetches each child by ID, wraps toolbar_actionbar and
 * web_view_search_box in their own binding classes, and hands everything to the private
 * constructor. If any ID has no matching view, binding stops with a NullPointerException naming
 * it, so an instance always has every field set.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ActivityWebviewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so any view class is accepted under disable_layout.
   */
  @NonNull
  public final View disableLayout;

  @NonNull
  public final TextView ptaReviewSubmitted;

  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  /**
   * Binding for the included search-box layout; its inner views are reached through this object,
   * not by ID on the root.
   */
  @NonNull
  public final ToolbarSearchboxBinding webViewSearchBox;

  @NonNull
  public final Button webviewBottomButton;

  @NonNull
  public final RelativeLayout webviewBottomButtonParent;

  @NonNull
  public final WebView webviewMain;

  private ActivityWebviewBinding(@NonNull RelativeLayout rootView, @NonNull View disableLayout,
      @NonNull TextView ptaReviewSubmitted, @NonNull ToolbarActionbarBinding toolbarActionbar,
      @NonNull ToolbarSearchboxBinding webViewSearchBox, @NonNull Button webviewBottomButton,
      @NonNull RelativeLayout webviewBottomButtonParent, @NonNull WebView webviewMain) {
    this.rootView = rootView;
    this.disableLayout = disableLayout;
    this.ptaReviewSubmitted = ptaReviewSubmitted;
    this.toolbarActionbar = toolbarActionbar;
    this.webViewSearchBox = webViewSearchBox;
    this.webviewBottomButton = webviewBottomButton;
    this.webviewBottomButtonParent = webviewBottomButtonParent;
    this.webviewMain = webviewMain;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching gives the root the parent's layout parameters.
    // addView then attaches it, and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebviewBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is reassigned before each lookup, so after a break it holds the ID of the view that was
    // not found.
    missingId: {
      id = R.id.disable_layout;
      View disableLayout = ViewBindings.findChildViewById(rootView, id);
      if (disableLayout == null) {
        break missingId;
      }

      id = R.id.pta_review_submitted;
      TextView ptaReviewSubmitted = ViewBindings.findChildViewById(rootView, id);
      if (ptaReviewSubmitted == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      id = R.id.web_view_search_box;
      View webViewSearchBox = ViewBindings.findChildViewById(rootView, id);
      if (webViewSearchBox == null) {
        break missingId;
      }
      // Reached only after the null check, so the nested bind gets a view that was found. The
      // stored field is this binding, not the bare View.
      ToolbarSearchboxBinding binding_webViewSearchBox = ToolbarSearchboxBinding.bind(webViewSearchBox);

      id = R.id.webview_bottom_button;
      Button webviewBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (webviewBottomButton == null) {
        break missingId;
      }

      id = R.id.webview_bottom_button_parent;
      RelativeLayout webviewBottomButtonParent = ViewBindings.findChildViewById(rootView, id);
      if (webviewBottomButtonParent == null) {
        break missingId;
      }

      id = R.id.webview_main;
      WebView webviewMain = ViewBindings.findChildViewById(rootView, id);
      if (webviewMain == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a RelativeLayout; otherwise
      // ClassCastException is thrown here.
      return new ActivityWebviewBinding((RelativeLayout) rootView, disableLayout, ptaReviewSubmitted,
          binding_toolbarActionbar, binding_webViewSearchBox, webviewBottomButton,
          webviewBottomButtonParent, webviewMain);
    }
    // getResourceName gives a name such as "com.pelnonix.android.ypmobile:id/webview_main" for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
