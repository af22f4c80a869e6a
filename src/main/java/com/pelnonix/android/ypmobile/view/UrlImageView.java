package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.BitmapCache;

import java.util.concurrent.Future;

/**
 * ImageView that shows the image at a URL. The bytes come from the optional BitmapCache or are
 * downloaded in the background, and are applied on the UI thread only if the URL is still current.
 */
public class UrlImageView extends ImageView implements SelfTask.Callback {
	private BitmapCache m_cache;
	private String m_url;
	private Future<Void> m_task;

	//----------------------------------------------------------------------------
	public UrlImageView(Context context) {
		super(context);
	}

	//----------------------------------------------------------------------------
	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//----------------------------------------------------------------------------
	public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	//----------------------------------------------------------------------------
	@Override public void setVisibility(int visibility) {
		// clear my animation if my own visibility is changing;
		// if the view is not animated, then clear the animation will do nothing
		if (getVisibility() != visibility) {
			clearAnimation();
		}
		super.setVisibility(visibility);
	}

	//----------------------------------------------------------------------------
	synchronized public void setImageUrl(String url) {
		// cancel current task, if necessary; a download of the same URL is left running
		if (m_task != null && !url.equals(m_url)) {
			// Cancels with interrupt. runTaskGetImage treats an InterruptedException as
			// cancellation.
			m_task.cancel(true);
			m_task = null;
		}
		// url must be non-null. Setting the same URL again does not reload.
		if (url.equals(m_url)) {
			return;
		}
		// clear previous animations first
		clearAnimation();
		// recycle the previous bitmap, if possible; this allows us to reduce memory usage
		ViewUtil.recycleBitmaps(this);
		m_url = url;
		byte[] data = getBitmapCache(url);
		if (data != null) {
			// cache hit!
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// we are on the UI thread, set image now
				decodeAndSetImageBitmap(data);
			} else {
				// we are not on the UI thread, schedule a task... 
				Tasks.execUI(new SelfTask(this, 1, url, data, false));
			}
		} else {
			// cache miss!
			m_task = Tasks.execBG(new SelfTask(this, 0, url));
		}
	}

	//----------------------------------------------------------------------------
	synchronized public void initBitmapCache(BitmapCache cache) {
		m_cache = cache;
	}

	//----------------------------------------------------------------------------
	synchronized private byte[] getBitmapCache(String url) {
		return m_cache != null ? m_cache.get(url) : null;
	}

	//----------------------------------------------------------------------------
	synchronized private void putBitmapCache(String url, byte[] data) {
		if (m_cache != null) {
			m_cache.put(url, data);
		}
	}

	//----------------------------------------------------------------------------
	private void decodeAndSetImageBitmap(byte[] data) {
		try {
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			setImageBitmap(bm);
			setTag(R.id.tag_recycle_bitmap, true);
		} // prevent crashes
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	//----------------------------------------------------------------------------
	@Override public void runTask(int id, Object... args) {
		try {
			switch (id) {
			case 0: // get image
				runTaskGetImage(args);
				break;
			case 1: // set image
				runTaskSetImage(args);
				break;
			}
		} catch (Exception e) {
			// Task errors are printed and not rethrown.
			e.printStackTrace();
		}
	}

	//----------------------------------------------------------------------------
	private void runTaskGetImage(Object... args) throws Exception {
		try {
			String url = (String)args[0];
			// first check memory cache
			byte[] data = getBitmapCache(url);
			// cache miss!
			if (data == null) {
				data = new HttpTask(url).execute();
				// add to memory cache
				putBitmapCache(url, data);
			}
			// once we are done getting the data, decode it and put it in UI thread
			Tasks.execUI(new SelfTask(this, 1, url, data, true));
		} catch (InterruptedException e) {
			// just cancel the task
		}
	}

	//----------------------------------------------------------------------------
	private void runTaskSetImage(Object... args) {
		String url = (String)args[0];
		byte[] data = (byte[])args[1];
		boolean animate = (Boolean)args[2];
		synchronized (this) {
			// Checked under the lock so results for a URL replaced in the meantime are dropped.
			if (url.equals(m_url)) {
				decodeAndSetImageBitmap(data);
				// Only downloaded images on a visible view fade in. Cache hits appear at once.
				if (animate && getVisibility() == VISIBLE) {
					Animation animation = new AlphaAnimation(0, 1);
					animation.setDuration(300);
					clearAnimation();
					startAnimation(animation);
				}
			}
		}
	}
}
