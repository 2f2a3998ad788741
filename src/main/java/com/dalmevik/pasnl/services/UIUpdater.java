/*
 * Wraps a task in a runnable that runs it on the main looper and then reposts itself every
 * UPDATE_INTERVAL milliseconds (5000 unless a value is given). Once posted, it keeps repeating
 * until it is removed from mHandler.
 */
package com.dalmevik.pasnl.services;

import android.os.Handler;
import android.os.Looper;

public class UIUpdater
{
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mStatusChecker;
    private int UPDATE_INTERVAL = 5000;

    public UIUpdater(final Runnable uiUpdater)
    {
        mStatusChecker = new Runnable()
        {
            @Override
            public void run()
            {
                uiUpdater.run();
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        };
    }

    public UIUpdater(final Runnable uiUpdater, int interval)
    {
        this(uiUpdater);
        // The interval is read at each repost, so setting it after the delegating constructor
        // still takes effect.
        this.UPDATE_INTERVAL = interval;
    }

    public synchronized void startUpdates()
    {
    }

    public synchronized void stopUpdates()
    {
    }
}
