/*
 * Collects the thirteen required views of the fragment_subscription layout, rooted at a
 * ScrollView, behind final fields. Callers obtain an instance from inflate, which creates the
 * tree, or from bind when the tree already exists; both end in bind, which looks each child up by
 * id and calls the private constructor only once every lookup has succeeded. A missing child turns
 * into a NullPointerException naming it.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.valronia.R;

public final class FragmentSubscriptionBinding implements ViewBinding {
  /**
   * The ScrollView handed to bind; every other field is a view found beneath it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnApplyPromoSub;

  @NonNull
  public final Button btnRenew;

  @NonNull
  public final Button btnShareReferral;

  @NonNull
  public final TextInputEditText etPromoCodeSub;

  @NonNull
  public final ProgressBar progressBarSub;

  @NonNull
  public final ProgressBar progressDays;

  @NonNull
  public final LinearLayout promoSectionSub;

  @NonNull
  public final LinearLayout subscriptionContent;

  @NonNull
  public final TextView tvDaysRemaining;

  @NonNull
  public final TextView tvExpiresAt;

  @NonNull
  public final TextView tvReferralCode;

  @NonNull
  public final TextView tvReferralStats;

  @NonNull
  public final TextView tvSubStatus;

  /**
   * Stores the fourteen references exactly as given; null checks happen in bind, the only caller.
   */
  private FragmentSubscriptionBinding(@NonNull ScrollView rootView,
      @NonNull Button btnApplyPromoSub, @NonNull Button btnRenew, @NonNull Button btnShareReferral,
      @NonNull TextInputEditText etPromoCodeSub, @NonNull ProgressBar progressBarSub,
      @NonNull ProgressBar progressDays, @NonNull LinearLayout promoSectionSub,
      @NonNull LinearLayout subscriptionContent, @NonNull TextView tvDaysRemaining,
      @NonNull TextView tvExpiresAt, @NonNull TextView tvReferralCode,
      @NonNull TextView tvReferralStats, @NonNull TextView tvSubStatus) {
    this.rootView = rootView;
    this.btnApplyPromoSub = btnApplyPromoSub;
    this.btnRenew = btnRenew;
    this.btnShareReferral = btnShareReferral;
    this.etPromoCodeSub = etPromoCodeSub;
    this.progressBarSub = progressBarSub;
    this.progressDays = progressDays;
    this.promoSectionSub = promoSectionSub;
    this.subscriptionContent = subscriptionContent;
    this.tvDaysRemaining = tvDaysRemaining;
    this.tvExpiresAt = tvExpiresAt;
    this.tvReferralCode = tvReferralCode;
    this.tvReferralStats = tvReferralStats;
    this.tvSubStatus = tvSubStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so root layout parameters from the XML are dropped and the view is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always false for attachToRoot, so inflate returns the layout's root instead of parent;
    // parent is used only for layout parameters until addView below.
    View root = inflater.inflate(R.layout.fragment_subscription, parent, false);
    // If this is true, parent must not be null, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscriptionBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, which is the missing one whenever control leaves the
    // labeled block by break.
    int id;
    // A break from any check skips straight to the exception below; only the path through all
    // thirteen checks reaches the return inside.
    missingId: {
      id = R.id.btnApplyPromoSub;
      // The lookup result is cast to Button here, so a view with the same id but of an unrelated
      // class throws ClassCastException instead of yielding null.
      Button btnApplyPromoSub = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyPromoSub == null) {
        break missingId;
      }

      id = R.id.btnRenew;
      Button btnRenew = ViewBindings.findChildViewById(rootView, id);
      if (btnRenew == null) {
        break missingId;
      }

      id = R.id.btnShareReferral;
      Button btnShareReferral = ViewBindings.findChildViewById(rootView, id);
      if (btnShareReferral == null) {
        break missingId;
      }

      id = R.id.etPromoCodeSub;
      TextInputEditText etPromoCodeSub = ViewBindings.findChildViewById(rootView, id);
      if (etPromoCodeSub == null) {
        break missingId;
      }

      id = R.id.progressBarSub;
      ProgressBar progressBarSub = ViewBindings.findChildViewById(rootView, id);
      if (progressBarSub == null) {
        break missingId;
      }

      id = R.id.progressDays;
      ProgressBar progressDays = ViewBindings.findChildViewById(rootView, id);
      if (progressDays == null) {
        break missingId;
      }

      id = R.id.promoSectionSub;
      LinearLayout promoSectionSub = ViewBindings.findChildViewById(rootView, id);
      if (promoSectionSub == null) {
        break missingId;
      }

      id = R.id.subscriptionContent;
      LinearLayout subscriptionContent = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionContent == null) {
        break missingId;
      }

      id = R.id.tvDaysRemaining;
      TextView tvDaysRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysRemaining == null) {
        break missingId;
      }

      id = R.id.tvExpiresAt;
      TextView tvExpiresAt = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiresAt == null) {
        break missingId;
      }

      id = R.id.tvReferralCode;
      TextView tvReferralCode = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralCode == null) {
        break missingId;
      }

      id = R.id.tvReferralStats;
      TextView tvReferralStats = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralStats == null) {
        break missingId;
      }

      id = R.id.tvSubStatus;
      TextView tvSubStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSubStatus == null) {
        break missingId;
      }

      // The cast to ScrollView throws ClassCastException if the bound root is of another class.
      return new FragmentSubscriptionBinding((ScrollView) rootView, btnApplyPromoSub, btnRenew,
          btnShareReferral, etPromoCodeSub, progressBarSub, progressDays, promoSectionSub,
          subscriptionContent, tvDaysRemaining, tvExpiresAt, tvReferralCode, tvReferralStats,
          tvSubStatus);
    }
    // If, say, btnApplyPromoSub and btnRenew are found but btnShareReferral is not, id still holds
    // R.id.btnShareReferral, and its resource name completes the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
