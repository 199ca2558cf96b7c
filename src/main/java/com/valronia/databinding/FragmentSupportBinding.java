/*
 * Wraps the fragment_support layout, rooted at a LinearLayout, in an object exposing its eleven
 * required child views. The path is inflate, then bind, then the private constructor: inflate
 * builds and optionally attaches the tree, bind finds each child by id in a fixed order, and the
 * constructor stores them. The first child not found stops the binding with an exception that
 * names it.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valronia.R;

public final class FragmentSupportBinding implements ViewBinding {
  /**
   * Cast from the View given to bind, so the layout's root must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final ImageButton btnSupportBack;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final LinearLayout historyBox;

  @NonNull
  public final ScrollView historyList;

  @NonNull
  public final LinearLayout inputRow;

  @NonNull
  public final LinearLayout messagesBox;

  @NonNull
  public final ProgressBar progressSupport;

  @NonNull
  public final ScrollView scrollMessages;

  @NonNull
  public final TextView tvHistoryToggle;

  @NonNull
  public final TextView tvSupportEmpty;

  /**
   * Reachable only through bind, which never passes a null.
   */
  private FragmentSupportBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnSend,
      @NonNull ImageButton btnSupportBack, @NonNull EditText etMessage,
      @NonNull LinearLayout historyBox, @NonNull ScrollView historyList,
      @NonNull LinearLayout inputRow, @NonNull LinearLayout messagesBox,
      @NonNull ProgressBar progressSupport, @NonNull ScrollView scrollMessages,
      @NonNull TextView tvHistoryToggle, @NonNull TextView tvSupportEmpty) {
    this.rootView = rootView;
    this.btnSend = btnSend;
    this.btnSupportBack = btnSupportBack;
    this.etMessage = etMessage;
    this.historyBox = historyBox;
    this.historyList = historyList;
    this.inputRow = inputRow;
    this.messagesBox = messagesBox;
    this.progressSupport = progressSupport;
    this.scrollMessages = scrollMessages;
    this.tvHistoryToggle = tvHistoryToggle;
    this.tvSupportEmpty = tvSupportEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the returned view the layout root even when parent is given; parent
    // then only shapes its layout parameters.
    View root = inflater.inflate(R.layout.fragment_support, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSupportBinding bind(@NonNull View rootView) {
    // Assigned before every lookup so the error path below can report which id was missing.
    int id;
    // Breaking out of this block is the only way to reach the exception; a full pass returns the
    // binding from within.
    missingId: {
      id = R.id.btnSend;
      // A view found with this id but not an ImageButton fails the implicit cast with
      // ClassCastException, not with the missing-view error.
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnSupportBack;
      ImageButton btnSupportBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSupportBack == null) {
        break missingId;
      }

      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.historyBox;
      LinearLayout historyBox = ViewBindings.findChildViewById(rootView, id);
      if (historyBox == null) {
        break missingId;
      }

      id = R.id.historyList;
      ScrollView historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.inputRow;
      LinearLayout inputRow = ViewBindings.findChildViewById(rootView, id);
      if (inputRow == null) {
        break missingId;
      }

      id = R.id.messagesBox;
      LinearLayout messagesBox = ViewBindings.findChildViewById(rootView, id);
      if (messagesBox == null) {
        break missingId;
      }

      id = R.id.progressSupport;
      ProgressBar progressSupport = ViewBindings.findChildViewById(rootView, id);
      if (progressSupport == null) {
        break missingId;
      }

      id = R.id.scrollMessages;
      ScrollView scrollMessages = ViewBindings.findChildViewById(rootView, id);
      if (scrollMessages == null) {
        break missingId;
      }

      id = R.id.tvHistoryToggle;
      TextView tvHistoryToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryToggle == null) {
        break missingId;
      }

      id = R.id.tvSupportEmpty;
      TextView tvSupportEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportEmpty == null) {
        break missingId;
      }

      // Runs only when all eleven lookups found their view.
      return new FragmentSupportBinding((LinearLayout) rootView, btnSend, btnSupportBack, etMessage,
          historyBox, historyList, inputRow, messagesBox, progressSupport, scrollMessages,
          tvHistoryToggle, tvSupportEmpty);
    }
    // For instance, with every view through messagesBox present but progressSupport absent, id
    // holds R.id.progressSupport and getResourceName supplies its full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
