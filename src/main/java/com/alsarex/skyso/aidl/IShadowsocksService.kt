package com.alsarex.skyso.aidl

/**
 * What a bound client sees of the running service (a local Binder in this process).
 */
interface IShadowsocksService {
    /** Ordinal of BaseService.State. */
    val state: Int
    fun registerCallback(cb: ShadowsocksConnection.Callback)
    fun unregisterCallback(cb: ShadowsocksConnection.Callback)
    /** trafficUpdated every [timeout] ms while connected. */
    fun startListeningForBandwidth(cb: ShadowsocksConnection.Callback, timeout: Long)
    fun stopListeningForBandwidth(cb: ShadowsocksConnection.Callback)
}
