/*
 * Binds the page layout, whose LinearLayout root holds a swipe-refresh container, a tab strip and
 * a web view. inflate builds the tree from R.layout.page and passes it to bind. bind looks up the
 * three children by ID in a fixed order and throws NullPointerException naming the first missing
 * one, so a returned binding never holds a null field. framma and getRoot both refer to the root
 * view itself.
 */
package io.zalvolix.smartplan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import io.zalvolix.smartplan.R;

public final class PageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the private rootView, exposed as a public field rather than only through
   * getRoot.
   */
  @NonNull
  public final LinearLayout framma;

  @NonNull
  public final SwipeRefreshLayout swipelayout;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final WebView webview;

  private PageBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout framma,
      @NonNull SwipeRefreshLayout swipelayout, @NonNull TabLayout tabLayout,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.framma = framma;
    this.swipelayout = swipelayout;
    this.tabLayout = tabLayout;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches directly; when attachToParent is true the root is added by hand,
    // and parent must then be non-null.
    View root = inflater.inflate(R.layout.page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // framma needs no lookup because it is the root, so it can never be the one reported
      // missing; the cast fails if the root is not a LinearLayout.
      LinearLayout framma = (LinearLayout) rootView;

      // Lookups run swipelayout, tabLayout, webview, with id updated before each, so if tabLayout
      // and webview are both absent the message names R.id.tabLayout only.
      id = R.id.swipelayout;
      SwipeRefreshLayout swipelayout = ViewBindings.findChildViewById(rootView, id);
      if (swipelayout == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new PageBinding((LinearLayout) rootView, framma, swipelayout, tabLayout, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
