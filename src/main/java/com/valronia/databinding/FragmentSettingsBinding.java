/*
 * Gives typed access to the views of the fragment_settings layout. inflate turns the layout into a
 * view tree and passes its root to bind, which finds each required child by id and hands them all,
 * with the root, to the private constructor. Every field is final and set once, so an instance
 * reflects one inflated tree. If any required child is absent, bind throws rather than return a
 * partial binding.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.valronia.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the view it receives to that class; a root of another
   * class fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnBackup;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnRestore;

  @NonNull
  public final CheckBox cbAutoProbe;

  @NonNull
  public final CheckBox cbBoot;

  @NonNull
  public final CheckBox cbLan;

  @NonNull
  public final CheckBox cbLaunch;

  @NonNull
  public final CheckBox cbTrustedWifi;

  @NonNull
  public final TextInputEditText etProbe;

  @NonNull
  public final TextInputEditText etTrusted;

  @NonNull
  public final RadioButton rbLangEn;

  @NonNull
  public final RadioButton rbLangRu;

  @NonNull
  public final RadioButton rbLogCompact;

  @NonNull
  public final RadioButton rbLogDetailed;

  @NonNull
  public final RadioGroup rgLang;

  @NonNull
  public final RadioGroup rgLogLevel;

  @NonNull
  public final TextInputLayout tlProbe;

  @NonNull
  public final TextInputLayout tlTrusted;

  /**
   * Private, so instances come only from bind, which has already rejected every null; the
   * constructor stores the references without checking them.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnBackup, @NonNull MaterialButton btnCheckUpdate,
      @NonNull MaterialButton btnRestore, @NonNull CheckBox cbAutoProbe, @NonNull CheckBox cbBoot,
      @NonNull CheckBox cbLan, @NonNull CheckBox cbLaunch, @NonNull CheckBox cbTrustedWifi,
      @NonNull TextInputEditText etProbe, @NonNull TextInputEditText etTrusted,
      @NonNull RadioButton rbLangEn, @NonNull RadioButton rbLangRu, @NonNull RadioButton rbLogCompact,
      @NonNull RadioButton rbLogDetailed, @NonNull RadioGroup rgLang, @NonNull RadioGroup rgLogLevel,
      @NonNull TextInputLayout tlProbe, @NonNull TextInputLayout tlTrusted) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBackup = btnBackup;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnRestore = btnRestore;
    this.cbAutoProbe = cbAutoProbe;
    this.cbBoot = cbBoot;
    this.cbLan = cbLan;
    this.cbLaunch = cbLaunch;
    this.cbTrustedWifi = cbTrustedWifi;
    this.etProbe = etProbe;
    this.etTrusted = etTrusted;
    this.rbLangEn = rbLangEn;
    this.rbLangRu = rbLangRu;
    this.rbLogCompact = rbLogCompact;
    this.rbLogDetailed = rbLogDetailed;
    this.rgLang = rgLang;
    this.rgLogLevel = rgLogLevel;
    this.tlProbe = tlProbe;
    this.tlTrusted = tlTrusted;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attaching, so the root gets no layout parameters from a container and
   * the caller must place it itself.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root rather than
    // parent; parent, when given, still supplies that root's layout parameters, and attaching is
    // done separately below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      // The root is added before bind runs, so if a child is missing it stays in parent when the
      // exception is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Set before every lookup, so when a break leaves the block it still holds the id of the view
    // that was not found.
    int id;
    // Labeled block used as an early exit: any break skips the constructor and falls to the error
    // path, while a full pass returns from inside.
    missingId: {
      id = R.id.btnBack;
      // The result is cast to the declared widget class, so a view with this id but of another
      // class fails with ClassCastException rather than returning null.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBackup;
      MaterialButton btnBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnBackup == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnRestore;
      MaterialButton btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.cbAutoProbe;
      CheckBox cbAutoProbe = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoProbe == null) {
        break missingId;
      }

      id = R.id.cbBoot;
      CheckBox cbBoot = ViewBindings.findChildViewById(rootView, id);
      if (cbBoot == null) {
        break missingId;
      }

      id = R.id.cbLan;
      CheckBox cbLan = ViewBindings.findChildViewById(rootView, id);
      if (cbLan == null) {
        break missingId;
      }

      id = R.id.cbLaunch;
      CheckBox cbLaunch = ViewBindings.findChildViewById(rootView, id);
      if (cbLaunch == null) {
        break missingId;
      }

      id = R.id.cbTrustedWifi;
      CheckBox cbTrustedWifi = ViewBindings.findChildViewById(rootView, id);
      if (cbTrustedWifi == null) {
        break missingId;
      }

      id = R.id.etProbe;
      TextInputEditText etProbe = ViewBindings.findChildViewById(rootView, id);
      if (etProbe == null) {
        break missingId;
      }

      id = R.id.etTrusted;
      TextInputEditText etTrusted = ViewBindings.findChildViewById(rootView, id);
      if (etTrusted == null) {
        break missingId;
      }

      id = R.id.rbLangEn;
      RadioButton rbLangEn = ViewBindings.findChildViewById(rootView, id);
      if (rbLangEn == null) {
        break missingId;
      }

      id = R.id.rbLangRu;
      RadioButton rbLangRu = ViewBindings.findChildViewById(rootView, id);
      if (rbLangRu == null) {
        break missingId;
      }

      id = R.id.rbLogCompact;
      RadioButton rbLogCompact = ViewBindings.findChildViewById(rootView, id);
      if (rbLogCompact == null) {
        break missingId;
      }

      id = R.id.rbLogDetailed;
      RadioButton rbLogDetailed = ViewBindings.findChildViewById(rootView, id);
      if (rbLogDetailed == null) {
        break missingId;
      }

      id = R.id.rgLang;
      RadioGroup rgLang = ViewBindings.findChildViewById(rootView, id);
      if (rgLang == null) {
        break missingId;
      }

      id = R.id.rgLogLevel;
      RadioGroup rgLogLevel = ViewBindings.findChildViewById(rootView, id);
      if (rgLogLevel == null) {
        break missingId;
      }

      id = R.id.tlProbe;
      TextInputLayout tlProbe = ViewBindings.findChildViewById(rootView, id);
      if (tlProbe == null) {
        break missingId;
      }

      id = R.id.tlTrusted;
      TextInputLayout tlTrusted = ViewBindings.findChildViewById(rootView, id);
      if (tlTrusted == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups found a view.
      return new FragmentSettingsBinding((LinearLayout) rootView, btnBack, btnBackup,
          btnCheckUpdate, btnRestore, cbAutoProbe, cbBoot, cbLan, cbLaunch, cbTrustedWifi, etProbe,
          etTrusted, rbLangEn, rbLangRu, rbLogCompact, rbLogDetailed, rgLang, rgLogLevel, tlProbe,
          tlTrusted);
    }
    // Turns the leftover id into its resource name for the message: if btnBack and btnBackup are
    // found but btnCheckUpdate is not, id holds R.id.btnCheckUpdate and the message ends with its
    // name in package:id/btnCheckUpdate form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
