/*
 * Shows the about screen. Each time the view is created it logs a screen event. On every resume it
 * hides a CardView in MyApplication.activity and applies bold fonts to title views and regular
 * fonts to text views. The companion object hands out one lazily created instance, reused on later
 * calls.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The event is logged on every view creation, including recreation after the fragment
        // returns from the back stack, not only the first time.
        MyApplication.screenEvent("Android - Tela Sobre")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the card stays hidden whenever this screen reappears. If
        // MyApplication.activity is null or lacks that id, the ?. chain skips the assignment.
        MyApplication.activity?.findViewById<CardView>(R.id.constraintLayout)?.visibility = View.GONE

        // Apply custom font
        view!!.findViewById<TextView>(R.id.title_dev_coord)?.typeface = Global.getFont(activity!!,"bold")
        // Titles get "bold" and body text gets "regular". The ?. after findViewById skips ids
        // missing from the layout. view!! and activity!! throw if the fragment has no view or
        // activity, so this relies on onResume running after onCreateView has returned a view
        // while attached.
        view!!.findViewById<TextView>(R.id.dev_coord)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.title_segment)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.textView)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.desing_text)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.desing_titulo)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.prod_text)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.dev_title)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.dev_text)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.dev_title_owner)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.dev_owner)?.typeface = Global.getFont(activity!!,"regular")

        // The second group follows the same rule: the title of each pair is bold and its text is
        // regular. Global.getFont is called again for every view rather than once per style.
        view!!.findViewById<TextView>(R.id.text_prod)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.gerencia_title)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.gerencia_text)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.title_coord)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.coord_text)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.edicao_title)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.edicao_text)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.cotejo_title)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.cotejo_text)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.tile_coord_qual)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.text_coord_qual)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.title_qual)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.text_qual)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.title_prod_visual)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.text_prod_visual)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.title_iconografia)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.text_iconografia)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.title_cartografia)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.text_cartografia)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.title_capa)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.text_capa)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.title_grafico)?.typeface = Global.getFont(activity!!,"bold")
        view!!.findViewById<TextView>(R.id.text_grafico)?.typeface = Global.getFont(activity!!,"regular")
        view!!.findViewById<TextView>(R.id.title_diagram)?.typeface = Global.getFont(activity!!,"bold")
        // This is the last of the pairs. A TextView added to the layout keeps its default font
        // unless a matching line is added here.
        view!!.findViewById<TextView>(R.id.text_diagram)?.typeface = Global.getFont(activity!!,"regular")
    }

    companion object {

        private var INSTANCE: AboutFragment? = null

        /**
         * The first read creates the fragment. Every later read returns that same object, so its
         * arguments and state carry over between uses.
         */
        val instance: AboutFragment
            get() {
                // The check and the creation are not synchronized; callers are expected to use
                // this from one thread.
                if (null == INSTANCE) {
                    INSTANCE = AboutFragment()
                }
                // The !! cannot fail here because INSTANCE was assigned just above whenever it was
                // null.
                return INSTANCE!!
            }
    }
}
