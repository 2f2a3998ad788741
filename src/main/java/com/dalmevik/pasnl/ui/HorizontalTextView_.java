/*
 * Extends HorizontalTextView to hook into AndroidAnnotations view notification. The first time
 * inflation finishes, listeners on its own notifier are told the view changed, and then the
 * parent's onFinishInflate runs. build creates an instance in code and completes it as inflation
 * would.
 */
package com.dalmevik.pasnl.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HorizontalTextView_
  extends HorizontalTextView
  implements HasViews
{
  private boolean alreadyInflated_ = false;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  
  public HorizontalTextView_(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init_();
  }
  
  public static HorizontalTextView build(Context context, AttributeSet attrs)
  {
    HorizontalTextView_ view = new HorizontalTextView_(context, attrs);
    // No inflater calls onFinishInflate for a view built in code, so it is called here.
    view.onFinishInflate();
    return view;
  }
  
  public void onFinishInflate()
  {
    // The flag makes the notification fire only once, even if onFinishInflate runs again.
    if (!this.alreadyInflated_)
    {
      this.alreadyInflated_ = true;
      this.onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
  
  private void init_()
  {
    // The previous notifier is put back straight away, and nothing registers with this one in
    // between.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }
  
  public <T extends View> T internalFindViewById(int id)
  {
    return findViewById(id);
  }
}
