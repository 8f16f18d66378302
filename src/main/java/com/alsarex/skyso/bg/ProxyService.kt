/*
 * Proxy mode service: the shared tunnel logic from BaseService with no VPN interface, wired into
 * the Service lifecycle.
 */
package com.alsarex.skyso.bg

import android.app.Service
import android.content.Intent

/** Proxy mode: only ss-local's SOCKS5 proxy on 127.0.0.1. */
class ProxyService : Service(), BaseService {
    override val data = BaseService.Data(this)

    override fun onCreate() {
        super<Service>.onCreate()
        super<BaseService>.onCreate()
    }

    override fun onBind(intent: Intent) = super<BaseService>.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = super<BaseService>.onStartCommand(intent, flags, startId)

    /**
     * The tunnel stops before the base Service is torn down.
     */
    override fun onDestroy() {
        super<BaseService>.onDestroy()
        super<Service>.onDestroy()
    }
}
