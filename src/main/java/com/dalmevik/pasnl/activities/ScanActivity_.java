/*
 * Binds ScanActivity to its layout and starts the scan. onCreate makes this instance's notifier
 * current while registering itself as the view listener, then sets R.layout.scanner. Setting the
 * layout calls notifyViewChanged, and onViewChanged looks up the preview, overlay and hint views,
 * wires the cancel and info buttons, and calls onAfterViews to request the camera. IntentBuilder_
 * builds the launch intent from a Context or a Fragment.
 */
package com.dalmevik.pasnl.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.dalmevik.pasnl.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScanActivity_
    extends ScanActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * One notifier per instance. Listeners registered through the static registry while it is the
     * current notifier land here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is put back after super.onCreate, so registrations made by other
        // activities do not land in this one. The layout is set only afterwards, so
        // ScanActivity.onCreate has already set the default result and read DISABLE_TIMEOUT before
        // the views are bound and the camera is requested.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.scanner);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Each setContentView overload notifies the listener, so any change of content runs
     * onViewChanged again, including onAfterViews.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ScanActivity_.IntentBuilder_ intent(Context context) {
        return new ScanActivity_.IntentBuilder_(context);
    }

    public static ScanActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new ScanActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // All three fields must be set before onAfterViews, because bindPreview uses preview and
        // the frame results draw on graphicOverlay.
        preview = hasViews.internalFindViewById(R.id.preview_view);
        graphicOverlay = hasViews.internalFindViewById(R.id.overlayView);
        tvTapToOverlap = hasViews.internalFindViewById(R.id.tv_info_taptofocus);
        View view_cancel = hasViews.internalFindViewById(R.id.bt_cancel);
        View view_info = hasViews.internalFindViewById(R.id.bt_info);
        // The buttons are wired only when the layout contains them.
        if (view_cancel!= null) {
            view_cancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    bt_cancel();
                }
            });
        }
        if (view_info !=null) {
            view_info.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    bt_info();
                }
            });
        }
        onAfterViews();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScanActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScanActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is used as the context, so the fragment must be attached
            // when the builder is created.
            super(fragment.getActivity(), ScanActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * A fragment gets its own result callback. An activity context starts for a result with
         * lastOptions. Any other context cannot receive a result, so the activity is started
         * plainly and requestCode is dropped.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, (lastOptions));
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
