/*
 * Holds a typed reference to the ImageButton btnTopSettings in the include_top_bar layout, whose
 * root is a LinearLayout. Both inflate overloads end in bind, which throws if the button cannot be
 * found.
 */
package com.almemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.almemex.app.R;

public final class IncludeTopBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnTopSettings;

  private IncludeTopBarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnTopSettings) {
    this.rootView = rootView;
    this.btnTopSettings = btnTopSettings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeTopBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added below only when attachToParent is true, so the
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.include_top_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeTopBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If the button is absent, id keeps this value past the break, and the exception below
      // reports its resource name.
      id = R.id.btnTopSettings;
      ImageButton btnTopSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnTopSettings == null) {
        break missingId;
      }

      // rootView must be a LinearLayout; any other root type fails this cast with a
      // ClassCastException.
      return new IncludeTopBarBinding((LinearLayout) rootView, btnTopSettings);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
