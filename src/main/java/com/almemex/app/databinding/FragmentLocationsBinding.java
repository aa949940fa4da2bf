/*
 * Holds typed references to the locations screen's views: an action button, a status panel with
 * two status texts, a server list, and the selected-location text. The inflate overloads inflate
 * R.layout.fragment_locations and end in bind, which looks up all six views by id before
 * constructing the binding. If any view is absent, bind stops at the first one and throws a
 * NullPointerException naming its id, so no binding is ever built with a view missing. bind casts
 * the root to ScrollView.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.almemex.app.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentLocationsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLocationsAccessAction;

  @NonNull
  public final LinearLayout locationsStatusPanel;

  /**
   * Only a reference is held; this class attaches no adapter or layout manager to the list.
   */
  @NonNull
  public final RecyclerView rvServers;

  @NonNull
  public final TextView tvLocationsStatus;

  @NonNull
  public final TextView tvLocationsStatusDetail;

  @NonNull
  public final TextView tvSelectedLocation;

  /**
   * Private, so bind is the only path that creates a binding, which keeps every field non-null.
   */
  private FragmentLocationsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnLocationsAccessAction,
      @NonNull LinearLayout locationsStatusPanel, @NonNull RecyclerView rvServers,
      @NonNull TextView tvLocationsStatus, @NonNull TextView tvLocationsStatusDetail,
      @NonNull TextView tvSelectedLocation) {
    this.rootView = rootView;
    this.btnLocationsAccessAction = btnLocationsAccessAction;
    this.locationsStatusPanel = locationsStatusPanel;
    this.rvServers = rvServers;
    this.tvLocationsStatus = tvLocationsStatus;
    this.tvLocationsStatusDetail = tvLocationsStatusDetail;
    this.tvSelectedLocation = tvSelectedLocation;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLocationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLocationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attaching is left to the addView below, so the
    // ScrollView root, not parent, is what gets bound.
    View root = inflater.inflate(R.layout.fragment_locations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLocationsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnLocationsAccessAction;
      MaterialButton btnLocationsAccessAction = ViewBindings.findChildViewById(rootView, id);
      if (btnLocationsAccessAction == null) {
        break missingId;
      }

      id = R.id.locationsStatusPanel;
      LinearLayout locationsStatusPanel = ViewBindings.findChildViewById(rootView, id);
      if (locationsStatusPanel == null) {
        break missingId;
      }

      id = R.id.rvServers;
      // A view with this id but a class other than RecyclerView fails with ClassCastException at
      // this assignment, not with the missing-view error.
      RecyclerView rvServers = ViewBindings.findChildViewById(rootView, id);
      if (rvServers == null) {
        break missingId;
      }

      id = R.id.tvLocationsStatus;
      TextView tvLocationsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationsStatus == null) {
        break missingId;
      }

      id = R.id.tvLocationsStatusDetail;
      TextView tvLocationsStatusDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationsStatusDetail == null) {
        break missingId;
      }

      id = R.id.tvSelectedLocation;
      TextView tvSelectedLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedLocation == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a ScrollView.
      return new FragmentLocationsBinding((ScrollView) rootView, btnLocationsAccessAction,
          locationsStatusPanel, rvServers, tvLocationsStatus, tvLocationsStatusDetail,
          tvSelectedLocation);
    }
    // Reached only by a break, with id holding the first failed lookup. For example, if
    // tvSelectedLocation is the only view absent, the message ends with its
    // package:id/tvSelectedLocation name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
