/*
 * Read-only summary of a rating: stars for the value, a text count of ratings, and a label chosen
 * from the whole-star part of a separately given rating.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;

public class RatingView extends RelativeLayout {
    /**
     * Index 0 is blank, so an unrated value shows no label.
     */
    private static final String[] USER_RATING_LABELS = { "", "It's poor", "It's fair", "It's OK", "I like it", "I love it" };
    
    private RatingBar m_ratingBar;
    private TextView  m_ratingCount;
    private TextView  m_ratingLabel;

    public RatingView( Context context ) {
        super( context );
        init();
    }

    public RatingView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init();
    }
    
    private void init() {
        inflate( getContext(), R.layout.rating_view, this );
        
        m_ratingBar   = ( RatingBar )findViewById( R.id.rating_stars );
        m_ratingCount = ( TextView )findViewById( R.id.rating_count );
        m_ratingLabel = ( TextView )findViewById( R.id.rating_label );
    }

    public void setRating( double r, int c ) {
        m_ratingBar.setRating( ( float )r );
        // Secondary progress is cleared so only the given rating is drawn.
        m_ratingBar.setSecondaryProgress( 0 );
        m_ratingCount.setText( String.valueOf( c ) );
    }
    
    public void setUserRatingLabel( double r ) {
        m_ratingLabel.setText( USER_RATING_LABELS[ ( int )r ] );
    }
    
    public void setRatingCountColor( int color ) {
        m_ratingCount.setTextColor( color );
    }
}
