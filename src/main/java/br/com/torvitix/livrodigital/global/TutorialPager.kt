/*
 * Feeds a ViewPager one inflated tutorial_page per TutorialObject, in list order. instantiateItem
 * builds the page, attaches it to the container and returns the view itself as the page's key.
 * That is why isViewFromObject compares by identity and destroyItem casts the key back to a View
 * to detach it.
 */
package br.com.torvitix.livrodigital.global

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import br.com.torvitix.livrodigital.R

/**
 * Pages of the tour, one per TutorialObject, in list order.
 */
class TutorialPager(private val context: Context, private val data: List<TutorialObject>) : PagerAdapter() {

    override fun getCount(): Int {
        return data.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.tutorial_page, container, false)
        val image = view.findViewById<ImageView>(R.id.tutorial_image)
        val title = view.findViewById<TextView>(R.id.tutorial_title)
        val text = view.findViewById<TextView>(R.id.tutorial_text)

        image.setImageResource(data[position].imageRes)
        title.text = data[position].title
        text.text = data[position].text

        // The bold and regular fonts are set only when the context is an Activity. With any other
        // context the pages keep the typeface from the layout.
        if (context is Activity) {
            title.typeface = Global.getFont(context, "bold")
            text.typeface = Global.getFont(context, "regular")
        }

        // PagerAdapter leaves attaching to instantiateItem, so a view returned without addView
        // would give an empty page.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
