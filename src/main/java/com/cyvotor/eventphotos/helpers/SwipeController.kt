package com.cyvotor.eventphotos.helpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.MotionEvent
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.R

/**
 * Swiping a row sideways opens it on a button instead of removing it: a left swipe uncovers the
 * right button, a right swipe the left one. The row stays open until the next touch on the list,
 * which closes it and, on the button, calls the matching action with the row's position. A side
 * whose text is 0 has no button and does not swipe. The owner draws the buttons by calling
 * onDraw from an ItemDecoration.
 */
class SwipeController(
    private val actions: SwipeControllerActions?,
    @StringRes private val leftButtonText: Int = 0,
    @StringRes private val rightButtonText: Int = R.string.swipe_set_default
) : ItemTouchHelper.Callback() {

    private var buttonsState = ButtonsState.GONE
    /** True from the start of a swipe until ItemTouchHelper asks, on its release, where it went. */
    private var swiping = false
    private var swipedViewHolder: RecyclerView.ViewHolder? = null
    private var buttonRect: RectF? = null
    private var recyclerView: RecyclerView? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        attachTo(recyclerView)
        var swipeFlags = 0
        if (leftButtonText != 0) swipeFlags = swipeFlags or ItemTouchHelper.RIGHT
        if (rightButtonText != 0) swipeFlags = swipeFlags or ItemTouchHelper.LEFT
        return makeMovementFlags(0, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    /**
     * Never called: every swipe is cancelled when let go (see convertToAbsoluteDirection).
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder != null) {
            swiping = true
            swipedViewHolder = viewHolder
        }
    }

    /**
     * Answering no direction makes ItemTouchHelper treat a let-go swipe as cancelled, so the row
     * is never swiped away; the row opens if it uncovered a whole button. No new swipe starts
     * while a row is open.
     */
    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        val itemView = swipedViewHolder?.itemView
        if (swiping && itemView != null) {
            swiping = false
            val width = buttonWidth(itemView.context)
            buttonsState = when {
                itemView.translationX <= -width && rightButtonText != 0 -> ButtonsState.RIGHT_VISIBLE
                itemView.translationX >= width && leftButtonText != 0 -> ButtonsState.LEFT_VISIBLE
                else -> ButtonsState.GONE
            }
            return 0
        }
        if (buttonsState != ButtonsState.GONE) {
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        var x = dX
        if (!isCurrentlyActive && viewHolder === swipedViewHolder) {
            // While the cancelled swipe springs back, an open row stops at its button's edge.
            val width = buttonWidth(recyclerView.context)
            if (buttonsState == ButtonsState.LEFT_VISIBLE) x = maxOf(dX, width)
            if (buttonsState == ButtonsState.RIGHT_VISIBLE) x = minOf(dX, -width)
        }
        super.onChildDraw(c, recyclerView, viewHolder, x, dY, actionState, isCurrentlyActive)
    }

    /**
     * An open row keeps its offset when ItemTouchHelper lets it go; close() resets it.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        swiping = false
        if (buttonsState == ButtonsState.GONE || viewHolder !== swipedViewHolder) {
            super.clearView(recyclerView, viewHolder)
        }
    }

    /**
     * Draws the button the swiped row uncovers: a rounded rect with its text.
     */
    fun onDraw(context: Context?, c: Canvas) {
        val itemView = swipedViewHolder?.itemView
        buttonRect = null
        if (context == null || itemView == null) {
            return
        }

        val width = buttonWidth(context)
        val margin = width / 16
        val rect: RectF
        val text: Int
        val color: Int
        if (itemView.translationX < 0 && rightButtonText != 0) {
            rect = RectF(itemView.right - width, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
            text = rightButtonText
            color = R.color.colorAccent
        } else if (itemView.translationX > 0 && leftButtonText != 0) {
            rect = RectF(itemView.left.toFloat(), itemView.top.toFloat(), itemView.left + width, itemView.bottom.toFloat())
            text = leftButtonText
            color = R.color.colorPrimary
        } else {
            return
        }
        rect.inset(margin, margin)

        paint.color = ContextCompat.getColor(context, color)
        c.drawRoundRect(rect, margin * 2, margin * 2, paint)

        paint.color = Color.WHITE
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics)
        paint.textAlign = Paint.Align.CENTER
        c.drawText(context.getString(text), rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint)

        buttonRect = rect
    }

    /**
     * While a row is open, the list's next touch goes to no row: it closes the row and, let go on
     * the button, runs the button's action with the row's position.
     */
    private fun attachTo(recyclerView: RecyclerView) {
        if (this.recyclerView === recyclerView) {
            return
        }
        this.recyclerView = recyclerView

        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return buttonsState != ButtonsState.GONE && e.actionMasked == MotionEvent.ACTION_DOWN
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                val holder = swipedViewHolder
                if (holder == null || (e.actionMasked != MotionEvent.ACTION_UP && e.actionMasked != MotionEvent.ACTION_CANCEL)) {
                    return
                }
                val state = buttonsState
                val onButton = e.actionMasked == MotionEvent.ACTION_UP && buttonRect?.contains(e.x, e.y) == true
                val position = holder.bindingAdapterPosition
                close()

                if (onButton && position != RecyclerView.NO_POSITION) {
                    if (state == ButtonsState.LEFT_VISIBLE) actions?.onLeftClicked(position) else actions?.onRightClicked(position)
                }
            }
        })
    }

    private fun close() {
        swipedViewHolder?.let { ItemTouchHelper.Callback.getDefaultUIUtil().clearView(it.itemView) }
        swipedViewHolder = null
        buttonsState = ButtonsState.GONE
        buttonRect = null
        recyclerView?.invalidate()
    }

    private fun buttonWidth(context: Context): Float {
        return BUTTON_WIDTH_DP * context.resources.displayMetrics.density
    }

    companion object {
        private const val BUTTON_WIDTH_DP = 96f
    }
}
