/*
 * Holds typed references to the login screen's views, so callers can reach them without repeated
 * id lookups. Either inflate overload inflates R.layout.activity_login and passes the root to
 * bind. bind finds all seventeen child views by id and calls the private constructor only after
 * every lookup succeeds. The first missing view stops the search and raises a NullPointerException
 * naming that id, so no binding is ever built with a view missing. bind also casts the root to
 * FrameLayout.
 */
package com.almemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.almemex.app.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with the narrower FrameLayout type instead of plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnAction;

  @NonNull
  public final TextView btnAltJoin;

  @NonNull
  public final TextView btnAltRegister;

  @NonNull
  public final CheckBox cbEasy;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etInvite;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final LinearLayout panelCredentials;

  @NonNull
  public final ProgressBar pbLogin;

  @NonNull
  public final RadioButton rbJoin;

  @NonNull
  public final RadioButton rbLogin;

  @NonNull
  public final RadioButton rbRegister;

  @NonNull
  public final RadioGroup rgMode;

  @NonNull
  public final TextView tvAuthModeHint;

  @NonNull
  public final TextView tvAuthModeTitle;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this, after all lookups succeed, so every final field is non-null for the
   * object's whole life.
   */
  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull TextView btnAction,
      @NonNull TextView btnAltJoin, @NonNull TextView btnAltRegister, @NonNull CheckBox cbEasy,
      @NonNull EditText etEmail, @NonNull EditText etInvite, @NonNull EditText etPassword,
      @NonNull LinearLayout panelCredentials, @NonNull ProgressBar pbLogin,
      @NonNull RadioButton rbJoin, @NonNull RadioButton rbLogin, @NonNull RadioButton rbRegister,
      @NonNull RadioGroup rgMode, @NonNull TextView tvAuthModeHint,
      @NonNull TextView tvAuthModeTitle, @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnAltJoin = btnAltJoin;
    this.btnAltRegister = btnAltRegister;
    this.cbEasy = cbEasy;
    this.etEmail = etEmail;
    this.etInvite = etInvite;
    this.etPassword = etPassword;
    this.panelCredentials = panelCredentials;
    this.pbLogin = pbLogin;
    this.rbJoin = rbJoin;
    this.rbLogin = rbLogin;
    this.rbRegister = rbRegister;
    this.rgMode = rgMode;
    this.tvAuthModeHint = tvAuthModeHint;
    this.tvAuthModeTitle = tvAuthModeTitle;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater does not turn the root element's layout attributes into layout
   * params; use the three-argument form when the root goes into a known container.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build layout params that match it. Attach is false
    // so inflate returns the inflated root itself rather than parent, and the addView below does
    // the attaching.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out of this block with id still holding the id that failed;
    // reaching the return means all seventeen views were found.
    missingId: {
      id = R.id.btnAction;
      // findChildViewById returns null when no view with this id is found, and that counts as
      // missing. Its generic result is cast to the variable's type, so a view with this id but
      // another class fails with ClassCastException instead.
      TextView btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btnAltJoin;
      TextView btnAltJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnAltJoin == null) {
        break missingId;
      }

      id = R.id.btnAltRegister;
      TextView btnAltRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnAltRegister == null) {
        break missingId;
      }

      id = R.id.cbEasy;
      CheckBox cbEasy = ViewBindings.findChildViewById(rootView, id);
      if (cbEasy == null) {
        break missingId;
      }

      id = R.id.etEmail;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etInvite;
      EditText etInvite = ViewBindings.findChildViewById(rootView, id);
      if (etInvite == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.panelCredentials;
      LinearLayout panelCredentials = ViewBindings.findChildViewById(rootView, id);
      if (panelCredentials == null) {
        break missingId;
      }

      id = R.id.pbLogin;
      ProgressBar pbLogin = ViewBindings.findChildViewById(rootView, id);
      if (pbLogin == null) {
        break missingId;
      }

      id = R.id.rbJoin;
      RadioButton rbJoin = ViewBindings.findChildViewById(rootView, id);
      if (rbJoin == null) {
        break missingId;
      }

      id = R.id.rbLogin;
      RadioButton rbLogin = ViewBindings.findChildViewById(rootView, id);
      if (rbLogin == null) {
        break missingId;
      }

      id = R.id.rbRegister;
      RadioButton rbRegister = ViewBindings.findChildViewById(rootView, id);
      if (rbRegister == null) {
        break missingId;
      }

      id = R.id.rgMode;
      RadioGroup rgMode = ViewBindings.findChildViewById(rootView, id);
      if (rgMode == null) {
        break missingId;
      }

      id = R.id.tvAuthModeHint;
      TextView tvAuthModeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthModeHint == null) {
        break missingId;
      }

      id = R.id.tvAuthModeTitle;
      TextView tvAuthModeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthModeTitle == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This cast assumes the layout's root is a FrameLayout; any other root type throws
      // ClassCastException here, even though every child was found.
      return new ActivityLoginBinding((FrameLayout) rootView, btnAction, btnAltJoin, btnAltRegister,
          cbEasy, etEmail, etInvite, etPassword, panelCredentials, pbLogin, rbJoin, rbLogin,
          rbRegister, rgMode, tvAuthModeHint, tvAuthModeTitle, tvMessage, tvTitle);
    }
    // Reached only by a break. getResourceName gives the full name of the failing id, so a missing
    // tvTitle is reported as package:id/tvTitle.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported; once it is restored in the layout,
    // the next absent one would surface.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
