package com.alsarex.skyso.database

import java.io.Serializable

/**
 * One Shadowsocks node as the tunnel uses it: a row of profile.db.
 */
class Profile : Serializable {
    var id = 0L
    var name: String? = null
    var host = ""
    var remotePort = 8388
    var password = ""
    var method = "aes-256-gcm"
    /** "bypass-lan" (global mode) or "gfwlist" (smart mode), from UserManager.getRouter(). */
    var route = "all"
    var remoteDns = ""
    var udpdns = false
    /** JSON of the user's uid, speedid, pin and API url that the online loop and traffic report send. */
    var userinfo: String? = null
}
