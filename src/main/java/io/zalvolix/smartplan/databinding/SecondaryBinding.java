/*
 * Binds the secondary layout, whose LinearLayout root contains a FragmentContainerView exposed as
 * frag. inflate builds the tree from R.layout.secondary and passes it to bind. bind finds frag by
 * ID and, if it is absent, throws NullPointerException carrying that ID's resource name.
 */
package io.zalvolix.smartplan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.zalvolix.smartplan.R;

public final class SecondaryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FragmentContainerView frag;

  private SecondaryBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView frag) {
    this.rootView = rootView;
    this.frag = frag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SecondaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SecondaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater; with attachToParent true it is added below, so
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.secondary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SecondaryBinding bind(@NonNull View rootView) {
    int id;
    // With one required child, the break path can only ever report R.id.frag.
    missingId: {
      id = R.id.frag;
      FragmentContainerView frag = ViewBindings.findChildViewById(rootView, id);
      if (frag == null) {
        break missingId;
      }

      return new SecondaryBinding((LinearLayout) rootView, frag);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
