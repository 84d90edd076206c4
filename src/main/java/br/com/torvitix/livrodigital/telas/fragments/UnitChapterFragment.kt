/*
 * Shows one book as a list of unit header rows, each followed by its chapter rows, and keeps the
 * screen header and every chapter row showing the right download state. onCreateView reads the
 * book and discipline ids from the activity held in MyApplication and loads the user, book and
 * discipline records. It then calls populateList, which builds contentsList from the units, the
 * chapters and their recorded download versions, and passes it to UnitsAdapter. Between onResume
 * and onPause a local broadcast receiver takes download progress and results; it updates the
 * matching items and redraws one row or the header. callEdit flips canEdit, which every icon
 * chooser reads to pick between download-state icons and dimmed delete-state icons; the fragment's
 * show methods set the activity's header views, and the adapter's methods of the same names set
 * each row holder.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.api.Rest
import br.com.torvitix.livrodigital.api.model.ChecksumResponse
import br.com.torvitix.livrodigital.database.Capitulos
import br.com.torvitix.livrodigital.database.Disciplinas
import br.com.torvitix.livrodigital.database.DownloadConteudo
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.database.Unidades
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.ContentItem
import br.com.torvitix.livrodigital.global.DeleteFiles
import br.com.torvitix.livrodigital.global.DownloadManager
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.global.ScreenUtils
import br.com.torvitix.livrodigital.telas.MainActivity

import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.dd.ShadowLayout
import com.koushikdutta.ion.Ion
import com.satismeter.SatisMeter

/**
 * Inner classes UnitsAdapter, ChapterViewHolder and UnitViewHolder read this fragment's user,
 * canEdit and actProgress directly, so any change to those fields shows on the next row bind. The
 * companion object hands out one shared instance.
 */
class UnitChapterFragment : Fragment() {
    /**
     * Last percent received from a progress broadcast. The header and every row drawn by a
     * showProgreessIcon method read this one value, so all in-progress icons show the same number
     * whichever download sent it.
     */
    private var actProgress: Int = 0
    /**
     * Created in onCreateView and null before that, so every adapter?. call made earlier does
     * nothing.
     */
    var adapter: UnitsAdapter? = null
    /**
     * Edit mode. It is reset in onCreateView and flipped only by callEdit; the icon choosers read
     * it to pick delete-state icons, and the progress methods read it to dim their views to 0.4
     * alpha.
     */
    var canEdit: Boolean = false
    /**
     * Reloaded in onCreateView and onResume. Its isOnline value picks the icon for an item that is
     * not downloaded: 1 gives the download icon, 2 in edit mode gives the dimmed online icon.
     */
    var user: Usuario? = null
    /**
     * Read only when building survey traits in getSatismeterInstance.
     */
    private var disciplina: Disciplinas? = null
    /**
     * Stays 0 unless the activity's userSegment is exactly "Fundamental" or "Medio"; passed to
     * Disciplinas.getDisciplina and Unidades.getAllPath.
     */
    private var idDiscipline: Int = 0
    /**
     * Copied from the activity in onCreateView; it keys the book record, the unit and chapter
     * queries, and each ContentItem.
     */
    var idBook: Int = 0
    /**
     * The book record. The header icons are chosen from its downloaded, to_update, onQueue,
     * od_capa and od_capa_code fields.
     */
    var livro: Livros? = null
    /**
     * Image path for the cover, loaded with Ion in populateProfileContainer.
     */
    private var pathBook = ""
    /**
     * Flat list of unit items (type 1) each followed by its chapter items (type 2). populateList
     * builds it and hands it to the adapter, so the adapter holds this same list object; the flag
     * changes made by the broadcast handlers show on the next bind of that row.
     */
    var contentsList: MutableList<ContentItem> = mutableListOf()
    var taskDelete: DeleteFiles? = null
    private var hasDonwnloaded: Boolean = true

    // Receives download completion and progress broadcasts
    private val bReceiver = object : BroadcastReceiver() {
        // A "success" extra marks a finished download and is checked first, so an intent that also
        // has "percent" counts as a result. An intent with neither extra is ignored. Type "Cap"
        // carries a chapter code in id, and type "Od" refers to the book's own object.
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.extras != null && intent.extras!!.get("success") != null) {
                val id = intent.getStringExtra("id")
                val type = intent.getStringExtra("type")
                val success = intent.getBooleanExtra("success", false)

                if (success) {
                    // A result with a null type is dropped without any tracking or redraw.
                    type?.also {
                        when (type) {
                            "Cap" -> {
                                // Records the outcome with the user's escola and idd; with no user
                                // loaded only the tracking is skipped.
                                if (user != null) MyApplication.trackEvent(
                                    user!!.escola,
                                    "Android|$id|Download|Success",
                                    user!!.idd
                                )
                                // id is dereferenced with !!, so a success intent must carry an
                                // id.
                                checkFileResponse(id!!)
                            }
                            "Od" -> {
                                // The event text uses the book's od_capa_code rather than the
                                // broadcast id, so livro must already be loaded when an Od result
                                // arrives.
                                if (user != null) MyApplication.trackEvent(
                                    user!!.escola,
                                    "Android|${livro!!.od_capa_code}|Download|Success",
                                    user!!.idd
                                )
                                // Saves the book as downloaded and switches the header to the
                                // completed icon.
                                checkFileOdResponse(id!!)
                            }
                        }
                    }
                } else {
                    type?.also {
                        when (type) {
                            "Cap" -> {
                                // Logged the same way as a success, but with "Connection Error" in
                                // the event text.
                                if (user != null) MyApplication.trackEvent(
                                    user!!.escola,
                                    "Android|$id|Download|Connection Error",
                                    user!!.idd
                                )
                                // The failed chapter has left the queue: a tap downloads it again
                                contentsList.filter { it.contentCode == id }.forEach { it.onQueue = false }
                            }
                            "Od" -> {
                                // Only tracking happens here; the header reset for this case
                                // follows after the when block.
                                if (user != null) MyApplication.trackEvent(
                                    user!!.escola,
                                    "Android|${livro!!.od_capa_code}|Download|Connection Error",
                                    user!!.idd
                                )
                            }
                        }
                    }
                    // On failure of either type, the chapter row with this id is redrawn from
                    // current state; the header returns to the download or online icon when the
                    // book's own object failed.
                    updateDownloadIcons(id!!)
                    // showDownloadIcon picks the download or online icon from user.isOnline and
                    // clears any dimming.
                    if (type == "Od" && MyApplication.activity != null) {
                        showDownloadIcon(MyApplication.activity!!)
                    }
                }
            } else if (intent.extras != null && intent.extras!!["percent"] != null) {
                // A progress tick carries the id, the percent and the type, with no success extra.
                val id = intent.getStringExtra("id")
                val progress = intent.getIntExtra("percent", 0)
                val type = intent.getStringExtra("type")

                // A tick with no type is dropped, and actProgress keeps its earlier value.
                type?.let {
                    checkProgressResponse(id!!, progress, type)
                }
            }
        }
    }

    /**
     * The order matters: the ids come from the activity before the records are loaded, and the
     * records are loaded before the header and the list are drawn, since both read livro and
     * idDiscipline.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Phones are locked to portrait and other screens to landscape, as judged by ScreenUtils.
        if (ScreenUtils().isPhone(resources)) {
            MyApplication.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            MyApplication.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        MyApplication.screenEvent("Android - Tela Unidades")
        if (MyApplication.activity != null) {
            // Shows the header card that holds the cover, the titles and the download icons set by
            // the show methods below.
            MyApplication.activity!!.findViewById<CardView>(R.id.constraintLayout)?.visibility =
                View.VISIBLE
        }

        // The adapter starts with an empty list; populateList, called below, fills it through
        // updateList.
        val view = inflater.inflate(R.layout.fragment_unit_chapter, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.unit_chapter_rv)
        val llm = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        val contentsItems: MutableList<ContentItem> = mutableListOf()
        adapter = UnitsAdapter(contentsItems, activity as Activity)

        recyclerView.layoutManager = llm
        recyclerView.adapter = adapter

        if (MyApplication.activity != null) {
            // The mode switch and its label are hidden on this screen.
            MyApplication.activity!!.findViewById<Switch>(R.id.mode_switch)?.visibility = View.GONE
        }
        if (MyApplication.activity != null) {
            MyApplication.activity!!.findViewById<TextView>(R.id.txt_switch)?.visibility = View.GONE
        }

        if (MyApplication.activity != null) {
            // Without an activity, pathBook and idBook keep their earlier values, which are "" and
            // 0 on first use.
            pathBook = MyApplication.activity!!.pathBook
            idBook = MyApplication.activity!!.idBook
        }

        if (MyApplication.activity != null) {
            // equals on a nullable String with ignoreCase false needs an exact match, so any other
            // segment, "Infantil" included, leaves idDiscipline unchanged.
            if (MyApplication.activity?.userSegment.equals("Fundamental", ignoreCase = false))
                idDiscipline = MyApplication.activity!!.idDisciplines
            else if (MyApplication.activity?.userSegment.equals("Medio", ignoreCase = false))
                idDiscipline = MyApplication.activity!!.idDisciplines
        }

        // Each lookup may return null; the code that follows checks livro, disciplina and user
        // before reading them.
        user = Usuario.get()
        livro = Livros.get(idBook)
        disciplina = Disciplinas.getDisciplina(idDiscipline)

        // Edit mode is off each time the view is created, before the header and the list are drawn.
        canEdit = false
        showEditIcon()
        populateProfileContainer()
        populateList()
        // Runs last so the survey traits use the records loaded above.
        getSatismeterInstance()
        return view
    }

    /**
     * The user and book are reloaded so that changes saved elsewhere reach the header logic, but
     * the list is not rebuilt here.
     */
    override fun onResume() {
        super.onResume()
        user = Usuario.get()
        livro = Livros.get(idBook)

        // Refreshes the stored base URL from the server configuration.
        getBaseUrl()

        if (MyApplication.activity != null) {
            // The receiver is registered only while the fragment is resumed; onPause unregisters
            // it, so broadcasts sent in between are missed.
            LocalBroadcastManager.getInstance(MyApplication.activity!!).registerReceiver(
                bReceiver, IntentFilter("br.com.torvitix.livrodigital.message")
            )
        }

        MyApplication.activity?.let {
            // The header's main button toggles edit mode through callEdit.
            it.findViewById<Button>(R.id.main_button)?.setOnClickListener {
                callEdit()
            }
        }

        MyApplication.activity?.let {
            // These steps hide the update button and make the main button not clickable;
            // checkEditButton shows and enables them again as soon as the adapter binds a row.
            it.findViewById<ConstraintLayout>(R.id.switch_constraint)?.visibility = View.GONE
        }

        MyApplication.activity?.let {
            it.findViewById<ImageButton>(R.id.updateBtn)?.visibility = View.GONE
        }

        MyApplication.activity?.let {
            it.findViewById<Button>(R.id.main_button)?.isClickable = false
        }
    }

    /**
     * Called from onBindViewHolder for every row bound, so once the list shows at least one row
     * the header's updateBtn is visible and main_button takes clicks again after onResume disabled
     * it.
     */
    internal fun checkEditButton() {
        if (user?.isOnline == 2) {
            MyApplication.activity?.let {
                it.findViewById<ImageButton>(R.id.updateBtn)?.visibility = View.VISIBLE
            }
        } else MyApplication.activity?.let {
            it.findViewById<ImageButton>(R.id.updateBtn)?.visibility = View.VISIBLE
        }

        MyApplication.activity?.let {
            it.findViewById<Button>(R.id.main_button)?.isClickable = true
        }
    }

    /**
     * Identifies the user to SatisMeter only when all of these hold: a user with conteudo 1, a
     * loaded book and discipline, a segment other than "Infantil", and a saved showSurvey flag
     * that is true. Each trait value goes through Global.normalizeString first.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getSatismeterInstance() {
        val writeKey = Global.loadValue(MyApplication.activity, "writeKey")
        val shouldShow = Global.loadShow(MyApplication.activity, "showSurvey")

        if (user != null) {
            if (user!!.conteudo == 1 && livro != null && disciplina != null) {
                // The !! needs an activity with a non-null userSegment; if either is null, the
                // call throws here.
                val isInfantil = MyApplication.activity?.userSegment?.equals("Infantil")!!

                if (!isInfantil && shouldShow) {
                    val traits = HashMap<String, String>()
                    traits["nome"] = Global.normalizeString(user!!.nome)
                    traits["escola"] = Global.normalizeString(user!!.escola)
                    traits["perfil"] = Global.normalizeString(user!!.tipo)
                    traits["anos_acesso"] = Global.normalizeString(user!!.anoAcesso)
                    traits["livro"] = Global.normalizeString(livro!!.nome)
                    traits["segmento"] = Global.normalizeString(livro!!.nome_segmento)
                    traits["serie"] = Global.normalizeString(livro!!.nome_serie)
                    traits["disciplina"] = Global.normalizeString(disciplina!!.nome)

                    // Uses the stored writeKey and the user's idd as the identity, with the traits
                    // map built above.
                    SatisMeter.identify(
                        MyApplication.activity,
                        writeKey,
                        user!!.idd,
                        traits
                    )
                }
            }
        }
    }

    /**
     * Stores the percent, then redraws the header for an Od tick when an activity and a book are
     * present. Any other tick, including an Od tick with no book loaded, goes to
     * updateDownloadIcons, which redraws only a chapter row whose code equals id.
     */
    private fun checkProgressResponse(
        id: String,
        progress: Int?,
        type: String
    ) {
        // The value comes from getIntExtra, so it is never null here; a missing extra gives 0.
        actProgress = progress!!

        if (MyApplication.activity != null && livro != null && type == "Od") {
            showProgreessIcon(
                MyApplication.activity!!
            )
        } else updateDownloadIcons(id)
    }

    /**
     * Only chapter items (contentType 2) are matched. The redraw goes through onBindViewHolder,
     * which reads DownloadManager's current state and the item's flags. For example, if rows 3 and
     * 7 both carry the code, only row 7 is redrawn.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun updateDownloadIcons(id: String) {
        // Last chapter matching the code, or -1
        var index = -1

        contentsList.forEachIndexed { i, it ->
            if (it.contentCode == id && it.contentType == 2) {
                index = i
            }
        }

        if (index != -1) adapter?.notifyItemChanged(index)
    }

    /**
     * Marks every chapter item with this code as downloaded, out of the queue and not needing an
     * update, then redraws the last one that matched. mapIndexed is used only for its side effects
     * and its result is discarded. With no match, index stays 0 and row 0, a unit header, is
     * redrawn.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun checkFileResponse(id: String) {
        var index = 0

        contentsList.mapIndexed { i, it ->
            if (it.contentCode == id && it.contentType == 2) {
                index = i
                it.downloaded = true
                it.onQueue = false
                it.toUpdate = false
            }
        }

        adapter?.notifyItemChanged(index)
    }

    /**
     * Runs for an Od success; the broadcast id is the book's code.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun checkFileOdResponse(id: String) {
        if (MyApplication.activity != null) {

            // The icon changes before the book is reloaded by code and saved with downloaded = 1
            // and no update pending.
            // With no activity neither step runs, so the flag is not stored.
            showCompletedIcon(MyApplication.activity!!)

            // livro is replaced by the record found by code; if none exists it becomes null, the
            // three lines below do nothing, and later header logic that checks livro is skipped.
            livro = Livros.getByCode(id)
            livro?.downloaded = 1
            livro?.to_update = 0
            livro?.save()
        }
    }

    /**
     * The order of steps: flip the mode, redraw every row so the row choosers see the new canEdit,
     * then redraw the header icons, and finally set the edit or cancel image on updateBtn.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    internal fun callEdit() {
        canEdit = !canEdit
        adapter?.notifyDataSetChanged()

        livro?.let {
            // Books with an empty od_capa have no book-level download. Their header icons are left
            // alone and control falls through to the edit or cancel icon below.
            if (livro!!.od_capa != "") {
                // Entering edit mode: the header shows the state that a delete action would act
                // on.
                if (canEdit) {
                    // The cancel image is set here because the return below skips the shared step
                    // at the end.
                    MyApplication.activity?.let {
                        it.findViewById<ImageButton>(R.id.updateBtn)?.setImageResource(R.drawable.icon_cancel)
                    }

                    if (MyApplication.activity != null) {
                        // Drawn first so a book that is idle and not downloaded shows the dimmed
                        // download button. The chain below overwrites it only with the online
                        // icon, since each show call sets the visibility of every icon.
                        if (livro!!.downloaded == 0 && DownloadManager.downloadId != livro!!.od_capa_code && !DownloadManager.isOnQueue(
                                livro!!.od_capa_code
                            )
                        ) showNotDeleteIcon(MyApplication.activity!!)
                    }

                    // The first match wins: online icon for a user with isOnline 2 whose book is
                    // idle and not downloaded, then progress if this book is downloading, then
                    // delete if it is downloaded, then the start icon if it is queued. For
                    // example, a user with isOnline 1 and an idle book that is not downloaded
                    // matches none of these branches.
                    if (user?.isOnline == 2 && MyApplication.activity != null && livro!!.downloaded == 0 && DownloadManager.downloadId != livro!!.od_capa_code && !DownloadManager.isOnQueue(
                            livro!!.od_capa_code
                        )
                    ) {
                        showOnlineIcon(MyApplication.activity!!)
                    } else if (MyApplication.activity != null && DownloadManager.downloadId == livro!!.od_capa_code) {
                        showProgreessIcon(MyApplication.activity!!)
                    } else if (MyApplication.activity != null && livro!!.downloaded == 1) {
                        showDeleteIcon(
                            MyApplication.activity!!
                        )
                    } else if (MyApplication.activity != null && DownloadManager.isOnQueue(livro!!.od_capa_code)) {
                        showProgreessIconStart(
                            MyApplication.activity!!
                        )
                    }
                    // Edit mode keeps the cancel icon
                    return
                } else {
                    // Leaving edit mode: download or online icon for an idle book, progress while
                    // it downloads, update or completed once it is downloaded, and the start icon
                    // otherwise. Here the queue test asks DownloadManager, while populateList
                    // reads livro.onQueue.
                    if (MyApplication.activity != null && livro!!.downloaded == 0 && DownloadManager.downloadId != livro!!.od_capa_code && !DownloadManager.isOnQueue(
                            livro!!.od_capa_code
                        )
                    ) showDownloadIcon(
                        MyApplication.activity!!
                    )
                    else if (MyApplication.activity != null && DownloadManager.downloadId == livro!!.od_capa_code) showProgreessIcon(
                        MyApplication.activity!!
                    )
                    else if (livro!!.downloaded == 1) {
                        if (MyApplication.activity != null && livro!!.to_update == 1) showUpdateIcon(
                            MyApplication.activity!!
                        )
                        else if (MyApplication.activity != null) showCompletedIcon(
                            MyApplication.activity!!
                        )
                    } else if (MyApplication.activity != null) showProgreessIconStart(
                        MyApplication.activity!!
                    )
                }

            }
        }

        MyApplication.activity?.let {
            // Reached when no book is loaded, when the book has an empty od_capa, or when edit
            // mode has just been turned off.
            it.findViewById<ImageButton>(R.id.updateBtn)?.setImageResource(if (canEdit) R.drawable.icon_cancel else R.drawable.icon_edit)
        }
    }

    /**
     * Pairs with the registration in onResume; broadcasts sent while paused are lost, and row
     * state is rebuilt only when populateList runs again.
     */
    override fun onPause() {
        super.onPause()
        if (MyApplication.activity != null) LocalBroadcastManager.getInstance(MyApplication.activity!!)
            .unregisterReceiver(bReceiver)
    }

    /**
     * Puts updateBtn in its visible, not-editing form; onCreateView calls it right after resetting
     * canEdit.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showEditIcon() {
        MyApplication.activity?.let {
            it.findViewById<ImageButton>(R.id.updateBtn)?.visibility =
                View.VISIBLE
        }

        MyApplication.activity?.let {
            it.findViewById<ImageButton>(R.id.updateBtn)?.setImageResource(R.drawable.icon_edit)
        }
    }

    /**
     * Dismisses any dialog opened by showProgressDialog, sets the header from the book record,
     * then rebuilds contentsList from the database and hands it to the adapter. Everything from
     * the unit queries onward runs even when no book is loaded.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    internal fun populateList() {
        MyApplication.activity?.progressDialog?.dismiss()

        if (livro != null) {
            // An empty od_capa means the book has no download of its own; the button and ring are
            // made transparent with alpha 0 rather than removed from the layout.
            if (livro!!.od_capa == "") {
                MyApplication.activity?.let {
                    it.findViewById<ImageView>(R.id.download_btn)?.alpha = 0.0F
                }

                MyApplication.activity?.let {
                    it.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha = 0.0F
                }
            } else {
                MyApplication.activity?.let {
                    it.findViewById<ImageView>(R.id.download_btn)?.alpha = 1.0F
                }

                MyApplication.activity?.let {
                    it.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha = 1.0F
                }

                // An empty record means no recorded book-level download, so to_update keeps its
                // stored value. Otherwise, as for a chapter, the book counts as downloaded,
                // to_update becomes 1 exactly when the recorded version differs from
                // od_capa_version, and the book is saved.
                val lastVersion = DownloadConteudo.getById(livro!!.idd, "Od")
                if (lastVersion != "") {
                    livro!!.downloaded = 1
                    if (lastVersion == livro!!.od_capa_version) {
                        livro!!.to_update = 0
                    } else {
                        livro!!.to_update = 1
                    }
                    livro!!.save()
                }
            }

            // canEdit is false when onCreateView calls this method, so this branch runs only for
            // callers that use it while in edit mode.
            if (canEdit) {
                // The dimmed download button is drawn first; if the chain below finds no match it
                // stays, as in callEdit.
                if (MyApplication.activity != null) if (livro!!.downloaded == 0 && DownloadManager.downloadId != livro!!.od_capa_code && livro!!.onQueue == 0)
                    showNotDeleteIcon(
                        MyApplication.activity!!
                    )

                // Same order as the edit-mode chain in callEdit, but the queue test here reads the
                // stored livro.onQueue instead of asking DownloadManager.
                if (user?.isOnline == 2 && MyApplication.activity != null &&
                    livro!!.downloaded == 0 && DownloadManager.downloadId != livro!!.od_capa_code
                    && livro!!.onQueue == 0
                ) {
                    showOnlineIcon(MyApplication.activity!!)
                } else if (MyApplication.activity != null && DownloadManager.downloadId == livro!!.od_capa_code) showProgreessIcon(
                    MyApplication.activity!!
                )
                else if (MyApplication.activity != null && livro!!.downloaded == 1) showDeleteIcon(
                    MyApplication.activity!!
                )
                else if (MyApplication.activity != null && livro!!.onQueue == 1) showProgreessIconStart(
                    MyApplication.activity!!
                )
            } else {
                // Same order as the non-edit chain in callEdit, again using livro.onQueue for the
                // idle test.
                if (MyApplication.activity != null && livro!!.downloaded == 0 && DownloadManager.downloadId != livro!!.od_capa_code && livro!!.onQueue == 0 )
                    showDownloadIcon(
                        MyApplication.activity!!
                    )
                else if (MyApplication.activity != null && DownloadManager.downloadId == livro!!.od_capa_code) showProgreessIcon(
                    MyApplication.activity!!
                )
                else if (livro!!.downloaded == 1) {
                    if (MyApplication.activity != null && livro!!.to_update == 1) showUpdateIcon(
                        MyApplication.activity!!
                    )
                    else if (MyApplication.activity != null) showCompletedIcon(
                        MyApplication.activity!!
                    )
                } else if (MyApplication.activity != null) showProgreessIconStart(
                    MyApplication.activity!!
                )

                // For a book with no own object every header icon and main_content_button are
                // hidden; hideDownloadIcon uses non-null findViewById, so these views must exist
                // in the activity. This step does not run in edit mode.
                if (MyApplication.activity != null && livro!!.od_capa == "") hideDownloadIcon(
                    MyApplication.activity!!
                )
                else {
                    // main_content_button is shown and, like main_button, toggles edit mode
                    // through callEdit.
                    MyApplication.activity?.let {
                        it.findViewById<Button>(R.id.main_content_button)?.visibility =
                            View.VISIBLE
                    }
                    MyApplication.activity?.let {
                        it.findViewById<Button>(R.id.main_content_button)?.setOnClickListener {
                            callEdit()
                        }
                    }
                }
            }
        }

        // A new list object each time; the one the adapter held before is left unchanged, and
        // updateList swaps in this one.
        contentsList = mutableListOf<ContentItem>()
        val units: List<Unidades>?

        units = if (MyApplication.activity?.userSegment.equals("Infantil", ignoreCase = false)) {
            Unidades.getAllUnits(idBook)
        } else {
            Unidades.getAllPath(idDiscipline, idBook)
        }

        if (units != null) {
            for (unit in units) {

                // Unit item: title, code, idd and book id, with empty path, version and download
                // id, all three flags false, and type 1 so the adapter uses the unit layout.
                contentsList.add(
                    ContentItem(
                        unit.nome,
                        unit.code,
                        unit.idd,
                        idBook,
                        "",
                        "",
                        "",
                        false,
                        false,
                        false,
                        1
                    )
                )

                // Each unit's chapters follow it straight after in the list, so their positions
                // come right after the unit's row.
                val chapters = Capitulos.getAllPath(unit.idd, idBook)
                var isNotUpdated: Boolean
                var isOutdated: Boolean
                var downloadId = ""

                if (chapters != null) {
                    for (chapter in chapters) {
                        isNotUpdated = false
                        isOutdated = false
                        // The version recorded when this chapter was last downloaded, if any.
                        val version = DownloadConteudo.getById(chapter.idd, "Cap")

                        // Any recorded version counts as downloaded. A record equal to versionCap
                        // sets isNotUpdated, a different one sets isOutdated, and both branches
                        // below build an item with downloaded true; the outdated one also has
                        // toUpdate true. A null or empty record leaves both flags false.
                        if (version != null && version.isNotEmpty()) {
                            if (chapter.versionCap != version) {
                                isOutdated = true
                            } else {
                                isNotUpdated = true
                            }
                        }

                        // Every "Livros/" is removed from packageCap, then each slash becomes an
                        // underscore and the version and .zip are added. Example: packageCap
                        // "Livros/A/B" with versionCap "3" gives path "A/B" and downloadId
                        // "A_B_v3.zip".
                        val path = chapter.packageCap.replace("Livros/", "")
                        downloadId = path.replace("/".toRegex(), "_") + "_v" + chapter.versionCap + ".zip"

                        // when(true) runs the first branch whose condition is true; at most one of
                        // the two flags is ever set.
                        when (true) {
                            // Downloaded at the current version: downloaded true and toUpdate
                            // false. onQueue is read from DownloadManager when the list is built.
                            isNotUpdated -> contentsList.add(
                                ContentItem(
                                    chapter.nome,
                                    chapter.code,
                                    chapter.idd,
                                    idBook,
                                    path,
                                    chapter.versionCap,
                                    downloadId,
                                    true,
                                    DownloadManager.isOnQueue(chapter.code),
                                    false,
                                    2
                                )
                            )
                            // Downloaded at a different version: downloaded true and toUpdate
                            // true, so outside edit mode the row shows the update icon.
                            isOutdated -> contentsList.add(
                                ContentItem(
                                    chapter.nome,
                                    chapter.code,
                                    chapter.idd,
                                    idBook,
                                    path,
                                    chapter.versionCap,
                                    downloadId,
                                    true,
                                    DownloadManager.isOnQueue(chapter.code),
                                    true,
                                    2
                                )
                            )
                            else -> contentsList.add(
                                ContentItem(
                                    chapter.nome,
                                    chapter.code,
                                    chapter.idd,
                                    idBook,
                                    path,
                                    chapter.versionCap,
                                    downloadId,
                                    false,
                                    DownloadManager.isOnQueue(chapter.code),
                                    false,
                                    2
                                )
                            )
                        }
                    }
                }
            }
        }

        // Hands the new list to the adapter, which redraws every row.
        adapter?.updateList(contentsList)
    }

    /**
     * Opens a new indeterminate dialog that cannot be cancelled and stores it on the activity;
     * populateList dismisses it. Nothing happens when the activity is missing or finishing.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    internal fun showProgressDialog() {
        if (MyApplication.activity != null && !MyApplication.activity!!.isFinishing) {
            MyApplication.activity?.progressDialog = ProgressDialog(MyApplication.activity)
            MyApplication.activity?.progressDialog?.setTitle("Atenção")
            MyApplication.activity?.progressDialog?.setMessage("Carregando o conteúdo. Por favor aguarde...")
            MyApplication.activity?.progressDialog?.isIndeterminate = true
            MyApplication.activity?.progressDialog?.setCancelable(false)
            MyApplication.activity?.progressDialog?.show()
        }
    }

    /**
     * Hides main_content_button and six of the header icons; online_btn is not among them. Each
     * view is looked up without ?., so each must be present.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun hideDownloadIcon(activity: MainActivity) {
        activity.findViewById<Button>(R.id.main_content_button).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.update_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility =
            View.GONE
        activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility =
            View.GONE
    }

    /**
     * isOnline 1 shows the download button; any other value, and a null user, shows the online
     * button instead. Every alpha is set back to 1, which clears dimming left by edit mode.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    internal fun showDownloadIcon(activity: MainActivity) {
        if (user != null && user!!.isOnline == 1 ) {
            activity.findViewById<ImageView>(R.id.download_btn).visibility =
                View.VISIBLE
            activity.findViewById<ImageView>(R.id.update_btn).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.download_stop_btn).visibility =
                View.GONE
            activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.download_complete_btn).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.delete_btn).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.online_btn).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.download_btn).alpha =
                1.0F
            activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha =
                1.0F
            activity.findViewById<ImageView>(R.id.download_stop_btn)?.alpha =
                1.0F
            activity.findViewById<ImageView>(R.id.online_btn)?.alpha =
                1.0F
        } else {
            activity.findViewById<ImageView>(R.id.download_btn).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.update_btn).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.download_stop_btn).visibility =
                View.GONE
            activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.download_complete_btn).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.delete_btn).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.online_btn).visibility =
                View.VISIBLE
            activity.findViewById<ImageView>(R.id.download_btn).alpha =
                1.0F
            activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha =
                1.0F
            activity.findViewById<ImageView>(R.id.download_stop_btn)?.alpha =
                1.0F
            activity.findViewById<ImageView>(R.id.online_btn)?.alpha =
                1.0F
        }
    }

    /**
     * Only visibility is set; the alphas keep whatever earlier calls left on them.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showUpdateIcon(activity: MainActivity) {
        activity.findViewById<ImageView>(R.id.download_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.update_btn).visibility =
            View.VISIBLE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility =
            View.GONE
        activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility =
            View.GONE
    }

    /**
     * Same views as showProgreessIcon except that the ring's progress value is left unchanged,
     * which fits a download that is queued but not yet running. In edit mode three views are
     * dimmed to 0.4.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    internal fun showProgreessIconStart(activity: MainActivity) {
        activity.findViewById<ImageView>(R.id.download_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.update_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility =
            View.VISIBLE
        activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility =
            View.VISIBLE
        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.online_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_btn).alpha =
            1.0F
        activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha =
            1.0F
        activity.findViewById<ImageView>(R.id.download_stop_btn)?.alpha =
            1.0F

        if (canEdit) {

            activity.findViewById<ImageView>(R.id.download_btn)?.alpha =
                0.4F
            activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha =
                0.4F
            activity.findViewById<ImageView>(R.id.download_stop_btn)?.alpha =
                0.4F
        }

    }

    /**
     * Shows the stop button and the ring filled to actProgress; for example, after a tick of 40
     * the ring reads 40. In edit mode three views are dimmed to 0.4.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showProgreessIcon(activity: MainActivity) {
        activity.findViewById<ImageView>(R.id.download_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.update_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility =
            View.VISIBLE
        activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility =
            View.VISIBLE
        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.online_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_btn).alpha =
            1.0F
        activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha =
            1.0F
        activity.findViewById<ImageView>(R.id.download_stop_btn)?.alpha =
            1.0F

        activity.findViewById<CircularProgressBar>(R.id.progress_bar).progress =
            actProgress

        if (canEdit) {
            activity.findViewById<ImageView>(R.id.download_btn)?.alpha =
                0.4F
            activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha =
                0.4F
            activity.findViewById<ImageView>(R.id.download_stop_btn)?.alpha =
                0.4F
        }
    }

    /**
     * Final state after a successful Od download or for a downloaded book with no pending update.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showCompletedIcon(activity: MainActivity) {
        activity.findViewById<ImageView>(R.id.download_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.update_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility =
            View.GONE
        activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility =
            View.VISIBLE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.online_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_btn).alpha =
            1.0F
        activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha =
            1.0F
        activity.findViewById<ImageView>(R.id.download_stop_btn)?.alpha =
            1.0F
    }

    /**
     * Used in edit mode for a downloaded book: only delete_btn is shown, at full alpha.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showDeleteIcon(activity: MainActivity) {
        activity.findViewById<ImageView>(R.id.download_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.update_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility =
            View.GONE
        activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility =
            View.VISIBLE
        activity.findViewById<ImageView>(R.id.online_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_btn)?.alpha =
            1.0F
        activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha =
            1.0F
        activity.findViewById<ImageView>(R.id.download_stop_btn)?.alpha =
            1.0F
    }

    /**
     * Used in edit mode when there is nothing to delete: the download button shows but is dimmed
     * to 0.4.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showNotDeleteIcon(activity: MainActivity) {
        activity.findViewById<ImageView>(R.id.download_btn).visibility =
            View.VISIBLE
        activity.findViewById<ImageView>(R.id.update_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility =
            View.GONE
        activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.online_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_btn).alpha =
            0.4F
        activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha =
            0.4F
        activity.findViewById<ImageView>(R.id.download_stop_btn)?.alpha =
            0.4F
    }

    /**
     * Edit-mode counterpart of the online icon for a user with isOnline 2, with the other views
     * dimmed to 0.4.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showOnlineIcon(activity: MainActivity) {
        activity.findViewById<ImageView>(R.id.download_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.update_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility =
            View.GONE
        activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility =
            View.GONE
        activity.findViewById<ImageView>(R.id.online_btn).visibility =
            View.VISIBLE
        activity.findViewById<ImageView>(R.id.download_btn)?.alpha =
            0.4F
        activity.findViewById<CircularProgressBar>(R.id.progress_bar)?.alpha =
            0.4F
        activity.findViewById<ImageView>(R.id.download_stop_btn)?.alpha =
            0.4F
    }

    /**
     * Fills the header from the book record: the cover and its click action, a subtitle built from
     * segment and series, the book name, and the discipline name from the activity. Nothing runs
     * when no book is loaded.
     */
    private fun populateProfileContainer() {
        if (livro != null) {
            MyApplication.activity?.let {
                it.findViewById<ShadowLayout>(R.id.main_cover)?.visibility =
                    View.VISIBLE
                // Only a book with its own object (od_capa) answers a tap on the cover.
                it.findViewById<ShadowLayout>(R.id.main_cover)?.setOnClickListener(if (livro!!.od_capa != "") PopulateListClickListener(this) else null)
            }
            // Loads pathBook into img_cover with a fade-in, using no placeholder or error image.
            Ion.with(MyApplication.activity?.findViewById<ImageView>(R.id.img_cover))
                .placeholder(null).error(null)
                .animateLoad(null).animateIn(R.anim.fade_in)
                .load(pathBook)

            // The order of branches matters because the checks use contains. "Fundamental II" also
            // contains "Fundamental I", so it is tested first; a segment "Fundamental II" gives
            // "E.F. - Anos Finais - " followed by the series.
            when (true) {
                livro!!.nome_segmento.contains("Fundamental II") -> {
                    MyApplication.activity?.let {
                        it.findViewById<TextView>(R.id.main_username)?.text =
                            "E.F. - Anos Finais - " + livro!!.nome_serie
                    }
                }
                livro!!.nome_segmento.contains("Fundamental I") -> {
                    MyApplication.activity?.let {
                        it.findViewById<TextView>(R.id.main_username)?.text =
                            "E.F. - Anos Iniciais - " + livro!!.nome_serie
                    }
                }

                // The series checks apply only when the segment matched neither Fundamental
                // branch.
                livro!!.nome_serie.contains("3ª série") -> {
                    MyApplication.activity?.let {
                        it.findViewById<TextView>(R.id.main_username)?.text =
                            "Aprova+"
                    }
                }

                livro!!.nome_serie.contains("Semiextensivo") -> {
                    MyApplication.activity?.let {
                        it.findViewById<TextView>(R.id.main_username)?.text =
                            "Semiextensivo"
                    }
                }

                else -> {
                    MyApplication.activity?.let {
                        it.findViewById<TextView>(R.id.main_username)?.text =
                            livro!!.nome_segmento + " - " + livro!!.nome_serie
                    }
                }
            }
            // main_serie shows the book's name, and main_school below shows the discipline name.
            MyApplication.activity?.let {
                it.findViewById<TextView>(R.id.main_serie)?.text =
                    livro!!.nome
            }
            MyApplication.activity?.let {
                it.findViewById<TextView>(R.id.main_school)?.typeface =
                    Global.getFont(activity, "regular")
            }
            MyApplication.activity?.let { mainActivity ->
                mainActivity.findViewById<TextView>(R.id.main_school)?.text =
                    MyApplication.activity?.disciplineName
            }
        }
    }

    /**
     * True when the connectivity service reports an active network. It needs
     * MyApplication.activity to be non-null, or the !! throws.
     */
    fun isNetworkConnected(): Boolean {
        val cm =
            MyApplication.activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null
    }

    /**
     * Rest.getConfig hands its result to the lambda. Only a ChecksumResponse is used, and the
     * user's baseUrl is saved only when it is missing or differs from the response url. With no
     * user loaded, nothing is stored.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getBaseUrl() {
        Rest.getConfig { any ->
            if (any is ChecksumResponse) {
                if (user?.baseUrl == null || user?.baseUrl != any.url) {
                    user?.baseUrl = any.url
                    user?.save()
                }
            }
        }
    }

    /**
     * Row views use the same ids as the header icons, so the adapter's show methods set the same
     * seven icons on each row that the fragment's methods set in the header.
     */
    inner class ChapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleChapter: TextView = itemView.findViewById(R.id.title_chapter)
        val button: Button = itemView.findViewById(R.id.itemView_btn)

        var downloadIcon: ImageView = itemView.findViewById(R.id.download_btn)
        var updateIcon: ImageView = itemView.findViewById(R.id.update_btn)
        var stopIcon: ImageView = itemView.findViewById(R.id.download_stop_btn)
        var completedIcon: ImageView = itemView.findViewById(R.id.download_complete_btn)
        var deleteIcon: ImageView = itemView.findViewById(R.id.delete_btn)
        var onlineIcon: ImageView = itemView.findViewById(R.id.online_btn)
        var progressBar: CircularProgressBar = itemView.findViewById(R.id.progress_bar)
    }

    /**
     * Holder for a unit row, which has only a title.
     */
    inner class UnitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleSegment: TextView = itemView.findViewById(R.id.title_segment)
    }

    /**
     * Its contentsList property shadows the fragment's, so inside the adapter the name means the
     * list last passed to updateList. context is used only to inflate layouts.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    inner class UnitsAdapter(
        var contentsList: List<ContentItem>,
        val context: Activity
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Gives access to the fragment that owns this adapter.
         */
        val fragment get() = this@UnitChapterFragment

        /**
         * viewType 1 inflates the unit layout; any other value inflates the chapter layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return if (viewType == 1) {
                val itemLayoutView = LayoutInflater.from(context)
                    .inflate(R.layout.item_units_cell, parent, false)
                UnitViewHolder(itemLayoutView)
            } else {
                val itemLayoutView = LayoutInflater.from(context)
                    .inflate(R.layout.item_chapters_cell, parent, false)
                ChapterViewHolder(itemLayoutView)
            }
        }

        override fun getItemCount() = contentsList.size

        /**
         * Calls checkEditButton on every bind, which turns the header controls on again. Unit rows
         * get a title only; chapter rows also get their icons and a click listener.
         */
        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {

            checkEditButton()

            when (getItemViewType(position)) {
                1 -> {
                    val unitHolder = holder as UnitViewHolder
                    // The prefix is added, newlines are removed and dots become dashes; for
                    // example, title "1.2\nX" shows "Unidade 1-2X". For the "Medio" segment the
                    // prefix is dropped.
                    var title = "Unidade " + contentsList[position].title
                    title = title.replace("\n", "")
                        .replace(".", "-")

                    if (MyApplication.activity?.userSegment.equals("Medio", ignoreCase = false)) {
                        title = "${contentsList[position].title}"
                            .replace("\n", "")
                            .replace(".", "-")
                    }

                    unitHolder.titleSegment.typeface = Global.getFont(activity, "bold")
                    unitHolder.titleSegment.text = title
                }

                2 -> {
                    val chapterHolder = holder as ChapterViewHolder
                    // Same rules as the unit title, with "Capítulo " as the prefix.
                    var title = "Capítulo " + contentsList[position].title
                    title = title.replace("\n", "")
                        .replace(".", "-")

                    if (MyApplication.activity?.userSegment.equals("Medio", ignoreCase = false))
                        title = "${contentsList[position].title}"
                            .replace("\n", "")
                            .replace(".", "-")

                    chapterHolder.titleChapter.typeface = Global.getFont(
                        activity, "bold"
                    )
                    chapterHolder.titleChapter.text = title
                    chapterHolder.button.isClickable = true
                    // The same choices as the header in callEdit, applied to this item's
                    // downloaded flag and to DownloadManager's current id and queue.
                    if (canEdit) {
                        // The dimmed download icon is the fallback when the chain below matches
                        // nothing, for example for a user with isOnline 1 and an idle chapter that
                        // is not downloaded.
                        if (!contentsList[position].downloaded && contentsList[position].contentCode != DownloadManager.downloadId && !DownloadManager.isOnQueue(
                                contentsList[position].contentCode
                            )
                        ) showNotDeleteIcon(chapterHolder)

                        if (user != null && user!!.isOnline == 2 && !contentsList[position].downloaded && contentsList[position].contentCode != DownloadManager.downloadId && !DownloadManager.isOnQueue(
                                contentsList[position].contentCode
                            )
                        ) {
                            showOnlineIcon(chapterHolder)
                        } else if (contentsList[position].contentCode == DownloadManager.downloadId)
                            showProgreessIcon(chapterHolder)
                        else if (contentsList[position].downloaded) {
                            showDeleteIcon(chapterHolder)
                        } else if (DownloadManager.isOnQueue(contentsList[position].contentCode)) showProgreessIconStart(chapterHolder)
                    } else {
                        // The final else covers a chapter that is queued but not yet downloading.
                        if (!contentsList[position].downloaded && contentsList[position].contentCode != DownloadManager.downloadId && !DownloadManager.isOnQueue(
                                contentsList[position].contentCode
                            )
                        ) showDownloadIcon(chapterHolder)
                        else if (contentsList[position].contentCode == DownloadManager.downloadId)
                            showProgreessIcon(chapterHolder)
                        else if (contentsList[position].downloaded) {
                            if (contentsList[position].toUpdate)
                                showUpdateIcon(chapterHolder)
                            else
                                showCompletedIcon(chapterHolder)
                        } else showProgreessIconStart(
                            chapterHolder
                        )
                    }

                    // A new listener is made on each bind and holds this adapter, the bound
                    // position and the holder.
                    chapterHolder.button.setOnClickListener(
                        ChapterClickListener(
                            this, position, chapterHolder
                        )
                    )
                }
            }
        }

        /**
         * Returns the item's contentType: 1 for a unit, 2 for a chapter.
         */
        override fun getItemViewType(position: Int): Int {
            return contentsList[position].contentType
        }

        /**
         * Replaces the list reference and redraws every row.
         */
        fun updateList(contents: List<ContentItem>) {
            contentsList = contents
            notifyDataSetChanged()
        }

        /**
         * Same rule as the header version: isOnline 1 shows the download icon, any other value or
         * a null user shows the online icon. It also resets the title's alpha to 1.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        internal fun showDownloadIcon(h: ChapterViewHolder) {
            if (user != null && user!!.isOnline == 1) {
                h.downloadIcon.visibility =
                    View.VISIBLE
                h.updateIcon.visibility =
                    View.GONE
                h.stopIcon.visibility =
                    View.GONE
                h.progressBar.visibility =
                    View.GONE
                h.completedIcon.visibility =
                    View.GONE
                h.deleteIcon.visibility =
                    View.GONE
                h.onlineIcon.visibility =
                    View.GONE
                h.titleChapter.alpha =
                    1.0F
                h.downloadIcon.alpha =
                    1.0F
                h.progressBar.alpha =
                    1.0F
                h.stopIcon.alpha =
                    1.0F
            } else {
                h.downloadIcon.visibility =
                    View.GONE
                h.updateIcon.visibility =
                    View.GONE
                h.stopIcon.visibility =
                    View.GONE
                h.progressBar.visibility =
                    View.GONE
                h.completedIcon.visibility =
                    View.GONE
                h.deleteIcon.visibility =
                    View.GONE
                h.onlineIcon.visibility =
                    View.VISIBLE
                h.titleChapter.alpha =
                    1.0F
                h.downloadIcon.alpha =
                    1.0F
                h.progressBar.alpha =
                    1.0F
                h.stopIcon.alpha =
                    1.0F
                h.onlineIcon.alpha =
                    1.0F
            }
        }

        /**
         * Fills the ring to the shared actProgress value and dims the title and three icons in
         * edit mode.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        private fun showProgreessIcon(h: ChapterViewHolder) {
            h.downloadIcon.visibility =
                View.GONE
            h.updateIcon.visibility =
                View.GONE
            h.stopIcon.visibility =
                View.VISIBLE
            h.progressBar.visibility =
                View.VISIBLE
            h.completedIcon.visibility =
                View.GONE
            h.deleteIcon.visibility =
                View.GONE
            h.onlineIcon.visibility =
                View.GONE
            h.titleChapter.alpha =
                1.0F
            h.downloadIcon.alpha =
                1.0F
            h.progressBar.alpha =
                1.0F
            h.stopIcon.alpha =
                1.0F
            h.progressBar.progress =
                actProgress

            if (canEdit) {
                h.titleChapter.alpha =
                    0.4F
                h.downloadIcon.alpha =
                    0.4F
                h.progressBar.alpha =
                    0.4F
                h.stopIcon.alpha =
                    0.4F
            }
        }

        /**
         * Like the method above but leaves the ring's value unchanged, for a queued chapter.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        internal fun showProgreessIconStart(h: ChapterViewHolder) {
            h.downloadIcon.visibility =
                View.GONE
            h.updateIcon.visibility =
                View.GONE
            h.stopIcon.visibility =
                View.VISIBLE
            h.progressBar.visibility =
                View.VISIBLE
            h.completedIcon.visibility =
                View.GONE
            h.deleteIcon.visibility =
                View.GONE
            h.onlineIcon.visibility =
                View.GONE
            h.titleChapter.alpha =
                1.0F
            h.downloadIcon.alpha =
                1.0F
            h.progressBar.alpha =
                1.0F
            h.stopIcon.alpha =
                1.0F

            if (canEdit) {
                h.titleChapter.alpha =
                    0.4F
                h.downloadIcon.alpha =
                    0.4F
                h.progressBar.alpha =
                    0.4F
                h.stopIcon.alpha =
                    0.4F
            }
        }

        /**
         * Completed state with the title and icons at full alpha.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        private fun showCompletedIcon(h: ChapterViewHolder) {
            h.downloadIcon.visibility =
                View.GONE
            h.updateIcon.visibility =
                View.GONE
            h.stopIcon.visibility =
                View.GONE
            h.progressBar.visibility =
                View.GONE
            h.completedIcon.visibility =
                View.VISIBLE
            h.deleteIcon.visibility =
                View.GONE
            h.onlineIcon.visibility =
                View.GONE
            h.titleChapter.alpha =
                1.0F
            h.downloadIcon.alpha =
                1.0F
            h.progressBar.alpha =
                1.0F
            h.stopIcon.alpha =
                1.0F
        }

        /**
         * Only visibility is set; the title and icon alphas keep their previous values.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        private fun showUpdateIcon(h: ChapterViewHolder) {
            h.downloadIcon.visibility =
                View.GONE
            h.updateIcon.visibility =
                View.VISIBLE
            h.stopIcon.visibility =
                View.GONE
            h.progressBar.visibility =
                View.GONE
            h.completedIcon.visibility =
                View.GONE
            h.deleteIcon.visibility =
                View.GONE
            h.onlineIcon.visibility =
                View.GONE
        }

        /**
         * Edit-mode state for a downloaded chapter: only the delete icon is shown, with the title
         * at full alpha.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        private fun showDeleteIcon(h: ChapterViewHolder) {
            h.downloadIcon.visibility =
                View.GONE
            h.updateIcon.visibility =
                View.GONE
            h.stopIcon.visibility =
                View.GONE
            h.progressBar.visibility =
                View.GONE
            h.completedIcon.visibility =
                View.GONE
            h.onlineIcon.visibility =
                View.GONE
            h.deleteIcon.visibility =
                View.VISIBLE
            h.titleChapter.alpha =
                1.0F
            h.downloadIcon.alpha =
                1.0F
            h.progressBar.alpha =
                1.0F
            h.stopIcon.alpha =
                1.0F
        }

        /**
         * Edit-mode state for a chapter with nothing to delete: the title and download icon are
         * dimmed to 0.4.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        private fun showNotDeleteIcon(h: ChapterViewHolder) {
            h.downloadIcon.visibility =
                View.VISIBLE
            h.updateIcon.visibility =
                View.GONE
            h.stopIcon.visibility =
                View.GONE
            h.progressBar.visibility =
                View.GONE
            h.completedIcon.visibility =
                View.GONE
            h.deleteIcon.visibility =
                View.GONE
            h.onlineIcon.visibility =
                View.GONE
            h.titleChapter.alpha =
                0.4F
            h.downloadIcon.alpha =
                0.4F
            h.progressBar.alpha =
                0.4F
            h.stopIcon.alpha =
                0.4F
        }

        /**
         * Edit-mode state for a user with isOnline 2: the online icon is shown and the title
         * dimmed to 0.4.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        private fun showOnlineIcon(h: ChapterViewHolder) {
            h.downloadIcon.visibility =
                View.GONE
            h.updateIcon.visibility =
                View.GONE
            h.stopIcon.visibility =
                View.GONE
            h.progressBar.visibility =
                View.GONE
            h.completedIcon.visibility =
                View.GONE
            h.deleteIcon.visibility =
                View.GONE
            h.onlineIcon.visibility =
                View.VISIBLE
            h.titleChapter.alpha =
                0.4F
            h.downloadIcon.alpha =
                0.4F
            h.progressBar.alpha =
                0.4F
            h.stopIcon.alpha =
                0.4F
        }
    }

    /**
     * Holds one fragment instance in a static field; getInstance creates it on first call and
     * returns the same object after that, so its fields carry over between uses.
     */
    companion object {
        private var instance: UnitChapterFragment? = null

        fun getInstance(): UnitChapterFragment {
            if (instance == null) {
                instance = UnitChapterFragment()
            }

            return instance as UnitChapterFragment
        }
    }
}
