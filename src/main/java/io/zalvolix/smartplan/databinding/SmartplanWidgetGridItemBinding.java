/*
 * Gives typed access to a grid item's initials text, name text and picture views under a
 * LinearLayout root. Both inflate overloads inflate the layout and pass its root to bind, which
 * looks up the three children by ID and builds the holder only when all are found.
 */
package io.zalvolix.smartplan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.zalvolix.smartplan.R;

public final class SmartplanWidgetGridItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView colleagueInitials;

  @NonNull
  public final TextView colleagueName;

  @NonNull
  public final ImageView colleaguePic;

  private SmartplanWidgetGridItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView colleagueInitials, @NonNull TextView colleagueName,
      @NonNull ImageView colleaguePic) {
    this.rootView = rootView;
    this.colleagueInitials = colleagueInitials;
    this.colleagueName = colleagueName;
    this.colleaguePic = colleaguePic;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SmartplanWidgetGridItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SmartplanWidgetGridItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent still supplies layout params, then adds the
    // root to the parent only when asked.
    View root = inflater.inflate(R.layout.smartplan_widget_grid_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SmartplanWidgetGridItemBinding bind(@NonNull View rootView) {
    // Keeps the ID being looked up so that a missing view can be reported by name.
    int id;
    // Each null lookup breaks out with id still holding that view's ID, so the code after the
    // block reports the first missing view by name; the return inside runs only when all three
    // were found.
    missingId: {
      id = R.id.colleague_initials;
      TextView colleagueInitials = ViewBindings.findChildViewById(rootView, id);
      if (colleagueInitials == null) {
        break missingId;
      }

      id = R.id.colleague_name;
      TextView colleagueName = ViewBindings.findChildViewById(rootView, id);
      if (colleagueName == null) {
        break missingId;
      }

      id = R.id.colleague_pic;
      ImageView colleaguePic = ViewBindings.findChildViewById(rootView, id);
      if (colleaguePic == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new SmartplanWidgetGridItemBinding((LinearLayout) rootView, colleagueInitials,
          colleagueName, colleaguePic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
