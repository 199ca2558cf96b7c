/*
 * Binds the views of the fragment_store layout, whose root is a ScrollView, into one object.
 * inflate builds the tree and forwards its root to bind; bind resolves eight required children in
 * a fixed order and either returns a binding holding all of them or throws naming the first one it
 * could not find.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.valronia.R;

public final class FragmentStoreBinding implements ViewBinding {
  /**
   * Root passed to bind, cast to ScrollView; getRoot returns this same object on every call.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnApplyPromo;

  @NonNull
  public final MaterialButton btnTrial;

  @NonNull
  public final TextInputEditText etPromoCode;

  @NonNull
  public final ProgressBar progressBarStore;

  @NonNull
  public final LinearLayout promoSection;

  @NonNull
  public final LinearLayout tariffsContainer;

  @NonNull
  public final MaterialCardView trialCard;

  @NonNull
  public final TextView tvTrialInfo;

  private FragmentStoreBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnApplyPromo,
      @NonNull MaterialButton btnTrial, @NonNull TextInputEditText etPromoCode,
      @NonNull ProgressBar progressBarStore, @NonNull LinearLayout promoSection,
      @NonNull LinearLayout tariffsContainer, @NonNull MaterialCardView trialCard,
      @NonNull TextView tvTrialInfo) {
    this.rootView = rootView;
    this.btnApplyPromo = btnApplyPromo;
    this.btnTrial = btnTrial;
    this.etPromoCode = etPromoCode;
    this.progressBarStore = progressBarStore;
    this.promoSection = promoSection;
    this.tariffsContainer = tariffsContainer;
    this.trialCard = trialCard;
    this.tvTrialInfo = tvTrialInfo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no container supplies layout parameters and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout's root, not parent, which
    // bind needs; attaching, if asked for, follows.
    View root = inflater.inflate(R.layout.fragment_store, parent, false);
    if (attachToParent) {
      // Fails with NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStoreBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it names the child that was missing
    // rather than the last one found.
    int id;
    missingId: {
      id = R.id.btnApplyPromo;
      // A null result means no view with this id exists below rootView, which sends control to the
      // error path.
      MaterialButton btnApplyPromo = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyPromo == null) {
        break missingId;
      }

      id = R.id.btnTrial;
      MaterialButton btnTrial = ViewBindings.findChildViewById(rootView, id);
      if (btnTrial == null) {
        break missingId;
      }

      id = R.id.etPromoCode;
      TextInputEditText etPromoCode = ViewBindings.findChildViewById(rootView, id);
      if (etPromoCode == null) {
        break missingId;
      }

      id = R.id.progressBarStore;
      ProgressBar progressBarStore = ViewBindings.findChildViewById(rootView, id);
      if (progressBarStore == null) {
        break missingId;
      }

      id = R.id.promoSection;
      LinearLayout promoSection = ViewBindings.findChildViewById(rootView, id);
      if (promoSection == null) {
        break missingId;
      }

      id = R.id.tariffsContainer;
      LinearLayout tariffsContainer = ViewBindings.findChildViewById(rootView, id);
      if (tariffsContainer == null) {
        break missingId;
      }

      id = R.id.trialCard;
      MaterialCardView trialCard = ViewBindings.findChildViewById(rootView, id);
      if (trialCard == null) {
        break missingId;
      }

      id = R.id.tvTrialInfo;
      TextView tvTrialInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvTrialInfo == null) {
        break missingId;
      }

      // Only reached when none of the eight lookups returned null.
      return new FragmentStoreBinding((ScrollView) rootView, btnApplyPromo, btnTrial, etPromoCode,
          progressBarStore, promoSection, tariffsContainer, trialCard, tvTrialInfo);
    }
    // If promoSection is the first id not found, id still holds R.id.promoSection and its
    // package:id/promoSection resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
