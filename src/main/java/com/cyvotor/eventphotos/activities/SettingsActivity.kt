/*
 * Shows the settings screen: it fills an app version label and, through a live user listener, the
 * default event title and display name. It then wires rows and buttons to other screens, share or
 * store intents, or a support email. The registration kept in currentUserListener is removed in
 * onDestroy, so updates stop reaching a destroyed view. Profile, FireTV and purchase-history
 * screens are started for a result, and onActivityResult closes settings when they return a LOGOUT
 * or should_close extra.
 */
package com.cyvotor.eventphotos.activities

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.GeneralHelper
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.EventManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : BaseActivity() {
    // Handle returned by getCurrentUserListener and kept so onDestroy can detach it; it is null
    // until onCreate registers.
    private var currentUserListener: ListenerRegistration? = null

    companion object {
        private val TAG = SettingsActivity::class.java.simpleName
        /**
         * Request codes passed to startActivityForResult and matched in onActivityResult to decide
         * which returned extras close this screen.
         */
        private const val PROFILE_REQUEST = 3411
        private const val FIRETV_REQUEST = 5332
    }

    private val clientInfo: HashMap<String, String>
        get() {
            val mapResult = hashMapOf<String, String>()
            mapResult["appName"] = "RangeApp"
            mapResult["platform"] = "Android"
            mapResult["deviceModel"] = Build.MODEL
            mapResult["osVersion"] = Build.VERSION.RELEASE
            packageManager?.run {
                try {
                    val packageInfo = getPackageInfo(packageName, 0)
                    mapResult["appVersion"] = packageInfo.versionName
                } catch (ex: PackageManager.NameNotFoundException) {
                    // no-op
                }
            }
            val contentResolver: ContentResolver = applicationContext.contentResolver
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            mapResult["deviceId"] = deviceId
            return mapResult
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        setupToolbar()
        // Clears the activity title so the toolbar set up above shows no title text.
        title = null

        // Uppercases only the first character of the layout's text and leaves the rest as written.
        purchaseHistoryTitleTextView.text = purchaseHistoryTitleTextView.text.toString().capitalize()

        // Stays empty if the package lookup throws, so the label then shows nothing. For example,
        // versionName 2.1 and versionCode 40 give "2.1  (40)", with two spaces.
        var appVersion = ""
        packageManager?.run {
            try {
                val pInfo = getPackageInfo(packageName, 0)
                appVersion = "${pInfo.versionName}  (${pInfo.versionCode})"
            } catch (e: PackageManager.NameNotFoundException) { }
        }

        appVersionTextView.text = appVersion
        // Blank until the user listener fires, and it stays blank when FirebaseAuth has no current
        // user.
        displayNameTextView.text = ""
        // The callback can run again on each user change, and a null user leaves both labels
        // unchanged. The default event title comes from a linear scan of myEvents that stops at
        // the first matching eventId; with no match the text is not touched.
        currentUserListener = AccountManager.getInstance().getCurrentUserListener{ user ->
            user?.run {
                for(event in EventManager.getInstance().myEvents) {
                    if (event.eventId == user.defaultEventId) {
                        defaultEventTextView.text = event.title
                        break
                    }
                }

                val auth = FirebaseAuth.getInstance()
                auth.currentUser?.run {
                    // Anonymous accounts see a prompt to complete registration instead of a
                    // username.
                    if (isAnonymous) {
                        displayNameTextView.text = getString(R.string.complete_registration)
                    } else {
                        displayNameTextView.text = user.username
                    }
                }
            }
        }

        cancel_button.setOnClickListener{ finish() }

        // One switch drives both tooltip keys, so after any toggle they hold the same value.
        showToolTipsSwitch.setOnCheckedChangeListener{ _, isChecked ->
            SettingsHelper.setBoolean(this, "showMainTooltips", isChecked)
            SettingsHelper.setBoolean(this, "showStreamTooltips", isChecked)
        }

        // RegisterActivity is opened for a result so that a logout or close signal from it also
        // ends this screen.
        profileContainer.setOnClickListener {
            startActivityForResult(Intent(this, RegisterActivity::class.java), PROFILE_REQUEST)
        }

        myKithContainer.setOnClickListener {
            startActivity(Intent(this, MyKithActivity::class.java))
        }

        privacyPolicyContainer.setOnClickListener {
            val title = getString(R.string.title_privacy_policy)
            startActivity(WebActivity.getIntent(this, "https://studio.example/kith-privacy-policy.html", title))
        }

        termsOfUseContainer.setOnClickListener {
            val title = getString(R.string.title_terms)
            startActivity(WebActivity.getIntent(this, "https://studio.example/kith-terms-conditions.html", title))
        }

        shareAppButton.setOnClickListener {
            val message = getString(R.string.share_app_message)
            // The link is inserted at the resource's format specifier; a resource without one
            // yields the message without the link.
            val shareMessage = String.format(message, "http://studio.example")
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }

        writeReviewButton.setOnClickListener {
            // Tries the market: URI first and falls back to the store's web page when no activity
            // handles it. If neither can be opened, a message is shown.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (anfe: android.content.ActivityNotFoundException) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
                } catch (anfe: android.content.ActivityNotFoundException) {
                    showMessage(getString(R.string.unable_to_review_app))
                }
            }
        }

        contactUsButton.setOnClickListener {
            GeneralHelper.sendSupportEmail(this)
        }

        // Runs after the listener is attached, and the switch starts unchecked. When the stored
        // value is true, this triggers the listener, which also writes true to showStreamTooltips.
        showToolTipsSwitch.isChecked = SettingsHelper.getBoolean(this, "showMainTooltips", false)

        fireTVContainer.setOnClickListener {
            val intent = Intent(this, FireTVHowToActivity::class.java)
            startActivityForResult(intent, FIRETV_REQUEST)
        }

        puchaseHistoryContainer.setOnClickListener {
            val intent = PurchaseHistoryActivity.getIntent(this, null)
            // Uses FIRETV_REQUEST, so a should_close extra from purchase history also closes
            // settings.
            startActivityForResult(intent, FIRETV_REQUEST)
        }
    }

    override fun getClassName(): String {
        return SettingsActivity::class.java.simpleName
    }

    override fun onDestroy() {
        // Detaches before the activity is destroyed so the callback no longer updates these views.
        currentUserListener?.remove()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes settings instead of navigating to a parent screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Either LOGOUT or should_close from the profile screen closes settings. resultCode is not
        // checked, and a null result Intent keeps the screen open.
        if (requestCode == PROFILE_REQUEST) {
            data?.run {
                if (data.getBooleanExtra("LOGOUT",false)) {
                    finish()
                } else if (data.getBooleanExtra("should_close", false)) {
                    finish()
                }
            }
        } else if (requestCode == FIRETV_REQUEST) {
            // Compared to true because the safe call yields null when no Intent came back.
            if (data?.getBooleanExtra("should_close", false) == true) {
                finish()
            }
        }
    }
}
