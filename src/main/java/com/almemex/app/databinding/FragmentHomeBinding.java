/*
 * Holds typed references to the home screen's twenty child views, including a connect control,
 * three mode buttons, status and detail texts, three chip containers, a location pill, an image
 * and a frame. Either inflate overload inflates R.layout.fragment_home and passes the root to
 * bind, which resolves each view by id in a fixed order. bind calls the private constructor only
 * when all twenty are found, so every public field is non-null. The first missing id instead ends
 * the search with a NullPointerException naming it. The root is cast to ScrollView, so the
 * layout's top element must be one.
 */
package com.almemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.almemex.app.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Declared as TextView, not Button, so this field exposes TextView methods only; click listeners
   * still attach through the View API.
   */
  @NonNull
  public final TextView btnConnect;

  @NonNull
  public final TextView btnModeAlways;

  @NonNull
  public final TextView btnModeManual;

  @NonNull
  public final TextView btnModeSmart;

  /**
   * Only the container type is held here; tvDns, tvIpv6 and tvKill are found by their own ids from
   * the root, not through these containers.
   */
  @NonNull
  public final LinearLayout chipDns;

  @NonNull
  public final LinearLayout chipIpv6;

  @NonNull
  public final LinearLayout chipKill;

  @NonNull
  public final ImageView imgCrest;

  @NonNull
  public final LinearLayout locationPill;

  @NonNull
  public final FrameLayout medallion;

  /**
   * Typed as plain View, so only View methods such as background or visibility are available
   * without a cast.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView tvDeviceGate;

  @NonNull
  public final TextView tvDns;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvIpv6;

  @NonNull
  public final TextView tvKill;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvStatusSub;

  /**
   * Called only from bind with views already checked. Many parameters share the TextView type, so
   * a swapped pair would still compile but wire the wrong view.
   */
  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull TextView btnConnect,
      @NonNull TextView btnModeAlways, @NonNull TextView btnModeManual,
      @NonNull TextView btnModeSmart, @NonNull LinearLayout chipDns,
      @NonNull LinearLayout chipIpv6, @NonNull LinearLayout chipKill, @NonNull ImageView imgCrest,
      @NonNull LinearLayout locationPill, @NonNull FrameLayout medallion, @NonNull View statusDot,
      @NonNull TextView tvDeviceGate, @NonNull TextView tvDns, @NonNull TextView tvDuration,
      @NonNull TextView tvHint, @NonNull TextView tvIpv6, @NonNull TextView tvKill,
      @NonNull TextView tvLocation, @NonNull TextView tvStatus, @NonNull TextView tvStatusSub) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnModeAlways = btnModeAlways;
    this.btnModeManual = btnModeManual;
    this.btnModeSmart = btnModeSmart;
    this.chipDns = chipDns;
    this.chipIpv6 = chipIpv6;
    this.chipKill = chipKill;
    this.imgCrest = imgCrest;
    this.locationPill = locationPill;
    this.medallion = medallion;
    this.statusDot = statusDot;
    this.tvDeviceGate = tvDeviceGate;
    this.tvDns = tvDns;
    this.tvDuration = tvDuration;
    this.tvHint = tvHint;
    this.tvIpv6 = tvIpv6;
    this.tvKill = tvKill;
    this.tvLocation = tvLocation;
    this.tvStatus = tvStatus;
    this.tvStatusSub = tvStatusSub;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root ScrollView's layout attributes are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed for layout params only; with attach false, inflate returns the ScrollView
    // itself, and addView below does any attaching.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out here with id still set to that view's id; reaching the return
    // means all twenty were found.
    missingId: {
      id = R.id.btnConnect;
      // findChildViewById is generic, so its result is cast to the variable's type; a view with
      // this id but another class fails with ClassCastException rather than the missing-view
      // error.
      TextView btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnModeAlways;
      TextView btnModeAlways = ViewBindings.findChildViewById(rootView, id);
      if (btnModeAlways == null) {
        break missingId;
      }

      id = R.id.btnModeManual;
      TextView btnModeManual = ViewBindings.findChildViewById(rootView, id);
      if (btnModeManual == null) {
        break missingId;
      }

      id = R.id.btnModeSmart;
      TextView btnModeSmart = ViewBindings.findChildViewById(rootView, id);
      if (btnModeSmart == null) {
        break missingId;
      }

      id = R.id.chipDns;
      LinearLayout chipDns = ViewBindings.findChildViewById(rootView, id);
      if (chipDns == null) {
        break missingId;
      }

      id = R.id.chipIpv6;
      LinearLayout chipIpv6 = ViewBindings.findChildViewById(rootView, id);
      if (chipIpv6 == null) {
        break missingId;
      }

      id = R.id.chipKill;
      LinearLayout chipKill = ViewBindings.findChildViewById(rootView, id);
      if (chipKill == null) {
        break missingId;
      }

      id = R.id.imgCrest;
      ImageView imgCrest = ViewBindings.findChildViewById(rootView, id);
      if (imgCrest == null) {
        break missingId;
      }

      id = R.id.locationPill;
      LinearLayout locationPill = ViewBindings.findChildViewById(rootView, id);
      if (locationPill == null) {
        break missingId;
      }

      id = R.id.medallion;
      FrameLayout medallion = ViewBindings.findChildViewById(rootView, id);
      if (medallion == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.tvDeviceGate;
      TextView tvDeviceGate = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceGate == null) {
        break missingId;
      }

      id = R.id.tvDns;
      TextView tvDns = ViewBindings.findChildViewById(rootView, id);
      if (tvDns == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvIpv6;
      TextView tvIpv6 = ViewBindings.findChildViewById(rootView, id);
      if (tvIpv6 == null) {
        break missingId;
      }

      id = R.id.tvKill;
      TextView tvKill = ViewBindings.findChildViewById(rootView, id);
      if (tvKill == null) {
        break missingId;
      }

      id = R.id.tvLocation;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvStatusSub;
      TextView tvStatusSub = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusSub == null) {
        break missingId;
      }

      // Argument order mirrors the constructor's parameters; because many are TextView, the
      // compiler would not catch two swapped arguments.
      return new FragmentHomeBinding((ScrollView) rootView, btnConnect, btnModeAlways,
          btnModeManual, btnModeSmart, chipDns, chipIpv6, chipKill, imgCrest, locationPill, medallion,
          statusDot, tvDeviceGate, tvDns, tvDuration, tvHint, tvIpv6, tvKill, tvLocation, tvStatus,
          tvStatusSub);
    }
    // getResourceName yields the package:id/name form, so a missing tvStatusSub is reported by
    // that full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
