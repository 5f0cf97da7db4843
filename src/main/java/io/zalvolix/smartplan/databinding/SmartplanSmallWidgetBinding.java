/*
 * Gives typed access to the small widget layout: a date text, next-shift and no-shift texts, a
 * pending text with its label, start, divider and end time texts, a time group, and a bottom bar
 * with its shadow image. inflate builds R.layout.smartplan_small_widget, and bind resolves eleven
 * children by ID in a fixed order. bind throws NullPointerException naming the first child it
 * cannot find. widgetSmallContainer is the root itself, so it is never looked up and never
 * reported missing, and a returned binding holds no null field.
 */
package io.zalvolix.smartplan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.zalvolix.smartplan.R;

public final class SmartplanSmallWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GridLayout widgetBottomBar;

  @NonNull
  public final ImageView widgetBottomBarShadow;

  @NonNull
  public final TextView widgetDate;

  @NonNull
  public final TextView widgetNextShift;

  @NonNull
  public final TextView widgetNoShift;

  @NonNull
  public final TextView widgetPending;

  @NonNull
  public final TextView widgetPendingLabel;

  /**
   * Holds the same LinearLayout as rootView, reachable by the container name as well as through
   * getRoot.
   */
  @NonNull
  public final LinearLayout widgetSmallContainer;

  /**
   * widgetTime is typed as a RelativeLayout; widgetTimeStart, widgetTimeDivider and widgetTimeEnd
   * are separate TextView fields, each found by its own ID from the root.
   */
  @NonNull
  public final RelativeLayout widgetTime;

  @NonNull
  public final TextView widgetTimeDivider;

  @NonNull
  public final TextView widgetTimeEnd;

  @NonNull
  public final TextView widgetTimeStart;

  /**
   * The constructor is private, so instances come only from bind; it takes the root and then
   * twelve views in field order.
   */
  private SmartplanSmallWidgetBinding(@NonNull LinearLayout rootView,
      @NonNull GridLayout widgetBottomBar, @NonNull ImageView widgetBottomBarShadow,
      @NonNull TextView widgetDate, @NonNull TextView widgetNextShift,
      @NonNull TextView widgetNoShift, @NonNull TextView widgetPending,
      @NonNull TextView widgetPendingLabel, @NonNull LinearLayout widgetSmallContainer,
      @NonNull RelativeLayout widgetTime, @NonNull TextView widgetTimeDivider,
      @NonNull TextView widgetTimeEnd, @NonNull TextView widgetTimeStart) {
    this.rootView = rootView;
    this.widgetBottomBar = widgetBottomBar;
    this.widgetBottomBarShadow = widgetBottomBarShadow;
    this.widgetDate = widgetDate;
    this.widgetNextShift = widgetNextShift;
    this.widgetNoShift = widgetNoShift;
    this.widgetPending = widgetPending;
    this.widgetPendingLabel = widgetPendingLabel;
    this.widgetSmallContainer = widgetSmallContainer;
    this.widgetTime = widgetTime;
    this.widgetTimeDivider = widgetTimeDivider;
    this.widgetTimeEnd = widgetTimeEnd;
    this.widgetTimeStart = widgetTimeStart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SmartplanSmallWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SmartplanSmallWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; attachToParent true adds the root to parent below, which then
    // must not be null.
    View root = inflater.inflate(R.layout.smartplan_small_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SmartplanSmallWidgetBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in the alphabetical order of the ID names, and id is set before each one; if
    // widget_date and widget_time are both absent, the break happens at widget_date, so only that
    // name appears in the message.
    missingId: {
      id = R.id.widget_bottom_bar;
      // findChildViewById returns its result typed by this assignment, so a view with this ID but
      // a different class fails with ClassCastException rather than the missing-ID error.
      GridLayout widgetBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (widgetBottomBar == null) {
        break missingId;
      }

      id = R.id.widget_bottom_bar_shadow;
      ImageView widgetBottomBarShadow = ViewBindings.findChildViewById(rootView, id);
      if (widgetBottomBarShadow == null) {
        break missingId;
      }

      id = R.id.widget_date;
      TextView widgetDate = ViewBindings.findChildViewById(rootView, id);
      if (widgetDate == null) {
        break missingId;
      }

      id = R.id.widget_next_shift;
      TextView widgetNextShift = ViewBindings.findChildViewById(rootView, id);
      if (widgetNextShift == null) {
        break missingId;
      }

      id = R.id.widget_no_shift;
      TextView widgetNoShift = ViewBindings.findChildViewById(rootView, id);
      if (widgetNoShift == null) {
        break missingId;
      }

      id = R.id.widget_pending;
      TextView widgetPending = ViewBindings.findChildViewById(rootView, id);
      if (widgetPending == null) {
        break missingId;
      }

      id = R.id.widget_pending_label;
      TextView widgetPendingLabel = ViewBindings.findChildViewById(rootView, id);
      if (widgetPendingLabel == null) {
        break missingId;
      }

      // Sits in the alphabetical slot of widget_small_container but performs no lookup and leaves
      // id unchanged, so it can never be the cause of the thrown error.
      LinearLayout widgetSmallContainer = (LinearLayout) rootView;

      id = R.id.widget_time;
      RelativeLayout widgetTime = ViewBindings.findChildViewById(rootView, id);
      if (widgetTime == null) {
        break missingId;
      }

      id = R.id.widget_time_divider;
      TextView widgetTimeDivider = ViewBindings.findChildViewById(rootView, id);
      if (widgetTimeDivider == null) {
        break missingId;
      }

      id = R.id.widget_time_end;
      TextView widgetTimeEnd = ViewBindings.findChildViewById(rootView, id);
      if (widgetTimeEnd == null) {
        break missingId;
      }

      id = R.id.widget_time_start;
      TextView widgetTimeStart = ViewBindings.findChildViewById(rootView, id);
      if (widgetTimeStart == null) {
        break missingId;
      }

      // rootView is cast again here, so the root field and widgetSmallContainer end up as the same
      // object.
      return new SmartplanSmallWidgetBinding((LinearLayout) rootView, widgetBottomBar,
          widgetBottomBarShadow, widgetDate, widgetNextShift, widgetNoShift, widgetPending,
          widgetPendingLabel, widgetSmallContainer, widgetTime, widgetTimeDivider, widgetTimeEnd,
          widgetTimeStart);
    }
    // getResourceName turns the numeric ID left in id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
