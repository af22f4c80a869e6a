/*
 * Renders one business search result as a swipeable row by inflating a summary layout and an
 * options menu layout and handing them to the SwipeOptionsView base as its swipe and options
 * views. Each constructor runs init once; setData then fills every summary widget from a Business
 * and attaches click listeners that open web pages, business pages, showtimes, chain searches or
 * the MyBook organize dialog, or ask SrpViewImpl to add or remove the business.
 * setSupportFragmentManager, setChainSearchRadius, setSearchTerm and setActionType only store
 * values that listeners and helpers read when a click happens, so they can be called before or
 * after setData.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import androidx.fragment.app.FragmentManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AdMPL;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.intent.ShowtimesIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.SRPLogging;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookOrganizeFragment;
import com.pelnonix.android.ypmobile.srp.SrpViewImpl;
import com.pelnonix.android.ypmobile.util.PhotoUtil;
import com.pelnonix.android.ypmobile.util.RateMeDialogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

/**
 * Row view whose summary content is rebuilt on every setData call. Each branch there sets
 * visibility both ways, so no state from an earlier business carries over.
 */
public class NewBusinessSwipeListItem extends SwipeOptionsView {

  /**
   * When true, setData skips the menu snippet, slogan, ad phone, action button and chain blocks
   * and keeps the rating row laid out. Only the (boolean, Context) constructor sets it.
   */
  private boolean expandedViewItem = false;
  private SrpViewImpl mViewImpl;
  private FragmentManager mSupportFragmentManager;
  private Context mContext;
  /**
   * Read only when the chain services link is clicked and passed on to the SRPIntent chain search.
   */
  private String mChainSearchRadius;
  private String mSearchTerm;
  /**
   * True when styled attribute index 0 was set. It selects the MyBook options layout and hides the
   * in-MyBook indicator.
   */
  private boolean isfromMybook;
  /**
   * Action type forwarded to the chain search intent. It is separate from the actionType argument
   * of setData, which picks the action button.
   */
  private int mActionType;
  
  public NewBusinessSwipeListItem(Context context) {
    super(context);
    init(context, false);
  }

  public NewBusinessSwipeListItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Index 0 of the BusinessSwipeListItem styleable is read as a boolean and defaults to false
    // when the attribute is absent. The TypedArray is recycled only after init has used the value.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BusinessSwipeListItem);
    boolean ismybook = a.getBoolean(0, false);
    init(context, ismybook);
    a.recycle();
  }

  public NewBusinessSwipeListItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BusinessSwipeListItem, defStyle, 0);
    boolean ismybook = a.getBoolean(0, false);
    init(context, ismybook);
    a.recycle();
  }

  /**
   * The isMainActivity flag becomes expandedViewItem. This row then uses the list layout, not the
   * MyBook one.
   */
  public NewBusinessSwipeListItem(boolean isMainActivity, Context context) {
    super(context);
    this.expandedViewItem = isMainActivity;
    init(context, false);
  }

  private void init(Context context, boolean isFromMyBook) {
    mContext = context;
    mViewImpl = new SrpViewImpl(context);

    // Inflating with a null root returns the layout unattached, so the base class can place it
    // through setSwipeView.
    View srpView = inflate(context, R.layout.new_business_view_item, null);
    isfromMybook = isFromMyBook;
    // The options layout differs by context: MyBook rows get their own menu layout, search rows
    // the standard one.
    View customMenuView = (!isFromMyBook) ?
        inflate(context, R.layout.new_biz_custom_menu, null)
        : inflate(context, R.layout.mybook_biz_custom_menu, null);

    // ARGB 0xff373737 is an opaque dark grey background drawn behind the swiped content.
    setBackgroundColor(0xff373737);
    setSwipeView(srpView);
    setOptionsView(customMenuView);

    ViewUtil.adjustTextViewMargins(this);
  }

  public SrpViewImpl getSrpViewImpl() {
    return mViewImpl;
  }

  public void setSupportFragmentManager(FragmentManager supportFragmentManager) {
    mSupportFragmentManager = supportFragmentManager;
  }

  /**
   * Clears padding, background and the video badge first, so a thumbnail styled for an earlier
   * business is not kept. When photos are not allowed, the default image is shown whatever the
   * business type.
   */
  private void setThumbnailPhoto(Business business)
  {
    YPNetworkImageView imageThumbnail = (YPNetworkImageView) findViewById(R.id.summary_photo);
    ImageView videoIcon = (ImageView) findViewById(R.id.video_thumbnail);

    imageThumbnail.setPadding(0, 0, 0, 0);
    imageThumbnail.setBackground(null);
    videoIcon.setVisibility(View.GONE);

    if(business.photosDisplayAllowed) {
      if (business instanceof AdMPL) {
        setAdMPLThumbnail(business, imageThumbnail, videoIcon);
      } else {
        PhotoUtil.setBusinessThumbnail(mContext, business, imageThumbnail, videoIcon);
      }
    } else {
      PhotoUtil.setDefaultImage(mContext, business, imageThumbnail, videoIcon);
    }
  }

  /**
   * Ads carry their own thumbnail URL and image type and load through the shared Volley
   * ImageLoader. compareToIgnoreCase returning 0 means case-insensitive equality, so "VIDEO" or
   * "Video" both get the play badge. An empty imageType leaves the badge hidden, as
   * setThumbnailPhoto set it. An empty thumbnail URL falls back to the default image.
   */
  private void setAdMPLThumbnail(Business business, YPNetworkImageView imageThumbnail, ImageView videoIcon) {
    ImageLoader imageLoader = VolleyRequestQueue.getInstance(mContext).getImageLoader();
    String imageType = ((AdMPL)business).imageType;
    String thumbnailImage = ((AdMPL)business).thumbnailImage;
    if(!TextUtils.isEmpty(thumbnailImage)) {
      imageThumbnail.setImageUrl(thumbnailImage, imageLoader);
      if(!TextUtils.isEmpty(imageType)) {
        if("video".compareToIgnoreCase(imageType) == 0) {
          videoIcon.setImageResource(R.drawable.icn_video_play);
          videoIcon.setVisibility(View.VISIBLE);
        } else if("virtualTour".compareToIgnoreCase(imageType) == 0) {
          videoIcon.setImageResource(R.drawable.icn_360_view);
          videoIcon.setVisibility(View.VISIBLE);
        } else {
          videoIcon.setVisibility(View.GONE);
        }
      }
    } else {
      PhotoUtil.setDefaultImage(mContext, business, imageThumbnail, videoIcon);
    }
  }

  /**
   * Fills the summary from business. actionType picks which action button to show: 0 lets the
   * business features decide, and 1 to 5 each name one action. itemPosition is stored on MyBook
   * buttons and passed to click logging.
   */
  public void setData(final Business business, int actionType, final int itemPosition) {
    setThumbnailPhoto(business);

    View view = findViewById(R.id.summary_business_title);
    ((TextView)view).setText(business.name);
    // Names over 40 characters are capped at 65% of the screen width. On a 1080 px screen that is
    // 1080 * 65 / 100 = 702 px. Shorter names get Integer.MAX_VALUE, which undoes a cap set by an
    // earlier call.
    if (business.name != null && business.name.length() > 40) {
      ((TextView)view).setMaxWidth(ViewUtil.getScreenWidth() * 65 / 100);
    } else {
      ((TextView)view).setMaxWidth(Integer.MAX_VALUE);
    }
    if (business instanceof AdMPL) {
      view = findViewById(R.id.biz_sponsored_text);
      view.setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.biz_sponsored_text).setVisibility(View.GONE);
    }
    TextView ratingBanner = (TextView)findViewById(R.id.rating_banner_text);
    // Any nonzero closed value shows the banner in bold. INVISIBLE rather than GONE keeps its
    // space, so the layout does not shift between open and closed businesses.
    if (business.closed != 0) {
      ratingBanner.setTypeface(null, Typeface.BOLD);
      ratingBanner.setVisibility(View.VISIBLE);
    } else {
      ratingBanner.setVisibility(View.INVISIBLE);
    }

    String formattedAddress = UIUtil.formatBusinessAddress(business);
    view = findViewById(R.id.summary_business_address);
    if(!TextUtils.isEmpty(formattedAddress)) {
      ((TextView)view).setText(formattedAddress);
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }

    view = findViewById(R.id.summary_business_distance);
    // Distance is shown only when positive. For ads it also needs non-empty formatted text, and if
    // that text is empty the view keeps whatever visibility it had before. Other businesses must
    // be mappable.
    if(business.distance > 0.0) {
      if (business instanceof AdMPL) {
        String businessDistance = UIUtil.formatDistance(business.distance);
        if(!TextUtils.isEmpty(businessDistance)) {
          ((TextView)view).setText(businessDistance);
          view.setVisibility(View.VISIBLE);
        }
      } else if (business.mappable) {
        String businessDistance = UIUtil.formatDistance(business.distance);
        ((TextView) view).setText(businessDistance);
        view.setVisibility(View.VISIBLE);
      } else {
        view.setVisibility(View.GONE);
      }
    } else {
      view.setVisibility(View.GONE);
    }

    String formattedCateg = UIUtil.formatDisplayCategories(business);
    view = findViewById(R.id.summary_business_category);
    // Long category text is shortened to fit before being displayed. An empty result blanks the
    // text and leaves the view INVISIBLE so the row height stays steady.
    if(!TextUtils.isEmpty(formattedCateg)) {
      formattedCateg = adjustCategoryTextLength(view, formattedCateg);
      ((TextView)view).setText(formattedCateg);
      view.setVisibility(View.VISIBLE);
    } else {
      ((TextView)view).setText("");
      view.setVisibility(View.INVISIBLE);
    }

    String formattedPrice = UIUtil.formatRestaurantPrice(business.restaurantPrice);
    view = findViewById(R.id.summary_business_price);
    // The price label is shown only when the formatted price text is non-empty. Otherwise it is
    // blanked and kept INVISIBLE.
    if(formattedPrice.length() > 0) {
      ((TextView)view).setText(formattedPrice);
      view.setVisibility(View.VISIBLE);
    } else {
      ((TextView)view).setText("");
      view.setVisibility(View.INVISIBLE);
    }

    // Counts visible rating widgets so the rating container can be hidden when none show. The own
    // rating with its count adds 2, TripAdvisor adds 1 and a BBB grade adds 1.
    int ratingView = 0;
    if (business.rateable && business.ratingCount > 0) {
      view = findViewById(R.id.business_rating);
      ((RatingBar) view).setRating((float) business.averageRating);
      ((RatingBar) view).setSecondaryProgress(0);
      view.setVisibility(View.VISIBLE);
      ratingView++;

      String ratingCount = UIUtil.formatItemCount(business.ratingCount);
      view = findViewById(R.id.business_rating_count);
      ((TextView) view).setText(ratingCount);
      view.setVisibility(View.VISIBLE);
      ratingView++;
    } else {
      findViewById(R.id.business_rating).setVisibility(View.GONE);
      findViewById(R.id.business_rating_count).setVisibility(View.GONE);
    }

    boolean isValidTripAdvisor = false;
    // The TripAdvisor rating needs the business to be rateable and a positive rating. The divider
    // before it appears only when the own rating, which needs ratingCount > 0, is also showing.
    if (business.rateable && business.tripAdvisor != null && business.tripAdvisor.rating > 0) {
      isValidTripAdvisor = true;
      if(business.ratingCount > 0)
        findViewById(R.id.business_rating_divider).setVisibility(View.VISIBLE);
      else
        findViewById(R.id.business_rating_divider).setVisibility(View.GONE);
      findViewById(R.id.tripAdvisorIcon).setVisibility(View.VISIBLE);
      view = findViewById(R.id.tipAdvisorRating);
      ((RatingBar) view).setRating((float) business.tripAdvisor.rating);
      view.setVisibility(View.VISIBLE);

      view = findViewById(R.id.tipAdvisorCount);
      ((TextView) view).setText(UIUtil.formatItemCount(business.tripAdvisor.reviewCount));
      view.setVisibility(View.VISIBLE);
      ratingView++;
    } else {
      findViewById(R.id.business_rating_divider).setVisibility(View.GONE);
      findViewById(R.id.tripAdvisorIcon).setVisibility(View.GONE);
      findViewById(R.id.tipAdvisorRating).setVisibility(View.GONE);
      findViewById(R.id.tipAdvisorCount).setVisibility(View.GONE);
    }
    // The BBB grade appears only when no TripAdvisor rating is shown, so at most one of the two
    // follows the own rating. Its text is the first value of bbb_grade placed into the
    // biz_bbb_grade format string.
    if (!isValidTripAdvisor && business.features != null && business.features.bbb_grade != null) {
      if(business.rateable && business.ratingCount > 0)
        findViewById(R.id.bbb_grade_divider).setVisibility(View.VISIBLE);
      else
        findViewById(R.id.bbb_grade_divider).setVisibility(View.GONE);
      view = findViewById(R.id.biz_bbb_grade);
      ((TextView) view)
          .setText(String.format(mContext.getString(R.string.biz_bbb_grade),
              (UIUtil.getFirstValue(business.features.bbb_grade))));
      view.setVisibility(View.VISIBLE);
      ratingView++;
    } else {
      findViewById(R.id.bbb_grade_divider).setVisibility(View.GONE);
      findViewById(R.id.biz_bbb_grade).setVisibility(View.GONE);
    }

    // In expanded rows an empty rating line still keeps its height. The hidden rating bar becomes
    // INVISIBLE and the count is raised so the container stays visible below. Its bottom margin is
    // also zeroed.
    if (expandedViewItem) {
      if (ratingView == 0) {
          findViewById(R.id.business_rating).setVisibility(View.INVISIBLE);
          ratingView++;
      }
      ((ViewGroup.MarginLayoutParams) findViewById(R.id.summary_business_rating).getLayoutParams()).bottomMargin = 0;
    }

    // A count of 0 collapses the whole rating container with GONE.
    decideContainerVisibility(R.id.summary_business_rating, ratingView);

    view = findViewById(R.id.business_mip);
    // The link appears whenever externalUrl is set, yet its click opens the business page through
    // startBusinessMIP. It is logged with true, while a photo click logs false.
    if (business.externalUrl != null) {
      view.setVisibility(View.VISIBLE);
      view.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          startBusinessMIP(business);
          SRPLogging.loggingBusinessNameClick(mContext, business, itemPosition, true);
        }
      });
    } else {
      view.setVisibility(View.GONE);
    }

    view = findViewById(R.id.biz_listing_type);
    TextView tview = (TextView) view;
    // setTextSize(float) takes scaled pixels, so the label is 8 sp. Only one label is shown,
    // checked in the order menu, then services, then products.
    tview.setTextSize(8);
    tview.setTypeface(null, Typeface.NORMAL);
    if (UIUtil.hasRestaurantMenu(business)) {
      tview.setText("MENU");
      tview.setVisibility(View.VISIBLE);
    } else if (UIUtil.hasServices(business)) {
      tview.setText("SERVICES");
      tview.setVisibility(View.VISIBLE);
    } else if (UIUtil.hasProducts(business)) {
      tview.setText("PRODUCTS");
      tview.setVisibility(View.VISIBLE);
    } else {
      tview.setText("");
      tview.setVisibility(View.GONE);
    }

    view = findViewById(R.id.summary_organize_indicator);
    // The in-MyBook marker shows only on search rows. Inside MyBook every business is already
    // saved, so it stays hidden there.
    view.setVisibility(business.inMyBook && !isfromMybook ? View.VISIBLE : View.INVISIBLE);

    if(!expandedViewItem) {
      // menu snippet
      view = findViewById(R.id.biz_restaurant_menu_banner);
      // The snippet text is formatted as a Spanned for display. A null snippet blanks the banner
      // and collapses it.
      if (business.menuSnippet != null) {
        Spanned snippetMenu = UIUtil.formatMenuSnippet(business.menuSnippet);
        ((TextView) view).setText(snippetMenu);
        view.setVisibility(View.VISIBLE);
      } else {
        ((TextView) view).setText("");
        view.setVisibility(View.GONE);
      }
      // slogan text
      view = findViewById(R.id.biz_slogan_banner);
      // Only ads carry a slogan. Non-ads and ads with an empty slogan collapse the banner.
      if (business instanceof AdMPL && !TextUtils.isEmpty(((AdMPL)business).slogan)) {
        ((TextView) view).setText(((AdMPL) business).slogan);
        view.setVisibility(View.VISIBLE);
      } else {
        view.setVisibility(View.GONE);
      }
      // phone number of the ad
      TextView menuIndicator = (TextView) findViewById(R.id.biz_menu_indicator);
      // The ad phone label shows only for ads with a phone number. The number is stripped,
      // normalised to ten digits and formatted before display. A click logs tracking, starts the
      // call and records a Localytics event with the ad distance.
      if(!(business instanceof AdMPL)) {
        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        menuIndicator.setVisibility(View.GONE);
      } else if(!TextUtils.isEmpty(business.phone)) {
        menuIndicator.setVisibility(View.VISIBLE);
        String adPhone = UIUtil.formatPhoneNumber(
            UIUtil.setPhoneNumberToTenDigits(UIUtil.stripPhoneNumber(business.phone)));
        menuIndicator.setText(adPhone);
        menuIndicator.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            SRPLogging.clickToCallTracking(mContext, business);
            clickToCall(((AdMPL)business).phone);
            LocalyticsLogging.getInstance().eventCallBusiness(business, ((AdMPL)business).distance, "Click");
          }
        });
      } else {
        menuIndicator.setVisibility(View.GONE);
      }

      // Action Base Btn
      switch (actionType) {

        case 0: // If there is no action base button
          if (business.features != null) {
            setVisibilityOfActions(business);
          }
          break;
        case 1: // Reservations
          if (business.features != null && business.features.actions.reservations) {
            setupActionBaseBtn(R.id.summary_business_action_base_button, 1, mContext.getString(R.string.action_add_reservation), R.drawable.icn_reservation_bubble, business);
          } else {
            view = findViewById(R.id.summary_business_action_base_button);
            view.setVisibility(View.GONE);
          }
          break;
        case 2: // Order Online
          if (business.features != null && business.features.actions.orderOnline) {
            setupActionBaseBtn(R.id.summary_business_action_base_button, 2, mContext.getString(R.string.popup_order_online), R.drawable.icn_order_bubble, business);
          } else {
            view = findViewById(R.id.summary_business_action_base_button);
            view.setVisibility(View.GONE);
          }
          break;
        case 3: // Movie Tickets
          if (business.features != null && business.features.actions.isMovieTicketing) {
            setupActionBaseBtn(R.id.summary_business_action_base_button, 3, mContext.getString(R.string.biz_movie_ticket), R.drawable.icn_ticket_bubble, business);
          } else {
            view = findViewById(R.id.summary_business_action_base_button);
            view.setVisibility(View.GONE);
          }
          // For movie tickets and movie times the MENU, SERVICES or PRODUCTS label set above is
          // hidden again.
          ratingBanner = (TextView) findViewById(R.id.biz_listing_type);
          ratingBanner.setVisibility(View.GONE);
          break;
        case 4: // has Scheduling
          if (business.features != null && business.features.actions.hasScheduling) {
            setupActionBaseBtn(R.id.summary_business_action_base_button, 4, mContext.getString(R.string.biz_scheduling), R.drawable.icn_cal_bubble, business);
          } else {
            view = findViewById(R.id.summary_business_action_base_button);
            view.setVisibility(View.GONE);
          }
          break;
        case 5: // Movie Timings
          if (business.features != null && business.features.actions.hasMovieTimes) {
            setupActionBaseBtn(R.id.summary_business_action_base_button, 5, mContext.getString(R.string.biz_movie_time), R.drawable.icn_ticket_bubble, business);
          } else {
            view = findViewById(R.id.summary_business_action_base_button);
            view.setVisibility(View.GONE);
          }
          ratingBanner = (TextView) findViewById(R.id.biz_listing_type);
          ratingBanner.setVisibility(View.GONE);
          break;
      }
      // chain services
      view = findViewById(R.id.summary_business_chain_services);
      // A non-null chainedValue shows a link that starts a back-enabled chain search titled with
      // the business name. mChainSearchRadius and mActionType are read at click time, not when
      // setData runs.
      if (business.chainedValue != null) {
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            SRPIntent intent = new SRPIntent(mContext);
            intent.setChainSearch(business.chainedValue, mChainSearchRadius);
            intent.setActionBaseBtnClicked(mActionType);
            intent.setSearchTerm(business.name);
            intent.setBackEnabled(true);
            mContext.startActivity(intent);
            SRPLogging.loggingChainMoreLocation(mContext);
          }
        });
      } else {
        view.setVisibility(View.GONE);
      }
    } // End if not expanded view

    // Organize button
    view = findViewById(R.id.btn_organize);
    // Business and position are stored as view tags, so the listener reads them from the clicked
    // view rather than from the captured parameters.
    view.setTag(R.id.business, business);
    view.setTag(R.id.business_position, itemPosition);
    view.setVisibility(business.inMyBook ? View.VISIBLE : View.GONE);
    view.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Business b = (Business) v.getTag(R.id.business);
        SRPLogging.loggingOrganizeMybookClick(mContext, b);
        organizeMybook(b, (Integer)v.getTag(R.id.business_position));
      }
    });
    // Add2MyBook button
    view = findViewById(R.id.btn_addbook);
    view.setTag(R.id.business, business);
    view.setTag(R.id.business_position, itemPosition);
    // Add is shown only for businesses not yet in MyBook, and organize and delete only for those
    // already in it. So one of the two groups is visible.
    view.setVisibility(business.inMyBook ? View.GONE : View.VISIBLE);
    view.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Business b = (Business) v.getTag(R.id.business);
        int pos = (Integer)v.getTag(R.id.business_position);
        SRPLogging.loggingAddToMybookClick(mContext, b);

        // If the MyBook coach screen setting is on, or the business has no primaryCollection, the
        // organize dialog opens so the user can choose. Otherwise the business is added directly
        // through SrpViewImpl and the options menu closes.
        boolean businessSRPAdd2MyBookUI = Data.appSettings().coachscreenMyBookSRP().get();
        if(businessSRPAdd2MyBookUI || b.primaryCollection == null) {
          organizeMybook(b, pos);
        } else {
          mViewImpl.runTaskAddToMyBook(b, pos);
          setOptionsOpen(false, true);
        }

        // The add action is recorded on either path, and the rate-me popup runs through
        // SrpViewImpl when RateMeDialogUtil allows it.
        Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionAddedBusinessToMyBook, true, false);
        if(RateMeDialogUtil.showRateMeDialog()) {
          mViewImpl.runTaskShowRateMePopup();
        }
      }
    });
    // DeleteBusiness button
    view = findViewById(R.id.btn_deletebiz);
    view.setTag(R.id.business, business);
    view.setTag(R.id.business_position, itemPosition);
    view.setVisibility(business.inMyBook ? View.VISIBLE : View.GONE);
    view.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The options menu is closed before SrpViewImpl starts removing the business at the tagged
        // position.
        setOptionsOpen(false, true);
        Business b = (Business) v.getTag(R.id.business);
        int p = (Integer)v.getTag(R.id.business_position);
        mViewImpl.runTaskRemoveFromMyBook(b, p);
        SRPLogging.loggingRemoveMybookClick(mContext, b);
      }
    });

    // Add listener to business Icon
    findViewById(R.id.summary_biz_photo_layout).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // With an externalUrl the photo opens that URL in a web view titled with the business
        // name. Without one it opens the business page. Either way it logs a name click with
        // false.
        if(business.externalUrl != null) {
          WebViewIntent intent = new WebViewIntent(mContext);
          intent.setTitle(business.name);
          intent.setUrl(business.externalUrl);
          mContext.startActivity(intent);
        } else {
          startBusinessMIP(business);
        }
        SRPLogging.loggingBusinessNameClick(mContext, business, itemPosition, false);
      }
    });

    //update name right_margin
    calculateNameRightMargin();
  }

  /**
   * Returns the category text shortened for one line. It first measures the text with MeasureSpec
   * value 0 (UNSPECIFIED), which gives its natural width, and keeps the whole text if it is under
   * half the screen width. Otherwise it cuts by comma and length rules using 25 and 35 characters.
   */
  private String adjustCategoryTextLength(View categView, String categs) {
    ((TextView)categView).setText(categs);
    categView.measure(0, 0);
    categView.getMeasuredWidth();
    if(categView.getMeasuredWidth() > 0) {
      if(categView.getMeasuredWidth() < (ViewUtil.getScreenWidth()/2)) {
        return categs;
      }
    }

    // second_comma_index stays -1 unless a first comma exists past index 0.
    int comma_index = categs.indexOf(",", 0);
    int second_comma_index = -1;
    if(comma_index > 0) {
      second_comma_index = categs.indexOf(",", comma_index + 1);
    }
    // With no comma, or a comma at index 0, text of 35 characters or fewer is kept whole.
    if(comma_index < 1 && categs.length() <= 35) {
      return categs;
    }
    // Cuts before the second comma when it sits within 35 characters. For "Pizza, Italian
    // Restaurants, Caterers" the second comma is at index 26, giving "Pizza, Italian Restaurants".
    // Failing that, a first comma at index 26 to 35 cuts there.
    if(second_comma_index > 0 && second_comma_index <= 35) {
      return categs.substring(0, second_comma_index);
    } else if(comma_index > 25 && comma_index <= 35) {
      return categs.substring(0, comma_index);
    } else if(categs.length() > 35 && categs.indexOf(" ", 25) > 0) {
      return categs.substring(0, categs.indexOf(" ", 25));
    } else if(categs.length() > 35) {
      return categs.substring(0, 35);
    }
    return categs;
  }

  /**
   * Chooses action buttons when setData gets actionType 0, and requires features to be non-null.
   * Reservations together with order online fill the two-button container and hide the single
   * button. Otherwise one button is picked in the order scheduling, movie tickets, movie times,
   * order online, reservations. If none apply, the single button is hidden.
   */
  private void setVisibilityOfActions(Business business) {
    if(business.features.actions.reservations && business.features.actions.orderOnline) {
      setupActionBaseBtn(R.id.summary_business_action_base_button_left, 1, mContext.getString(R.string.action_add_reservation), R.drawable.icn_reservation_bubble, business);
      setupActionBaseBtn(R.id.summary_business_action_base_button_right, 2, mContext.getString(R.string.popup_order_online), R.drawable.icn_order_bubble, business);
      findViewById(R.id.summary_business_action_base_container).setVisibility(View.VISIBLE);
      findViewById(R.id.summary_business_action_base_button).setVisibility(View.GONE);
    } else {
      findViewById(R.id.summary_business_action_base_container).setVisibility(View.GONE);
      if(business.features.actions.hasScheduling) {
        setupActionBaseBtn(R.id.summary_business_action_base_button, 4, mContext.getString(R.string.biz_scheduling), R.drawable.icn_cal_bubble, business);
      } else if(business.features.actions.isMovieTicketing) {
        setupActionBaseBtn(R.id.summary_business_action_base_button, 3, mContext.getString(R.string.biz_movie_ticket), R.drawable.icn_ticket_bubble, business);
      } else if (business.features.actions.hasMovieTimes) {
        setupActionBaseBtn(R.id.summary_business_action_base_button, 5, mContext.getString(R.string.biz_movie_time), R.drawable.icn_ticket_bubble, business);
      } else if(business.features.actions.orderOnline) {
        setupActionBaseBtn(R.id.summary_business_action_base_button, 2, mContext.getString(R.string.popup_order_online), R.drawable.icn_order_bubble, business);
      } else if(business.features.actions.reservations) {
        setupActionBaseBtn(R.id.summary_business_action_base_button, 1, mContext.getString(R.string.action_add_reservation), R.drawable.icn_reservation_bubble, business);
      } else {
        findViewById(R.id.summary_business_action_base_button).setVisibility(View.GONE);
      }
    }
  }

  /**
   * The label text doubles as the key that getViewClickListener uses to pick the click behaviour.
   * buttonType is used only in click logging. The drawable sits left of the text with 6 dp of
   * padding.
   */
  private void setupActionBaseBtn(int resId, final int buttonType, String type, int actionBaseBtnImgResource, final Business business) {
    ButtonDrawableAligned btn = (ButtonDrawableAligned) findViewById(resId);
    btn.setText(type);
    btn.setCompoundDrawablesWithIntrinsicBounds(actionBaseBtnImgResource, 0, 0, 0);
    btn.setCompoundDrawablePadding(ViewUtil.convertDp(6, mContext));
    btn.setVisibility(View.VISIBLE);
    btn.setOnClickListener(getViewClickListener(type, buttonType, business));
    return;
  }

  /**
   * Picks the action by comparing the label with the string resources. A label matching none still
   * logs the click but does nothing else. Only the reservation branch checks the feature flag
   * again. Both the movie ticket and movie time labels open Showtimes, with ticketing enabled only
   * when isMovieTicketing is true.
   */
  private OnClickListener getViewClickListener(final String type, final int buttonType, final Business business) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (type.equals(mContext.getString(R.string.action_add_reservation))) {
          if(business.features != null && business.features.actions.reservations) {
            startWebActivity(mContext, mContext.getString(R.string.action_add_reservation), business.features.actions.reservationURL);
            Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionBookedTable, true, false);
          }
        } else if (type.equals(mContext.getString(R.string.popup_order_online))) {
          startWebActivity(mContext, mContext.getString(R.string.popup_order_online), business.features.actions.orderOnlineURL);
        } else if (type.equals(mContext.getString(R.string.biz_scheduling))) {
          startWebActivity(mContext,mContext.getString(R.string.biz_scheduling), business.features.actions.schedulingURL);
        } else if (type.equals(mContext.getString(R.string.biz_movie_ticket)) || type.equals(mContext.getString(R.string.biz_movie_time))) {
          ShowtimesIntent intent = new ShowtimesIntent(mContext);
          intent.setBusiness(business);
          intent.setTicketingEnabled(business.features != null && business.features.actions.isMovieTicketing);
          mContext.startActivity(intent);
        }
        SRPLogging.loggingActionBaseButtonClick(mContext, buttonType, business);
      }
    };
  }

  /**
   * Closes the options menu, then shows MyBookOrganizeFragment through the stored support
   * FragmentManager. setSupportFragmentManager must have been called before any organize or add
   * click reaches this.
   */
  private void organizeMybook(Business biz, int pos) {
    setOptionsOpen(false, true);

    MyBookOrganizeFragment popupFragment = MyBookOrganizeFragment.newInstance(biz, pos, null, true, "");
    popupFragment.show(mSupportFragmentManager, "com.pelnonix.android.ypmobile.mybook.MyBookOrganizeFragment");
  }

  /**
   * Stored for the chain search listener, which reads it at click time.
   */
  public void setChainSearchRadius(String chainSearchRadius) {
    mChainSearchRadius = chainSearchRadius;
  }

  /**
   * Stored for startBusinessMIP, which passes it to the business page intent.
   */
  public void setSearchTerm(String searchTerm) {
    mSearchTerm = searchTerm;
  }

  public void setActionType(int actionType) {
    mActionType = actionType;
  }

  /**
   * Opens url in a WebViewIntent titled with title. It serves reservation, order online and
   * scheduling actions.
   */
  private void startWebActivity(Context context, String title, String url) {
    WebViewIntent intent = new WebViewIntent(context);
    intent.setTitle(title);
    intent.setUrl(url);
    context.startActivity(intent);
  }

  /**
   * Opens the business page for business, carrying the current mSearchTerm.
   */
  private void startBusinessMIP(Business business) {
    BPPIntent intent = new BPPIntent(mContext);
    intent.setBusiness(business);
    intent.setSearchTerm(mSearchTerm);
    mContext.startActivity(intent);
  }

  /**
   * Starts a call only when a phone number is present and telephony is enabled. The
   * called-business action is recorded only in that case.
   */
  private void clickToCall(String phone) {
    if (!TextUtils.isEmpty(phone) && AppUtil.isTelephonyServiceEnabled(mContext)) {
      mContext.startActivity(AppUtil.getPhoneCallIntent(phone));
      Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionCalledBusiness, true, false);
    }
  }
  /**
   * Collapses the container with GONE when count is 0 and shows it for any other count.
   */
  private void decideContainerVisibility(int containerId, int count) {
    findViewById(containerId).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
  }

  /**
   * Resets the title right margin to 16 dp on every setData call by changing the layout params in
   * place.
   */
  private void calculateNameRightMargin() {
    int defaultMarginRight = ViewUtil.convertDp(16, mContext);
    View view = findViewById(R.id.summary_business_title);
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    mlp.rightMargin = defaultMarginRight;
  }
}
