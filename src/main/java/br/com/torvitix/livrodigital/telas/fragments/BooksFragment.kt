/*
 * Lists the signed-in user's books in sections, one per segment and series, and drives a refresh
 * chain around that list. Login or the stored user fills the header and calls fillBooks; an index
 * response is parsed by ParseJSONIndice in the background, which then requests geral.txt. Download
 * results come back as local broadcasts to bReceiver, and checkFileResponse compares geral.txt
 * with the saved version. It then fetches missing covers one at a time, redraws the list and may
 * fetch the package named in geral.txt. Downloads run in sequence because each completion
 * broadcast starts the next step, and the fields hasGeralUpdate, hasProgress, geral and
 * failedCovers carry state between those steps.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.api.Rest
import br.com.torvitix.livrodigital.api.model.DeviceRequest
import br.com.torvitix.livrodigital.api.model.LoginRequest
import br.com.torvitix.livrodigital.database.AppCount
import br.com.torvitix.livrodigital.database.Capitulos
import br.com.torvitix.livrodigital.database.Disciplinas
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.database.Tutorial
import br.com.torvitix.livrodigital.database.Unidades
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.BooksItem
import br.com.torvitix.livrodigital.global.DownloadManager
import br.com.torvitix.livrodigital.global.DownloadService
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.global.ScreenUtils
import br.com.torvitix.livrodigital.telas.MainActivity

import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.dd.ShadowLayout
import com.koushikdutta.ion.Ion

import java.io.File
import java.io.IOException
import java.util.Arrays

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import kotlin.jvm.internal.Ref

/**
 * Header, switch and loading views are reached through MyApplication.activity, not this fragment's
 * own view, so each of those calls does nothing while that activity reference is null.
 */
class BooksFragment : Fragment() {
    /**
     * Set in checkFileResponse when geral.txt differs from the saved version but the data folder
     * already holds more than one entry. downloadCovers reads it after the last cover and then
     * downloads the package named by geral.
     */
    private var hasGeralUpdate = false
    // Covers whose download failed in this refresh; the next refresh asks for them again.
    private val failedCovers = mutableListOf<String>()
    /**
     * Content of geral.txt with newlines removed. It serves both as the version compared against
     * the saved "geralVersion" key and as the file name used in the package download URL and
     * target.
     */
    private var geral = ""
    private var user: Usuario? = null
    /**
     * Number of times this screen was created: AppCount's stored count plus one. For example, a
     * stored 29 becomes 30, and 30 % 30 == 0 makes fillBooks offer the rating prompt.
     */
    private var countEnter = 0
    /**
     * Rating-prompt flag read from AppCount. The prompt appears only when it equals "yes", and
     * answering "Sim" stores "no".
     */
    private var showDialog: String? = null

    /**
     * Display order of segment labels. fillScreen and fillBooks walk this array and keep each
     * label that appears as a substring of an entry in the user's anoAcesso. For example, "3º
     * ano,1º ano" is shown as "1º ano, 3º ano".
     */
    private val listOrdemSegmentos = arrayOf("1 ano", "2 anos", "3 anos", "4 anos", "5 anos", "1º ano", "2º ano", "3º ano", "4º ano", "5º ano", "6º ano", "7º ano", "8º ano", "9º ano", "1ª série", "2ª série", "3ª série", "Aprova+", "Semiextensivo", "Extensivo Mega")

    /**
     * Holds the parse task most recently started by callIndex; each index response creates a new
     * one.
     */
    private var taskParseIndice: ParseJSONIndice? = null
    var adapter: BooksAdapter? = null

    /**
     * Parallel to titleSegmentos: entry i is the list of books shown under title i. Both lists are
     * rebuilt on every fillBooks call.
     */
    private var serieList: MutableList<MutableList<BooksItem>>? = null
    private var titleSegmentos: MutableList<String>? = null

    /**
     * Read in onResume. When true, the update alert is shown without a cancel option.
     */
    internal var isMandatory = false
    /**
     * Gates checkProgressResponse. It is true only while the package is downloaded straight after
     * geral.txt, in the else branch of checkFileResponse. Cover and geral.txt downloads clear it,
     * so their percent broadcasts do not overwrite the loading text.
     */
    internal var hasProgress = false

    /**
     * Registered in onResume and unregistered in onPause, so download broadcasts are handled only
     * while the fragment is resumed.
     */
    private val bReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The "success" extra is tested first, so an intent that carries both extras is
            // handled as a completed download. Such an intent must also carry "filePath", or the
            // !! throws.
            if (intent.extras?.get("success") != null) {
                val success = intent.getBooleanExtra("success", false)
                val filePath = intent.getStringExtra("filePath")!!

                checkFileResponse(success, filePath)
            } else if (intent.extras?.get("percent") != null) {
                val percent = intent.getIntExtra("percent", 0)

                checkProgressResponse(percent)
            }
        }
    }

    /**
     * Locks orientation by device type and wires the online/offline switch to the stored user. On
     * the activity's first entry it logs in; on later entries with a stored user it fills the
     * screen directly from the database. Either way, the switch stays unclickable until fillBooks
     * finishes.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (ScreenUtils().isPhone(resources)){
            MyApplication.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            MyApplication.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        val v = inflater.inflate(R.layout.fragment_books, container, false)

        user = Usuario.get()

        // isOnline 2 means online and 1 means offline. fillBooks treats 0 as not yet chosen and
        // asks the user.
        MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    MyApplication.activity?.findViewById<TextView>(R.id.txt_switch)?.text = getString(R.string.switch_online)
                    user?.isOnline = 2
                    user?.save()
                } else {
                    MyApplication.activity?.findViewById<TextView>(R.id.txt_switch)?.text = getString(R.string.switch_offline)
                    user?.isOnline = 1
                    user?.save()
                }
            }
        })

        // Starts empty; fillBooks supplies the sections through updateList. activity!! requires
        // the fragment to be attached.
        adapter = BooksAdapter(mutableListOf(), mutableListOf(), activity!!)
        v.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        val llm = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        v.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = llm

        MyApplication.screenEvent("Android - Tela Livros")

        showUpdateIcon()
        MyApplication.activity?.findViewById<TextView>(R.id.txt_switch)?.typeface = Global.getFont(activity, "bold")

        MyApplication.activity?.findViewById<ShadowLayout>(R.id.main_cover)?.visibility = View.GONE
        MyApplication.activity?.findViewById<ImageView>(R.id.online_btn)?.visibility = View.GONE

        MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.visibility = View.VISIBLE
        MyApplication.activity?.findViewById<TextView>(R.id.txt_switch)?.visibility = View.VISIBLE

        // isLogged is set before callLogin, so a later onCreateView takes the stored-user branch
        // instead of logging in again.
        if (MyApplication.activity != null && !MyApplication.activity!!.isLogged) {
            MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.isClickable = false

            MyApplication.activity!!.isLogged = true
            callLogin()
        } else if (user != null) {
            MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.isClickable = false

            fillScreen(user!!)
            fillBooks()
        }

        // The count is incremented on every view creation and saved together with the current
        // prompt flag.
        countEnter = AppCount.getCount() + 1
        showDialog = AppCount.getShow()
        AppCount.saveAppCount(countEnter, showDialog)

        return v
    }

    /**
     * Each resume hides the download controls, listens for download broadcasts, sets fonts,
     * repeats the mandatory alert if flagged and rewires main_button.
     */
    override fun onResume() {
        super.onResume()

        MyApplication.activity?.findViewById<CardView>(R.id.constraintLayout)?.visibility = View.VISIBLE

        if (MyApplication.activity != null) {
            hideDownloadIcon(MyApplication.activity!!)

            LocalBroadcastManager.getInstance(MyApplication.activity!!).registerReceiver(bReceiver, IntentFilter("br.com.torvitix.livrodigital.message"))

            setFontTypeface()

            if (isMandatory) {
                showMandatoryAlert(isMandatory)
            }

            // main_button forces a fresh login. It deletes the timestamp, dims the switch to 0.4
            // and disables it; fillBooks later restores alpha 1.0 and clickability.
            MyApplication.activity!!.findViewById<Button>(R.id.main_button)?.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View) {
                    Global.deleteTimestamp(MyApplication.activity)

                    MyApplication.activity?.findViewById<ConstraintLayout>(R.id.switch_constraint)?.alpha = 0.4f
                    MyApplication.activity!!.findViewById<Switch>(R.id.mode_switch)?.isClickable = false

                    // callLogin logs in only while initApp is false, so clearing it here lets the
                    // request go through.
                    MyApplication.activity!!.initApp = false
                    callLogin()
                }
            })
        }

        MyApplication.activity?.findViewById<ConstraintLayout>(R.id.switch_constraint)?.visibility = View.VISIBLE
        MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.visibility = View.VISIBLE
        MyApplication.activity?.findViewById<TextView>(R.id.txt_switch)?.visibility = View.VISIBLE
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(MyApplication.activity!!).unregisterReceiver(bReceiver)
    }

    /**
     * Without a stored user this does nothing.
     */
    private fun callLogin() {
        val user = Usuario.get()

        // initApp is set to true before the request, so a second call while the flag is still true
        // only redraws from stored data instead of sending another login.
        if (user != null && MyApplication.activity != null && !MyApplication.activity!!.initApp) {
            MyApplication.activity?.initApp = true

            val device = DeviceRequest(Global.getDeviceId(MyApplication.activity), Global.getDeviceName())

            val login = LoginRequest(user.login, user.senha, 1, device)

            MyApplication.activity?.showLoading()

            // LoginCallback parses the response, fills the screen and starts the refresh chain;
            // anything but a LoginResponse falls back to the stored books.
            val userRef = Ref.ObjectRef<Usuario>()
            userRef.element = user
            Rest.login(login, LoginCallback(userRef, this))
        } else if (user != null) {
            fillBooks()
            fillScreen(user)
        }
    }

    /**
     * On a ResponseBody, the JSON is parsed here and the database import is handed to
     * ParseJSONIndice. Other results, and JSON or IO errors, are only logged and nothing further
     * runs.
     */
    internal fun callIndex(url: String) {
        Rest.callIndex(url) { returned ->
            if (returned is ResponseBody) {
                try {
                    val data = JSONObject(returned.string())

                    taskParseIndice = ParseJSONIndice()
                    taskParseIndice!!.execute(data)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Builds the header series text from anoAcesso in listOrdemSegmentos order. For example, "3º
     * ano,1º ano," gives "1º ano, 3º ano, ", which the two trims below reduce to "1º ano, 3º ano".
     * An empty result stays empty.
     */
    internal fun fillScreen(user: Usuario) {
        // dropLastWhile removes the empty items that trailing commas leave after the split.
        val anos = user.anoAcesso.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        var segmentOrder = ""

        for (i in listOrdemSegmentos.indices) {
            for (j in anos.indices) {
                if (anos[j].contains(listOrdemSegmentos[i])) {
                    segmentOrder += listOrdemSegmentos[i] + ", "
                    break
                }
            }
        }

        println(segmentOrder)

        // Remove the trailing ", " separator
        kotlin.run {
            if (segmentOrder.isNotEmpty() && segmentOrder.substring(segmentOrder.length - 1) == " ")
                segmentOrder = segmentOrder.substring(0, (segmentOrder.length - 1))
        }

        kotlin.run {
            if (segmentOrder.isNotEmpty() && segmentOrder.substring(segmentOrder.length - 1) == ",")
                segmentOrder = segmentOrder.substring(0, (segmentOrder.length - 1))
        }
        MyApplication.activity?.findViewById<TextView>(R.id.main_username)?.text = user.nome
        MyApplication.activity?.findViewById<TextView>(R.id.main_serie)?.text = segmentOrder
        MyApplication.activity?.findViewById<TextView>(R.id.main_school)?.text = user.escola
    }

    /**
     * Starts DownloadService only while the activity is running; otherwise nothing is requested
     * and the refresh chain stops at this step. The service intent is also handed to
     * DownloadManager.setIntent.
     */
    fun callDownloadService(url: String, path: String, filename: String) {
        if (MyApplication.activity != null && MyApplication.activity!!.isRunning) {
            val intent = Intent(MyApplication.activity, DownloadService::class.java)

            intent.putExtra("filepath", path)
            intent.putExtra("filename", filename)
            intent.putExtra("urlpath", url)

            DownloadManager.setIntent(intent)

            MyApplication.activity?.startService(intent)
        }
    }

    /**
     * Non-null findViewById is used here, so each of these views must exist in the activity
     * layout.
     */
    private fun hideDownloadIcon(activity: MainActivity) {
        activity.findViewById<Button>(R.id.main_content_button).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.download_btn).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.update_btn).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility = View.GONE
        activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility = View.GONE
    }

    /**
     * Only applies while hasProgress is true, that is, during the package download that follows a
     * changed geral.txt.
     */
    fun checkProgressResponse(percent: Int) {
        if (hasProgress) {
            val result = "Baixando arquivos de configuração... $percent%"
            MyApplication.activity?.findViewById<TextView>(R.id.loadingText)?.text = result
        }
    }

    /**
     * Handles each finished download and picks the next step from the file path. geral.txt decides
     * between fetching covers first or the package first; other successful "geral" paths lead to
     * covers; cover results, failed or not, advance the cover queue.
     */
    fun checkFileResponse(success: Boolean, path: String) {
        MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.visibility = View.VISIBLE
        MyApplication.activity?.findViewById<TextView>(R.id.txt_switch)?.visibility = View.VISIBLE

        if (success) {
            // "geral.txt" is tested before the wider "geral" match, because that path also
            // contains "geral". Clearing failedCovers lets this refresh retry covers that failed
            // last time.
            if (path.contains("geral.txt")) {
                failedCovers.clear()
                val fullContent = Global.readTxtFile(path)
                geral = fullContent.replace("\n", "")

                val isDifferent = geral != Global.loadValue(activity, "geralVersion")

                val dirs = File("${Global.LOCATION}/LD/data/${Global.ldYear}").listFiles()
                // If the folder can be listed and either the version is unchanged or the folder
                // already has more than one entry, covers come first. For example, saved "v1",
                // read "v2" and three entries set hasGeralUpdate and fetch the package after the
                // covers. A folder that cannot be listed, or a changed version with at most one
                // entry, downloads the package now with progress shown.
                if (dirs != null && (!isDifferent || dirs.size > 1)) {
                    hasGeralUpdate = isDifferent

                    downloadCovers()
                } else {
                    hasProgress = true

                    // The new version is stored before the package download is queued.
                    Global.saveKey(MyApplication.activity, "geralVersion", geral)
                    DownloadManager.enqueueDownload("", "https://cdn.books.example/" + Global.ldEnvironment + "/android/" + geral, Global.LOCATION + "/LD/data/" + Global.ldYear + "/" + Global.ldEnvironment + "/android/", geral, null)
                }
                return
            } else if (path.contains("geral")) {
                downloadCovers()
                return
            }
        }

        // This runs whether or not the download succeeded. A cover that failed is still missing
        // from disk; coversDownload passes it over until the next refresh.
        if (path.contains("capas")) {
            // A failed cover is remembered, so coversDownload drops it and the queue can move past
            // it.
            if (!success) failedCovers.add(File(path).name)
            val count = Livros.getAll().size
            // Progress counts books no longer waiting for a cover, failed ones included. For
            // example, 10 books with 4 still missing give 6 * 100 / 10 = 60%. With no books,
            // downloaded is 0, so the division is skipped.
            val downloaded = count - coversDownload.size
            if (downloaded != 0) {
                val percent = downloaded * 100 / count
                val progress = "Baixando informações... $percent%"
                MyApplication.activity?.findViewById<TextView>(R.id.loadingText)?.text = progress
            }
            // With no cover left, this fills the books and asks for a pending package.
            downloadCovers()
        }
    }

    /**
     * Downloads at most one cover per call and returns; that cover's completion broadcast calls
     * back here through checkFileResponse. Once the queue is empty, it redraws the list and, if
     * flagged, starts the package download.
     */
    private fun downloadCovers() {
        val covers = coversDownload
        var urlCover: String

        if (covers.isNotEmpty()) {
            val coverName = covers[0]

            val file = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/capas/" + coverName)
            // If the first queued cover is already on disk, no download starts and execution falls
            // through to fillBooks.
            if (!file.exists()) {
                hasProgress = false
                urlCover = "https://cdn.books.example/" + Global.ldEnvironment + "/capas/" + coverName
                callDownloadService(urlCover, Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/capas/", coverName)
                return
            }
        }

        fillBooks()

        if (hasGeralUpdate) {
            // Both flags are cleared before the package download, so its broadcasts neither show
            // progress nor request the package again.
            hasGeralUpdate = false
            hasProgress = false
            callDownloadService("https://cdn.books.example/" + Global.ldEnvironment + "/android/" + geral, Global.LOCATION + "/LD/data/" + Global.ldYear + "/" + Global.ldEnvironment + "/android/", geral)
        }
    }

    /**
     * Recomputed on every read by scanning the covers folder and the book table, and creates the
     * folder if needed. A book counts as covered when its capa contains the name of any file
     * there. Books whose capa is in failedCovers are left out, and books sharing a capa each add
     * an entry.
     */
    private val coversDownload: MutableList<String>
        get() {
            val covers = mutableListOf<String>()
            val dir = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/capas")
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val coverList = dir.listFiles()
            val livros = Livros.getAll()
            if (livros != null) {
                for (i in livros.indices) {
                    val contain = coverList?.any { livros[i].capa.contains(it.name) }

                    if (contain != true && livros[i].capa !in failedCovers) {
                        covers.add(livros[i].capa)
                    }
                }
            }

            return covers
        }

    /**
     * Rebuilds the sections from the stored user and books, hands them to the adapter and hides
     * the loading screen. If the activity is running, it then runs one of three steps: the
     * tutorial, the online/offline choice or the rating prompt. The empty-books case closes the
     * app.
     */
    internal fun fillBooks() {
        val user = Usuario.get()

        // The user's segments, kept in listOrdemSegmentos order, used below as the sort key.
        val anos = mutableListOf<String>()

        val anosSplit = user.anoAcesso.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (i in listOrdemSegmentos.indices) {
            for (j in anosSplit.indices) {
                if (anosSplit[j].contains(listOrdemSegmentos[i])) {
                    anos.add(listOrdemSegmentos[i])
                    break
                }
            }
        }

        titleSegmentos = mutableListOf()
        serieList = mutableListOf()

        val seriesArray = user.series.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        Arrays.sort(seriesArray)

        // Books are sorted by the position of their series in anos. Series not in anos get -1 and
        // come first, and the sort is stable. For example, "3º ano", "Aprova+" and "1º ano" with
        // anos [1º ano, 3º ano] become Aprova+, 1º ano, 3º ano.
        val livros = Livros.getAll().sortedBy { anos.indexOf(it.nome_serie) }
        val tituloList = mutableListOf<String>()
        val capaList = mutableListOf<String>()
        val iddList = mutableListOf<Int>()
        val progressoList = mutableListOf<Boolean>()
        val licensaList = mutableListOf<Boolean>()

        if (livros != null) {

            for (i in livros.indices) {
                tituloList.add(livros[i].nome)
                iddList.add(livros[i].idd)
                // The progress and licence flags are always false when built here.
                progressoList.add(false)
                licensaList.add(false)

                // Adds the path of the first cover file whose name contains the book's capa. Books
                // without a file add nothing, so capaList is not index-aligned with livros, and
                // covers are matched below by substring instead.
                val mDir = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/capas")
                if (!mDir.exists()) {
                    mDir.mkdirs()
                }

                val filesOfDir = mDir.listFiles()
                if (filesOfDir != null) {
                    for (file in filesOfDir) {
                        if (file.name.contains(livros[i].capa)) {
                            capaList.add(file.absolutePath)

                            break
                        }
                    }
                }
            }

            // For each book, gathers every book of the same series in sorted order. A section is
            // added only when its title is new, so each series appears once, at its first
            // occurrence.
            for (i in livros.indices) {
                val list = mutableListOf<BooksItem>()

                val serie = livros[i].nome_serie

                for (j in livros.indices) {
                    if (serie == livros[j].nome_serie) {
                        try {
                            var capa = ""

                            for (k in capaList.indices) {
                                if (capaList[k].contains(livros[j].capa)) {
                                    capa = capaList[k]

                                    break
                                }
                            }
                            list.add(BooksItem(tituloList[j], capa, iddList[j], progressoList[j], licensaList[j]))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                val serie_segmento = livros[i].nome_segmento + " - " + serie

                // "Ensino Médio - 3ª série" is shown under the title "Aprova+" and "Ensino Médio -
                // Semiextensivo" under "Semiextensivo"; each renamed title is added once.
                if (!titleSegmentos!!.contains(serie_segmento) && !(serie_segmento == "Ensino Médio - 3ª série" && titleSegmentos!!.contains("Aprova+")) && !(serie_segmento == "Ensino Médio - Semiextensivo" && titleSegmentos!!.contains("Semiextensivo"))) {
                    if (serie_segmento == "Ensino Médio - 3ª série") {
                        titleSegmentos?.add("Aprova+")
                    } else if (serie_segmento == "Ensino Médio - Semiextensivo") {
                        titleSegmentos?.add("Semiextensivo")
                    } else {
                        titleSegmentos?.add(serie_segmento)
                    }

                    serieList?.add(list)
                }
            }
        }

        // The adapter keeps these list references until the next fillBooks call replaces them.
        adapter?.updateList(titleSegmentos!!, serieList!!)

        MyApplication.activity?.hideLoading()

        if (MyApplication.activity?.isRunning!!) {
            // The first run (tutorial 0) marks the tutorial as seen and launches it instead of the
            // online/offline choice.
            if (Tutorial.get() != null && Tutorial.get().tutorial == 0) {
                val usuario = Usuario.get()
                if (usuario != null) {
                    MyApplication.trackEvent(usuario.escola, "Android||FirstTour Android Online|Init", usuario.idd)
                }

                Tutorial.update(1)

                MyApplication.activity?.callTutorial()
            } else {
                // isOnline 0 means no mode chosen yet. The dialog cannot be cancelled, and each
                // button sets the switch, saves 1 or 2 and dismisses.
                if (user.isOnline == 0) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.alerta_download_titulo)
                    builder.setMessage("Por favor, selecione o modo do Livro Digital.")
                    builder.setCancelable(false)

                    builder.setPositiveButton("Online") { dialog, _ ->
                        MyApplication.activity?.findViewById<TextView>(R.id.txt_switch)?.text = getString(R.string.switch_online)
                        MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.isChecked = true
                        user.isOnline = 2
                        user.save()
                        dialog.dismiss()
                    }

                    builder.setNegativeButton("Offline") { dialog, _ ->
                        MyApplication.activity?.findViewById<TextView>(R.id.txt_switch)?.text = getString(R.string.switch_offline)
                        MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.isChecked = false
                        user.isOnline = 1
                        user.save()
                        dialog.dismiss()
                    }

                    builder.create().show()
                } else {
                    MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.isChecked = user.isOnline == 2
                }
            }

            // With no books, the dialog's OK closes the activity. The return skips the rating
            // check and the switch re-enable below.
            if (livros.isEmpty()) {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.alerta_falha_titulo)
                builder.setMessage("O Livro Digital só está disponível para o Ensino Infantil, E.F. - Anos Iniciais, E.F. - Anos Finais, Ensino Médio e Aprova+")
                builder.setCancelable(false)

                builder.setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                    MyApplication.activity?.finish()
                }

                builder.create().show()
                return
            } else if (countEnter % 30 == 0) {

                AppCount.saveAppCount(countEnter + 1, showDialog)
                countEnter++

                if (showDialog == "yes") {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Avalie na Play Store.")
                    builder.setMessage("Curtindo o Livro Digital?")
                    builder.setCancelable(true)

                    builder.setPositiveButton("Sim") { dialog, _ ->
                        AppCount.saveShow(countEnter + 1, "no")

                        val uri = Uri.parse("market://details?id=" + MyApplication.activity?.packageName)

                        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

                        try {
                            startActivity(goToMarket)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(MyApplication.activity?.applicationContext,
                                    "Não foi possível achar o app da Play Store",
                                    Toast.LENGTH_LONG).show()
                        }
                    }

                    builder.setNegativeButton("Não") { dialog, _ ->
                        dialog.dismiss()
                    }

                    val alertDialog = builder.create()
                    try {
                        alertDialog.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }

        // Re-enables the switch that callLogin, onCreateView and main_button disabled.
        MyApplication.activity?.findViewById<ConstraintLayout>(R.id.switch_constraint)?.alpha = 1.0f
        MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.isClickable = true
    }

    /**
     * A mandatory alert cannot be cancelled and has only the update button. The optional alert
     * adds "Não". Opening the store finishes the activity; without a store app, a toast is shown
     * and the activity stays open.
     */
    internal fun showMandatoryAlert(mandatory: Boolean) {
        if (MyApplication.activity?.isRunning!!) {
            val alert = AlertDialog.Builder(MyApplication.activity)
            alert.setTitle("Atenção.")
            var buttonText = "Sim"

            if (!mandatory) {
                alert.setCancelable(true)
                alert.setMessage("Existe uma nova versão do Livro Digital. Gostaria de atualizar?")
                alert.setNegativeButton("Não") { dialog, _ ->
                    dialog.dismiss()
                }
            } else {
                alert.setCancelable(false)
                alert.setMessage("Existe uma nova versão do Livro Digital. Por favor atualizar o aplicativo!")
                buttonText = "Atualizar agora"
            }

            alert.setPositiveButton(buttonText) { dialog, _ ->
                val uri = Uri.parse("market://details?id=" + MyApplication.activity?.packageName)

                val goToMarket = Intent(Intent.ACTION_VIEW, uri)

                try {
                    startActivity(goToMarket)
                    MyApplication.activity?.finish()
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(MyApplication.activity?.applicationContext,
                            "Não foi possível achar o app da Play Store",
                            Toast.LENGTH_LONG).show()
                }
            }

            alert.create().show()
        }
    }

    /**
     * Shows the refresh button in the activity header.
     */
    private fun showUpdateIcon() {
        MyApplication.activity?.findViewById<ImageButton>(R.id.updateBtn)?.visibility = View.VISIBLE
        MyApplication.activity?.findViewById<ImageButton>(R.id.updateBtn)?.setImageResource(R.drawable.atualizar)
    }

    /**
     * Applies the bold and regular fonts to the header and loading text.
     */
    private fun setFontTypeface() {
        MyApplication.activity?.findViewById<TextView>(R.id.main_username)?.typeface = Global.getFont(activity, "bold")
        MyApplication.activity?.findViewById<TextView>(R.id.main_serie)?.typeface = Global.getFont(activity, "regular")
        MyApplication.activity?.findViewById<TextView>(R.id.main_school)?.typeface = Global.getFont(activity, "regular")

        MyApplication.activity?.findViewById<TextView>(R.id.loadingText)?.typeface = Global.getFont(activity, "regular")
    }

    /**
     * Imports the index into the database off the UI thread: books, disciplines, units and
     * chapters, in that order. Each is in its own try, so one failing section does not skip the
     * others, and the result is always true. Loading text changes are posted to the UI thread.
     */
    inner class ParseJSONIndice : AsyncTask<JSONObject, Void, Boolean>() {
        override fun doInBackground(vararg mainObject: JSONObject): Boolean? {

            try {
                MyApplication.activity?.runOnUiThread {
                    MyApplication.activity?.findViewById<TextView>(R.id.loadingText)?.text = "Carregando informações dos livros,\n" +
                            "aguarde um momento..."
                }
                Livros.parse(mainObject[0].getJSONArray("livros"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                MyApplication.activity?.runOnUiThread {
                    MyApplication.activity?.findViewById<TextView>(R.id.loadingText)?.text = "Carregando informações das disciplinas,\n" +
                            "aguarde um momento..."
                }
                Disciplinas.parse(mainObject[0].getJSONObject("disciplinas"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                MyApplication.activity?.runOnUiThread {
                    MyApplication.activity?.findViewById<TextView>(R.id.loadingText)?.text = "Carregando informações das unidades,\n" +
                            "aguarde um momento..."
                }
                Unidades.parse(mainObject[0].getJSONObject("unidades"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                MyApplication.activity?.runOnUiThread {
                    MyApplication.activity?.findViewById<TextView>(R.id.loadingText)?.text = "Carregando informações dos capítulos,\n" +
                            "aguarde um momento..."
                }
                Capitulos.parse(mainObject[0].getJSONObject("capitulos"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return true
        }

        /**
         * Runs on the UI thread once all four imports are done and requests geral.txt. Its
         * completion broadcast continues the chain in checkFileResponse.
         */
        override fun onPostExecute(bool: Boolean?) {
            hasProgress = false
            MyApplication.activity?.findViewById<TextView>(R.id.loadingText)?.setText(R.string.carregando_info)

            callDownloadService("https://cdn.books.example/" + Global.ldEnvironment + "/android/geral.txt", Global.LOCATION + "/LD/data/" + Global.ldYear + "/" + Global.ldEnvironment + "/android/", "geral.txt")
        }
    }

    /**
     * One row per section, each holding a GridView filled by a new BooksList on every bind.
     */
    inner class BooksAdapter(private var segmentsList: MutableList<String>, private var seriesList: MutableList<MutableList<BooksItem>>, val context: Activity) : RecyclerView.Adapter<BooksViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BooksViewHolder {
            return BooksViewHolder(LayoutInflater.from(context).inflate(R.layout.books_list_cell, parent, false))
        }

        override fun getItemCount(): Int {
            return segmentsList.size
        }

        override fun onBindViewHolder(holder: BooksViewHolder, position: Int) {
            holder.segmentTitle.typeface = Global.getFont(context, "bold")
            // The two branches cannot both match, because "Fundamental II -" does not contain
            // "Fundamental I -".
            if (segmentsList[position].contains("Fundamental I -")) {
                holder.segmentTitle.text = segmentsList[position].replace("Fundamental I -", "E.F. - Anos Iniciais -")
            } else if (segmentsList[position].contains("Fundamental II -")) {
                holder.segmentTitle.text = segmentsList[position].replace("Fundamental II -", "E.F. - Anos Finais -")
            } else {
                holder.segmentTitle.text = segmentsList[position]
            }

            // Sections with one book or none use a single column; others use two.
            holder.booksGrid.numColumns = 2
            if (seriesList[position].size <= 1) {
                holder.booksGrid.numColumns = 1
            }

            holder.booksGrid.adapter = BooksList(seriesList[position])
        }

        /**
         * Swaps in the given lists and redraws every row.
         */
        fun updateList(segmentsList: MutableList<String>, seriesList: MutableList<MutableList<BooksItem>>) {
            this.segmentsList = segmentsList
            this.seriesList = seriesList

            notifyDataSetChanged()        }

    }

    /**
     * Caches the section title and grid views of one row.
     */
    inner class BooksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val segmentTitle: TextView = itemView.findViewById(R.id.titleSegmento)
        val booksGrid: GridView = itemView.findViewById(R.id.gridView)
    }

    /**
     * Grid adapter for one section's books. The fragment property gives code holding only this
     * adapter access to the outer fragment.
     */
    inner class BooksList(val books: MutableList<BooksItem>) : BaseAdapter() {
        val fragment: BooksFragment get() = this@BooksFragment

        override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
            var v = v

            // Reuses the recycled cell view when the grid provides one.
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.item_books_cell, null)
            }

            val tituloBook = v!!.findViewById<TextView>(R.id.titleBook)
            val bookImage = v.findViewById<ImageView>(R.id.bookImage)
            val bookBtn = v.findViewById<Button>(R.id.book_btn)

            tituloBook.typeface = Global.getFont(activity, "bold")
            tituloBook.text = books[position].texto

            val bMap = BitmapFactory.Options()
            bMap.inJustDecodeBounds = true
            BitmapFactory.decodeFile(books[position].capa, bMap)

            // Loads the cover from its file path with a fade-in, with no placeholder or error
            // image.
            Ion.with(bookImage)
                    .placeholder(null)
                    .error(null)
                    .animateLoad(null)
                    .animateIn(R.anim.fade_in)
                    .load(books[position].capa)

            // The lowercased cover path and the position within the section are what
            // BooksListClickListener receives.
            val imgPath = books[position].capa.toLowerCase()

            bookBtn.setOnClickListener(BooksListClickListener(this, position, imgPath))

            return v
        }

        override fun getCount(): Int {
            return books.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }
    }

    /**
     * getInstance creates the fragment on its first call and returns the same one afterwards, so
     * fields such as failedCovers, countEnter and hasGeralUpdate keep their values between
     * showings.
     */
    companion object {

        private var INSTANCE: BooksFragment? = null

        fun getInstance(): BooksFragment {
            if (INSTANCE == null) {
                INSTANCE = BooksFragment()
            }
            return INSTANCE!!
        }
    }
}
