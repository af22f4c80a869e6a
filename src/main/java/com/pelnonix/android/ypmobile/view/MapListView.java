/*
 * A FrameLayout that stacks a map container, a drag bar, a divider and a list, and lets the user
 * resize the map by dragging the bar or by pulling the list down. Every touch is intercepted here.
 * The child under the first down is found, and the gesture goes either to the DragMapListDetector,
 * which tracks a current Y, or to that child through dispatchTouchEvent with shifted coordinates.
 * In onMeasure the detector's current Y becomes the list's top margin, with bar and divider placed
 * just above it, so drag handling only needs to request a layout. The detector reports open, close
 * and expand back through OnActionListener, which updates m_isMapOpened, the map gestures and the
 * outside listener.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import androidx.fragment.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.DragMapListDetector;

public class MapListView extends FrameLayout implements View.OnClickListener, View.OnTouchListener,
        AbsListView.OnScrollListener, OnMapReadyCallback, DragMapListDetector.OnActionListener,
        Runnable {

    /**
     * Callbacks for the host. The value returned by onMapBarClicked decides in onDragBarClicked
     * whether a bar tap toggles the map; with no listener set, it always toggles.
     */
    public interface OnMapStateChangeListener {
        public boolean onMapBarClicked();

        public void onMapOpened();

        public void onMapClosed();

        public void onMapExpanded();
    }

    private SupportMapFragment m_map;
    private FrameLayout m_mapContainer;
    private InfiniteListView m_list;
    private LinearLayout m_divider;
    private DragMapListDetector m_detector;
    private ImageView m_bar;
    private OnMapStateChangeListener m_mapStateChangeListener;
    /**
     * When false, bar touches only act as a click, and a vertical swipe on the list never starts a
     * map drag.
     */
    private boolean m_allowDragging = true;
    private float m_listDownX;
    private float m_listDownY;
    /**
     * The value -1 means no switch point is recorded; state 3 of onListTouchEvent records one on
     * the next event it sees.
     */
    private float m_listSwitchY = -1;
    /**
     * State of the current list gesture: 0 deciding, 1 dragging the map, 2 scrolling the list, 3
     * at a boundary waiting to see which way the finger moves.
     */
    private int m_listState;
    private int m_defaultMapHeight;
    /**
     * Set only on ACTION_DOWN, so every later event of that gesture goes to the same child even
     * after the finger leaves it.
     */
    private View m_downView;
    /**
     * Cleared when a list gesture is seen to be horizontal, so that gesture can no longer turn
     * into a map drag.
     */
    private boolean m_listAllowSwitch;
    /**
     * Mirrors the state the detector last reported, while m_mapOpen is the value onMapReady reads
     * once the map arrives asynchronously.
     */
    private boolean m_isMapOpened;
    private boolean m_mapOpen;

    public MapListView(Context context) {
        super(context);
        init(context);
    }

    public MapListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The context must be a FragmentActivity whose fragment manager holds a fragment tagged "map".
     * reset() calls getMapAsync on it, and reset() runs before this constructor returns.
     */
    private void init(Context context) {
        m_detector = new DragMapListDetector(context);
        inflate(context, R.layout.yp_map_list_view, this);
        FragmentActivity fa = (FragmentActivity) context;
        m_map = (SupportMapFragment) fa.getSupportFragmentManager().findFragmentByTag("map");
        int size = getChildCount();
        // Each child gets a role from its type, and only the first branch that matches applies. A
        // later child of the same type replaces an earlier one.
        for (int i = 0; i < size; i++) {
            View child = getChildAt(i);
            if (child instanceof InfiniteListView) {
                m_list = (InfiniteListView) child;
                m_list.setOnTouchListener(this);
                m_list.setOnScrollListener(this);
            } else if (child instanceof ImageView) {
                m_bar = (ImageView) child;
                m_bar.setOnClickListener(this);
            } else if (child instanceof FrameLayout) {
                m_mapContainer = (FrameLayout) child;
            } else if (child instanceof LinearLayout) {
                m_divider = (LinearLayout) child;
            }
        }
        if (m_mapContainer != null)
            m_mapContainer.setTag(R.id.yp_is_map, Boolean.TRUE);
        // The list's top margin from the inflated layout becomes the default map height, so the
        // first split between map and list comes from the layout file.
        m_defaultMapHeight = getListTopMargin();
        m_detector.setDefaultY(m_defaultMapHeight);
        m_detector.setMinY(getBarHeight());
        // The detector's Y stays between the bar height and a fixed 600 until setMapHeight
        // replaces the maximum.
        m_detector.setMaxY(600);
        reset();
        m_detector.setActionListener(this);
    }

    /**
     * Puts the view back in its closed default state: the detector starts from m_defaultMapHeight,
     * the list margin is reset to it (with a layout request only when it differs), and map
     * gestures are turned off. The listener is not notified.
     */
    public void reset() {
        m_isMapOpened = false;
        m_detector.setInitialY(m_defaultMapHeight);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)m_list.getLayoutParams();
        if(lp.topMargin != m_defaultMapHeight){
            lp.topMargin = m_defaultMapHeight;
            m_list.requestLayout();
        }
        updateMapSettings(false);
    }

    public void allowResizeMap(boolean allow){
        m_allowDragging = allow;
    }

    /**
     * Set the default map height
     */
    public void setDefaultMapHeight(int defaultHeight) {
        // Takes effect for the list margin only at the next reset().
        m_defaultMapHeight = defaultHeight;
        // Also replaces the bar-height minimum that init gave the detector.
        m_detector.setMinY(defaultHeight);
    }

    public SupportMapFragment getMapSupportFragment() {
        return m_map;
    }

    /**
     * Get the bar
     *
     * @return View
     */
    public View getBar() {
        return m_bar;
    }

    public InfiniteListView getList() {
        return m_list;
    }

    public void showMap(boolean bShowMap) {
        if (bShowMap) {
            m_mapContainer.setVisibility(View.VISIBLE);
            m_bar.setVisibility(View.VISIBLE);
            allowResizeMap(true);
        } else {
            // Hiding first closes the map through the detector and then removes the container and
            // the bar. Showing again does not reopen the map.
            setMapOpen(false);
            m_mapContainer.setVisibility(View.GONE);
            m_mapContainer.setOnTouchListener(null);
            m_bar.setVisibility(View.GONE);
            allowResizeMap(false);
        }
    }

    /**
     * Set the map state change listener
     */
    public void setOnMapStateChangeListener(OnMapStateChangeListener listener) {
        m_mapStateChangeListener = listener;
    }

    /**
     * Set the map height
     */
    public void setMapHeight(int height) {
        ((ViewGroup.MarginLayoutParams) m_mapContainer.getLayoutParams()).height = height;
        // The detector's maximum follows the container height. When the map is already open, the
        // detector also moves its open position, and requestLayout lets onMeasure apply it.
        m_detector.setMaxY(height);
        if (m_isMapOpened) {
            m_detector.adjustMapOpenedHeight(height);
            m_list.requestLayout();
        }
    }

    /**
     * Set map open
     */
    public void setMapOpen(boolean open) {
        // Only the detector is told here. m_isMapOpened changes later, when the detector calls
        // onMapOpened or onMapClosed. The layout request makes onMeasure read the detector's new
        // current Y.
        m_detector.setMapOpen(open);
        m_list.requestLayout();
    }

    public boolean isMapOpened() {
        return m_isMapOpened;
    }

    private void onDragBarClicked() {
        if (m_mapStateChangeListener == null || m_mapStateChangeListener.onMapBarClicked())
            setMapOpen(!m_isMapOpened);
    }

    /**
     * Runs after getMapAsync and reads m_mapOpen at that moment, so the latest updateMapSettings
     * call wins. An open map gets scroll and zoom gestures only, and a closed map gets none.
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        if (gMap == null)
            return;
        UiSettings mapSettings = gMap.getUiSettings();
        if (m_mapOpen) {
            mapSettings.setScrollGesturesEnabled(true);
            mapSettings.setZoomGesturesEnabled(true);
        } else {
            mapSettings.setAllGesturesEnabled(false);
        }
    }

    private void updateMapSettings(boolean mapOpen) {
        m_mapOpen = mapOpen;
        m_map.getMapAsync(this);
    }

    private int getTouchSlop() {
        return ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private int getListTopMargin() {
        return ((FrameLayout.LayoutParams) m_list.getLayoutParams()).topMargin;
    }

    private void setListTopMargin(int margin) {
        ((FrameLayout.LayoutParams) m_list.getLayoutParams()).topMargin = margin;
    }

    /**
     * A positive explicit height is used as is. For 0 or negative values such as WRAP_CONTENT, the
     * bar is measured to read its real height. This runs on every measure pass and on many list
     * touch events.
     */
    public int getBarHeight() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_bar.getLayoutParams();
        int height = 0;
        if (params.height > 0) {
            // Bar height is defined
            height = params.height;
        } else {
            ViewUtil.measureAndLayout(m_bar);
            height = m_bar.getHeight();
        }
        return height;
    }

    private void setBarTopMargin(int margin) {
        ((FrameLayout.LayoutParams) m_bar.getLayoutParams()).topMargin = margin;
    }

    private void setDividerTopMargin(int margin) {
        ((FrameLayout.LayoutParams) m_divider.getLayoutParams()).topMargin = margin;
    }

    /**
     * An empty list counts as at the top. Otherwise the first item must be position 0, and its top
     * must not be above the list's top edge.
     */
    private boolean isListScrolledToTop() {
        if (m_list.getChildCount() == 0)
            return true;
        if (m_list.getFirstVisiblePosition() > 0)
            return false;
        return m_list.getChildAt(0).getTop() >= 0;
    }

    /**
     * Walks children from last to first, so the child drawn on top wins where children overlap.
     * Right and bottom edges are excluded, and null means no child is hit.
     */
    private View getChildUnder(int x, int y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getLeft() <= x && x < child.getRight() && child.getTop() <= y
                    && y < child.getBottom())
                return child;
        }
        return null;
    }

    @Override
    public void onSingleTapped() {
        onDragBarClicked();
    }

    @Override
    public void onMapOpened() {
        if (!m_isMapOpened) {
            m_isMapOpened = true;
            updateMapSettings(true);
            if (m_mapStateChangeListener != null)
                m_mapStateChangeListener.onMapOpened();
        }
    }

    @Override
    public void onMapClosed() {
        // Unlike onMapOpened, the listener below is told even if the map was already closed.
        if (m_isMapOpened) {
            m_isMapOpened = false;
            updateMapSettings(false);
        }
        if (m_mapStateChangeListener != null)
            m_mapStateChangeListener.onMapClosed();
    }

    @Override
    public void onMapExpanded() {
        if (m_mapStateChangeListener != null)
            m_mapStateChangeListener.onMapExpanded();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Drops the list's own move events while the map is open, so the list does not scroll
        // under an open map. Down and up events still reach it.
        if (v == m_list && event.getAction() == MotionEvent.ACTION_MOVE && m_isMapOpened)
            return true;
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == m_bar) {
            m_bar.performClick();
            onDragBarClicked();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking every event makes onTouchEvent the single router for this view. Children get
        // touches only as forwarded from here.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            m_downView = getChildUnder((int) event.getX(), (int) event.getY());
        if (m_downView == m_list)
            onListTouchEvent(event);
        else if (!m_list.getAdapter().isEmpty()) {
            if (m_downView == m_bar) {
                if (m_allowDragging)
                    onDragTouchEvent(event);
                else if (event.getAction() == MotionEvent.ACTION_DOWN)
                    onClick(m_bar);
            } else {
                this.getContext();
                // While the map is open, ancestors are asked not to intercept, so map pans are not
                // taken by a scrolling parent.
                boolean disallowIntercept = isMapOpened();
                requestDisallowInterceptTouchEvent(disallowIntercept);
                onDefaultTouchEvent(event);
            }
        }
        return true;
    }

    /**
     * Splits one list gesture between map dragging and list scrolling. For example, in state 0 a
     * vertical move past the slop, with the map closed and a list margin of 300 above a bar height
     * of 40, sends a fake down at the original Y so the detector drags from the start point. The
     * real move follows, the list gets ACTION_CANCEL, and the state becomes 1. If the margin is
     * already at bar height, the state becomes 2 and the list scrolls.
     */
    private void onListTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_listState = 0;
            m_listDownX = event.getX();
            m_listDownY = event.getY();
            m_listSwitchY = -1;
            m_listAllowSwitch = true;
        }
        switch (m_listState) {
            case 0:
                float dx = Math.abs(event.getX() - m_listDownX);
                float dy = Math.abs(event.getY() - m_listDownY);
                int touchSlop = getTouchSlop();
                // A move beyond the slop sideways while still within it vertically counts as
                // horizontal for the rest of the gesture.
                if (m_listAllowSwitch && dx > touchSlop && dy < touchSlop)
                    m_listAllowSwitch = false;
                // While the map is open, the list sees Y pinned to the down point, so it cannot
                // scroll vertically.
                if (m_isMapOpened)
                    event.setLocation(event.getX(), m_listDownY);
                if (m_allowDragging && !m_isMapOpened && m_listAllowSwitch && dy > touchSlop) {
                    if (getListTopMargin() > getBarHeight()) {
                        MotionEvent fake = MotionEvent.obtain(event);
                        fake.setLocation(fake.getX(), m_listDownY);
                        fake.setAction(MotionEvent.ACTION_DOWN);
                        onDragTouchEvent(fake);
                        fake.recycle();
                        onDragTouchEvent(event);
                        m_listState = 1;
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    } else {
                        m_listState = 2;
                    }
                    requestDisallowInterceptTouchEvent(true);
                }
                // The list gets this event in state 0 too; once a drag has started, it arrives as
                // ACTION_CANCEL.
                onDefaultTouchEvent(event);
                break;
            case 1:
                onDragTouchEvent(event);
                // Once the map has shrunk to bar height, the drag is ended with a cancel, and
                // state 3 waits for the finger's next direction.
                if (getListTopMargin() <= getBarHeight()) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    onDragTouchEvent(event);
                    m_listState = 3;
                }
                break;
            case 2:
                onDefaultTouchEvent(event);
                // Scrolling back to the top ends the list's scroll, so pulling further down can
                // resize the map again.
                if (isListScrolledToTop()) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    onDefaultTouchEvent(event);
                    m_listState = 3;
                }
                break;
            case 3:
                // The first event in state 3 records the pivot Y. A later event exactly at the
                // pivot does nothing.
                if (m_listSwitchY < 0) {
                    m_listSwitchY = event.getY();
                } else if (event.getY() < m_listSwitchY) {
                    // The fake down lies one slop below the pivot, and the real event lies above
                    // the pivot. For example, pivot 500, slop 16, real Y 490 gives a down at 516,
                    // so the list is past its slop at once and scrolls.
                    float fakeY = m_listSwitchY + getTouchSlop();
                    MotionEvent fake = MotionEvent.obtain(event);
                    fake.setLocation(fake.getX(), fakeY);
                    fake.setAction(MotionEvent.ACTION_DOWN);
                    onDefaultTouchEvent(fake);
                    fake.recycle();
                    onDefaultTouchEvent(event);
                    m_listState = 2;
                    m_listSwitchY = -1;
                } else if (event.getY() > m_listSwitchY) {
                    // Moving down restarts the map drag: a down at the pivot, then a move shifted
                    // one more touch slop down, then the real event.
                    MotionEvent fake = MotionEvent.obtain(event);
                    fake.setLocation(fake.getX(), m_listSwitchY);
                    fake.setAction(MotionEvent.ACTION_DOWN);
                    onDragTouchEvent(fake);
                    fake.recycle();
                    fake = MotionEvent.obtain(event);
                    fake.offsetLocation(0, getTouchSlop());
                    fake.setAction(MotionEvent.ACTION_MOVE);
                    onDragTouchEvent(fake);
                    fake.recycle();
                    onDragTouchEvent(event);
                    m_listState = 1;
                    m_listSwitchY = -1;
                }
                break;
        }
    }

    /**
     * On down, the detector starts from the list's current margin. It uses the full-screen range
     * only when the drag did not begin on the list, that is, from the bar. Move, up and cancel
     * request a layout so that onMeasure applies the new Y.
     */
    private void onDragTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_detector.setInitialY(getListTopMargin());
            if (m_downView == m_list) {
                m_detector.setFullScreenRange(false);
            } else {
                m_detector.setFullScreenRange(true);
            }
        }
        m_detector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_list.requestLayout();
                break;
        }
    }

    /**
     * Shifts the event into the child's coordinates, dispatches it, then shifts it back, because
     * callers reuse the same event object afterwards. For example, a child top of 300 and an event
     * Y of 450 gives 150 for the child.
     */
    private void onDefaultTouchEvent(MotionEvent event) {
        if (m_downView != null) {
            View view = m_downView;
            int top = view.getTop();
            int left = view.getLeft();
            event.offsetLocation(-left, -top);
            view.dispatchTouchEvent(event);
            event.offsetLocation(left, top);
        }
    }

    /**
     * Margins are set before super.onMeasure so this pass already uses them. With current Y 300
     * and bar height 40, the list top is 300 and the bar top is 260. The divider sits its own
     * height above 300, or 1dp above before it has been laid out.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int currentY = m_detector.getCurrentY();
        setListTopMargin(currentY);
        // Set the bar and divider based on the scroll offset
        setBarTopMargin(currentY - getBarHeight());
        if (m_divider.getHeight() == 0)
            setDividerTopMargin(currentY - ViewUtil.convertDp(1, getContext()));
        else
            setDividerTopMargin(currentY - m_divider.getHeight());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // While the detector animates, each layout hands this Runnable to Tasks.execUI, whose
        // run() requests the next layout. This repeats pass after pass until the animation stops.
        if (m_detector.isAnimating())
            Tasks.execUI(this);
    }

    @Override
    public void run() {
        m_list.requestLayout();
    }
}
