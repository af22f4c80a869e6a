/*
 * Chooses a random splash background from the home_background_images array, scales it to half size
 * into the imgBackground view, and then styles the splash text and menu icon to match it. The
 * chosen resource id is kept in mSplashId, which is the state shared between the steps.
 * setSplashBackground writes it and setSplashMessageAndLogo reads it, so the message and icon
 * follow the background only when the second is called after the first. A returned pick is always
 * different from the id already stored.
 */
package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.ScaleImageView;

public class SplashHelperUtil {
	private Activity activity;
        /**
         * Resource id of the current background; 0 means none has been picked yet, and
         * setSplashMessageAndLogo then does nothing.
         */
        private int mSplashId;
        
	public SplashHelperUtil(Activity activity) {
            this.activity = activity;
	}
        
       public int getmSplashId() {
        return mSplashId;
    }

    public void setmSplashId(int m_splashId) {
        this.mSplashId = m_splashId;
    }

        /**
     * Randomly picks a bitmap background, different from the current one
     */
    public int getRandomSplashBackground() {
        TypedArray splashBackgroundArray = activity.getResources().obtainTypedArray(R.array.home_background_images);
        // Math.random() is in [0, 1), so the index runs from 0 to length - 1; with 4 entries, 0.8
        // gives index 3.
        int splashPos = (int)(Math.random() * splashBackgroundArray.length());
        int newSplashId = splashBackgroundArray.getResourceId(splashPos, 0);
        // The array is recycled before any retry, so each recursive call obtains and recycles its
        // own TypedArray.
        splashBackgroundArray.recycle();
        // Drawing the current id again starts another random pick, so the result differs from
        // mSplashId.
        if (newSplashId == mSplashId){
            newSplashId = getRandomSplashBackground();
        }
        return newSplashId;
    }
    
    /**
     * Displays the splash message and logo matching the current background
     */
    public void setSplashMessageAndLogo() {
        if (mSplashId != 0) {
            String splashMessage = null;
            int shadowColor = 0;
            Resources resources = activity.getResources();
            switch (mSplashId) {
                case R.drawable.splash_1:
                    splashMessage = resources.getString(R.string.home_splash_text_1);
                    shadowColor = Color.BLACK;
                    break;
                case R.drawable.splash_2:
                    splashMessage = resources.getString(R.string.home_splash_text_2);
                    shadowColor = Color.WHITE;
                    break;
                case R.drawable.splash_3:
                    splashMessage = resources.getString(R.string.home_splash_text_3);
                    shadowColor = Color.WHITE;
                    break;
                case R.drawable.splash_4:
                    splashMessage = resources.getString(R.string.home_splash_text_4);
                    shadowColor = Color.BLACK;
                    break;
                // An id outside the four splash drawables leaves the message null and the shadow
                // color 0, which makes the menu button take the black icon below.
                default:
                    break;
            }
            // Set splash message
            TextView textViews[] ;
               textViews = new TextView[]{
                   (TextView)activity.findViewById(R.id.textSplash)}; 
           
            Typeface helvNeue = Typefaces.get(activity, "Roboto-Light.ttf");

            for(int i=0; i<textViews.length; i++){
                TextView textView = textViews[i];
                if(textView != null){
                    Typeface tf = textView.getTypeface();
                    // The typeface is only replaced when it differs from the one already set.
                    if(tf == null || !tf.equals(helvNeue)){
                        textView.setTypeface(helvNeue);
                    }
                    textView.setText(splashMessage);
                    textView.setTextColor(Color.WHITE);
                    textView.setShadowLayer(1.0f, 0.0f, 1.0f, shadowColor);
                }
            }
            // Change Menu button icon so its color matches logo
            ImageView menuBtnImage = (ImageView)activity.findViewById(R.id.topMenuButton);
            if (menuBtnImage != null) {
                // Backgrounds with a white shadow (splash 2 and 3) get the white menu icon; every
                // other case gets the black one.
                menuBtnImage.setImageResource((shadowColor == Color.WHITE) ? R.drawable.home_menu_shadow_white : R.drawable.home_menu_shadow_black);
            }
        }
    }
    
       /**
     * Scales and sets the image background.
     */
    public void setSplashBackground() {
        // The new id is stored before the view lookup, so mSplashId changes even when
        // imgBackground is absent.
        mSplashId = getRandomSplashBackground();
        ScaleImageView imageView = (ScaleImageView) activity.findViewById(R.id.imgBackground);
        if (imageView != null) {
            Drawable drawable = scaleImage(activity.getResources().getDrawable(mSplashId), 0.5f);
            imageView.setImageDrawable(drawable);
        }
    }

    public Drawable scaleImage(Drawable image, float scaleFactor) {

        // Null and non-bitmap drawables come back unchanged, since only a BitmapDrawable exposes a
        // Bitmap to resize.
        if ((image == null) || !(image instanceof BitmapDrawable)) {
            return image;
        }

        Bitmap b = ((BitmapDrawable)image).getBitmap();

        // Sizes are rounded from the intrinsic size: a 1080x1920 image at 0.5 becomes 540x960.
        int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
        int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);

        // Filtering is off, so pixels are sampled without smoothing; the result is wrapped with
        // the activity's resources.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);

        image = new BitmapDrawable(activity.getResources(), bitmapResized);
        return image;
    }
}
