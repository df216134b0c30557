/*
 * Binds ChildTicketActivity's fields to views in its layout and routes clicks on the back,
 * ticket-type and submit views to target.onClick through debouncing listeners. The constructor
 * does every lookup at once. unbind reverses this by clearing the fields and detaching each
 * listener, and it may be called only once.
 */
package com.elvitor.easylife.activity.childticket;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elvitor.easylife.R;

public class ChildTicketActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind uses it as the marker for bindings already cleared.
   */
  private ChildTicketActivity target;

  /**
   * The four clickable views are kept so that unbind can remove their listeners.
   */
  private View mainBackView;

  private View eticketView;

  private View pticketView;

  private View submitView;

  @UiThread
  public ChildTicketActivity_ViewBinding(ChildTicketActivity target) {
    // Uses the window's decor view as the root for all lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChildTicketActivity_ViewBinding(ChildTicketActivity target, View source) {
    this.target = target;

    // A missing view or a wrong type makes Utils throw, naming the field from the description
    // string, so the layout and the fields must stay in sync.
    target.mTitleTxt = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'mTitleTxt'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.main_back, "field 'mMainBack' and method 'onClick'");
    target.mMainBack = Utils.castView(view, R.id.main_back, "field 'mMainBack'", TextView.class);
    mainBackView = view;
    // DebouncingOnClickListener drops a click that follows another too quickly, then calls
    // doClick, which forwards to the activity's single onClick switch.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.eticket_id, "field 'mEticketId' and method 'onClick'");
    target.mEticketId = Utils.castView(view, R.id.eticket_id, "field 'mEticketId'", TextView.class);
    eticketView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.pticket_id, "field 'mPticketId' and method 'onClick'");
    target.mPticketId = Utils.castView(view, R.id.pticket_id, "field 'mPticketId'", TextView.class);
    pticketView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mCountviewId = Utils.findRequiredViewAsType(source, R.id.countview_id, "field 'mCountviewId'", CountView.class);
    target.mNameId = Utils.findRequiredViewAsType(source, R.id.name_id, "field 'mNameId'", EditText.class);
    target.mPhoneId = Utils.findRequiredViewAsType(source, R.id.phone_id, "field 'mPhoneId'", EditText.class);
    target.mAddressId = Utils.findRequiredViewAsType(source, R.id.address_id, "field 'mAddressId'", EditText.class);
    target.mCheckboxId = Utils.findRequiredViewAsType(source, R.id.checkbox_id, "field 'mCheckboxId'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.submit_id, "field 'mSubmitId' and method 'onClick'");
    target.mSubmitId = Utils.castView(view, R.id.submit_id, "field 'mSubmitId'", TextView.class);
    submitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChildTicketActivity target = this.target;
    // A second call to unbind throws here instead of clearing the bindings twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTxt = null;
    target.mMainBack = null;
    target.mEticketId = null;
    target.mPticketId = null;
    target.mCountviewId = null;
    target.mNameId = null;
    target.mPhoneId = null;
    target.mAddressId = null;
    target.mCheckboxId = null;
    target.mSubmitId = null;

    // Each listener captured the constructor's target, so removing the listeners is what stops
    // these views from referencing the activity.
    mainBackView.setOnClickListener(null);
    mainBackView = null;
    eticketView.setOnClickListener(null);
    eticketView = null;
    pticketView.setOnClickListener(null);
    pticketView = null;
    submitView.setOnClickListener(null);
    submitView = null;
  }
}
