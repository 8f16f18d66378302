package com.alsarex.skyso.aidl

/** Bytes sent and received since the tunnel connected. */
data class TrafficStats(val txTotal: Long, val rxTotal: Long)
