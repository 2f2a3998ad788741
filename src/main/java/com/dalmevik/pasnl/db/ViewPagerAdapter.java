/*
 * Shows ad images in a ViewPager carousel that looks endless and moves one page forward each time
 * the next-ad-page broadcast arrives. With two or more images getCount reports Integer.MAX_VALUE,
 * and instantiateItem maps each position back onto the image array with a modulo, loads the
 * picture with Picasso and opens the ad link on tap. The receiver is registered when a page is
 * created, or when the pager is reattached while pages exist. It is unregistered when a page is
 * destroyed or the pager detaches, and isReceiverRegistered keeps registrations and
 * unregistrations paired. The first image to be laid out sets the pager's height once.
 */
package com.dalmevik.pasnl.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalmevik.pasnl.R;
import com.dalmevik.pasnl.api.AdImage;
import com.dalmevik.pasnl.ui.FixedSpeedScroller;
import com.dalmevik.pasnl.ui.LoopingPagerAdapter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Dictionary;
import java.util.Hashtable;

public class ViewPagerAdapter extends PagerAdapter implements LoopingPagerAdapter {

    /**
     * The array order is the carousel order; an empty array gives no pages.
     */
    private AdImage images[];

    private ViewPager viewPager;

    final Picasso picasso;
    private final Context mContext;
    /**
     * Keyed by pager position and holding the live page views; only its size is read, to decide on
     * reattach whether the receiver is needed.
     */
    private Dictionary cache = new Hashtable();
    private int currentPosition = 0;
    private boolean isReceiverRegistered = false;
    /**
     * Shared by all pages, so only the first layout of any page sets the height.
     */
    private boolean heightSet = false;

    ViewPagerAdapter(Context context, AdImage[] images, ViewPager viewPager) {
        this.mContext = context;
        this.images = images;
        this.viewPager = viewPager;

        picasso = AdCursorAdapter.sharedPicasso(context);

        viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!isReceiverRegistered && cache.size() > 0) {
                    mContext.registerReceiver(mServiceReceiver, new IntentFilter(mContext.getString(R.string.broadcast_ad_next_page)));
                    isReceiverRegistered = true;
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (isReceiverRegistered) {
                    mContext.unregisterReceiver(mServiceReceiver);
                    isReceiverRegistered = false;
                }
            }
        });

        // Swap the pager's private scroller for one with a fixed scroll speed
        try {
            // Reflection on ViewPager's private mScroller field; if the field cannot be found or
            // set, the error goes to Crashlytics and the pager keeps its own scroller.
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            FixedSpeedScroller mScroller = new FixedSpeedScroller(context);
            mField.set(viewPager, mScroller);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // Fewer than two images give one page each (none without images), so there is nothing to
        // loop or auto-advance.
        if (images.length < 2) {
            return images.length;
        }
        // A huge count means swiping forward practically never reaches an end; instantiateItem
        // wraps positions onto the real images.
        return Integer.MAX_VALUE;
    }

    private void goToNextPage() {
        // With three images and current item 7, the pager moves to item 8, which shows image 8 % 3
        // = 2.
        int nextItem = viewPager.getCurrentItem() +1;
        currentPosition = nextItem;
        viewPager.setCurrentItem(nextItem, true);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        // Position 5 with three images gives image 2, so images repeat in order as the pager
        // advances.
        int realPosition = position % getRealCount();
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final String link = this.images[realPosition].getLink();
        View row= inflater.inflate(R.layout.pagerview_ad_image, null);
        ImageView iv = (ImageView) row.findViewById(R.id.iv_adimage);
        // A null or empty link clears the listener, so the image does nothing when tapped.
        if (link !=null && !link.equals("")) {
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(link));
                    mContext.startActivity(intent);
                }
            });
        }else{
            iv.setOnClickListener(null);
        }

        // Size the pager once to a 300:250 aspect ratio based on the image width
        iv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(heightSet) {
                    return;
                }
                // An image 600 px wide gives 600 / 300 * 250 = 500 px, and that height is set on
                // the pager itself.
                int imageWidth = right-left;
                int newHeight = (int) ((double) imageWidth / 300d * 250d);
                setViewHeight(container,newHeight);
                heightSet = true;
            }
        });
        try {
            // An empty or null URL clears the image; a failure while loading is sent to
            // Crashlytics and the page is still added.
            if (this.images[realPosition].getUrl() != null && !(this.images[realPosition].getUrl()).equals("")) {
                this.picasso.load(this.images[realPosition].getUrl()).into(iv);
            } else {
                iv.setImageResource(0);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        ((ViewPager) container).addView(row,0);
        // Stored by position so destroyItem can remove the same entry; the row is tagged with its
        // AdImage.
        cache.put(position,row);
        row.setTag(this.images[realPosition]);
        // Registers only when not already registered, so each registration matches one later
        // unregistration.
        if(!isReceiverRegistered) {
            this.mContext.registerReceiver(mServiceReceiver, new IntentFilter(mContext.getString(R.string.broadcast_ad_next_page)));
        }
        isReceiverRegistered = true;
        return row;
    }

    private static void setViewHeight(View imageView, final int height)
    {
        ViewGroup.LayoutParams ph = imageView.getLayoutParams();
        ph.height = (int) Math.ceil((double) height);
        imageView.setLayoutParams(ph);
    }

    @Override public void destroyItem(ViewGroup collection, int position, Object view) {
        // Destroying any page unregisters the receiver; the next instantiateItem registers it
        // again.
        if(isReceiverRegistered) {
            mContext.unregisterReceiver(mServiceReceiver);
            isReceiverRegistered = false;
        }
        collection.removeView((LinearLayout) view);
        cache.remove(position);
    }

    @Override
    public int getRealCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        // Returning null saves no pager state, so a restored pager starts again from its first
        // item.
        return null;
    }

    private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // getCount() > 1 holds only with two or more images, so a lone image never
                // advances; the action is checked against the same resource used when registering.
                if(getCount()>1 && intent.getAction()!=null && intent.getAction().equals(mContext.getString(R.string.broadcast_ad_next_page))){
                    goToNextPage();
                }
            }
    };
}
