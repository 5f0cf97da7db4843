/*
 * Binds the pdf layout, a FrameLayout root holding a PDFView and a ProgressBar. inflate creates
 * the tree from R.layout.pdf without attaching it, then defers to bind. bind resolves both
 * children by ID and throws NullPointerException with the resource name of the first absent one.
 * Callers use getRoot for the whole layout and the two public fields for the viewer and the
 * progress bar.
 */
package io.zalvolix.smartplan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.barteksc.pdfviewer.PDFView;

import io.zalvolix.smartplan.R;

public final class PdfBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PDFView pdfView;

  @NonNull
  public final ProgressBar progressBar;

  private PdfBinding(@NonNull FrameLayout rootView, @NonNull PDFView pdfView,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.pdfView = pdfView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attaching happens only through the addView below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.pdf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // pdfView is checked before progressBar; if both are missing, only R.id.pdfView is reported.
      id = R.id.pdfView;
      PDFView pdfView = ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Cast to FrameLayout to match the return type of getRoot; another root type would throw
      // ClassCastException.
      return new PdfBinding((FrameLayout) rootView, pdfView, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
