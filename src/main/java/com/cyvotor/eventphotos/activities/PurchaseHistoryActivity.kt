/*
 * Shows the signed-in user's purchases for the event passed in the intent, kept live by a
 * Firestore snapshot listener. Each non-empty snapshot replaces the purchase list and refreshes
 * the adapter, and the empty label follows the list. The listener is registered in onCreate and
 * removed in onDestroy; cancel hands the caller a should-close flag, while the back arrow just
 * finishes.
 */
package com.cyvotor.eventphotos.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.eventphotos.R
import com.cyvotor.eventphotos.adapters.PurchaseAdapter
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.models.Event
import com.cyvotor.eventphotos.models.EventUserPurchase
import com.google.firebase.firestore.ListenerRegistration

class PurchaseHistoryActivity : BaseActivity() {
    /**
     * Held so onDestroy can detach it, and null if the manager returns no query to listen on.
     */
    private var userPurchaseListener: ListenerRegistration? = null
    private val userPurchases = ArrayList<EventUserPurchase>()

    override fun getClassName(): String {
        return PurchaseHistoryActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_history)

        setupToolbar()
        setupBackButton()
        title = null
        event = intent.getSerializableExtra("EVENT") as? Event?

        val adapter = PurchaseAdapter(this, userPurchases, event)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // should_close is what the settings screen reads, so cancel closes it too, as from FireTV.
        findViewById<ImageButton>(R.id.cancel_button).setOnClickListener { view: View? ->
            intent.putExtra(SHOULD_CLOSE, true)
            // The flag rides on this activity's own intent, which goes back to the caller as the
            // result data.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // On an error the snapshot is null, so nothing changes; e is not read.
        userPurchaseListener = AccountManager.getInstance().getCurrentUserPurchaseListener(event)?.addSnapshotListener { snapshot, e ->
            snapshot?.let {
                // An empty snapshot does not clear the list, so purchases already shown stay.
                if (!it.isEmpty) {
                    userPurchases.clear()
                    for (doc in it) {
                        val purchase = doc.toObject(EventUserPurchase::class.java)
                        purchase?.let {
                            purchase.purchaseId = doc.id
                            userPurchases.add(purchase)
                        }
                    }

                    adapter.notifyDataSetChanged()
                }

                if (userPurchases.isEmpty())
                    findViewById<TextView>(R.id.noPurchasesTextView).visibility = View.VISIBLE
                else
                    findViewById<TextView>(R.id.noPurchasesTextView).visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the registration stops snapshot callbacks once the views are gone.
        userPurchaseListener?.remove()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home arrow closes without setting a result, unlike cancel.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun getIntent(context: Context?, event: Event?): Intent {
            val intent = Intent(context, PurchaseHistoryActivity::class.java)
            intent.putExtra("EVENT", event)
            return intent
        }
    }
}
