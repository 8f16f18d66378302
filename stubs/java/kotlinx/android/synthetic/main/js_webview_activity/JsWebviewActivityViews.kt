// Small working replacement of the view properties the Kotlin Android Extensions plugin would generate
// for layout js_webview_activity (no such compiler plugin exists for this Kotlin): each property looks
// up the view with the id of the same name.
package kotlinx.android.synthetic.main.js_webview_activity

import android.app.Activity
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.alsarex.skyso.R
import com.google.android.material.appbar.AppBarLayout

val Activity.appbar_layout: AppBarLayout get() = findViewById(R.id.appbar_layout)
val Activity.iv_common_back: ImageView get() = findViewById(R.id.iv_common_back)
val Activity.tv_title: TextView get() = findViewById(R.id.tv_title)
val Activity.mWebView: WebView get() = findViewById(R.id.mWebView)
