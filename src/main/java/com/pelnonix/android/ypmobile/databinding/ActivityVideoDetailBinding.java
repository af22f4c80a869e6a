/*
 * Binds the activity_video_detail layout, whose root is a RelativeLayout, to two references: the
 * included toolbar's ToolbarActionbarBinding and a VideoView. inflate builds the view tree and
 * calls bind, which looks up both IDs under the root. bind throws NullPointerException naming the
 * first ID it cannot find.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ActivityVideoDetailBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  @NonNull
  public final VideoView videoDetailViewer;

  private ActivityVideoDetailBinding(@NonNull RelativeLayout rootView,
      @NonNull ToolbarActionbarBinding toolbarActionbar, @NonNull VideoView videoDetailViewer) {
    this.rootView = rootView;
    this.toolbarActionbar = toolbarActionbar;
    this.videoDetailViewer = videoDetailViewer;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here, and addView attaches afterwards. When
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_video_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoDetailBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // toolbar_actionbar is checked before video_detail_viewer, so if both are absent the message
    // names the toolbar ID.
    missingId: {
      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // Reached only after the null check, so the nested bind gets a view that was found.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      id = R.id.video_detail_viewer;
      VideoView videoDetailViewer = ViewBindings.findChildViewById(rootView, id);
      if (videoDetailViewer == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout.
      return new ActivityVideoDetailBinding((RelativeLayout) rootView, binding_toolbarActionbar,
          videoDetailViewer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
