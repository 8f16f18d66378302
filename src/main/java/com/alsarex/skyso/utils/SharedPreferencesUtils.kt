/*
 * Stores app settings in the default SharedPreferences and exposes each one as a property of
 * SharedPreferencesUtils. Every property is backed by a delegate that uses the Kotlin property's
 * own name as the preference key. A read fetches that key and falls back to the delegate's
 * default. A write stages the value in an editor and saves it with apply. Nothing is cached in the
 * object, so every read goes to the preferences, and renaming a property orphans its stored value.
 */
package com.alsarex.skyso.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The Context is used only to locate the default preferences file. The instance keeps no other
 * state.
 */
class SharedPreferencesUtils(context: Context) {
    /**
     * This is public because each delegate receives the owning instance as thisRef and reads
     * through it.
     */
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Being private, these delegate factories can only back properties declared inside this class.
     */
    private object SharedPreferenceDelegates {

        // When the key is absent, the property reads as defaultValue, which is false unless one is
        // passed.
        fun boolean(defaultValue: Boolean = false): ReadWriteProperty<SharedPreferencesUtils, Boolean> {
            return object : ReadWriteProperty<SharedPreferencesUtils, Boolean> {
                /**
                 * The key is property.name, so a property called isNewUser reads the key
                 * "isNewUser".
                 */
                override fun getValue(thisRef: SharedPreferencesUtils, property: KProperty<*>) =
                        thisRef.preferences.getBoolean(property.name, defaultValue)

                /**
                 * apply updates the in-memory values at once and writes to disk in the background,
                 * so a later read already sees the new value.
                 */
                override fun setValue(thisRef: SharedPreferencesUtils, property: KProperty<*>, value: Boolean) {
                    thisRef.preferences.edit().putBoolean(property.name, value).apply()
                }
            }
        }

        fun string(defaultValue: String? = null): ReadWriteProperty<SharedPreferencesUtils, String?> {
            return object : ReadWriteProperty<SharedPreferencesUtils, String?> {
                /**
                 * A missing key yields defaultValue. For example, local_config returns the
                 * built-in JSON until something is saved.
                 */
                override fun getValue(thisRef: SharedPreferencesUtils, property: KProperty<*>) =
                        thisRef.preferences.getString(property.name, defaultValue)

                override fun setValue(thisRef: SharedPreferencesUtils, property: KProperty<*>, value: String?) {
                    // Under the Android editor contract, putting null removes the key, so the next
                    // read falls back to the default again.
                    thisRef.preferences.edit().putString(property.name, value).apply()
                }
            }
        }
        fun setString(defaultValue: MutableSet<String>? = null): ReadWriteProperty<SharedPreferencesUtils, MutableSet<String>?> {
            return object : ReadWriteProperty<SharedPreferencesUtils, MutableSet<String>?> {
                override fun getValue(thisRef: SharedPreferencesUtils, property: KProperty<*>):MutableSet<String>?{
                    // Android requires that the set returned by getStringSet not be modified, even
                    // though the type here is MutableSet. To change it, assign a new set.
                    return thisRef.preferences.getStringSet(property.name, defaultValue)
                }

                override fun setValue(thisRef: SharedPreferencesUtils, property: KProperty<*>, value: MutableSet<String>?) {
                    // As with strings, assigning null removes the key.
                    thisRef.preferences.edit().putStringSet(property.name, value).apply()
                }
            }
        }

    }

    /**
     * 内置的默认配置
     */
    private val configStr = "{\n" +
            "    \"contact\": [\n" +
            "        {\n" +
            "            \"title\": \"QQ\", \n" +
            "            \"content\": \"123456789\", \n" +
            "            \"copy\": 1\n" +
            "        }, \n" +
            "        {\n" +
            "            \"title\": \"微信\", \n" +
            "            \"content\": \"example_wechat\", \n" +
            "            \"copy\": 1\n" +
            "        }, \n" +
            "        {\n" +
            "            \"title\": \"官网\", \n" +
            "            \"content\": \"www.app-site.example\", \n" +
            "            \"copy\": 0\n" +
            "        }\n" +
            "    ], \n" +
            "    \"rules\": {\n" +
            "        \"geo\": 1, \n" +
            "        \"ruleList\": 1\n" +
            "    }, \n" +
            "    \"fqa\": 0, \n" +
            "    \"timestamp\": 1563737782, \n" +
            "    \"pingrat\": [\n" +
            "        {\n" +
            "            \"max\": 50, \n" +
            "            \"rat\": 1\n" +
            "        }, \n" +
            "        {\n" +
            "            \"max\": 100, \n" +
            "            \"rat\": 1.2\n" +
            "        }, \n" +
            "        {\n" +
            "            \"max\": 150, \n" +
            "            \"rat\": 1.4\n" +
            "        }, \n" +
            "        {\n" +
            "            \"max\": 200, \n" +
            "            \"rat\": 1.6\n" +
            "        }, \n" +
            "        {\n" +
            "            \"max\": 300, \n" +
            "            \"rat\": 1.8\n" +
            "        }, \n" +
            "        {\n" +
            "            \"max\": 5000, \n" +
            "            \"rat\": 2\n" +
            "        }\n" +
            "    ], \n" +
            "    \"googlepayurl\": \"https://play.app.goo.gl/?link=https://play.google.com/store/apps/details?id=com.alsarex.skyso&ddl=1&pcampaignid=web_ddl_1\", \n" +
            "    \"shareurl\": \"https://share.app-site.example\", \n" +
            "    \"evaluation\": false, \n" +
            "    \"speedNotice\": false, \n" +
            "    \"create_at\": 1, \n" +
            "    \"pz\": false\n" +
            "}"
    /**
     * 保存的配置，未保存时使用内置的默认配置。
     */
    var local_config by SharedPreferenceDelegates.string(configStr)

    /**
     * 保存的用户信息
     */
    var localUser by SharedPreferenceDelegates.string()

    /**
     * There is no default, so this reads null until a value is stored.
     */
    var nodeList by SharedPreferenceDelegates.string()

    /**
     * This default is returned only while the key has never been written.
     */
    private var dnss by SharedPreferenceDelegates.string("114.114.114.114")

    /**
     * 选中的节点
     */
    var selectedNode by SharedPreferenceDelegates.string()




    //节点连接模式
    var globalModel by SharedPreferenceDelegates.string("")
    private var guidVersion by SharedPreferenceDelegates.string("guid")
    /**保存登陆用户名*/
    private var loginUserName  by SharedPreferenceDelegates.string("")
    /**
     * With an empty-string default, a missing key and a saved "" read the same.
     */
    private var updateVersion  by SharedPreferenceDelegates.string("")
    /**
     * 保存ping结果
     */
    var pingResult by SharedPreferenceDelegates.string()
    private var lastSpeedInfoStr by SharedPreferenceDelegates.string()

    //通知列表
    private var noticeList by SharedPreferenceDelegates.string()
    var uuid by SharedPreferenceDelegates.string()
    /**
     * Because the default is false, an unset key and a stored false cannot be told apart.
     */
    private var isNewUser by SharedPreferenceDelegates.boolean()

    /**
     * The explicit type matches the delegate's nullable MutableSet, and the value is stored under
     * the key "setString".
     */
    private var setString: MutableSet<String>? by SharedPreferenceDelegates.setString()



}
