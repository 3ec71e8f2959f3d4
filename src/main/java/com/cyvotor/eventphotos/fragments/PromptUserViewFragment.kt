/*
 * Shows a centred message dialog with up to three buttons (Later, No and Yes, which can read Yes,
 * Ok or Upgrade) and reports the tapped choice to the hosting context. getInstance packs the
 * message, prompt type and hide flags into the fragment arguments. onViewCreated first wires the
 * click handlers, then reads those arguments to set the text, hide buttons and relabel Yes. For
 * the notification, location and contact prompt types, each click also saves the choice under a
 * type-specific settings key before the listener is called. onResume sizes the window, and the
 * listener exists only between onAttach and onDetach.
 */
package com.cyvotor.eventphotos.fragments

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.cyvotor.eventphotos.Enums
import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.extensions.LatoRegularTextView
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.managers.ConfigManager

class PromptUserViewFragment : DialogFragment() {
    interface PromptUserViewFragmentListener {
        fun onResponseSelected(type: Enums.PromptUserType, response: Enums.PermissionResponse)
    }

    companion object {
        /**
         * The values go into the arguments Bundle rather than fields, so the framework restores
         * them when it recreates the fragment; a null message leaves the layout's own text in
         * place.
         */
        fun getInstance(message: String?, promptType: Enums.PromptUserType, hideLater: Boolean, hideNo: Boolean ): PromptUserViewFragment {
            val instance = PromptUserViewFragment()

            val args = Bundle()
            args.putString("MESSAGE", message)
            args.putBoolean("HIDE_LATER", hideLater)
            args.putBoolean("HIDE_NO", hideNo)
            args.putSerializable("PROMPT_TYPE", promptType)

            instance.arguments = args
            return instance
        }
    }

    /**
     * Stays Info until onViewCreated reads PROMPT_TYPE, and the click handlers read this field
     * when tapped, so they see the value assigned after they were registered.
     */
    var promptType: Enums.PromptUserType = Enums.PromptUserType.Info

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // A transparent window background stops the dialog's default frame from drawing behind the
        // inflated layout.
        dialog?.let {
            it.window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }

        return inflater.inflate(R.layout.fragment_prompt_user_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView throws instead of returning null, so this block always runs once the view
        // exists.
        requireView()?.let {
            it.findViewById<Button>(R.id.laterButton).setOnClickListener {
                dialog?.dismiss()

                // Each permission type writes the Later code under its own key, and any other type
                // stores nothing but still notifies the listener below.
                when (promptType) {
                    Enums.PromptUserType.NotificationPermission -> {
                        SettingsHelper.setInt(context!!, "notificationPermissionResultKey", Enums.PermissionResponse.Later.value)
                    }
                    Enums.PromptUserType.LocationPermission -> {
                        SettingsHelper.setInt(context!!, "locationPermissionResultKey", Enums.PermissionResponse.Later.value)
                    }
                    Enums.PromptUserType.ContactPermission -> {
                        SettingsHelper.setInt(context!!, "contactPermissionResultKey", Enums.PermissionResponse.Later.value)
                    }
                    else -> {

                    }
                }

                // mListener is null when the host does not implement the interface, so the saved
                // setting is then the only record of the choice.
                mListener?.onResponseSelected(promptType, Enums.PermissionResponse.Later)
            }

            it.findViewById<Button>(R.id.noButton).setOnClickListener {
                dialog?.dismiss()

                when (promptType) {
                    Enums.PromptUserType.NotificationPermission -> {
                        SettingsHelper.setInt(context!!, "notificationPermissionResultKey", Enums.PermissionResponse.No.value)
                    }
                    Enums.PromptUserType.LocationPermission -> {
                        SettingsHelper.setInt(context!!, "locationPermissionResultKey", Enums.PermissionResponse.No.value)
                    }
                    Enums.PromptUserType.ContactPermission -> {
                        SettingsHelper.setInt(context!!, "contactPermissionResultKey", Enums.PermissionResponse.No.value)
                    }
                    else -> {

                    }
                }

                mListener?.onResponseSelected(promptType, Enums.PermissionResponse.No)
            }

            it.findViewById<Button>(R.id.yesButton).setOnClickListener {
                dialog?.dismiss()

                when (promptType) {
                    Enums.PromptUserType.NotificationPermission -> {
                        SettingsHelper.setInt(context!!, "notificationPermissionResultKey", Enums.PermissionResponse.Yes.value)
                    }
                    Enums.PromptUserType.LocationPermission -> {
                        SettingsHelper.setInt(context!!, "locationPermissionResultKey", Enums.PermissionResponse.Yes.value)
                    }
                    Enums.PromptUserType.ContactPermission -> {
                        SettingsHelper.setInt(context!!, "contactPermissionResultKey", Enums.PermissionResponse.Yes.value)
                    }
                    // For a forced upgrade, Yes tries to open the app's store page before
                    // notifying the listener.
                    Enums.PromptUserType.ForceUpgrade -> {
                        // Open the Play Store app directly; otherwise fall back to the configured store URL
                        val uri = Uri.parse("market://details?id=" + context?.packageName)
                        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                        var isMarketOpen = false

                        // Lists every activity that can view the market URI and keeps only the one
                        // from the com.android.vending package, so another store app is never
                        // chosen here.
                        getContext()?.packageManager?.queryIntentActivities(goToMarket, 0)?.let {
                            for (resInfo in it) {

                                if (resInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {

                                    val componentName = ComponentName(resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name)
                                    // NEW_TASK is needed because startActivity is called on a
                                    // Context and not on an Activity; the other flags reuse or
                                    // reset an existing store task.
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    goToMarket.component = componentName
                                    getContext()?.startActivity(goToMarket)
                                    isMarketOpen = true

                                    break
                                }
                            }
                        }

                        // If no matching store activity was found, the configured URL is opened
                        // instead; when that URL is null, nothing opens but the listener still
                        // receives Yes.
                        if (!isMarketOpen) {
                            ConfigManager.getInstance().androidForceUpdateStoreUrl?.let {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                            }
                        }
                    }
                    else -> {

                    }
                }

                mListener?.onResponseSelected(promptType, Enums.PermissionResponse.Yes)
            }
        }

        val message = arguments?.getString("MESSAGE")

        message?.let {
            view.findViewById<LatoRegularTextView>(R.id.promptMessageTextView)?.apply {
                text = it
            }
        }

        // A null value keeps the Info default.
        if (arguments?.getSerializable("PROMPT_TYPE") != null) {
            promptType = arguments?.getSerializable("PROMPT_TYPE") as Enums.PromptUserType
        }

        val hideLater = arguments?.getBoolean("HIDE_LATER", false)

        hideLater?.let {
            if (it) {
                hideLaterButton()
            }
        }

        val hideNo = arguments?.getBoolean("HIDE_NO", false)

        hideNo?.let {
            if (it) {
                hideNoButton()

                // divider2 is hidden only when both Later and No are hidden, which leaves Yes on
                // its own.
                hideLater?.let {
                    if (it) {
                        view.findViewById<FrameLayout>(R.id.divider2)?.visibility = View.GONE
                    }
                }
            }
        }

        // For example, HIDE_LATER=true and HIDE_NO=true gives "Ok", while any other combination,
        // including a missing flag, gives "Yes".
        if (hideLater == true && hideNo == true) {
            view.findViewById<Button>(R.id.yesButton)?.apply {
                text = "Ok"
            }
        } else {
            view.findViewById<Button>(R.id.yesButton)?.apply {
                text = "Yes"
            }
        }

        // Info and ForceUpgrade hide both secondary buttons whatever the flags say, and
        // ForceUpgrade replaces the Ok/Yes label set above.
        when (promptType) {
            Enums.PromptUserType.Info -> {
                hideLaterButton()
                hideNoButton()
            }
            Enums.PromptUserType.ForceUpgrade -> {
                hideLaterButton()
                hideNoButton()

                view.findViewById<Button>(R.id.yesButton)?.apply {
                    text = getString(R.string.upgrade)
                }
            }
            else -> {

            }
        }
    }

    /**
     * The size is applied in onResume because the dialog window is attached by then, so setLayout
     * affects the visible window.
     */
    override fun onResume() {
        super.onResume()

        val window = dialog?.window
        val size = Point()

        val display = window?.windowManager?.defaultDisplay
        display?.getSize(size)

        // The width is three quarters of the display width, so a 1080-pixel-wide display gives an
        // 810-pixel dialog, and the height follows the content.
        window?.setLayout((size.x * 0.75).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
    }

    /**
     * Hides the Later button and divider1, then cuts divider2's weight in the row to 0.01 so the
     * remaining buttons take the freed space.
     */
    fun hideLaterButton() {
        requireView()?.let {
            it.findViewById<Button>(R.id.laterButton)?.visibility = View.GONE
            it.findViewById<FrameLayout>(R.id.divider1)?.visibility = View.GONE
            // The cast requires divider2 to sit directly inside a LinearLayout, and its params are
            // reassigned afterwards so the new weight is picked up.
            val param: LinearLayout.LayoutParams = it.findViewById<FrameLayout>(R.id.divider2)?.layoutParams as LinearLayout.LayoutParams
            param.weight = 0.01f
            it.findViewById<FrameLayout>(R.id.divider2)?.layoutParams = param
        }
    }

    /**
     * Mirrors hideLaterButton for the No button, so calling both leaves the same divider changes
     * in place.
     */
    fun hideNoButton() {
        requireView()?.let {
            it.findViewById<Button>(R.id.noButton)?.visibility = View.GONE
            it.findViewById<FrameLayout>(R.id.divider1)?.visibility = View.GONE
            val param: LinearLayout.LayoutParams = it.findViewById<FrameLayout>(R.id.divider2)?.layoutParams as LinearLayout.LayoutParams
            param.weight = 0.01f
            it.findViewById<FrameLayout>(R.id.divider2)?.layoutParams = param
        }
    }

    /**
     * The listener is taken from the host context only when that context implements the interface,
     * and is otherwise left null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PromptUserViewFragmentListener) {
            mListener = context
        }
    }

    /**
     * Clearing the reference stops a detached fragment from holding on to its former host.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    var mListener: PromptUserViewFragmentListener? = null

    /**
     * A transaction commit throws IllegalStateException once the host's state has been saved; here
     * it is logged and the dialog is simply not shown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            manager.beginTransaction().apply {
                add(this@PromptUserViewFragment, tag)
                commit()
            }
        } catch (e: IllegalStateException) {
            Log.d("Kith", "Exception", e)
        }
    }
}
