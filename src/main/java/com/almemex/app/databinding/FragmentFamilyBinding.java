/*
 * Holds typed references to the family screen's views: two buttons, a container for members, and
 * an empty-state text. Either inflate overload inflates R.layout.fragment_family and ends in bind.
 * bind finds all four views by id and constructs the binding only if none is missing; otherwise it
 * throws a NullPointerException naming the first absent id. The root must be a ScrollView, since
 * bind casts it to one.
 */
package com.almemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.almemex.app.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentFamilyBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Distinct from btnInvites, which differs only by the trailing s; each must exist in the layout
   * under its own id.
   */
  @NonNull
  public final MaterialButton btnInvite;

  @NonNull
  public final MaterialButton btnInvites;

  @NonNull
  public final LinearLayout membersContainer;

  @NonNull
  public final TextView tvFamilyEmpty;

  private FragmentFamilyBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnInvite,
      @NonNull MaterialButton btnInvites, @NonNull LinearLayout membersContainer,
      @NonNull TextView tvFamilyEmpty) {
    this.rootView = rootView;
    this.btnInvite = btnInvite;
    this.btnInvites = btnInvites;
    this.membersContainer = membersContainer;
    this.tvFamilyEmpty = tvFamilyEmpty;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFamilyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFamilyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params; attaching happens below, so the view returned and bound
    // is the ScrollView root, not parent.
    View root = inflater.inflate(R.layout.fragment_family, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFamilyBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Lookups run in field order; the first null stops the rest and leaves its id in id for the
    // error message.
    missingId: {
      id = R.id.btnInvite;
      MaterialButton btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.btnInvites;
      MaterialButton btnInvites = ViewBindings.findChildViewById(rootView, id);
      if (btnInvites == null) {
        break missingId;
      }

      id = R.id.membersContainer;
      LinearLayout membersContainer = ViewBindings.findChildViewById(rootView, id);
      if (membersContainer == null) {
        break missingId;
      }

      id = R.id.tvFamilyEmpty;
      TextView tvFamilyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvFamilyEmpty == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a ScrollView, even when all four
      // children were found.
      return new FragmentFamilyBinding((ScrollView) rootView, btnInvite, btnInvites,
          membersContainer, tvFamilyEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
