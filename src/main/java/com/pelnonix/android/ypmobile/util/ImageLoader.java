package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.pelnonix.android.ypmobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews on one background thread. Downloads are cached as files and decoded
 * downscaled so that neither side drops below m_sizeFactor pixels.
 */
public class ImageLoader  {
	
    /**
     * cleanup() deletes every cached file once the directory holds more than this many. It does
     * not trim down to the limit.
     */
    private static final int MAX_FILES_IN_CACHE = 200;
    private static final int MAX_IMG_DIMENSION = 100;
   
    private Context mContext;
    
    
    PhotosQueue photosQueue = new PhotosQueue();
    private File cacheDir;
    PhotosLoader photoLoaderThread = new PhotosLoader();
    /**
     * The bitmap this loader last put in each view, the only one it may recycle there: a
     * resource bitmap a view shows is shared with other views.
     */
    private final Map<ImageView, Bitmap> mShownBitmaps = new WeakHashMap<ImageView, Bitmap>();
	/**
	 * A value of 0 turns off downscaling; decodeFile then uses a sample size of 1.
	 */
	private int m_sizeFactor;

    public ImageLoader(Context context){
        //Make background thread low priority, to avoid affecting UI performance
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        mContext = context;
        
        // Make sure we have a place to cache our files
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// External storage is used when mounted, otherwise the app's private cache directory.
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					mContext.getString(R.string.image_dir));
		} else {
			cacheDir = context.getCacheDir();
		}
        
        if(!cacheDir.exists())
            cacheDir.mkdirs();
        
        m_sizeFactor = MAX_IMG_DIMENSION;
        
    }
    
    public int getSizeFactor() {
		return m_sizeFactor;
	}

	public void setSizeFactor(int newSizeFactor) {
		this.m_sizeFactor = newSizeFactor;
	}

	public void DisplayImage(String url, Context context, ImageView imageView)
    {
        DisplayImage(url, context, imageView, null);
    }
    
	public void DisplayImage(String url, Context context, ImageView imageView, Drawable defaultImage) 
	{
		if (defaultImage != null) {
			imageView.setImageDrawable(defaultImage);
		}

		if (url != null && url.length() > 0) {
		    // Tag the view with its URL so the loader can tell whether the view was reused
    		Object tag = imageView.getTag();
    		
    		if (tag == null || !(tag instanceof String) || !tag.equals(url)) {
    			// Only set the tag if it has changed
    			imageView.setTag(url);
    		}
    		
    		// The request is queued even when the tag is unchanged. queuePhoto first drops any
    		// older pending requests for this view.
    		queuePhoto(url, context, imageView, defaultImage);
        }
	}
 
	private void queuePhoto(String url, Context context, 
					ImageView imageView, Drawable defaultImage) 
	{
        //This ImageView might have been used for other images, so we clear 
        //the queue of old tasks before starting.
        photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView, defaultImage);
        // Push and notifyAll happen under the lock the loader waits on, so a waiting loader wakes
        // up. Since this is a stack, the most recently queued view loads first.
        synchronized(photosQueue.photosToLoad){
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }

        //start thread if it's not started yet
        if(photoLoaderThread.getState() == Thread.State.NEW)
            photoLoaderThread.start();
    }
     
    private Bitmap getBitmap(String url) 
    {
        // The cache file is named by the URL's hashCode in decimal, so two URLs with equal hashes
        // share one file.
        String filename=String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        
        //from SD cache
        Bitmap b = decodeFile(f);
        // decodeFile returns null when the file is missing or not decodable, which falls through
        // to a fresh download.
        if (b != null) {
            return b;
        }
        
        // At this point, we don't have an image in the cache, so download the
        // image into the cache file, then decode it from there.

        InputStream is = null;
        OutputStream os = null;
        
        try {
            if (url == null || url.length() == 0) { return null; }
	        is = new URL(url).openStream();
	        os = new FileOutputStream(f);
	        Utilities.CopyStream(is, os);
	        os.flush();
	        os.close();
	        
	        // The download is decoded from the file so it gets the same downscaling as a cache
	        // hit.
	        b = decodeFile(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			
			if (os != null) {
				{
					try {
						os.flush();
						os.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
    	// This is null on any download or decode failure.
    	return b;
    }
     
    //decodes image
    private Bitmap decodeFile(File f) 
    {
    	Bitmap b = null;
    	FileInputStream is = null;
        try {
        	BitmapFactory.Options o = new BitmapFactory.Options();
       		// This first pass reads only the dimensions and allocates no pixels.
       		o.inJustDecodeBounds = true;
       		is = new FileInputStream(f);
       		BitmapFactory.decodeStream(is, null, o);
       		is.close(); is = null;
     
			// Find the correct scale value. It should be the power of 2.
       		int scale = 1;
       		if (m_sizeFactor != 0) {
	            final int REQUIRED_SIZE=m_sizeFactor;
	            int width_tmp=o.outWidth, height_tmp=o.outHeight;
	            // This halves while both halves stay at or above the limit. Example with a limit
	            // of 100: 400x300 goes to 200x150 (scale 2), then 75 < 100 stops it, so scale = 2.
	            while(true){
	                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE) 
	                    break;
	                width_tmp/=2;
	                height_tmp/=2;
	                scale*=2;
	            }
       		}
       		
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            o2.inDensity = 160; // assume mdpi
            is = new FileInputStream(f);
            b = BitmapFactory.decodeStream(is, null, o2);

        } catch (FileNotFoundException e) {
			// No cached file yet
		} catch (IOException e) {
			// Treat unreadable files as not cached
        } finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}
		
        // This is null if the file is missing, unreadable or not an image.
        return b;
    }
    
    //Task for the queue
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        public Drawable defaultImage;
        
        public PhotoToLoad(String u, ImageView i)
        {
            this(u, i, null);
        }
        
        public PhotoToLoad(String u, ImageView i, Drawable d)
        {
            url=u; 
            imageView=i;
            defaultImage = d;
        }
    }
    
    class PhotosQueue
    {
        private Stack<PhotoToLoad> photosToLoad=new Stack<PhotoToLoad>();
        
        //removes all instances of this ImageView
        public void Clean(ImageView image)
        {
            // j advances only when nothing was removed, because a removal shifts the next entry
            // into slot j.
            synchronized(photosToLoad){
                for ( int j = 0 ; j < photosToLoad.size();){
                    if (photosToLoad.get(j).imageView == image)
                        photosToLoad.remove(j);
                    else ++j;
                }
            }
        }
    }
    
    /**
     * Single worker thread. It is started lazily by the first queuePhoto, since a Thread can only
     * be started once.
     */
    class PhotosLoader extends Thread {
        public void run()
        {
            try {
                while(true)
                {
                    //thread waits until there are images in the 
                    //queue to be retrieved
                    if(photosQueue.photosToLoad.size() == 0)
                    {
                        // Wait only when the queue looked empty. The check below handles waking
                        // with nothing left to pop.
                        synchronized(photosQueue.photosToLoad) {
                            if(photosQueue.photosToLoad.size() == 0)
                                photosQueue.photosToLoad.wait();
                        }
                    }
                    
                    if(photosQueue.photosToLoad.size() != 0)
                    {
                        PhotoToLoad photoToLoad;
                        synchronized(photosQueue.photosToLoad){
                            if(photosQueue.photosToLoad.size() == 0)
                                continue;
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        
                        // See if there is a ViewSwitcher above us, in which case we have to switch, and
                        // we're going to assume that the first view is what we should show initially (usually a
                        // spinner or progress bar) and that the second image is for the real image we're loading
                        
                        ViewSwitcher switcher = null;
                        
                        // Check to see if the image view has a parent that is a ViewSwitcher, if so, make the parent
                        // show the first view
                        ViewParent parent = photoToLoad.imageView.getParent();
        				if (parent instanceof ViewSwitcher) {
        					switcher = (ViewSwitcher) parent;
        					final ViewSwitcher temp = switcher;
        					
        					// View changes must run on the UI thread, so child 0 (the placeholder)
        					// is shown via post.
        					switcher.post(new Runnable() {
								
								@Override
								public void run() {
									temp.setDisplayedChild(0);
								}
							});
        				}
        				
                        // Network and disk I/O run here on the loader thread, never on the UI
                        // thread.
                        Bitmap bmp = getBitmap(photoToLoad.url);
        				
        				if (bmp == null) {
                            // Something went wrong, so skip this image
        					continue;
        				}
        				
        				// Check to see if the same online image is associated with this view
        				// before updating it (this prevents images from showing in list views
        				// that they're not supposed to as the list view scrolls through the items
        				
                        Object tag = photoToLoad.imageView.getTag();
        				// A reused view now tagged with another URL discards this bitmap. The cast
        				// expects only String tags on these views.
        				if (tag != null && ((String)tag).equals(photoToLoad.url)) {
	        				BitmapDisplayer bd = new BitmapDisplayer(
	        							bmp, 
	        						    photoToLoad.imageView,
	        						    photoToLoad.defaultImage);
	        				
	        				// Child 1 is posted before the bitmap so the switcher reveals the
	        				// image view.
	        				if (switcher != null) {
	        					final ViewSwitcher tempSwitcher = switcher;
	        					
	        					// Switch to the image view before actually updating the image, as we've done the work by now
	        					switcher.post(new Runnable() {
									
									@Override
									public void run() {
										tempSwitcher.setDisplayedChild(1);
									}
								});
	        				}
	        					
	        				Context imageContext = photoToLoad.imageView.getContext(); 
	        				// runOnUiThread runs at once if already on the UI thread; otherwise
	        				// the runnable goes through the view's queue.
	        				if( imageContext instanceof Activity ) {
	        					Activity activity=(Activity)imageContext;
	        					activity.runOnUiThread(bd);
	        				}
	        				else {
	        					photoToLoad.imageView.post(bd);
	        				}
        				}
                    }
                    
                    if(Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
                //allow thread to exit
            }
        }
    }
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        /**
         * Applies a decoded bitmap to its view on the UI thread.
         */
        Bitmap mBitmap;
        ImageView mImageView;
        Drawable mDefaultImage;
        
        public BitmapDisplayer(Bitmap b, ImageView i, Drawable defaultImage) {
        	
        	mBitmap = b;
        	mImageView = i;
        	mDefaultImage = defaultImage;
        }
        
        public void run() {
            if(mBitmap != null) {
            	if (mImageView != null) {
            		Drawable d = mImageView.getDrawable();
            		Bitmap shown = mShownBitmaps.put(mImageView, mBitmap);
            		
            		// If the view still shows the bitmap this loader put there, recycle it to free
            		// its memory. Any other bitmap, such as the default image, may be shared.
            		if (d instanceof BitmapDrawable && d != mDefaultImage && shown != null
            				&& ((BitmapDrawable)d).getBitmap() == shown) {
            			
            			// First, pull it out of the image view
            			mImageView.setImageDrawable(null);
            			
            			// Release the old bitmap's pixel memory
            			Bitmap freeTheBitmap = ((BitmapDrawable)d).getBitmap();
            			freeTheBitmap.recycle();
            		}		            		
            		
            		mImageView.setImageBitmap(mBitmap);
            	}
            	
            }
            // Drop references once displayed
            mBitmap = null;
            // References are cleared so the posted runnable does not keep the view or bitmap
            // reachable.
            mImageView = null;
        }
    }

    /**
     * The interrupt ends the loader at its wait or its interrupted check. The thread cannot be
     * started again afterwards.
     */
    public void stopThread()
    {
        photoLoaderThread.interrupt();
    }
    public void cleanup() {
    	
    	// Deletion runs on its own thread, off the caller's thread.
    	DirCleaner cleaner = new DirCleaner();
    	cleaner.start();
    }
    
    private class DirCleaner extends Thread {
    	
    	public void run() {
    		cleanFiles();
    	}
    	
    	private void cleanFiles() {
    		
    		File[] files = cacheDir.listFiles();
    		
    		// This is all or nothing: 201 files deletes all 201, 200 files deletes none.
    		if (files != null && files.length > MAX_FILES_IN_CACHE) {
    			for (File f : files) {
    				f.delete();
    			}
    		}
    	}
    }
    
}
