/*
 * Shows a frame animation in an ImageView and picks the visible frame from accelerometer tilt
 * instead of playing it. The sensor is looked up at construction, registered on attach, and
 * unregistered on detach, which also drops the animation. Frames are decoded lazily when the view
 * is made visible, by walking integer ids between two drawable resource ids, so it depends on the
 * resources in between having consecutive ids. trimMemory recycles the bitmaps of a hidden view
 * and can set a flag so the next load keeps only every fourth frame. animationLock guards the
 * animation between sensor callbacks and loading or trimming.
 */
package com.dalmevik.pasnl.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.dalmevik.pasnl.R;

public class HologramView extends ImageView implements SensorEventListener
{
	private static final boolean ENABLE_LOW_PASS_FILTER = true;
	/**
	 * Each reading moves the running average a quarter of the way toward it, e.g. an average of 0
	 * and an input of 4 gives 1.
	 */
	private static final float ALPHA = 0.25f;
	
	private static final int imageStart = R.drawable.hologram_01;
	private static final int imageEnd = R.drawable.ic_action_about;
	
	/**
	 * Kept across events and starting at zero, so the first readings ramp up from 0 rather than
	 * jumping.
	 */
	private final float[] averages = new float[]{0f,0f,0f};
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	
	private Drawable animation;
	private final Object animationLock = new Object();
	
	/**
	 * Read by loadAnimation to load every fourth frame and by onSensorChanged to divide the frame
	 * index by 4.
	 */
	private boolean lowMemoryWarning;
	
	public HologramView(Context context)
	{
		super(context);
		initSensor(context);
		lowMemoryWarning = false;
	}
	
	public HologramView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initSensor(context);
	}
	
	public HologramView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initSensor(context);
	}
	
	public void trimMemory(boolean forceLowMemory)
	{
		synchronized(animationLock)
		{
			// Only a loaded, hidden animation is released; otherwise the call does nothing.
			if (animation != null && getVisibility() != VISIBLE)
			{
				((AnimationDrawable)animation).stop();
				for (int i = 0; i < ((AnimationDrawable)animation).getNumberOfFrames(); i++)
				{
					Drawable frame = ((AnimationDrawable)animation).getFrame(i);
					if (frame instanceof BitmapDrawable)
					{
						Bitmap bitmap = ((BitmapDrawable)frame).getBitmap();
						if (bitmap != null && !bitmap.isRecycled())
						{
							// Recycled bitmaps can no longer be drawn, so the animation is
							// detached and nulled below, and a later load decodes the frames
							// again.
							bitmap.recycle();
						}
					}
					frame.setCallback(null);
				}
				animation.setCallback(null);
				setImageDrawable(null);
				setImageBitmap(null);
				animation = null;
				lowMemoryWarning = forceLowMemory;
				System.gc();
			}
		}
	}

	public void showHologram(int visibility, Activity activity)
	{
		setVisibility(visibility);
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		// Loading happens before the visibility change, so a view made visible has frames to show.
		if (visibility == VISIBLE)
		{
			loadAnimation();
		}
		// A hide request while no animation exists, such as after trimMemory or detach, leaves the
		// current visibility unchanged.
		if (animation != null)
		{
			super.setVisibility(visibility);
		}
	}
	
	protected void loadAnimation()
	{
		synchronized(animationLock)
		{
			if (animation == null)
			{
				int increment = 1;
				animation = new AnimationDrawable();
				if (lowMemoryWarning)
				{
					increment = 4;
				}
				// imageEnd itself is excluded; with increment 4 the loop takes every fourth id,
				// and each frame lasts 10 * 4 = 40 ms.
				for (int i = imageStart; i <= imageEnd - increment; i+=increment)
				{
					try
					{
						((AnimationDrawable)animation).addFrame(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), i)), 10 * increment);
					} catch (Exception e)
					{
						// A frame that fails to decode is logged and skipped, so the animation can
						// have fewer frames.
						Log.e("HologramView", e.getMessage());
					}
				}
			}
			setImageDrawable(animation);
		}
	}

	private void initSensor(Context context)
	{
		// In the layout editor the sensor fields stay null, which is why the attach and detach
		// callbacks check edit mode again.
		if (isInEditMode())
		{
			return;
		}
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (!isInEditMode())
		{
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (!isInEditMode())
		{
			mSensorManager.unregisterListener(this);
			synchronized (animationLock)
			{
				if (animation != null && animation instanceof AnimationDrawable)
				{
					((AnimationDrawable)animation).stop();
				}
				setImageDrawable(null);
				animation = null;
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			float[] data = ENABLE_LOW_PASS_FILTER ? smoothValues(event.values) : event.values;
			// Centred on frame 39 and clamped to 0..79. With both smoothed axes at 0.5 the sum is
			// 0, giving 39; with both at -4.5 each term is 2.5, so 5 * 9 = 45 and 39 + 45 = 84,
			// clamped to 79.
			int frame = Math.min(79,Math.max(0, 39+(int)(((-(data[0]-0.5f)*0.5f)+(-(data[1]-0.5f)*0.5f))*9)));
			synchronized (animationLock)
			{
				if (animation != null && animation instanceof AnimationDrawable)
				{
					((AnimationDrawable)animation).selectDrawable(lowMemoryWarning ? frame / 4 : frame);
				}
			}
		}
	}
	
	private float[] smoothValues(float[] input)
	{
		for (int i = 0; i < 3; i++)
		{
			// smoothValues returns this shared array itself, so callers see it change on the next
			// event.
			averages[i] += (input[i] - averages[i]) * ALPHA;
		}
		return averages;
	}
}
