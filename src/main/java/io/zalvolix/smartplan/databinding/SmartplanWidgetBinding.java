/*
 * Wraps the smartplan_widget layout, whose RelativeLayout root has no child views bound, so the
 * binding holds only that root. inflate builds the tree from R.layout.smartplan_widget and calls
 * bind, which needs no ID lookup.
 */
package io.zalvolix.smartplan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.zalvolix.smartplan.R;

public final class SmartplanWidgetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private SmartplanWidgetBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SmartplanWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SmartplanWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.smartplan_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SmartplanWidgetBinding bind(@NonNull View rootView) {
    // With no child to check, bind fails only here on a null root or at the cast below if the root
    // is not a RelativeLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SmartplanWidgetBinding((RelativeLayout) rootView);
  }
}
