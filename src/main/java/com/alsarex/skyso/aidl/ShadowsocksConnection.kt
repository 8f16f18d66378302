/*
 * Keeps a client's view of the tunnel service. connect binds with BIND_AUTO_CREATE,
 * onServiceConnected registers an internal callback, and that callback re-posts each state and
 * traffic event onto the handler, so the client's Callback only ever runs on the handler's thread.
 * disconnect unregisters, unbinds and drops every reference. The bandwidth interval is kept here
 * so one set before the binding completes still takes effect.
 */
package com.alsarex.skyso.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.alsarex.skyso.Core
import com.alsarex.skyso.bg.BaseService

/**
 * Binds to the service of the current mode and hands its state changes to a Callback, posted on
 * [handler].
 */
class ShadowsocksConnection(private val handler: Handler = Handler(Looper.getMainLooper()),
                            private val listenForDeath: Boolean = false) : ServiceConnection, IBinder.DeathRecipient {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) { }
        fun trafficPersisted(profileId: Long) { }
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() { }
        fun onBinderDied() { }
    }

    /**
     * Guards against binding twice; connect returns early while it is true, and only disconnect
     * clears it.
     */
    private var connectionActive = false
    private var callback: Callback? = null
    private var binder: IBinder? = null
    private var service: IShadowsocksService? = null
    private var bandwidthTimeout = 0L

    /**
     * The service calls this object directly; each post reads callback when it runs, so events
     * still queued after disconnect reach nobody.
     */
    private val serviceCallback = object : Callback {
        override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
            handler.post { callback?.stateChanged(state, profileName, msg) }
        }
        override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
            handler.post { callback?.trafficUpdated(profileId, stats) }
        }
        override fun trafficPersisted(profileId: Long) {
            handler.post { callback?.trafficPersisted(profileId) }
        }
        override fun onServiceConnected(service: IShadowsocksService) { }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        this.binder = binder
        if (listenForDeath) binder.linkToDeath(this, 0)
        // The cast works only because the service returns its local Binder object, which
        // implements IShadowsocksService; a binder from another process would not.
        val service = binder as IShadowsocksService
        this.service = service
        service.registerCallback(serviceCallback)
        // Applies an interval that setBandwidthTimeout stored before the service was bound.
        if (bandwidthTimeout > 0) service.startListeningForBandwidth(serviceCallback, bandwidthTimeout)
        // connect always sets callback before bindService, so it is non-null here unless
        // disconnect ran in between.
        callback!!.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service?.unregisterCallback(serviceCallback)
        callback?.onServiceDisconnected()
        service = null
        binder = null
    }

    /**
     * Only the service reference is dropped; binder stays until disconnect, which still needs it
     * to unlink.
     */
    override fun binderDied() {
        service = null
        handler.post { callback?.onBinderDied() }
    }

    fun connect(context: Context, callback: Callback) {
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        context.bindService(Intent(context, Core.serviceClass).setAction(BaseService.Action.SERVICE), this,
                Context.BIND_AUTO_CREATE)
    }

    /**
     * Each step is guarded, so disconnect can be called whether or not connect ran or the service
     * is still bound.
     */
    fun disconnect(context: Context) {
        service?.unregisterCallback(serviceCallback)
        if (connectionActive) context.unbindService(this)
        connectionActive = false
        if (listenForDeath) binder?.unlinkToDeath(this, 0)
        binder = null
        service = null
        callback = null
    }

    /** Traffic updates every [timeout] ms; 0 stops them. */
    fun setBandwidthTimeout(timeout: Long) {
        // With no bound service only the stored value changes; onServiceConnected applies it
        // later.
        service?.apply { if (timeout > 0) startListeningForBandwidth(serviceCallback, timeout) else stopListeningForBandwidth(serviceCallback) }
        bandwidthTimeout = timeout
    }
}
