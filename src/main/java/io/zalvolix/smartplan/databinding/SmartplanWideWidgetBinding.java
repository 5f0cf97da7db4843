/*
 * Binds the wide widget layout: a GridView, the widgetNoCoworkers and widgetWorkingWith texts, and
 * the LinearLayout root, also exposed as widgetWideContainer. inflate builds
 * R.layout.smartplan_wide_widget and hands the tree to bind. bind resolves grid, widgetNoCoworkers
 * and widgetWorkingWith in that order and throws NullPointerException with the resource name of
 * the first absent one. The container is taken from the root directly, so only those three IDs can
 * ever be reported.
 */
package io.zalvolix.smartplan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.zalvolix.smartplan.R;

public final class SmartplanWideWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GridView grid;

  @NonNull
  public final TextView widgetNoCoworkers;

  /**
   * Same object as the private rootView, so changes made through either reference affect one view.
   */
  @NonNull
  public final LinearLayout widgetWideContainer;

  @NonNull
  public final TextView widgetWorkingWith;

  private SmartplanWideWidgetBinding(@NonNull LinearLayout rootView, @NonNull GridView grid,
      @NonNull TextView widgetNoCoworkers, @NonNull LinearLayout widgetWideContainer,
      @NonNull TextView widgetWorkingWith) {
    this.rootView = rootView;
    this.grid = grid;
    this.widgetNoCoworkers = widgetNoCoworkers;
    this.widgetWideContainer = widgetWideContainer;
    this.widgetWorkingWith = widgetWorkingWith;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SmartplanWideWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SmartplanWideWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attaching is left to the addView below, which requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.smartplan_wide_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SmartplanWideWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is reassigned before every lookup so the error path reports the right view; if grid
      // exists but widgetNoCoworkers does not, the message names R.id.widget_no_coworkers.
      id = R.id.grid;
      GridView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.widget_no_coworkers;
      TextView widgetNoCoworkers = ViewBindings.findChildViewById(rootView, id);
      if (widgetNoCoworkers == null) {
        break missingId;
      }

      // The root cast sits between lookups without touching id; if widgetWorkingWith is then
      // missing, id has just been set to R.id.widget_working_with, so the message still names the
      // correct view.
      LinearLayout widgetWideContainer = (LinearLayout) rootView;

      id = R.id.widget_working_with;
      TextView widgetWorkingWith = ViewBindings.findChildViewById(rootView, id);
      if (widgetWorkingWith == null) {
        break missingId;
      }

      // rootView is cast once more here, so both the root field and widgetWideContainer reference
      // one LinearLayout.
      return new SmartplanWideWidgetBinding((LinearLayout) rootView, grid, widgetNoCoworkers,
          widgetWideContainer, widgetWorkingWith);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
