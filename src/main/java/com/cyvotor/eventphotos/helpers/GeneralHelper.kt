/*
 * Shared helpers for activities and fragments, all kept as stateless functions on a singleton
 * object. They cover the keyboard, alert and prompt dialogs, tooltips, popup menu filter items,
 * email intents, color parsing, and turning bitmaps and drawables into colors or images. The
 * dialog prompts send the user to registration or upgrade screens; the register prompt uses
 * FROM_REGISTER as its request code, so the calling activity's onActivityResult can tell which
 * result it is getting. The only state the functions share is that constant.
 */
package com.cyvotor.eventphotos.helpers

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.location.Address
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.palette.graphics.Palette
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.activities.FreeLimitPromptActivity
import com.cyvotor.eventphotos.activities.RegisterActivity
import com.cyvotor.eventphotos.models.Event
import it.sephiroth.android.library.tooltip.Tooltip
import java.util.Random
import java.util.UUID

object GeneralHelper {

    /**
     * Request code that both registration prompts pass to startActivityForResult; callers compare
     * it against the requestCode they get back in onActivityResult.
     */
    const val FROM_REGISTER = 8831

    /**
     * Does nothing for a null view, and ignores any failure to reach the input method service, so
     * callers can run it during teardown.
     */
    fun closeKeyboard(view: View?) {
        view?.let {
            try {
                val inputMethod = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethod.hideSoftInputFromWindow(it.windowToken, 0)
            } catch (e: Throwable) { }
        }
    }

    fun showAlert(context: Context?,
                  message: String,
                  onPositiveActionCallback: (() -> Unit)?,
                  onCancelActionCallback: (() -> Unit)?) {

        // Buttons go on the dialog after create(), so each listener gets the DialogInterface,
        // dismisses it, and only then runs its optional callback.
        val dialog = AlertDialog.Builder(context).create()
        dialog.setMessage(message)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context?.getString(R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                di.dismiss()
                onPositiveActionCallback?.invoke()
            }
        })

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context?.getString(R.string.cancel), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                di.dismiss()
                onCancelActionCallback?.invoke()
            }
        })

        dialog.show()
    }

    /**
     * nextInt(26) gives 0..25, so adding it to 'a' always lands on 'a'..'z'; for example, 3 gives
     * 'd'.
     */
    fun randomLetter(): Char {
        return ('a'.toInt() + Random().nextInt(('z'.toInt() + 1) - 'a'.toInt())).toChar()
    }

    /**
     * The UUID text has 36 characters, so a length above 36 throws, and 0 gives an empty string;
     * for length 8 the result is the first 8 hex digits, which come before the first dash.
     */
    fun randomString(length: Int): String {
        return UUID.randomUUID().toString().slice(IntRange(0, length - 1))
    }

    /**
     * Each non-null part is written with a ", " suffix, except the admin area. For example,
     * subThoroughfare "12", thoroughfare "Main St", locality null and adminArea "CA" give "12,
     * Main St, CA"; when every part is null the result is "".
     */
    fun getFormattedAddress(addr: Address): String {
        return StringBuilder("").apply {
            append(if (addr.subThoroughfare != null) "${addr.subThoroughfare}, " else "")
            append(if (addr.thoroughfare != null) "${addr.thoroughfare}, " else "")
            append(if (addr.locality != null) "${addr.locality}, " else "")
            append(if (addr.adminArea != null) "${addr.adminArea}" else "")
        }.let {
            // Drop a trailing separator left when the admin area is missing
            if (it.takeLast(2) == ", ") it.dropLast(2).toString() else it.toString()
        }
    }

    /**
     * Each findItem uses a safe call, so a menu that lacks some of the filter ids skips those
     * items instead of failing; showFilterOptions is the exact opposite.
     */
    fun hideFilterOptions(popupMenu: PopupMenu?) {
        popupMenu?.let {
            it.menu.findItem(R.id.filterGroupTitle)?.isVisible = false
            it.menu.findItem(R.id.action_filter_all)?.isVisible = false
            it.menu.findItem(R.id.action_filter_approved)?.isVisible = false
            it.menu.findItem(R.id.action_filter_moderation)?.isVisible = false
            it.menu.findItem(R.id.action_filter_flagged)?.isVisible = false
            it.menu.findItem(R.id.action_filter_denied)?.isVisible = false
        }
    }

    fun showFilterOptions(popupMenu: PopupMenu?) {
        popupMenu?.let {
            it.menu.findItem(R.id.filterGroupTitle)?.isVisible = true
            it.menu.findItem(R.id.action_filter_all)?.isVisible = true
            it.menu.findItem(R.id.action_filter_approved)?.isVisible = true
            it.menu.findItem(R.id.action_filter_moderation)?.isVisible = true
            it.menu.findItem(R.id.action_filter_flagged)?.isVisible = true
            it.menu.findItem(R.id.action_filter_denied)?.isVisible = true
        }
    }

    /**
     * The tag passed in identifies this tooltip in the library; the close policy covers touches
     * inside and outside it, and the 4000 ms value is its timeout.
     */
    fun showToolTip(context: Context?,
                      message: String,
                      anchorView: View,
                      gravity: Tooltip.Gravity,
                      tag: Int,
                      callback: Tooltip.Callback) {

        Tooltip.Builder(tag).apply {
            anchor(anchorView, gravity)
            closePolicy(Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false),
                        4000)
            activateDelay(800)
            showDelay(500)
            text(message)
            withStyleId(R.style.tooltip)
            maxWidth(500)
            withArrow(true)
            withOverlay(false)
            withCallback(callback)
            // Any tooltips already showing are removed before the new one is made, so there is
            // only one on screen when it is anchored to a view.
            Tooltip.removeAll(context)
            Tooltip.make(context, build()).show()
        }
    }

    /**
     * Same settings as the view-anchored overload, but anchored to a screen point, and tooltips
     * already showing are left in place.
     */
    fun showToolTip(context: Context?,
                    message: String,
                    point: Point,
                    gravity: Tooltip.Gravity,
                    tag: Int,
                    callback: Tooltip.Callback) {

        Tooltip.Builder(tag).apply {
            anchor(point, gravity)
            closePolicy(Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false),
                4000)
            activateDelay(800)
            showDelay(500)
            text(message)
            withStyleId(R.style.tooltip)
            maxWidth(500)
            withArrow(true)
            withOverlay(false)
            withCallback(callback)
            Tooltip.make(context, this.build()).show()
        }
    }

    /**
     * Gives 0f when the context is null. Otherwise it scales by display density; at density 2.0,
     * 16 dp gives 32 px.
     */
    fun dpToPixels(context: Context?, dps: Float): Float {
        context?.let {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dps,
                context.resources.displayMetrics
            )
        }

        return 0f
    }

    /**
     * Throws if drawableId does not resolve, because of the !!; Bitmap.createBitmap also throws
     * when the intrinsic width or height is not positive.
     */
    fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap {
        var drawable = ContextCompat.getDrawable(context, drawableId)
        drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable!!
        } else {
            // Before Lollipop the drawable is wrapped and mutated, so changes made to it do not
            // reach the constant state it shares with other users of the same resource.
            DrawableCompat.wrap(drawable!!).mutate()
        }

        val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The bounds must match the canvas, or draw() would render at the drawable's old bounds
        // and the bitmap could come out empty or cropped.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Turns a tap on any view into focusing editText and forcing the soft keyboard open; if the
     * context is null, focus still moves but the keyboard is not toggled.
     */
    fun enableTapToActivateEditText (context: Context?, view: View, editText: EditText) {
        view.setOnClickListener(object: View.OnClickListener {
            override fun onClick(clickedView: View) {
                editText.requestFocus()
                val inputMethod = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputMethod?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
        })
    }

    /**
     * Differs from sendSupportEmail only in its subject resource; if no app accepts the send
     * intent, a short toast appears instead of a crash.
     */
    fun sendFeedbackEmail(activity: Activity?) {
        activity?.let { activity1 ->
            val emailSubject = activity1.resources.getString(R.string.feedback_email_subject)
            val feedbackEmailIntent = generateSupportEmailIntent(emailSubject)
            try {
                activity1.startActivity(feedbackEmailIntent)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(
                    activity1,
                    "There are no email applications installed.", Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun sendSupportEmail(activity: Activity?) {
        activity?.let { activity1 ->
            val emailSubject = activity1.resources.getString(R.string.support_email_subject)
            val supportEmailIntent = generateSupportEmailIntent(emailSubject)
            try {
                activity1.startActivity(supportEmailIntent)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(
                    activity1,
                    "There are no email applications installed.", Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the email app as its own task. The MIME type and recipient
     * limit which apps can resolve the intent, which is what the callers'
     * ActivityNotFoundException catch deals with.
     */
    private fun generateSupportEmailIntent(emailSubject: String): Intent {
        return Intent().apply {
            action = Intent.ACTION_SEND
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            type = "vnd.android.cursor.item/email"
            putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf("support@company.example")
            )
            putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        }
    }

    /**
     * alpha is a 0..1 fraction scaled to 0..255. For example, "ff0000" with 0.5 gets a '#' prefix
     * and gives argb(127, 255, 0, 0). A null string or one parseColor rejects gives
     * Color.TRANSPARENT.
     */
    fun hexStringToColor(hextString: String?, alpha: Double): Int {
        hextString?.let {
            try {
                val color = android.graphics.Color.parseColor(if (hextString.contains("#")) it else "#$it")
                return Color.argb((alpha * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
            } catch (e: Exception) {
            }
        }

        return Color.TRANSPARENT
    }

    /**
     * The positive button dismisses the dialog and starts registration for a result under
     * FROM_REGISTER; a null intent from getNoNavigationIntent means nothing is launched.
     */
    fun showAccountRequiredPrompt(activity: Activity?) {
        activity?.let { activity1 ->
            AlertDialog.Builder(activity1).apply {
                setTitle(R.string.account_required_title)
                setMessage(R.string.account_required)
                setPositiveButton(R.string.create, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                        with(RegisterActivity.getNoNavigationIntent(activity1)) {
                            this?.let {
                                activity1.startActivityForResult(it, FROM_REGISTER)
                            }
                        }
                    }
                })
                setNegativeButton(R.string.later, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                    }

                })
                create().show()
            }
        }
    }

    /**
     * Same flow as showAccountRequiredPrompt, shown with the anonymous limit message instead.
     */
    fun showAnonymousLimitPrompt(activity: Activity?) {
        activity?.let { activity1 ->
            AlertDialog.Builder(activity1).apply {
                setTitle(R.string.account_required_title)
                setMessage(R.string.anonymous_limit_reached)
                setPositiveButton(R.string.create, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                        with(RegisterActivity.getNoNavigationIntent(activity1)) {
                            this?.let {
                                activity1.startActivityForResult(it, FROM_REGISTER)
                            }
                        }
                    }
                })
                setNegativeButton(R.string.later, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                    }
                })
                create().show()
            }
        }
    }

    /**
     * Upgrade opens FreeLimitPromptActivity for the given event with plain startActivity, so
     * unlike the register prompts no result comes back to the caller.
     */
    fun showUpgradeStreamRequiredPrompt(activity: Activity?, event: Event?) {
        activity?.let { activity1 ->
            AlertDialog.Builder(activity1).apply {
                setTitle(R.string.upgrade_required_title)
                setMessage(R.string.upgrade_required_message)
                setPositiveButton(R.string.upgrade, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                        with(FreeLimitPromptActivity.getIntent(activity1, event)) {
                            this?.let {
                                activity1.startActivity(it)
                            }
                        }
                    }
                })
                setNegativeButton(R.string.later, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                    }
                })
                create().show()
            }
        }
    }

    /**
     * Palette generation runs asynchronously, so completion is called later from the listener, not
     * before this returns. A null bitmap, or an exception while starting generation, means
     * completion is never called.
     */
    fun colorFromImage(bitmap: Bitmap?, completion: (Int) -> Unit) {

        try {
            bitmap?.let {
                Palette.from(it).generate(ColorFromImageListener { color ->
                    completion.invoke(color)
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Wraps the completion lambda as Palette's async listener.
     */
    private class ColorFromImageListener(private val completion: (Int) -> Unit): Palette.PaletteAsyncListener {
        override fun onGenerated(palette: Palette?) {

            try {
                // 0xFFFFFF is the default returned when the palette has no light vibrant swatch,
                // so completion runs for every non-null palette.
                palette?.getLightVibrantColor(0xFFFFFF)?.let {
                    completion.invoke(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
