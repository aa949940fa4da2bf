/*
 * Holds typed references to the main screen's views: a bottom navigation bar, a fragment
 * container, a plain view, and a nested binding for an included top bar. The inflate overloads
 * inflate R.layout.activity_main and pass the root to bind. bind looks up each view by id and
 * builds the binding only if all are present; otherwise it throws a NullPointerException naming
 * the first missing id. The included bar is found by its id and then handed to
 * IncludeTopBarBinding.bind for its own children.
 */
package com.almemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.almemex.app.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final View thematicWash;

  /**
   * A binding object rather than a View; its root is the view found under the topBar id.
   */
  @NonNull
  public final IncludeTopBarBinding topBar;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull FragmentContainerView fragmentContainer,
      @NonNull View thematicWash, @NonNull IncludeTopBarBinding topBar) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.fragmentContainer = fragmentContainer;
    this.thematicWash = thematicWash;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; with attach false the result stays the inflated layout,
    // and the addView below attaches it when asked.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.thematicWash;
      View thematicWash = ViewBindings.findChildViewById(rootView, id);
      if (thematicWash == null) {
        break missingId;
      }

      id = R.id.topBar;
      // Fetched as a plain View because only its presence is checked here; its inner views are
      // bound in the next step.
      View topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }
      // Runs after the null check, so it gets a non-null view; anything IncludeTopBarBinding.bind
      // throws propagates out of this method uncaught.
      IncludeTopBarBinding binding_topBar = IncludeTopBarBinding.bind(topBar);

      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, fragmentContainer,
          thematicWash, binding_topBar);
    }
    // Reached only by a break, with id holding the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
