/*
 * Builds a horizontal row of star ImageViews and turns a tap on one of them into a rating from 1
 * up to that star's position. The constructors create the star children with ids derived from
 * their index, and give each star its own numbered drawable with this view as its click handler.
 * onClick maps the tapped star's id back to its index and stores the rating. It then paints the
 * stars up to that index yellow, restores the rest, and notifies the listener registered through
 * setOnClickListener.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnonix.android.ypmobile.R;

/**
 * Row of touchable rating stars
 */
public class RatingStarTouchView extends LinearLayout implements View.OnClickListener {
	// main members
	private int m_numStars = 5;
	/**
	 * Position of the last tapped star, counting from 1; stays 0 until the first tap.
	 */
	private int m_rating = 0;

	// supporting members
	private OnClickListener m_clickListener = null;

	public RatingStarTouchView(Context context) {
		super(context);
		__init();
	}

	public RatingStarTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		__init();
	}

	private void __init() {
        __setStarImageViews();
		__setStarDrawables();
	}
	
	public int getNumStars() {
		return m_numStars;
	}
	
	public int getRating() {
	    return m_rating;
	}
	
	@Override
    public void setOnClickListener(OnClickListener l) {
        // Keeps the listener for onClick to call after a star tap instead of passing it to the
        // base View, so the row itself is reported as the clicked view once the rating has
        // changed.
        m_clickListener = l;
    }
    
    private void __setStarImageViews() {
        int count = this.getChildCount();
        // Trims extra children or appends missing ones so that exactly m_numStars star views
        // exist.
        if(count > m_numStars) {
            this.removeViews(m_numStars, count - m_numStars);
        }
        else if(count < m_numStars) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            for(int i=count; i<m_numStars; i++) {
                ImageView imageView = new ImageView(this.getContext());
                // The id is a fixed base plus the index, which onClick subtracts again to find the
                // tapped star; the third star, for example, gets base + 2.
                imageView.setId(0xABCD0000 + i);
                imageView.setLayoutParams(lp);
                imageView.setPadding(3, 3, 3, 3);
                // All stars added in this loop share one LayoutParams object.
                this.addView(imageView, i);
            }
        }
    }

	private void __setStarDrawables() {
        for(int i=0; i<this.getChildCount(); i++) {
            ImageView imageView = (ImageView)this.getChildAt(i);
            // Stars at indexes 0 to 4 each get their own numbered drawable and this view as their
            // click handler.
            if(i == 0) {
                imageView.setImageResource(R.drawable.icon_star_1);
                imageView.setOnClickListener(this);
            }
            else if(i == 1) {
                imageView.setImageResource(R.drawable.icon_star_2);
                imageView.setOnClickListener(this);
            }
            else if(i == 2) {
                imageView.setImageResource(R.drawable.icon_star_3);
                imageView.setOnClickListener(this);
            }
            else if(i == 3) {
                imageView.setImageResource(R.drawable.icon_star_4);
                imageView.setOnClickListener(this);
            }
            else if(i == 4) {
                imageView.setImageResource(R.drawable.icon_star_5);
                imageView.setOnClickListener(this);
            }
        }
	}

	private void __updateView() {
		
	}
    
    public void onClick(View v) {
        switch(v.getId()) {
            case 0xABCD0000:
            case 0xABCD0001:
            case 0xABCD0002:
            case 0xABCD0003:
            case 0xABCD0004:
                // Tapping the third star (base + 2) gives 2 + 1 = rating 3.
                m_rating = v.getId() - 0xABCD0000 + 1;
                
                for(int i=0; i<this.getChildCount(); i++) {
                    ImageView imageView = (ImageView)this.getChildAt(i);
                    // Stars at or before the tapped index turn yellow and later ones go back to
                    // their own numbered drawable, so tapping a lower star shrinks the highlighted
                    // run.
                    if(i <= v.getId() - 0xABCD0000)
                        imageView.setImageResource(R.drawable.icon_star_yellow);
                    else if(i == 0)
                        imageView.setImageResource(R.drawable.icon_star_1);
                    else if(i == 1)
                        imageView.setImageResource(R.drawable.icon_star_2);
                    else if(i == 2)
                        imageView.setImageResource(R.drawable.icon_star_3);
                    else if(i == 3)
                        imageView.setImageResource(R.drawable.icon_star_4);
                    else if(i == 4)
                        imageView.setImageResource(R.drawable.icon_star_5);
                }
                break;
        }
        
        // Runs after the rating and images are updated and passes the row, not the star, so the
        // listener reads the result through getRating.
        if(m_clickListener != null)
            m_clickListener.onClick(this);   
        
        __updateView();
    }
}
