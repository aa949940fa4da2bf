/*
 * Holds typed references to the views of the item_server layout: its LinearLayout root, two plain
 * Views named radioInner and radioOuter, and three TextViews. Both inflate overloads end in bind,
 * which checks the five child IDs in order and throws on the first one missing.
 */
package com.almemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.almemex.app.R;

public final class ItemServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * cardRoot is not a separate child: bind sets it to the root itself, so this field and getRoot()
   * return the same object.
   */
  @NonNull
  public final LinearLayout cardRoot;

  @NonNull
  public final View radioInner;

  @NonNull
  public final View radioOuter;

  @NonNull
  public final TextView tvServerMeta;

  @NonNull
  public final TextView tvServerName;

  @NonNull
  public final TextView tvServerTags;

  private ItemServerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardRoot,
      @NonNull View radioInner, @NonNull View radioOuter, @NonNull TextView tvServerMeta,
      @NonNull TextView tvServerName, @NonNull TextView tvServerTags) {
    this.rootView = rootView;
    this.cardRoot = cardRoot;
    this.radioInner = radioInner;
    this.radioOuter = radioOuter;
    this.tvServerMeta = tvServerMeta;
    this.tvServerName = tvServerName;
    this.tvServerTags = tvServerTags;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is taken by cast, not by ID lookup, because findChildViewById only searches
      // descendants and would never match the root. A root that is not a LinearLayout fails here,
      // before any lookup runs.
      LinearLayout cardRoot = (LinearLayout) rootView;

      id = R.id.radioInner;
      // Typed as plain View, so a view of any class with this ID satisfies the lookup; only its
      // presence is checked.
      View radioInner = ViewBindings.findChildViewById(rootView, id);
      if (radioInner == null) {
        break missingId;
      }

      id = R.id.radioOuter;
      View radioOuter = ViewBindings.findChildViewById(rootView, id);
      if (radioOuter == null) {
        break missingId;
      }

      id = R.id.tvServerMeta;
      TextView tvServerMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvServerMeta == null) {
        break missingId;
      }

      id = R.id.tvServerName;
      TextView tvServerName = ViewBindings.findChildViewById(rootView, id);
      if (tvServerName == null) {
        break missingId;
      }

      id = R.id.tvServerTags;
      TextView tvServerTags = ViewBindings.findChildViewById(rootView, id);
      if (tvServerTags == null) {
        break missingId;
      }

      // The same LinearLayout fills both the private root and the public cardRoot field.
      return new ItemServerBinding(cardRoot, cardRoot, radioInner, radioOuter, tvServerMeta,
          tvServerName, tvServerTags);
    }
    // id holds whichever of the five IDs failed; for example, if tvServerMeta is missing, both
    // radio lookups have already passed and the message names tvServerMeta.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
