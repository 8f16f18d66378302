/*
 * Shows a four-image onboarding guide in a swipeable banner with autoplay turned off. The close
 * button appears and back navigation is allowed only after the user reaches the last page. Until
 * then, back presses are counted, and from the second one onward a short toast is shown instead of
 * leaving. Tapping close finishes the activity.
 */
package com.alsarex.skyso

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import cn.bingoogolapple.bgabanner.BGABanner
import com.alsarex.skyso.utils.StatusBarUtils

class LaunchScreenGuid : Activity()
{
    /**
     * Set to true only in onPageSelected and never reset, so after the last page is seen, back
     * works for the rest of this activity's life.
     */
    var canBack = false
    private var isShowAlert = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarLightMode(this)
        setContentView(R.layout.layout_launchguid)
        findViewById<ImageView>(R.id.closeButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                ensureLogin()
            }
        })

        findViewById<BGABanner>(R.id.banner_guide_content).setData(R.drawable.guid_first1,R.drawable.guid_first2,R.drawable.guid_first3,R.drawable.guid_first4  )
        findViewById<BGABanner>(R.id.banner_guide_content).setAutoPlayAble(false)

        findViewById<BGABanner>(R.id.banner_guide_content).setOnPageChangeListener(object : ViewPager.OnPageChangeListener
        {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // The last guide page allows closing the guide
                if (position >= 3){
                    // Index 3 is the fourth and last drawable passed to setData, so this threshold
                    // must change if images are added or removed.
                    findViewById<ImageView>(R.id.closeButton).visibility = View.VISIBLE
                    canBack = true
                }
            }
        }
        )

    }

    override fun onBackPressed() {
        if (canBack){
            super.onBackPressed()
        }else{
            // The first blocked press is silent; the toast appears from the second press on.
            isShowAlert ++
            if (isShowAlert > 1)
                Toast.makeText(this, "亲，请向左滑动看完指引哦", Toast.LENGTH_SHORT).show()
        }
    }

    fun ensureLogin()
    {
        // Only finishes this activity; no login step happens here.
        finish()
    }

}
