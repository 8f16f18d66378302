package com.alsarex.skyso.utils

import org.json.JSONObject

/**
 * Answer of an API request: resultDatas gets the decrypted JSON, onFaile is called (with null)
 * when the request failed.
 */
interface MyInterface {
    fun resultDatas(data: JSONObject)

    fun onFaile(result: JSONObject?)
}
