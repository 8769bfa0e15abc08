/*
 * Binds the DNS screen layout, a LinearLayout root holding a ListView and a Toolbar, into one
 * immutable object whose two public fields are found by id in bind. Both inflate overloads inflate
 * without attaching, optionally add the root to the parent, then delegate to bind.
 */
package com.sydetia.v2rayex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydetia.v2rayex.R;

public final class ActivityDnsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView listView;

  @NonNull
  public final Toolbar toolbarDns;

  private ActivityDnsBinding(@NonNull LinearLayout rootView, @NonNull ListView listView,
      @NonNull Toolbar toolbarDns) {
    this.rootView = rootView;
    this.listView = listView;
    this.toolbarDns = toolbarDns;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDnsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDnsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated layout rather than the parent. A null parent with
    // attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.activity_dns, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDnsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // listView is checked before toolbarDns, so if both are missing, the error names listView.
      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.toolbarDns;
      Toolbar toolbarDns = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDns == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. Any other root type throws
      // ClassCastException here.
      return new ActivityDnsBinding((LinearLayout) rootView, listView, toolbarDns);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
