/*
 * Gives typed access to the views of the activity_main layout so that callers never cast or repeat
 * ID lookups. Either inflate overload builds the view tree from R.layout.activity_main, optionally
 * attaches it to a parent, and then hands the tree to bind. bind looks up each required ID beneath
 * the root view and calls the private constructor only when every lookup has succeeded. Each field
 * is final and set once, so an instance stays tied to the one tree it was built from, and a new
 * tree needs a new binding. A missing ID makes bind throw instead of returning a partly filled
 * binding.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;
import com.valronia.R;
import com.valronia.RunningBorderView;

/**
 * Instances come only from bind or the inflate overloads, because the constructor is private. Each
 * public field references a view inside the tree returned by getRoot().
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout. getRoot() returns it, and the public field root
   * points at the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed only as View, so callers get just the View API here unless they cast.
   */
  @NonNull
  public final View activeReachDot;

  @NonNull
  public final LinearLayout bannerContainer;

  @NonNull
  public final ImageButton btnBannerClose;

  /**
   * The MaterialButton fields carry the Material component type, so Material-specific methods can
   * be called without a cast.
   */
  @NonNull
  public final MaterialButton btnBuyKey;

  @NonNull
  public final MaterialButton btnCheckAll;

  /**
   * Typed as a LinearLayout even though its name starts with btn, so a click listener has to go on
   * the layout itself.
   */
  @NonNull
  public final LinearLayout btnCheckUpdateRow;

  @NonNull
  public final MaterialButton btnImport;

  @NonNull
  public final MaterialButton btnLogAutoscroll;

  @NonNull
  public final MaterialButton btnLogClear;

  @NonNull
  public final MaterialButton btnLogCopy;

  @NonNull
  public final MaterialButton btnNewProfile;

  @NonNull
  public final MaterialButton btnPing;

  @NonNull
  public final MaterialButton btnRouting;

  @NonNull
  public final ImageButton btnRoutingBack;

  @NonNull
  public final MaterialButton btnRoutingSave;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final MaterialButton btnSpeedTest;

  @NonNull
  public final ImageButton btnTheme;

  @NonNull
  public final MaterialButton btnUpdateInstall;

  @NonNull
  public final MaterialButton btnUpdateLater;

  @NonNull
  public final MaterialButton btnWhitelistCheck;

  @NonNull
  public final LinearLayout heroCard;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout logPanel;

  @NonNull
  public final LinearLayout navHome;

  @NonNull
  public final LinearLayout navProfile;

  @NonNull
  public final LinearLayout navStore;

  @NonNull
  public final LinearLayout profileList;

  /**
   * FrameLayout containers such as this one are typed as the container class, so their children
   * must be reached through the container or through their own fields.
   */
  @NonNull
  public final FrameLayout ringConnect;

  @NonNull
  public final View ringGradient;

  /**
   * Not looked up by ID: bind casts the root view itself into this field. It is therefore the same
   * instance that getRoot() returns.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final LinearLayout routingBody;

  /**
   * ScrollView fields expose scrolling calls such as fullScroll or smoothScrollTo directly.
   */
  @NonNull
  public final ScrollView scrollLog;

  @NonNull
  public final LinearLayout statsCard;

  @NonNull
  public final View statusIndicator;

  /**
   * A Material TabLayout, so tabs and their selection listeners are managed through this
   * reference.
   */
  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final View toggleThumb;

  @NonNull
  public final FrameLayout toggleVpn;

  @NonNull
  public final TextView tvActiveProfile;

  @NonNull
  public final TextView tvActiveReach;

  @NonNull
  public final TextView tvBannerText;

  @NonNull
  public final TextView tvConnectionStep;

  @NonNull
  public final TextView tvDaysBig;

  @NonNull
  public final TextView tvDaysWord;

  @NonNull
  public final TextView tvDown;

  @NonNull
  public final TextView tvHeroLabel;

  @NonNull
  public final TextView tvIp;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvNoProfiles;

  @NonNull
  public final TextView tvRingHint;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubDate;

  @NonNull
  public final TextView tvTagline;

  @NonNull
  public final TextView tvUp;

  @NonNull
  public final TextView tvUpdateNotes;

  @NonNull
  public final TextView tvUpdateTitle;

  @NonNull
  public final TextView tvUptime;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvWhitelistStatus;

  /**
   * Typed as MaterialCardView, so card-specific styling calls are available without a cast.
   */
  @NonNull
  public final MaterialCardView updateCard;

  @NonNull
  public final ScrollView viewConnection;

  @NonNull
  public final FrameLayout viewProfile;

  @NonNull
  public final LinearLayout viewProfiles;

  @NonNull
  public final LinearLayout viewRouting;

  @NonNull
  public final FrameLayout viewSettings;

  @NonNull
  public final FrameLayout viewStore;

  @NonNull
  public final FrameLayout vpnBlockWrap;

  /**
   * Typed as the app's own RunningBorderView class, so that class's methods can be called directly
   * on this field.
   */
  @NonNull
  public final RunningBorderView vpnBorderAnim;

  /**
   * Every argument must be non-null, and bind checks each one before it calls here. Many
   * parameters share a type (dozens are TextView), so swapping two of them still compiles but
   * wires a field to the wrong view. The argument order in bind must match this list exactly.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull View activeReachDot,
      @NonNull LinearLayout bannerContainer, @NonNull ImageButton btnBannerClose,
      @NonNull MaterialButton btnBuyKey, @NonNull MaterialButton btnCheckAll,
      @NonNull LinearLayout btnCheckUpdateRow, @NonNull MaterialButton btnImport,
      @NonNull MaterialButton btnLogAutoscroll, @NonNull MaterialButton btnLogClear,
      @NonNull MaterialButton btnLogCopy, @NonNull MaterialButton btnNewProfile,
      @NonNull MaterialButton btnPing, @NonNull MaterialButton btnRouting,
      @NonNull ImageButton btnRoutingBack, @NonNull MaterialButton btnRoutingSave,
      @NonNull ImageButton btnSettings, @NonNull MaterialButton btnSpeedTest,
      @NonNull ImageButton btnTheme, @NonNull MaterialButton btnUpdateInstall,
      @NonNull MaterialButton btnUpdateLater, @NonNull MaterialButton btnWhitelistCheck,
      @NonNull LinearLayout heroCard, @NonNull ImageView ivLogo, @NonNull LinearLayout logPanel,
      @NonNull LinearLayout navHome, @NonNull LinearLayout navProfile,
      @NonNull LinearLayout navStore, @NonNull LinearLayout profileList,
      @NonNull FrameLayout ringConnect, @NonNull View ringGradient, @NonNull LinearLayout root,
      @NonNull LinearLayout routingBody, @NonNull ScrollView scrollLog,
      @NonNull LinearLayout statsCard, @NonNull View statusIndicator, @NonNull TabLayout tabs,
      @NonNull View toggleThumb, @NonNull FrameLayout toggleVpn, @NonNull TextView tvActiveProfile,
      @NonNull TextView tvActiveReach, @NonNull TextView tvBannerText,
      @NonNull TextView tvConnectionStep, @NonNull TextView tvDaysBig, @NonNull TextView tvDaysWord,
      @NonNull TextView tvDown, @NonNull TextView tvHeroLabel, @NonNull TextView tvIp,
      @NonNull TextView tvLog, @NonNull TextView tvNoProfiles, @NonNull TextView tvRingHint,
      @NonNull TextView tvSpeed, @NonNull TextView tvStatus, @NonNull TextView tvSubDate,
      @NonNull TextView tvTagline, @NonNull TextView tvUp, @NonNull TextView tvUpdateNotes,
      @NonNull TextView tvUpdateTitle, @NonNull TextView tvUptime, @NonNull TextView tvVersion,
      @NonNull TextView tvWhitelistStatus, @NonNull MaterialCardView updateCard,
      @NonNull ScrollView viewConnection, @NonNull FrameLayout viewProfile,
      @NonNull LinearLayout viewProfiles, @NonNull LinearLayout viewRouting,
      @NonNull FrameLayout viewSettings, @NonNull FrameLayout viewStore,
      @NonNull FrameLayout vpnBlockWrap, @NonNull RunningBorderView vpnBorderAnim) {
    // Only stores the references, with no null check or lookup of its own. Correctness rests on
    // bind having found every view first.
    this.rootView = rootView;
    this.activeReachDot = activeReachDot;
    this.bannerContainer = bannerContainer;
    this.btnBannerClose = btnBannerClose;
    this.btnBuyKey = btnBuyKey;
    this.btnCheckAll = btnCheckAll;
    this.btnCheckUpdateRow = btnCheckUpdateRow;
    this.btnImport = btnImport;
    this.btnLogAutoscroll = btnLogAutoscroll;
    this.btnLogClear = btnLogClear;
    this.btnLogCopy = btnLogCopy;
    this.btnNewProfile = btnNewProfile;
    this.btnPing = btnPing;
    this.btnRouting = btnRouting;
    this.btnRoutingBack = btnRoutingBack;
    this.btnRoutingSave = btnRoutingSave;
    this.btnSettings = btnSettings;
    this.btnSpeedTest = btnSpeedTest;
    this.btnTheme = btnTheme;
    this.btnUpdateInstall = btnUpdateInstall;
    this.btnUpdateLater = btnUpdateLater;
    this.btnWhitelistCheck = btnWhitelistCheck;
    this.heroCard = heroCard;
    this.ivLogo = ivLogo;
    this.logPanel = logPanel;
    this.navHome = navHome;
    this.navProfile = navProfile;
    this.navStore = navStore;
    this.profileList = profileList;
    this.ringConnect = ringConnect;
    this.ringGradient = ringGradient;
    this.root = root;
    this.routingBody = routingBody;
    this.scrollLog = scrollLog;
    this.statsCard = statsCard;
    this.statusIndicator = statusIndicator;
    this.tabs = tabs;
    this.toggleThumb = toggleThumb;
    this.toggleVpn = toggleVpn;
    this.tvActiveProfile = tvActiveProfile;
    this.tvActiveReach = tvActiveReach;
    this.tvBannerText = tvBannerText;
    this.tvConnectionStep = tvConnectionStep;
    this.tvDaysBig = tvDaysBig;
    this.tvDaysWord = tvDaysWord;
    this.tvDown = tvDown;
    this.tvHeroLabel = tvHeroLabel;
    this.tvIp = tvIp;
    this.tvLog = tvLog;
    this.tvNoProfiles = tvNoProfiles;
    this.tvRingHint = tvRingHint;
    this.tvSpeed = tvSpeed;
    this.tvStatus = tvStatus;
    this.tvSubDate = tvSubDate;
    this.tvTagline = tvTagline;
    this.tvUp = tvUp;
    this.tvUpdateNotes = tvUpdateNotes;
    this.tvUpdateTitle = tvUpdateTitle;
    this.tvUptime = tvUptime;
    this.tvVersion = tvVersion;
    this.tvWhitelistStatus = tvWhitelistStatus;
    this.updateCard = updateCard;
    this.viewConnection = viewConnection;
    this.viewProfile = viewProfile;
    this.viewProfiles = viewProfiles;
    this.viewRouting = viewRouting;
    this.viewSettings = viewSettings;
    this.viewStore = viewStore;
    this.vpnBlockWrap = vpnBlockWrap;
    this.vpnBorderAnim = vpnBorderAnim;
  }

  /**
   * Returns the outer LinearLayout, which a caller can pass to setContentView or add to a
   * container.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and attachToParent false. The root's layout parameters are then not
   * resolved against any parent, and the new tree stays detached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, because addView is called on it directly.
   * With a null parent and true, this fails with a NullPointerException after inflation.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when the caller asked to attach.
    // LayoutInflater returns the parent instead of the new view when attachToRoot is true, and
    // bind needs the layout's own root. Passing parent still lets the inflater build layout
    // parameters for the root from that parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done here by hand, so the returned tree is added as the last child of parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment, so a missing view throws only after the tree has already been
    // added to parent.
    return bind(root);
  }

  /**
   * Looks up every required view by ID with ViewBindings.findChildViewById, which searches the
   * views beneath rootView. Order matters only for reporting: when several IDs are missing, the
   * one checked first is named. For example, if tvSpeed alone were absent, every lookup through
   * tvRingHint succeeds, id is set to R.id.tvSpeed, the null check breaks out, and the exception
   * names that ID. rootView must be a LinearLayout, or the casts below throw ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view so that its ID can be reported.
    int id;
    // A labelled block: break missingId jumps to just after its closing brace. The only normal way
    // out of the block is the return at its end, so any code that runs after the block means a
    // lookup failed. The label and the String variable further down share a name but live in
    // separate Java namespaces.
    missingId: {
      // id is assigned before each lookup, so after a break it still holds the ID that failed.
      id = R.id.activeReachDot;
      // The lookup's generic return type is inferred from the declared local type. A View-typed
      // local accepts any view found with this ID.
      View activeReachDot = ViewBindings.findChildViewById(rootView, id);
      if (activeReachDot == null) {
        break missingId;
      }

      id = R.id.bannerContainer;
      // The result is cast to LinearLayout on assignment. If the layout puts a different view
      // class under this ID, a ClassCastException is thrown here instead of the missing-view
      // error.
      LinearLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.btnBannerClose;
      ImageButton btnBannerClose = ViewBindings.findChildViewById(rootView, id);
      if (btnBannerClose == null) {
        break missingId;
      }

      id = R.id.btnBuyKey;
      // A view found under this ID must be a MaterialButton or a subclass. A plain Button with the
      // same ID fails this assignment with a ClassCastException.
      MaterialButton btnBuyKey = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyKey == null) {
        break missingId;
      }

      id = R.id.btnCheckAll;
      MaterialButton btnCheckAll = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckAll == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdateRow;
      LinearLayout btnCheckUpdateRow = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdateRow == null) {
        break missingId;
      }

      id = R.id.btnImport;
      MaterialButton btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btnLogAutoscroll;
      MaterialButton btnLogAutoscroll = ViewBindings.findChildViewById(rootView, id);
      if (btnLogAutoscroll == null) {
        break missingId;
      }

      id = R.id.btnLogClear;
      MaterialButton btnLogClear = ViewBindings.findChildViewById(rootView, id);
      if (btnLogClear == null) {
        break missingId;
      }

      id = R.id.btnLogCopy;
      MaterialButton btnLogCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnLogCopy == null) {
        break missingId;
      }

      id = R.id.btnNewProfile;
      MaterialButton btnNewProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnNewProfile == null) {
        break missingId;
      }

      id = R.id.btnPing;
      MaterialButton btnPing = ViewBindings.findChildViewById(rootView, id);
      if (btnPing == null) {
        break missingId;
      }

      id = R.id.btnRouting;
      MaterialButton btnRouting = ViewBindings.findChildViewById(rootView, id);
      if (btnRouting == null) {
        break missingId;
      }

      id = R.id.btnRoutingBack;
      ImageButton btnRoutingBack = ViewBindings.findChildViewById(rootView, id);
      if (btnRoutingBack == null) {
        break missingId;
      }

      id = R.id.btnRoutingSave;
      MaterialButton btnRoutingSave = ViewBindings.findChildViewById(rootView, id);
      if (btnRoutingSave == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnSpeedTest;
      MaterialButton btnSpeedTest = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeedTest == null) {
        break missingId;
      }

      id = R.id.btnTheme;
      ImageButton btnTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnTheme == null) {
        break missingId;
      }

      id = R.id.btnUpdateInstall;
      MaterialButton btnUpdateInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateInstall == null) {
        break missingId;
      }

      id = R.id.btnUpdateLater;
      MaterialButton btnUpdateLater = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateLater == null) {
        break missingId;
      }

      id = R.id.btnWhitelistCheck;
      MaterialButton btnWhitelistCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnWhitelistCheck == null) {
        break missingId;
      }

      id = R.id.heroCard;
      LinearLayout heroCard = ViewBindings.findChildViewById(rootView, id);
      if (heroCard == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.logPanel;
      LinearLayout logPanel = ViewBindings.findChildViewById(rootView, id);
      if (logPanel == null) {
        break missingId;
      }

      id = R.id.navHome;
      LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.navProfile;
      LinearLayout navProfile = ViewBindings.findChildViewById(rootView, id);
      if (navProfile == null) {
        break missingId;
      }

      id = R.id.navStore;
      LinearLayout navStore = ViewBindings.findChildViewById(rootView, id);
      if (navStore == null) {
        break missingId;
      }

      id = R.id.profileList;
      LinearLayout profileList = ViewBindings.findChildViewById(rootView, id);
      if (profileList == null) {
        break missingId;
      }

      id = R.id.ringConnect;
      // The FrameLayout lookups follow the same rule: the found view must be a FrameLayout or a
      // subclass of it.
      FrameLayout ringConnect = ViewBindings.findChildViewById(rootView, id);
      if (ringConnect == null) {
        break missingId;
      }

      id = R.id.ringGradient;
      View ringGradient = ViewBindings.findChildViewById(rootView, id);
      if (ringGradient == null) {
        break missingId;
      }

      // The root is cast, not searched for, because findChildViewById searches beneath rootView
      // and does not match rootView itself. If the layout's top view is not a LinearLayout, this
      // throws ClassCastException partway through the sequence, after the earlier lookups have
      // succeeded.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.routingBody;
      LinearLayout routingBody = ViewBindings.findChildViewById(rootView, id);
      if (routingBody == null) {
        break missingId;
      }

      id = R.id.scrollLog;
      ScrollView scrollLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollLog == null) {
        break missingId;
      }

      id = R.id.statsCard;
      LinearLayout statsCard = ViewBindings.findChildViewById(rootView, id);
      if (statsCard == null) {
        break missingId;
      }

      id = R.id.statusIndicator;
      View statusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (statusIndicator == null) {
        break missingId;
      }

      id = R.id.tabs;
      // The view under this ID must be a Material TabLayout for the assignment to succeed.
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toggleThumb;
      View toggleThumb = ViewBindings.findChildViewById(rootView, id);
      if (toggleThumb == null) {
        break missingId;
      }

      id = R.id.toggleVpn;
      FrameLayout toggleVpn = ViewBindings.findChildViewById(rootView, id);
      if (toggleVpn == null) {
        break missingId;
      }

      id = R.id.tvActiveProfile;
      // The TextView lookups from here on accept any TextView subclass, such as Button or
      // EditText, because each check is only a cast to TextView.
      TextView tvActiveProfile = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveProfile == null) {
        break missingId;
      }

      id = R.id.tvActiveReach;
      TextView tvActiveReach = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveReach == null) {
        break missingId;
      }

      id = R.id.tvBannerText;
      TextView tvBannerText = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerText == null) {
        break missingId;
      }

      id = R.id.tvConnectionStep;
      TextView tvConnectionStep = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStep == null) {
        break missingId;
      }

      id = R.id.tvDaysBig;
      TextView tvDaysBig = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysBig == null) {
        break missingId;
      }

      id = R.id.tvDaysWord;
      TextView tvDaysWord = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysWord == null) {
        break missingId;
      }

      id = R.id.tvDown;
      TextView tvDown = ViewBindings.findChildViewById(rootView, id);
      if (tvDown == null) {
        break missingId;
      }

      id = R.id.tvHeroLabel;
      TextView tvHeroLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroLabel == null) {
        break missingId;
      }

      id = R.id.tvIp;
      TextView tvIp = ViewBindings.findChildViewById(rootView, id);
      if (tvIp == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvNoProfiles;
      TextView tvNoProfiles = ViewBindings.findChildViewById(rootView, id);
      if (tvNoProfiles == null) {
        break missingId;
      }

      id = R.id.tvRingHint;
      TextView tvRingHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRingHint == null) {
        break missingId;
      }

      id = R.id.tvSpeed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubDate;
      TextView tvSubDate = ViewBindings.findChildViewById(rootView, id);
      if (tvSubDate == null) {
        break missingId;
      }

      id = R.id.tvTagline;
      TextView tvTagline = ViewBindings.findChildViewById(rootView, id);
      if (tvTagline == null) {
        break missingId;
      }

      id = R.id.tvUp;
      TextView tvUp = ViewBindings.findChildViewById(rootView, id);
      if (tvUp == null) {
        break missingId;
      }

      id = R.id.tvUpdateNotes;
      TextView tvUpdateNotes = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateNotes == null) {
        break missingId;
      }

      id = R.id.tvUpdateTitle;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      id = R.id.tvUptime;
      TextView tvUptime = ViewBindings.findChildViewById(rootView, id);
      if (tvUptime == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tvWhitelistStatus;
      TextView tvWhitelistStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWhitelistStatus == null) {
        break missingId;
      }

      id = R.id.updateCard;
      // Requires a MaterialCardView; a plain CardView under this ID would fail the cast.
      MaterialCardView updateCard = ViewBindings.findChildViewById(rootView, id);
      if (updateCard == null) {
        break missingId;
      }

      id = R.id.viewConnection;
      ScrollView viewConnection = ViewBindings.findChildViewById(rootView, id);
      if (viewConnection == null) {
        break missingId;
      }

      id = R.id.viewProfile;
      FrameLayout viewProfile = ViewBindings.findChildViewById(rootView, id);
      if (viewProfile == null) {
        break missingId;
      }

      id = R.id.viewProfiles;
      LinearLayout viewProfiles = ViewBindings.findChildViewById(rootView, id);
      if (viewProfiles == null) {
        break missingId;
      }

      id = R.id.viewRouting;
      LinearLayout viewRouting = ViewBindings.findChildViewById(rootView, id);
      if (viewRouting == null) {
        break missingId;
      }

      id = R.id.viewSettings;
      FrameLayout viewSettings = ViewBindings.findChildViewById(rootView, id);
      if (viewSettings == null) {
        break missingId;
      }

      id = R.id.viewStore;
      FrameLayout viewStore = ViewBindings.findChildViewById(rootView, id);
      if (viewStore == null) {
        break missingId;
      }

      id = R.id.vpnBlockWrap;
      FrameLayout vpnBlockWrap = ViewBindings.findChildViewById(rootView, id);
      if (vpnBlockWrap == null) {
        break missingId;
      }

      id = R.id.vpnBorderAnim;
      // This is the last lookup. Passing this check means every required view was found, so the
      // constructor below receives no null argument.
      RunningBorderView vpnBorderAnim = ViewBindings.findChildViewById(rootView, id);
      if (vpnBorderAnim == null) {
        break missingId;
      }

      // rootView is cast again here for the rootView field, producing the same object already held
      // in root.
      return new ActivityMainBinding((LinearLayout) rootView, activeReachDot, bannerContainer,
          btnBannerClose, btnBuyKey, btnCheckAll, btnCheckUpdateRow, btnImport, btnLogAutoscroll,
          btnLogClear, btnLogCopy, btnNewProfile, btnPing, btnRouting, btnRoutingBack,
          btnRoutingSave, btnSettings, btnSpeedTest, btnTheme, btnUpdateInstall, btnUpdateLater,
          btnWhitelistCheck, heroCard, ivLogo, logPanel, navHome, navProfile, navStore, profileList,
          ringConnect, ringGradient, root, routingBody, scrollLog, statsCard, statusIndicator, tabs,
          toggleThumb, toggleVpn, tvActiveProfile, tvActiveReach, tvBannerText, tvConnectionStep,
          tvDaysBig, tvDaysWord, tvDown, tvHeroLabel, tvIp, tvLog, tvNoProfiles, tvRingHint, tvSpeed,
          tvStatus, tvSubDate, tvTagline, tvUp, tvUpdateNotes, tvUpdateTitle, tvUptime, tvVersion,
          tvWhitelistStatus, updateCard, viewConnection, viewProfile, viewProfiles, viewRouting,
          viewSettings, viewStore, vpnBlockWrap, vpnBorderAnim);
    }
    // Reached only through a break, so id holds the first ID whose lookup returned null.
    // getResourceName turns it into a readable name of the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException naming the ID, and no binding is
    // returned. Callers that inflate a different layout variant should expect this exception when
    // the variant omits any of these IDs.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
