/*
 * Presents a chooser between the auto and global modes. Tapping a mode row passes false or true to
 * UserManager.changeModelType and closes the screen, while tapping the surrounding frame closes it
 * unchanged. On open, the current mode from UserManager.globalModel gets the yellow fill and the
 * other mode gets the gray outline.
 */
package com.alsarex.skyso

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.alsarex.skyso.utils.StatusBarUtils
import com.alsarex.skyso.utils.UserManager

class SelectModelView: Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarLightMode(this)
        setContentView(R.layout.layout_modelview)

        findViewById<FrameLayout>(R.id.root).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.selectAutoModel).setOnClickListener {
            UserManager.getInstance().changeModelType(false)
            finish()
        }

        findViewById<LinearLayout>(R.id.selectGlobalModel).setOnClickListener {
            UserManager.getInstance().changeModelType(true)
            finish()
        }

        // The highlight is set only once, on creation; every choice finishes the activity, so it
        // never needs refreshing.
        if (UserManager.getInstance().globalModel) {
            findViewById<ImageView>(R.id.globalModelImage).setBackgroundResource(R.drawable.shape_yellow_round_corners)
            findViewById<ImageView>(R.id.autoModelImage).setBackgroundResource(R.drawable.shape_stroke_gray_round_corners)
        } else {
            findViewById<ImageView>(R.id.globalModelImage).setBackgroundResource(R.drawable.shape_stroke_gray_round_corners)
            findViewById<ImageView>(R.id.autoModelImage).setBackgroundResource(R.drawable.shape_yellow_round_corners)
        }

    }
}
