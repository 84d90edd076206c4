/*
 * Shows a settings screen whose rows are switches, currently one for online mode, bound to the
 * current user's isOnline value. When the view is built, it locks orientation by device type, logs
 * a screen event, loads the user, hides the host activity's download controls and attaches
 * ConfigAdapter to the RecyclerView. Flipping a switch writes 2 or 1 to user.isOnline and saves at
 * once. onResume reapplies the orientation rule and shows the host's constraintLayout card.
 * getInstance hands out one cached fragment.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.ConfigItem
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.global.ScreenUtils
import br.com.torvitix.livrodigital.telas.MainActivity

import com.budiyev.android.circularprogressbar.CircularProgressBar

/**
 * A simple [Fragment] subclass.
 * Use the [SettingsFragment.getInstance] factory method to
 * create an instance of this fragment.
 */
class SettingsFragment : androidx.fragment.app.Fragment() {

    /**
     * Rebuilt from getConfig on every onCreateView, so any earlier adapter is replaced.
     */
    var adapter: ConfigAdapter? = null
    /**
     * Loaded in onCreateView and read by the adapter; when null, the switch shows unchecked and
     * toggling it changes nothing.
     */
    private var user: Usuario? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_settings, container, false)

        // Phone layouts are forced to portrait and all others to landscape.
        if (ScreenUtils().isPhone(resources)) {
            MyApplication.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            MyApplication.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        MyApplication.screenEvent("Android - Tela Configurações")

        // Must be set before the adapter is built, because binding reads it to decide the switch
        // state.
        user = Usuario.get()

        //Removendo menu de opcoes download
        if (MyApplication.activity != null) {
            hideDownloadIcon(MyApplication.activity!!)
        }

        val rv = v.findViewById<RecyclerView>(R.id.rv_settings)
        val layout = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        // Needs MyApplication.activity to be non-null here; with the one-item list from getConfig,
        // the RecyclerView shows one row.
        adapter = ConfigAdapter(getConfig(), MyApplication.activity!!)
        rv?.layoutManager = layout
        rv?.adapter = adapter

        return v
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume after onCreateView, with the same rule as there.
        activity?.requestedOrientation = if (ScreenUtils().isPhone(resources)) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Makes the host's card visible again each time this screen returns to the foreground.
        MyApplication.activity?.findViewById<CardView>(R.id.constraintLayout)?.visibility = View.VISIBLE
    }

    /**
     * Adapter positions follow insertion order, and each entry becomes one row with a title and a
     * switch.
     */
    private fun getConfig(): MutableList<ConfigItem> {
        val list = mutableListOf<ConfigItem>()
        list.add(ConfigItem("Habilitar modo online"))
        return list
    }

    /**
     * The first seven lookups are dereferenced directly, so those views must exist in the host
     * layout, while the switch and its label are skipped if absent.
     */
    private fun hideDownloadIcon(activity: MainActivity) {
        activity.findViewById<Button>(R.id.main_content_button).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.online_btn).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.download_btn).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility = View.GONE

        activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility = View.GONE

        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility = View.GONE
        activity.findViewById<Switch>(R.id.mode_switch)?.visibility = View.GONE
        activity.findViewById<TextView>(R.id.txt_switch)?.visibility = View.GONE
    }

    /**
     * Holds the row views so binding does not look them up again.
     */
    inner class ConfigViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleConfig: TextView = itemView.findViewById(R.id.title_config)
        val switch: Switch = itemView.findViewById(R.id.config_switch)
    }

    /**
     * Inner so binding can read the fragment's user and activity.
     */
    inner class ConfigAdapter(private val configList: List<ConfigItem>, val context: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(context).inflate(R.layout.item_config_cell, parent, false)
            return ConfigViewHolder(view)
        }

        override fun getItemCount(): Int {
            return configList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates ConfigViewHolder.
            val holderConfig = holder as ConfigViewHolder

            val title = configList[position].title

            holderConfig.titleConfig.typeface = Global.getFont(activity, "regular")
            holderConfig.titleConfig.text = title

            // Only isOnline equal to 2 shows as checked; 1, any other value or a missing user
            // shows unchecked.
            holderConfig.switch.isChecked = user != null && user?.isOnline == 2

            // Every row's switch writes to the same user field, whatever its position.
            holderConfig.switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Checked stores 2 and unchecked stores 1, saved immediately; for example,
                    // turning the switch on sets isOnline from 1 to 2.
                    if (isChecked) {
                        user?.isOnline = 2
                        user?.save()
                    } else {
                        user?.isOnline = 1
                        user?.save()
                    }
                }

            })
        }
    }

    companion object {
        private var sharedInstance: SettingsFragment? = null
        /**
         * After the first call, this returns the same fragment object, whose view, user and
         * adapter are rebuilt each time onCreateView runs again.
         */
        fun getInstance(): SettingsFragment {
            if (sharedInstance == null) {
                sharedInstance = SettingsFragment()
            }
            return sharedInstance!!
        }
    }
}
