/*
 * Binds the dashboard layout to typed references. The layout is either inflated or taken as an
 * existing view, and each of its twenty-six id-bearing children is found by id. The found views
 * and the ConstraintLayout root are then stored in the final fields of one immutable object. Both
 * inflate overloads funnel into bind, so a lookup failure surfaces the same way however the view
 * tree was obtained. After construction the object performs no further lookups and holds no other
 * state.
 */
package com.sydetia.v2rayex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydetia.v2rayex.R;

public final class ActivityDashboardBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the very view passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is non-null by construction, because bind returns an instance only after
   * every lookup succeeded. The fields are final, so a binding never mixes views from different
   * inflations.
   */
  @NonNull
  public final RelativeLayout adFrame;

  @NonNull
  public final Button buttonControl;

  @NonNull
  public final Button buttonList;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final CheckBox checkBoxCustomDNS;

  @NonNull
  public final EditText editTextDNS1;

  @NonNull
  public final EditText editTextDNS2;

  @NonNull
  public final EditText editTextHostname;

  @NonNull
  public final RadioButton radio1;

  @NonNull
  public final RadioButton radio2;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final Switch switchCloudflare;

  @NonNull
  public final Switch switchCustom;

  @NonNull
  public final Switch switchFilter;

  @NonNull
  public final Switch switchIP;

  @NonNull
  public final Switch switchIPv6IPv4;

  @NonNull
  public final Switch switchList;

  @NonNull
  public final Switch switchProxy;

  @NonNull
  public final Switch switchShare;

  @NonNull
  public final TextView textViewCredits;

  @NonNull
  public final TextView textViewData;

  @NonNull
  public final TextView textViewLatency;

  @NonNull
  public final TextView textViewProtocol;

  @NonNull
  public final Toolbar toolbarDashboard;

  @NonNull
  public final WebView webView;

  @NonNull
  public final WebView webViewMaps;

  /**
   * Private, so instances come only through bind, which guarantees every argument was found in the
   * same tree. Arguments are stored as given.
   */
  private ActivityDashboardBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout adFrame, @NonNull Button buttonControl, @NonNull Button buttonList,
      @NonNull CardView cardView, @NonNull CheckBox checkBoxCustomDNS,
      @NonNull EditText editTextDNS1, @NonNull EditText editTextDNS2,
      @NonNull EditText editTextHostname, @NonNull RadioButton radio1, @NonNull RadioButton radio2,
      @NonNull RadioGroup radioGroup, @NonNull Switch switchCloudflare, @NonNull Switch switchCustom,
      @NonNull Switch switchFilter, @NonNull Switch switchIP, @NonNull Switch switchIPv6IPv4,
      @NonNull Switch switchList, @NonNull Switch switchProxy, @NonNull Switch switchShare,
      @NonNull TextView textViewCredits, @NonNull TextView textViewData,
      @NonNull TextView textViewLatency, @NonNull TextView textViewProtocol,
      @NonNull Toolbar toolbarDashboard, @NonNull WebView webView, @NonNull WebView webViewMaps) {
    this.rootView = rootView;
    this.adFrame = adFrame;
    this.buttonControl = buttonControl;
    this.buttonList = buttonList;
    this.cardView = cardView;
    this.checkBoxCustomDNS = checkBoxCustomDNS;
    this.editTextDNS1 = editTextDNS1;
    this.editTextDNS2 = editTextDNS2;
    this.editTextHostname = editTextHostname;
    this.radio1 = radio1;
    this.radio2 = radio2;
    this.radioGroup = radioGroup;
    this.switchCloudflare = switchCloudflare;
    this.switchCustom = switchCustom;
    this.switchFilter = switchFilter;
    this.switchIP = switchIP;
    this.switchIPv6IPv4 = switchIPv6IPv4;
    this.switchList = switchList;
    this.switchProxy = switchProxy;
    this.switchShare = switchShare;
    this.textViewCredits = textViewCredits;
    this.textViewData = textViewData;
    this.textViewLatency = textViewLatency;
    this.textViewProtocol = textViewProtocol;
    this.toolbarDashboard = toolbarDashboard;
    this.webView = webView;
    this.webViewMaps = webViewMaps;
  }

  /**
   * Returns the narrower ConstraintLayout type rather than View through a covariant override, so
   * callers get layout-specific methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflated root gets no layout params from a parent and is not attached
   * anywhere, so the caller is responsible for placing it.
   */
  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. When LayoutInflater
    // attaches, it returns the parent rather than the new layout, so passing false keeps root
    // pointing at the layout while a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
    // Precondition: attachToParent true needs a non-null parent, otherwise addView throws
    // NullPointerException. With attachToParent false, parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before binding, so if bind throws for a missing view, the layout has
    // already been added to the parent.
    return bind(root);
  }

  /**
   * Accepts a view tree from any source. rootView must be a ConstraintLayout or the cast at
   * construction throws ClassCastException. Every listed id must be found under it, or a
   * NullPointerException names the missing one.
   */
  @NonNull
  public static ActivityDashboardBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first required view that is missing.
    int id;
    // Reaching the end of the labelled block means success and returns. Any break skips that
    // return and falls through to the error path with id still holding the failed lookup.
    missingId: {
      // Lookups run in field declaration order, and that order decides what gets reported. For
      // example, if both radio1 and switchShare were absent, the message would name radio1,
      // because the break happens at the first failure.
      id = R.id.adFrame;
      RelativeLayout adFrame = ViewBindings.findChildViewById(rootView, id);
      if (adFrame == null) {
        break missingId;
      }

      id = R.id.buttonControl;
      Button buttonControl = ViewBindings.findChildViewById(rootView, id);
      if (buttonControl == null) {
        break missingId;
      }

      id = R.id.buttonList;
      Button buttonList = ViewBindings.findChildViewById(rootView, id);
      if (buttonList == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.checkBoxCustomDNS;
      CheckBox checkBoxCustomDNS = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxCustomDNS == null) {
        break missingId;
      }

      id = R.id.editTextDNS1;
      EditText editTextDNS1 = ViewBindings.findChildViewById(rootView, id);
      if (editTextDNS1 == null) {
        break missingId;
      }

      id = R.id.editTextDNS2;
      EditText editTextDNS2 = ViewBindings.findChildViewById(rootView, id);
      if (editTextDNS2 == null) {
        break missingId;
      }

      id = R.id.editTextHostname;
      EditText editTextHostname = ViewBindings.findChildViewById(rootView, id);
      if (editTextHostname == null) {
        break missingId;
      }

      id = R.id.radio1;
      RadioButton radio1 = ViewBindings.findChildViewById(rootView, id);
      if (radio1 == null) {
        break missingId;
      }

      id = R.id.radio2;
      RadioButton radio2 = ViewBindings.findChildViewById(rootView, id);
      if (radio2 == null) {
        break missingId;
      }

      id = R.id.radioGroup;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.switchCloudflare;
      Switch switchCloudflare = ViewBindings.findChildViewById(rootView, id);
      if (switchCloudflare == null) {
        break missingId;
      }

      id = R.id.switchCustom;
      Switch switchCustom = ViewBindings.findChildViewById(rootView, id);
      if (switchCustom == null) {
        break missingId;
      }

      id = R.id.switchFilter;
      Switch switchFilter = ViewBindings.findChildViewById(rootView, id);
      if (switchFilter == null) {
        break missingId;
      }

      id = R.id.switchIP;
      Switch switchIP = ViewBindings.findChildViewById(rootView, id);
      if (switchIP == null) {
        break missingId;
      }

      id = R.id.switchIPv6IPv4;
      Switch switchIPv6IPv4 = ViewBindings.findChildViewById(rootView, id);
      if (switchIPv6IPv4 == null) {
        break missingId;
      }

      id = R.id.switchList;
      Switch switchList = ViewBindings.findChildViewById(rootView, id);
      if (switchList == null) {
        break missingId;
      }

      id = R.id.switchProxy;
      Switch switchProxy = ViewBindings.findChildViewById(rootView, id);
      if (switchProxy == null) {
        break missingId;
      }

      id = R.id.switchShare;
      Switch switchShare = ViewBindings.findChildViewById(rootView, id);
      if (switchShare == null) {
        break missingId;
      }

      id = R.id.textViewCredits;
      TextView textViewCredits = ViewBindings.findChildViewById(rootView, id);
      if (textViewCredits == null) {
        break missingId;
      }

      id = R.id.textViewData;
      TextView textViewData = ViewBindings.findChildViewById(rootView, id);
      if (textViewData == null) {
        break missingId;
      }

      id = R.id.textViewLatency;
      TextView textViewLatency = ViewBindings.findChildViewById(rootView, id);
      if (textViewLatency == null) {
        break missingId;
      }

      id = R.id.textViewProtocol;
      TextView textViewProtocol = ViewBindings.findChildViewById(rootView, id);
      if (textViewProtocol == null) {
        break missingId;
      }

      id = R.id.toolbarDashboard;
      Toolbar toolbarDashboard = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDashboard == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewMaps;
      WebView webViewMaps = ViewBindings.findChildViewById(rootView, id);
      if (webViewMaps == null) {
        break missingId;
      }

      // Reached only after all twenty-six lookups returned non-null, which is what makes the
      // @NonNull annotations on the fields hold.
      return new ActivityDashboardBinding((ConstraintLayout) rootView, adFrame, buttonControl,
          buttonList, cardView, checkBoxCustomDNS, editTextDNS1, editTextDNS2, editTextHostname,
          radio1, radio2, radioGroup, switchCloudflare, switchCustom, switchFilter, switchIP,
          switchIPv6IPv4, switchList, switchProxy, switchShare, textViewCredits, textViewData,
          textViewLatency, textViewProtocol, toolbarDashboard, webView, webViewMaps);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message. The id
    // is always one of the R.id constants assigned above, so it names a real resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null makes a layout that lacks a required view fail at
    // bind time, not later at first field use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
