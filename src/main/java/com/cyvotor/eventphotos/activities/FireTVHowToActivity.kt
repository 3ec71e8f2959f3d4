/*
 * Shows a how-to screen under a toolbar with an up button, offering two ways out: the toolbar home
 * item just finishes, while the cancel button first sends a result back to the caller.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageButton
import com.cyvotor.eventphotos.R

class FireTVHowToActivity : BaseActivity(){

    override fun getClassName(): String =
        FireTVHowToActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fire_tvhow_to)

        setupToolbar()
        setupBackButton()
        title = null
        // Reuses the launching intent as result data, adding should_close=true with RESULT_OK so
        // the caller can close as well.
        findViewById<ImageButton>(R.id.cancel_button).setOnClickListener{
            intent.putExtra("should_close", true)
            setResult(Activity.RESULT_OK, intent)

            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
