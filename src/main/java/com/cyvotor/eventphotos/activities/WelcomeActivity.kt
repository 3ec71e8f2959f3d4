/*
 * Shows the entry screen, where sign-in and create-account each open another screen for a result
 * under the same LOGIN code. A RESULT_OK from either one closes this screen. The cancel button is
 * hidden when no Firebase user is signed in and the anonymous onboarding flag is set.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.view.ViewCompat

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.helpers.SettingsHelper
import com.google.firebase.auth.FirebaseAuth

import kotlinx.android.synthetic.main.activity_welcome.*

class WelcomeActivity : BaseActivity() {
    // One request code serves both login and registration, so onActivityResult treats their
    // results alike.
    private val LOGIN = 1254

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome)

        // All three buttons get the same 5f elevation, so their shadows match.
        ViewCompat.setElevation(signInButton, 5f)
        ViewCompat.setElevation(createAccountButton, 5f)
        ViewCompat.setElevation(signupFacebookButton, 5f)

        signInButton.setOnClickListener {
            startActivityForResult(Intent(this@WelcomeActivity, LoginActivity::class.java), LOGIN)
        }

        createAccountButton.setOnClickListener {
            startActivityForResult(Intent(this@WelcomeActivity, RegisterActivity::class.java), LOGIN)
        }

        signupFacebookButton.setOnClickListener {
            Toast.makeText(this, "Coming soon...", Toast.LENGTH_SHORT).show()
        }

        // The safe call skips this step when cancel_button is null, and the same guard applies
        // when hiding it below.
        cancel_button?.setOnClickListener{ finish() }

        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            // Hides cancel only when both conditions hold: no signed-in user and the onboarding
            // flag is true. Otherwise the button keeps its layout visibility.
            if(SettingsHelper.getBoolean(this, "anonymousAccountOnboardedKey", false)) {
                cancel_button?.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A login or registration that returns any other result leaves this screen open for
        // another try.
        if (requestCode == LOGIN && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun getClassName(): String {
        return WelcomeActivity::class.java.simpleName
    }

}
