/*
 * Holds typed references to the views of the fragment_premium layout: a ScrollView root and the
 * TextView tvAccountLine. Both inflate overloads end in bind, which builds the object only when
 * the ID lookup succeeds and throws otherwise.
 */
package com.almemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.almemex.app.R;

public final class FragmentPremiumBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView tvAccountLine;

  private FragmentPremiumBinding(@NonNull ScrollView rootView, @NonNull TextView tvAccountLine) {
    this.rootView = rootView;
    this.tvAccountLine = tvAccountLine;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached, so parent only supplies layout params; attaching
    // happens below, so a caller passing true must also pass a non-null parent.
    View root = inflater.inflate(R.layout.fragment_premium, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPremiumBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tvAccountLine;
      TextView tvAccountLine = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountLine == null) {
        break missingId;
      }

      // The unchecked cast means bind must receive a ScrollView, else a ClassCastException is
      // thrown.
      return new FragmentPremiumBinding((ScrollView) rootView, tvAccountLine);
    }
    // Reached only through break, with id still holding the ID that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
