/*
 * Lays a swipe view over an options view and slides it horizontally by offsetting it inside
 * dispatchDraw, using either the live drag distance or a Scroller animation. Touches go through
 * handleTouchEvent into a GestureDetector, whose onScroll and onFling callbacks classify the
 * direction by angle and then update m_currX or start a fling. On release, checkSwipeAction picks
 * a resting position (options open, call, or closed) and starts the settle animation. Listener
 * callbacks are queued as Handler messages (0 call, 1 options opened, 2 options closed, 3
 * dismiss). onLayout records the swipe view's resting left and the options width, and every offset
 * and bound depends on these values.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Scroller
import androidx.core.content.res.ResourcesCompat
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

/**
 * A view whose swipe view can be dragged left to reveal an options view
 * behind it, or dragged right to trigger a call.
 */
abstract class SwipeOptionsView : FrameLayout, GestureDetector.OnGestureListener,
	Handler.Callback {
	/**
	 * Becomes true once the pointer is 200 px from the gesture start, which freezes swipeDirection
	 * for the rest of the gesture.
	 */
	private var decided: Boolean = false
	/**
	 * Ensures at most one swipe-up dismiss message is sent per gesture; onDown resets it.
	 */
	private var enoughScrolling: Boolean = false
	private var m_allowSwipeUp: Boolean = false
	private var m_callIcon: Drawable? = null
	/**
	 * A drag released within this many pixels of the right edge counts as a call. Example: width
	 * 1000 gives a slop of 400, so a release at x >= 600 calls.
	 */
	private var m_callSlop: Int = 0
	/**
	 * Offset of the swipe view from its laid-out left. Negative values reveal options and positive
	 * values reveal the call strip.
	 */
	private var m_currX: Int = 0
	/**
	 * Events are ignored until an ACTION_DOWN arrives; the flag is cleared on up or cancel.
	 */
	private var m_downReceived: Boolean = false
	private var m_dragStarted: Boolean = false
	private var m_gestureDetector: GestureDetector? = null
	private var m_handler: Handler? = null
	/**
	 * Swipe view's left from the last layout. Offsets are applied as a delta from the current
	 * left, so repeated draws do not accumulate.
	 */
	private var m_initialLeftOffset: Int = 0
	private var m_onClickListener: View.OnClickListener? = null
	private var m_onSwipeListener: OnSwipeListener? = null
	private var m_onlySwipeUp: Boolean = false
	private var m_optionsView: View? = null
	private var m_optionsWidth: Int = 0
	private var m_paint: Paint? = null
	private var m_scroller: Scroller? = null
	private var m_shadow: Drawable? = null
	/**
	 * While true, handleTouchEvent rejects touches and onInterceptTouchEvent keeps intercepting.
	 * Message 0 or closing the demo clears it.
	 */
	private var m_swipeCallAnimating: Boolean = false

	interface OnSwipeListener {
		fun onSwipeCall(swipeView: View)
		fun onSwipeDismiss(swipeView: View)
		fun onSwipeOptions(swipeView: View, isOptionsOpen: Boolean)
	}
	
	private var isCallEnabled: Boolean = false

	var
	isCallOpenForDemo: Boolean = false
		private set
	var
	isOptionsOpen: Boolean = false
		private set
	var isOptionsEnabled: Boolean = true
		private set
	private var m_swipeShadow: Boolean = true
	private var swipeView: View? = null

	private val m_label: String
	private var startMotion: MotionEvent? = null
	/**
	 * Holds one of the SWIPE_* constants, or -1 before a direction is known.
	 */
	private var swipeDirection: Int = 0

	constructor(context: Context) : super(context) {
		m_label = "Swipe to Call"
		init(context)
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		m_label = "Swipe to Call"
		init(context)
	}

	override fun dispatchDraw(canvas: Canvas) {
		// Offsets are only applied while dragging, while the scroller is running, or in demo mode.
		// computeScrollOffset also advances the scroller, and it is skipped while dragging.
		if (m_dragStarted || m_scroller!!.computeScrollOffset() || isCallOpenForDemo) {
			val currX = if (m_dragStarted) m_currX else m_scroller!!.currX
			// offsetLeftAndRight takes a delta, so the current left is subtracted. Example:
			// initial 0, currX -120, left -100 moves the view by -20.
			swipeView!!.offsetLeftAndRight(
				m_initialLeftOffset + currX -
						swipeView!!.left
			)
			if (currX > 0) {
				drawSwipeCall(canvas, currX)
				// Children drawn by super.dispatchDraw are limited to the area right of currX, so
				// the call strip stays visible.
				canvas.clipRect(currX, 0, width, height)
			}
			
			if (!m_dragStarted) {
				// Requests another frame until the scroller finishes. Demo mode keeps this redraw
				// loop running.
				invalidate()
			}
		}
		super.dispatchDraw(canvas)
		// The shadow is drawn after the children, just past the swipe view's right edge.
		if (m_swipeShadow && m_shadow != null && swipeView != null) {
			val swipeViewRight = swipeView!!.getRight()
			m_shadow!!.setBounds(
				swipeViewRight, 0,
				swipeViewRight + m_shadow!!.getIntrinsicWidth(), height
			)
			m_shadow!!.draw(canvas)
		}
	}

	/**
	 * With only swipe-up, the horizontal branches and onLayout's width capture are skipped.
	 */
	fun enableOnlySwipeUp(allow: Boolean) {
		m_allowSwipeUp = allow
		m_onlySwipeUp = allow
	}

	/**
	 * Maps an angle in 0..360 (0 = right, counter-clockwise) to a direction using half-open
	 * ranges. 90 gives up, 270 gives down, 359 gives right, and anything in 135..225 falls through
	 * to left.
	 */
	fun
			get(degrees: Double): Int
	{
		return if (inRange(degrees, 45f, 135f)) SWIPE_UP else if ((inRange(degrees,
				0f, 45f) || inRange(degrees, 315f, 360f))
		) SWIPE_RIGHT else if (inRange(
				degrees, 225f, 315f
			)
		) SWIPE_DOWN else SWIPE_LEFT
	}

	fun
	getOptionsView(): View? {
		return m_optionsView
	}

	fun
	getSwipeView(): View? {
		return swipeView
	}

	override fun handleMessage(msg: Message): Boolean {
		when (msg.what) {
			1 -> {
				if (m_onSwipeListener != null) {
					m_onSwipeListener!!.onSwipeOptions(this, true)
				}
			}
			
			2 -> {
				if (m_onSwipeListener != null) {
					m_onSwipeListener!!.onSwipeOptions(this, false)
				}
			}
			
			0 -> {
				// Runs when the call slide ends. It snaps the view back to rest without animation,
				// then notifies the listener.
				m_swipeCallAnimating = false
				m_currX = 0
				swipeView!!.offsetLeftAndRight(
					m_initialLeftOffset -
							swipeView!!.left
				)
				invalidate()
				if (m_onSwipeListener != null) {
					m_onSwipeListener!!.onSwipeCall(this)
				}
			}
			
			3 -> m_onSwipeListener?.onSwipeDismiss(this)
		}
		return true
	}

	override fun onDown(e: MotionEvent): Boolean {
		// Stops any settle animation and resets direction tracking for the new gesture.
		m_scroller!!.forceFinished(true)
		enoughScrolling = false
		startMotion = null
		decided = false
		swipeDirection = -1
		return true
	}

	override fun onFling(
		e1: MotionEvent?, e2: MotionEvent, velocityX: Float,
		velocityY: Float
	): Boolean {
		setMovingDirection(e1!!, e2)
		when (swipeDirection) {
			SWIPE_UP -> {
				if (!enoughScrolling && m_allowSwipeUp) {
					handleSwipeUpDismiss(e2)
				}
			}
			SWIPE_RIGHT, SWIPE_LEFT -> if (!m_onlySwipeUp) {
				//may be swiping for delete or call
				val xLeftBound = if (isOptionsEnabled) -m_optionsWidth else 0
				//allow swipe right only if call was enabled
				val xRightBound = if (isCallEnabled)
					width
				else
					0
				
				// The fling target set here is what checkSwipeAction reads as finalX on release,
				// because the detector runs before the ACTION_UP handling.
				m_scroller!!.fling(
					m_currX, 0, velocityX.toInt(), 0, xLeftBound, // Clamp at minimum
					xRightBound, 0, 0
				)
			}
		}
		
		return true
	}

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		handleTouchEvent(ev)
		// Once a drag has started, this view takes the touch stream away from its children.
		return m_dragStarted || m_swipeCallAnimating
	}

	override fun
			onLayout(changed: Boolean,
	         l: Int,
	         t: Int,
	         r: Int,
	         b: Int)
	{
		super.onLayout(changed, l, t, r, b)
		if (!m_onlySwipeUp) {
			// Requires both the swipe and options views to be set before layout, unless only
			// swipe-up is enabled.
			m_initialLeftOffset = swipeView!!.left
			m_optionsWidth = m_optionsView!!.width
		}
	}

	override fun onLongPress(e: MotionEvent) {}

	override fun onScroll(
		e1: MotionEvent?, e2: MotionEvent, distanceX: Float,
		distanceY: Float
	): Boolean {
		setMovingDirection(e1!!, e2)
		when (swipeDirection) {
			SWIPE_UP -> {
				if (!enoughScrolling && m_allowSwipeUp) {
					handleSwipeUpDismiss(e2)
				}
			}
			SWIPE_RIGHT, SWIPE_LEFT -> if (!m_onlySwipeUp) {
				//else maybe swiping for delete or call
				if (!m_dragStarted) {
					m_dragStarted = true
					m_callSlop = (width * 0.4).toInt()
					// Asks ancestors not to steal the horizontal drag.
					requestDisallowInterceptTouchEvent(true)
				}
				// Measured from the gesture's down event, not accumulated from distanceX.
				val dx = Math.round(e2.x - e1.x)
				
				// Clamp example: options open, width 200, dx 50 gives -150. With options closed,
				// dx -300 is clamped to -200, or to 0 when options are disabled. The upper bound
				// is width only if call is enabled.
				m_currX = Math.max(
					Math.min(
						if (isOptionsOpen) dx - m_optionsWidth else dx,
						//allow swipe right only if call was enabled
						if (isCallEnabled)
							width
						else
							0
					),
					if (isOptionsEnabled) -m_optionsWidth else 0
				)
			}
		}
		return true
	}

	override fun onShowPress(e: MotionEvent) {}

	override fun onSingleTapUp(e: MotionEvent): Boolean {
		if (m_onClickListener != null) {
			m_onClickListener!!.onClick(this)
			return true
		}
		return false
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		return handleTouchEvent(event)
	}

	
	/**
	 * Clears the flags only; the view is not moved.
	 */
	fun resetSwipedOpen() {
		isOptionsOpen = false
		isCallOpenForDemo = false
	}
	
	/**
	 * The startScroll below only supplies finalX; checkSwipeAction replaces it with its own
	 * scroll. Example: width 1000 gives slop 450 and target 552, and 552 >= 550 selects the call
	 * branch at four times ANIM_DURATION, if options are closed. Closing targets 0 and takes the
	 * closed branch.
	 */
	fun setCallDemoOpen( isOpen: Boolean ) {
		isCallOpenForDemo = isOpen
		
		// Set call swipe slop value
		m_callSlop = (width * 0.45).toInt()
		
		// Add two pixels to account for any rounding
		val trueSlop = if ( isOpen )
			(width * 0.55).toInt() + 2
		else
			0
		
		val diff: Int =
			trueSlop -
			m_currX
		
			
		m_scroller!!.startScroll(
			m_currX, 0, diff, 0,
			1800
		)
		
		checkSwipeAction()	// m_currX gets set here
		
		invalidate()
		
		if ( !isCallOpenForDemo ) {
			// In demo mode no message 0 is sent, so the flag is cleared here.
			m_swipeCallAnimating = false
		}
	}

	fun isCallEnabled(): Boolean = isCallEnabled

	fun setCallEnabled(enabled: Boolean) {
		isCallEnabled = enabled
	}

	
	fun setOnSwipeListener(onSwipeListener: OnSwipeListener?) {
		m_onSwipeListener = onSwipeListener
	}

	
	fun setOptionsEnabled(enabled: Boolean) {
		isOptionsEnabled = enabled
	}

	/**
	 * Uses the same pattern: the temporary scroll supplies the target and checkSwipeAction chooses
	 * the state. With an options width of 0, open takes the closed branch because 0 < 0 is false.
	 */
	fun setOptionsOpen(open: Boolean, animate: Boolean) {
		val finalX = if (open) -m_optionsWidth else 0
		m_scroller!!.startScroll(
			m_currX, 0, finalX -
					m_currX, 0, ANIM_DURATION
		)
		checkSwipeAction()
		if (!animate) {
			// Without animation, the scroller is stopped and the final offset is applied
			// immediately.
			m_scroller!!.forceFinished(true)
			swipeView!!.offsetLeftAndRight(m_initialLeftOffset + m_currX - swipeView!!.left)
		}

		invalidate()
	}

	fun setOptionsView(optionsView: View?) {
		
		if (optionsView == null || m_optionsView != null)
			removeView(m_optionsView)
		m_optionsView = optionsView
		// Inserted at index 0 so it sits behind the swipe view.
		addView(m_optionsView, 0)
	}

	fun setShadowEnabled(enabled: Boolean) {
		m_swipeShadow = enabled
	}

	fun setSwipeView(swipeView: View) {
		if (this.swipeView != null) {
			removeView(this.swipeView)
		}
		this.swipeView = swipeView
		// Added last, so it draws above the options view.
		addView(this.swipeView)
	}

	/**
	 * Initialize the view.
	 */
	private fun init(context: Context) {
		context.getResources()
		m_shadow = ResourcesCompat.getDrawable(context.getResources(), R.drawable.shadow_swipe_right, null)
		
		m_callIcon = ResourcesCompat.getDrawable(context.getResources(),
		                              R.drawable.ic_swipe_call, null)
		
		m_gestureDetector = GestureDetector(context, this)
		// Long press is disabled so that holding the finger still yields scroll callbacks.
		m_gestureDetector!!.setIsLongpressEnabled(false)
		m_scroller = Scroller(context)
		m_handler = Handler(this)
	}

	private fun inRange(angle: Double, start: Float, end: Float): Boolean {
		return angle >= start && angle < end
	}

	private fun decideDirection(
		reference: MotionEvent,
		target: MotionEvent
	): Int {
		val dx = target
			.x - reference.x
		// Screen y grows downwards, so it is inverted to get a regular angle
		return get((Math.toDegrees(Math.atan2(-(target.y - reference.y).toDouble(), dx.toDouble())) + 360.0) % 360.0)
	}
	
	/**
	 * Uses the scroller's finalX if a fling or scroll is running, otherwise m_currX. Example:
	 * width 200 gives a threshold of -100, so -120 opens to -200. The call branch requires options
	 * closed. m_currX jumps to the target while the scroller animates from startX.
	 */
	private fun checkSwipeAction() {
		val nextX = if (m_scroller!!.isFinished) m_currX else m_scroller!!
			.finalX
		val startX = m_currX
		var openingDistance = -m_optionsWidth / 2
		var duration = ANIM_DURATION
		var finalX: Int
		if (nextX < openingDistance) {
			isOptionsOpen = true
			finalX = -m_optionsWidth
			m_handler!!.sendEmptyMessage(1)
		} else if (!isOptionsOpen && nextX >= width - m_callSlop) {
			m_swipeCallAnimating = true
			//if Swipe to call demo mode, slide slowly to show the label to the
			//user
			if (isCallOpenForDemo) {
				duration = ANIM_DURATION * 4
			} else {
				duration = ANIM_DURATION * 2
				// Fires when the double-length slide finishes.
				m_handler!!.sendEmptyMessageDelayed(0, duration.toLong())
			}
			finalX = if (isCallOpenForDemo) nextX else width
		} else {
			if (isOptionsOpen) {
				// Notifies only when the options actually change from open to closed.
				m_handler!!.sendEmptyMessage(2)
			}
			isOptionsOpen = false
			finalX = 0
		}
		m_scroller!!.startScroll(startX, 0, finalX - startX, 0, duration)
		m_currX = finalX
	}

	/**
	 * Fills 0..currX, then places the icon vertically centred with its right edge 6 dp left of
	 * currX. Opacity is 2*currX/width, clamped: width 1000 and currX 250 give alpha 127, and full
	 * opacity is reached at half width.
	 */
	private fun drawSwipeCall(canvas: Canvas, currX: Int) {
		if (m_paint == null) {
			m_paint = Paint()
			m_paint!!.setColor(-0xddddde)
			m_paint!!.setTextSize(ViewUtil.convertSp(18, this.getContext()).toFloat())
		}
		var iconIntrinsicWidth = 0
		var iconIntrinsicHeight = 0
		if (m_callIcon != null) {
			iconIntrinsicWidth = m_callIcon!!.intrinsicWidth
			iconIntrinsicHeight = m_callIcon!!.intrinsicHeight
		}
		var iconLeft: Int
		val iconTop: Int
		val iconRight: Int
		val iconBottom: Int
		val currXFloat = currX.toFloat()
		val widthFloat = width.toFloat()
		canvas.drawRect(0f, 0f, currX.toFloat(), height.toFloat(), m_paint!!)

		
		if ( m_callIcon != null ) {
			val paddingPx = ViewUtil.convertDp(6, this.getContext())
			iconTop = (height - iconIntrinsicHeight) / 2
			iconLeft = currX - iconIntrinsicWidth - paddingPx
			iconRight = iconLeft + iconIntrinsicWidth
			iconBottom = iconTop + iconIntrinsicHeight
			
			if ( isCallOpenForDemo ) {
				//full opacity while the demo is open
				m_callIcon!!.alpha = (1.0f * 255).toInt()
			} else {
				var iconOpacity =
					(2.0f * Math.max(currXFloat / widthFloat, 0f)).coerceIn(0f, 1f)
				m_callIcon!!.alpha = (iconOpacity * 255).toInt()
			}
			
			m_callIcon!!.setBounds(iconLeft, iconTop, iconRight, iconBottom)
			m_callIcon!!.draw(canvas)

			if ( isCallOpenForDemo ) {
				// The label is right-aligned to end 6 dp left of the icon.
				val rightMargin = m_callIcon!!.bounds.left - paddingPx
				m_paint!!.textAlign = Paint.Align.RIGHT
				val initialColor = m_paint!!.color
				m_paint!!.color = -0x252728
				val textBounds = Rect()
				// The height of the first two characters is used to centre the baseline
				// vertically.
				m_paint!!.getTextBounds(m_label, 0, 2,
				                      textBounds)
				canvas.drawText(
					m_label, rightMargin.toFloat(),
					(height + textBounds.height()) / 2.0f,
					m_paint!!
				)
				// Restores the color so the next frame's strip fill is unchanged.
				m_paint!!.color = initialColor
			}
		}
	}
	
	
	private fun getMoveDistance(
		reference: MotionEvent,
		target: MotionEvent
	): Int {
		// Euclidean distance, truncated to an int.
		return Math.sqrt(
			Math.pow((reference.x - target.x).toDouble(), 2.0) +
					Math.pow((reference.y - target.y).toDouble(), 2.0)
		).toInt()
	}

	private fun handleSwipeUpDismiss(event: MotionEvent) {
		m_handler!!.sendEmptyMessage(3)
		enoughScrolling = true
	}

	
	private fun handleTouchEvent(event: MotionEvent): Boolean {
		// With both options and call disabled, the view ignores touches entirely.
		if (!isOptionsEnabled && !isCallEnabled) {
			return false
		}
		if (m_swipeCallAnimating) {
			return false
		}
		
		if (m_downReceived || event.action == MotionEvent.ACTION_DOWN) {
			m_downReceived = true
		} else {
			return false
		}
		// The detector runs before the up handling, so onScroll and onFling have already updated
		// m_currX and the scroller.
		m_gestureDetector!!.onTouchEvent(event)
		
		when (event.action) {
			MotionEvent.ACTION_UP,
			MotionEvent.ACTION_CANCEL -> {
				if (m_allowSwipeUp && !isOptionsOpen) {
					resetSwipeViewAttributes()
				}
				if (m_dragStarted) {
					// Settling only follows a horizontal drag.
					checkSwipeAction()
				}
				m_dragStarted = false
				m_downReceived = false
			}
		}
		
		invalidate()
		return true
	}
	
	private fun
			resetSwipeViewAttributes()
	{
		this.startMotion = null
		this.decided = false
		swipeDirection = -1
		if (swipeView != null) {
			// Alpha is restored to full unless the view is nearly transparent (0.1 or less).
			if (swipeView!!.alpha > 0.1) {
				swipeView!!.alpha = 1.0f
			}
		}
		
		if (!m_onlySwipeUp) {
			// Removes and re-inserts the options view at index 0.
			setOptionsView(m_optionsView)
		}
	}
	
	private fun
			setMovingDirection(start: MotionEvent, end: MotionEvent)
	{
		// Recomputes the direction on each callback until the pointer is 200 px from the start
		// point, then locks it. onDown clears the state for the next gesture.
		if (startMotion == null || !this.decided) {
			if (startMotion == null) {
				this.startMotion = start
			}
			
			if (getMoveDistance(startMotion!!, end) < 200) {
				this.swipeDirection = decideDirection(startMotion!!, end)
			}
			
			if (getMoveDistance(startMotion!!, end) >= 200) {
				this.decided = true
			}
		}
	}
	
	companion object {
		private const val SWIPE_UP: Int = 0
		private const val SWIPE_DOWN: Int = 1
		private const val SWIPE_LEFT: Int = 2
		private const val SWIPE_RIGHT: Int = 3
		
		private const val ANIM_DURATION = 300
	}
}
