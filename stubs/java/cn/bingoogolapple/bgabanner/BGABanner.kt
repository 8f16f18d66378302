// Small working replacement of the BGABanner library (not served by any Maven registry): a FrameLayout
// around a ViewPager that pages through the given images, with an auto-play switch and a page-change
// listener; only the members the app calls.
package cn.bingoogolapple.bgabanner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class BGABanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val pager = ViewPager(context)
    private val pages = ArrayList<ImageView>()
    private var autoPlay = true
    private val next: Runnable = Runnable {
        // Auto-play wraps from the last page back to page 0 here, so the pager slides back across
        // every page. The BGABanner library's adapter instead reports an endless page count while
        // auto-play is on, so it keeps paging forward.
        if (pages.size > 1) pager.currentItem = (pager.currentItem + 1) % pages.size
        postDelayed(next, AUTO_PLAY_MS)
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setData(vararg resIds: Int) {
        pages.clear()
        resIds.mapTo(pages) { ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY; setImageResource(it) } }
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                pages[position].also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
    }

    fun setAutoPlayAble(autoPlayAble: Boolean) {
        autoPlay = autoPlayAble
        removeCallbacks(next)
        if (autoPlay && isAttachedToWindow) postDelayed(next, AUTO_PLAY_MS)
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        pager.clearOnPageChangeListeners()
        if (listener != null) pager.addOnPageChangeListener(listener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeCallbacks(next)
        if (autoPlay) postDelayed(next, AUTO_PLAY_MS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(next)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val AUTO_PLAY_MS = 3000L
    }
}
