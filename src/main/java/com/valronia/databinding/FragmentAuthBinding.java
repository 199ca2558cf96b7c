/*
 * Gives typed access to the views of the fragment_auth layout so callers avoid repeated id
 * lookups. Instances come from inflate, which inflates the layout and hands its root to bind, or
 * from bind called directly on an already inflated root. bind resolves each child by id and either
 * returns a fully populated instance or throws, naming the first id it could not find. The layout
 * root must be a ScrollView, because bind casts it to that type and getRoot returns it as one.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.valronia.R;

public final class FragmentAuthBinding implements ViewBinding {
  /**
   * The layout root is private and reached only through getRoot, which satisfies ViewBinding while
   * keeping the narrower ScrollView return type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is final and set once by the constructor to a view found under the root, so
   * callers can read them repeatedly without further lookups.
   */
  @NonNull
  public final MaterialButton btnSendCode;

  @NonNull
  public final MaterialButton btnVerify;

  @NonNull
  public final CheckBox cbAge18;

  @NonNull
  public final CheckBox cbConsent;

  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etReferral;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputLayout tilCode;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final TextInputLayout tilReferral;

  @NonNull
  public final TextView tvAuthSubtitle;

  @NonNull
  public final TextView tvAuthTitle;

  @NonNull
  public final TextView tvPolicyLink;

  @NonNull
  public final TextView tvSpamHint;

  @NonNull
  public final TextView tvTimer;

  /**
   * Only bind calls this constructor, and only after every lookup has succeeded, so no field of a
   * constructed instance is null.
   */
  private FragmentAuthBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnSendCode,
      @NonNull MaterialButton btnVerify, @NonNull CheckBox cbAge18, @NonNull CheckBox cbConsent,
      @NonNull TextInputEditText etCode, @NonNull TextInputEditText etEmail,
      @NonNull TextInputEditText etReferral, @NonNull ProgressBar progressBar,
      @NonNull TextInputLayout tilCode, @NonNull TextInputLayout tilEmail,
      @NonNull TextInputLayout tilReferral, @NonNull TextView tvAuthSubtitle,
      @NonNull TextView tvAuthTitle, @NonNull TextView tvPolicyLink, @NonNull TextView tvSpamHint,
      @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.btnSendCode = btnSendCode;
    this.btnVerify = btnVerify;
    this.cbAge18 = cbAge18;
    this.cbConsent = cbConsent;
    this.etCode = etCode;
    this.etEmail = etEmail;
    this.etReferral = etReferral;
    this.progressBar = progressBar;
    this.tilCode = tilCode;
    this.tilEmail = tilEmail;
    this.tilReferral = tilReferral;
    this.tvAuthSubtitle = tvAuthSubtitle;
    this.tvAuthTitle = tvAuthTitle;
    this.tvPolicyLink = tvPolicyLink;
    this.tvSpamHint = tvSpamHint;
    this.tvTimer = tvTimer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater cannot resolve the root's layout parameters from the XML, so
    // this overload suits a root the caller will size or attach itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the new root rather than the
    // parent, and bind needs that root; parent is still passed so layout parameters resolve. A
    // true attachToParent therefore requires a non-null parent, since addView is then called on
    // it.
    View root = inflater.inflate(R.layout.fragment_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so a failed lookup throws with the view already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentAuthBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first one missing leaves the block
    // with its id kept in `id` for the error message.
    int id;
    missingId: {
      // Lookup order decides which id the error reports: if both btnVerify and tvTimer are absent,
      // btnVerify is checked first and is the one named.
      id = R.id.btnSendCode;
      MaterialButton btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btnVerify;
      MaterialButton btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.cbAge18;
      CheckBox cbAge18 = ViewBindings.findChildViewById(rootView, id);
      if (cbAge18 == null) {
        break missingId;
      }

      id = R.id.cbConsent;
      CheckBox cbConsent = ViewBindings.findChildViewById(rootView, id);
      if (cbConsent == null) {
        break missingId;
      }

      id = R.id.etCode;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etReferral;
      TextInputEditText etReferral = ViewBindings.findChildViewById(rootView, id);
      if (etReferral == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tilCode;
      TextInputLayout tilCode = ViewBindings.findChildViewById(rootView, id);
      if (tilCode == null) {
        break missingId;
      }

      id = R.id.tilEmail;
      TextInputLayout tilEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilEmail == null) {
        break missingId;
      }

      id = R.id.tilReferral;
      TextInputLayout tilReferral = ViewBindings.findChildViewById(rootView, id);
      if (tilReferral == null) {
        break missingId;
      }

      id = R.id.tvAuthSubtitle;
      TextView tvAuthSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthSubtitle == null) {
        break missingId;
      }

      id = R.id.tvAuthTitle;
      TextView tvAuthTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthTitle == null) {
        break missingId;
      }

      id = R.id.tvPolicyLink;
      TextView tvPolicyLink = ViewBindings.findChildViewById(rootView, id);
      if (tvPolicyLink == null) {
        break missingId;
      }

      id = R.id.tvSpamHint;
      TextView tvSpamHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSpamHint == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      // Reaching this line means every lookup succeeded; a root that is not a ScrollView fails
      // here with ClassCastException instead of the missing-view error.
      return new FragmentAuthBinding((ScrollView) rootView, btnSendCode, btnVerify, cbAge18,
          cbConsent, etCode, etEmail, etReferral, progressBar, tilCode, tilEmail, tilReferral,
          tvAuthSubtitle, tvAuthTitle, tvPolicyLink, tvSpamHint, tvTimer);
    }
    // Only reached through a break, so id holds the first missing view's id; getResourceName turns
    // it into the readable package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than returning null, so callers never receive a
    // partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
