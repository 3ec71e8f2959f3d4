/*
 * Runs when the app process starts, before any activity is created, and hands the application
 * context to each app-wide manager before asking BillingManager to prefetch its products.
 */
package com.cyvotor.eventphotos

import androidx.multidex.MultiDexApplication
import com.cyvotor.eventphotos.managers.AccountManager
import com.cyvotor.eventphotos.managers.BillingManager
import com.cyvotor.eventphotos.managers.ConfigManager
import com.cyvotor.eventphotos.managers.EventManager
import com.cyvotor.eventphotos.managers.PermissionManager
import com.cyvotor.eventphotos.managers.WebserviceManager

class EventPhotosApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        AccountManager.getInstance().initialize(this)
        EventManager.getInstance().initialize(this)
        PermissionManager.getInstance().initialize(this)
        ConfigManager.getInstance().initialize(this)
        // WebserviceManager is initialized on the type itself, not through a getInstance() call
        // like the managers above.
        WebserviceManager.initialize(this)

        // Runs last, after the other managers have their context; BillingManager receives the
        // context through getInstance, and prefetchProducts gets null as its second argument.
        BillingManager.getInstance(this).prefetchProducts(this, null)
    }
}
