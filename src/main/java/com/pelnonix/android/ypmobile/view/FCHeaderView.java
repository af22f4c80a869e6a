/*
 * Shows the header of a featured collection: a 16:10 banner image, the follow state with the
 * owner's Facebook picture, an author line, follower and view counts, and a collapsible
 * description. setData fills every part from one FeaturedCollection and keeps that object.
 * updateTopMessageDisplay later changes the follow banner and button after a follow, unfollow or
 * copy, and reads the owner id from the kept collection, so setData must run first. The view
 * listens to its own "more" label and toggles the description.
 */
package com.pelnonix.android.ypmobile.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.login.widget.ProfilePictureView;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class FCHeaderView extends RelativeLayout implements View.OnClickListener
{
	private Context mContext;
	/**
	 * The last collection passed to setData, read again by updateTopMessageDisplay; it stays null
	 * until setData receives a non-null collection.
	 */
	FeaturedCollection m_category;

	/**
	 * Image view whose measured height is always 10/16 of the width it is offered, whatever the
	 * height spec says; a 360px width measures as 360 * 10 / 16 = 225px.
	 */
	public static class RatioUrlImageView extends NetworkImageView
	{
	    public RatioUrlImageView(Context context) 
	    {
	        super(context);
	    }

	    public RatioUrlImageView(Context context, AttributeSet attrs)
	    {
	        super(context, attrs);
	    }

	    public RatioUrlImageView(Context context, AttributeSet attrs, int defStyle) 
	    {
	        super(context, attrs, defStyle);
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	    {
	        int width = MeasureSpec.getSize(widthMeasureSpec);
	        //assumes a 16x10 ratio
	        int height = width * 10 / 16;
	        setMeasuredDimension(width, height);
	    }
	}

	public FCHeaderView(Context context)
	{
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;
		inflate(context, R.layout.fc_header_view, this);
		
		// add some bottom padding
		setPadding(0, 0, 0, ViewUtil.convertDp(16, context));
		
		// The more label is the only child given this listener, which matches the single case
		// handled in onClick.
		findViewById(R.id.fcHeaderMore).setOnClickListener(this);
	}
	
	public void setData(FeaturedCollection category, BitmapCache bitmapCache)
	{
		// A null collection returns at once and leaves the view showing whatever it showed before.
		if (category == null)
			return;
		
		m_category = category;
		
		// The top layout, the Facebook picture and the button label all follow this one flag, set
		// the same way updateTopMessageDisplay sets them for states 1 and 2.
		boolean amIFollowing = category.amIFollowingCollection();
		findViewById(R.id.fcHeaderTopLayout).setVisibility(amIFollowing ? View.VISIBLE : View.GONE);
		
		if (amIFollowing)
		{
			// set the owner's Facebook pic. the view takes the ID and kicks
            // off its own load
			ProfilePictureView ownerPic = (ProfilePictureView)findViewById(R.id.fcHeaderFbPic);
			ownerPic.setVisibility(View.VISIBLE);			
			ownerPic.setProfileId(m_category.ownerFacebookUid);
		}
		else
		{
			findViewById(R.id.fcHeaderFbPic).setVisibility(View.GONE);
		}

		((Button)findViewById(R.id.fcHeaderFollowButton)).setText(amIFollowing ? "UNFOLLOW" : "FOLLOW");
		
		// standard collections show no stats bar
		boolean isStandard = "STANDARD".equalsIgnoreCase(category.subtype);
		findViewById(R.id.fcHeaderStatsBar).setVisibility(isStandard ? View.GONE : View.VISIBLE);

		/*--------------------------------------------------------------------------------
		 *	Author line
		 *--------------------------------------------------------------------------------*/
        String author = UIUtil.getCollectionAuthor(category);

        // INVISIBLE rather than GONE keeps the space of the author label and text when there is no
        // author.
        if (author == null)
		{
        	findViewById(R.id.fcHeaderAuthorLabel).setVisibility(View.INVISIBLE);
	        findViewById(R.id.fcHeaderAuthor).setVisibility(View.INVISIBLE);
		}
		else
		{
			// The typeface below is set in both branches, so bold from an earlier setData call
			// does not carry over to a later one. The comparison ignores case, so "yp" also stays
			// normal weight.
			findViewById(R.id.fcHeaderAuthorLabel).setVisibility(View.VISIBLE);
			TextView text = (TextView)findViewById(R.id.fcHeaderAuthor);
			text.setText(author);
			text.setVisibility(View.VISIBLE);

			// turn on bold for non-YP authors
			if (author.compareToIgnoreCase("YP") != 0)
				text.setTypeface(null, Typeface.BOLD);
			else
				text.setTypeface(null, Typeface.NORMAL);
		}
		
		/*--------------------------------------------------------------------------------
		 *	Followers and views
		 *-------------------------------------------------------------------------------*/
		if (category.followerCount <= 0 && category.views == 0)
		{
			// Both counts are hidden only when there are no followers and no views. With 0
			// followers and 5 views, both show, and the follower count reads "0".
			findViewById(R.id.fcHeaderFollowerCount).setVisibility(View.INVISIBLE);
			findViewById(R.id.fcHeaderFollowerLabel).setVisibility(View.INVISIBLE);
			findViewById(R.id.fcHeaderViewsCount).setVisibility(View.INVISIBLE);
			findViewById(R.id.fcHeaderViewsLabel).setVisibility(View.INVISIBLE);
		}
		else
		{
			// followers label
			TextView fc = (TextView)findViewById(R.id.fcHeaderFollowerCount);
			fc.setText(String.valueOf(category.followerCount));
			fc.setVisibility(View.VISIBLE);
			
			findViewById(R.id.fcHeaderFollowerLabel).setVisibility(View.VISIBLE);

			// views
			TextView vc = (TextView)findViewById(R.id.fcHeaderViewsCount);
			vc.setText(String.valueOf(category.views));
			vc.setVisibility(View.VISIBLE);
			
			findViewById(R.id.fcHeaderViewsLabel).setVisibility(View.VISIBLE);				
		}
		
		/*--------------------------------------------------------------------------------
		 * Description, if any
		 *--------------------------------------------------------------------------------*/
		if (category.description != null)
		{
			TextView more = (TextView)findViewById(R.id.fcHeaderMore);
			more.setText("more");
			more.setVisibility(View.VISIBLE);
			
			ExpandableTextView description = (ExpandableTextView)findViewById(R.id.fcHeaderDescription);
			description.setVisibility(View.VISIBLE);
			// The cast assumes the view was created with an Activity context; the width taken is
			// the full default display width.
			WindowManager wm = ((Activity)getContext()).getWindowManager();
			int textWidth = wm.getDefaultDisplay().getWidth();

			// need two pads, one at each end
			textWidth -= ViewUtil.convertDp(32, getContext());

			// Collapses the description to 3 lines at the screen width less 32dp. For example, a
			// 720px screen at density 2 gives 720 - 64 = 656px. The more label is handed over as
			// well.
			description.setup(textWidth, new SpannableString(m_category.description), 3, more);
		}
		else
		{
			findViewById(R.id.fcHeaderDescription).setVisibility(View.GONE);
			findViewById(R.id.fcHeaderMore).setVisibility(View.GONE);
		}
		
		/*--------------------------------------------------------------------------------
		 *	Load the collection's image
		 *--------------------------------------------------------------------------------*/
		ImageLoader imageLoader = VolleyRequestQueue.getInstance(mContext).getImageLoader();
		// The cast requires the layout's fcHeaderImage to be a RatioUrlImageView; a null icon
		// removes the banner with GONE.
		RatioUrlImageView ruiv = (RatioUrlImageView)findViewById(R.id.fcHeaderImage);
		if (category.icon != null)
		{
			ruiv.setImageUrl(category.icon, imageLoader);
			ruiv.setVisibility(VISIBLE);
		}
		else
			ruiv.setVisibility(GONE);
	}
	
	/**
	 * State 1 means now following, 2 means stopped following and 3 means copied; any other value
	 * changes nothing. State 1 reads m_category, so setData must have run with a collection first.
	 */
	public void updateTopMessageDisplay(int state)
	{
		ProfilePictureView fbPic;
		TextView text;

        switch (state)
        {
        case 1: // now following
        	findViewById(R.id.fcHeaderTopLayout).setVisibility(View.VISIBLE);

        	// set the owner's Facebook pic. the view takes the ID and kicks
        	// off its own load
        	fbPic = (ProfilePictureView)findViewById(R.id.fcHeaderFbPic);
        	fbPic.setVisibility(View.VISIBLE);
        	fbPic.setProfileId(m_category.ownerFacebookUid);
        	
        	text = (TextView)findViewById(R.id.fcHeaderFbText);
        	text.setText("You're following this collection now!");
        	text.setTextSize(16);
        	text.setVisibility(View.VISIBLE);

        	findViewById(R.id.fcHeaderCopiedText).setVisibility(GONE);
        	
        	// also update the follow button
        	((Button)findViewById(R.id.fcHeaderFollowButton)).setText("UNFOLLOW");
        	break;
        	
        case 2: // stopped following
        	findViewById(R.id.fcHeaderTopLayout).setVisibility(View.GONE);
        	findViewById(R.id.fcHeaderFbPic).setVisibility(View.GONE);
        	
        	text = (TextView)findViewById(R.id.fcHeaderFbText);
        	text.setText("You've stopped following this collection.");
        	text.setTextSize(16);
        	text.setVisibility(View.VISIBLE);
        	
        	findViewById(R.id.fcHeaderCopiedText).setVisibility(GONE);
        	
        	// also update the follow button
        	((Button)findViewById(R.id.fcHeaderFollowButton)).setText("FOLLOW");
        	break;
        
        // Leaves the top layout, the picture and the follow button as they were, and only swaps
        // the message at a smaller size and shows the copied text.
        case 3: // copied
        	text = (TextView)findViewById(R.id.fcHeaderFbText);
        	text.setText("Collection Copied!");
        	text.setTextSize(14);
        	text.setVisibility(View.VISIBLE);

        	findViewById(R.id.fcHeaderCopiedText).setVisibility(VISIBLE);
        	break;        	
        }		
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Passes both labels so the description can switch the more control's text as it expands
		// or collapses.
		case R.id.fcHeaderMore:
			((ExpandableTextView)findViewById(R.id.fcHeaderDescription)).toggle("more", "show less");
			break;
					
		default:
			break;
		}
	}
}
