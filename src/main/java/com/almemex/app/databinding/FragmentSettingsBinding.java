/*
 * Holds typed references to the 22 child views of the fragment_settings layout and to its
 * ScrollView root: panels, buttons, checkboxes, text fields, three radio buttons, a radio group
 * and text views. Both inflate overloads end in bind, which looks up every child by ID in a fixed
 * order. The object is built only when all lookups succeed; the first missing view aborts with an
 * exception naming it.
 */
package com.almemex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.almemex.app.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Every field is final and set once in the constructor, and none is null, because bind
   * constructs the object only after all 22 lookups have succeeded.
   */
  @NonNull
  public final LinearLayout advancedPanel;

  @NonNull
  public final MaterialButton btnAccessAction;

  @NonNull
  public final MaterialButton btnAdvanced;

  @NonNull
  public final MaterialButton btnCheckUpdates;

  @NonNull
  public final MaterialButton btnDevices;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnOpenWebsite;

  @NonNull
  public final MaterialButton btnSaveSettings;

  @NonNull
  public final MaterialButton btnShareAlmeMex;

  @NonNull
  public final CheckBox cbEasy;

  @NonNull
  public final CheckBox cbMobile;

  @NonNull
  public final EditText etApiUrl;

  @NonNull
  public final EditText etTrustedSsids;

  @NonNull
  public final LinearLayout launchMenuPanel;

  @NonNull
  public final RadioButton rbLangEnglish;

  @NonNull
  public final RadioButton rbLangRussian;

  @NonNull
  public final RadioButton rbLangSystem;

  @NonNull
  public final RadioGroup rgLanguage;

  @NonNull
  public final TextView tvAccessDetail;

  @NonNull
  public final TextView tvAccessStatus;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvSignedInEmail;

  /**
   * Private, so instances come only from bind, which passes the views in the same alphabetical
   * order as the fields; swapping two arguments of the same type, such as two MaterialButtons,
   * would still compile but wire the wrong views.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout advancedPanel, @NonNull MaterialButton btnAccessAction,
      @NonNull MaterialButton btnAdvanced, @NonNull MaterialButton btnCheckUpdates,
      @NonNull MaterialButton btnDevices, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnOpenWebsite, @NonNull MaterialButton btnSaveSettings,
      @NonNull MaterialButton btnShareAlmeMex, @NonNull CheckBox cbEasy, @NonNull CheckBox cbMobile,
      @NonNull EditText etApiUrl, @NonNull EditText etTrustedSsids,
      @NonNull LinearLayout launchMenuPanel, @NonNull RadioButton rbLangEnglish,
      @NonNull RadioButton rbLangRussian, @NonNull RadioButton rbLangSystem,
      @NonNull RadioGroup rgLanguage, @NonNull TextView tvAccessDetail,
      @NonNull TextView tvAccessStatus, @NonNull TextView tvAppVersion,
      @NonNull TextView tvSignedInEmail) {
    this.rootView = rootView;
    this.advancedPanel = advancedPanel;
    this.btnAccessAction = btnAccessAction;
    this.btnAdvanced = btnAdvanced;
    this.btnCheckUpdates = btnCheckUpdates;
    this.btnDevices = btnDevices;
    this.btnLogout = btnLogout;
    this.btnOpenWebsite = btnOpenWebsite;
    this.btnSaveSettings = btnSaveSettings;
    this.btnShareAlmeMex = btnShareAlmeMex;
    this.cbEasy = cbEasy;
    this.cbMobile = cbMobile;
    this.etApiUrl = etApiUrl;
    this.etTrustedSsids = etTrustedSsids;
    this.launchMenuPanel = launchMenuPanel;
    this.rbLangEnglish = rbLangEnglish;
    this.rbLangRussian = rbLangRussian;
    this.rbLangSystem = rbLangSystem;
    this.rgLanguage = rgLanguage;
    this.tvAccessDetail = tvAccessDetail;
    this.tvAccessStatus = tvAccessStatus;
    this.tvAppVersion = tvAppVersion;
    this.tvSignedInEmail = tvSignedInEmail;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container, so its
    // layout_width and layout_height attributes have no effect until it is added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added by hand below when attachToParent is true, so a
    // caller passing true must also pass a non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump past the constructor call straight to the
    // error code with break; id is reassigned before each lookup, so after a break it names the
    // view just searched for.
    missingId: {
      id = R.id.advancedPanel;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when no descendant has the ID.
      LinearLayout advancedPanel = ViewBindings.findChildViewById(rootView, id);
      if (advancedPanel == null) {
        break missingId;
      }

      // Lookups stop at the first miss: if both btnLogout and tvAppVersion were absent, the block
      // would exit with id equal to R.id.btnLogout, and only that view would appear in the
      // message.
      id = R.id.btnAccessAction;
      MaterialButton btnAccessAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAccessAction == null) {
        break missingId;
      }

      id = R.id.btnAdvanced;
      MaterialButton btnAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvanced == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdates;
      MaterialButton btnCheckUpdates = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdates == null) {
        break missingId;
      }

      id = R.id.btnDevices;
      MaterialButton btnDevices = ViewBindings.findChildViewById(rootView, id);
      if (btnDevices == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnOpenWebsite;
      MaterialButton btnOpenWebsite = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenWebsite == null) {
        break missingId;
      }

      id = R.id.btnSaveSettings;
      MaterialButton btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.btnShareAlmeMex;
      MaterialButton btnShareAlmeMex = ViewBindings.findChildViewById(rootView, id);
      if (btnShareAlmeMex == null) {
        break missingId;
      }

      id = R.id.cbEasy;
      CheckBox cbEasy = ViewBindings.findChildViewById(rootView, id);
      if (cbEasy == null) {
        break missingId;
      }

      id = R.id.cbMobile;
      CheckBox cbMobile = ViewBindings.findChildViewById(rootView, id);
      if (cbMobile == null) {
        break missingId;
      }

      id = R.id.etApiUrl;
      EditText etApiUrl = ViewBindings.findChildViewById(rootView, id);
      if (etApiUrl == null) {
        break missingId;
      }

      id = R.id.etTrustedSsids;
      EditText etTrustedSsids = ViewBindings.findChildViewById(rootView, id);
      if (etTrustedSsids == null) {
        break missingId;
      }

      id = R.id.launchMenuPanel;
      LinearLayout launchMenuPanel = ViewBindings.findChildViewById(rootView, id);
      if (launchMenuPanel == null) {
        break missingId;
      }

      id = R.id.rbLangEnglish;
      RadioButton rbLangEnglish = ViewBindings.findChildViewById(rootView, id);
      if (rbLangEnglish == null) {
        break missingId;
      }

      id = R.id.rbLangRussian;
      RadioButton rbLangRussian = ViewBindings.findChildViewById(rootView, id);
      if (rbLangRussian == null) {
        break missingId;
      }

      id = R.id.rbLangSystem;
      RadioButton rbLangSystem = ViewBindings.findChildViewById(rootView, id);
      if (rbLangSystem == null) {
        break missingId;
      }

      // The group is found by its own ID, separately from the three radio buttons above, so the
      // layout must give it an ID of its own.
      id = R.id.rgLanguage;
      RadioGroup rgLanguage = ViewBindings.findChildViewById(rootView, id);
      if (rgLanguage == null) {
        break missingId;
      }

      id = R.id.tvAccessDetail;
      TextView tvAccessDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvAccessDetail == null) {
        break missingId;
      }

      id = R.id.tvAccessStatus;
      TextView tvAccessStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAccessStatus == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      // This is the last required view; once it is found, all 22 references are non-null and the
      // constructor call below runs.
      id = R.id.tvSignedInEmail;
      TextView tvSignedInEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvSignedInEmail == null) {
        break missingId;
      }

      // The same unchecked cast as in the other bindings: rootView must be a ScrollView, or a
      // ClassCastException is thrown.
      return new FragmentSettingsBinding((ScrollView) rootView, advancedPanel, btnAccessAction,
          btnAdvanced, btnCheckUpdates, btnDevices, btnLogout, btnOpenWebsite, btnSaveSettings,
          btnShareAlmeMex, cbEasy, cbMobile, etApiUrl, etTrustedSsids, launchMenuPanel,
          rbLangEnglish, rbLangRussian, rbLangSystem, rgLanguage, tvAccessDetail, tvAccessStatus,
          tvAppVersion, tvSignedInEmail);
    }
    // Reachable only through break; getResourceName turns the failing int ID into its
    // package:type/entry name, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps bind's @NonNull contract, so callers never receive
    // a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
