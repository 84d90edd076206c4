/*
 * Shows the subjects of the current book as a grid of tappable cells and fills the host activity's
 * header for that book. onCreateView reads the book id and cover path from the shared activity and
 * loads the book and its series' subjects. getDisciplinesContent then sorts those subjects into a
 * fixed order for the book's segment and hands them to DisciplinesAdapter.
 * populateProfileContainer and onResume change views that live in the activity, not in this
 * fragment's layout. A tap on a cell opens the unit and chapter screen and stores the chosen
 * subject on the activity.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Disciplinas
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.global.ContentItem
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.global.ScreenUtils
import br.com.torvitix.livrodigital.telas.MainActivity
import br.com.torvitix.livrodigital.telas.fragments.manager.FragmentManager

import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.dd.ShadowLayout
import com.koushikdutta.ion.Ion

import java.util.Locale

/**
 * getInstance reuses one instance, so every field here keeps its last value until onCreateView or
 * getDisciplinesContent overwrites it.
 */
class DisciplinesFragment : Fragment() {
    /**
     * Copied from the activity in onCreateView and written back to the activity when a cell is
     * tapped.
     */
    var idBook = 0
    private var pathBook = ""
    private var livro     : Livros? = null
    private var capitulosList: MutableList<ContentItem>? = ArrayList()
    private var disciplinasList:MutableList<ContentItem>? = ArrayList()

    /**
     * Loaded by the book's id_serie, not by idBook, so books of the same series get the same
     * subject list.
     */
    private var dbDisciplinas : List<Disciplinas>? = null
    var adapter: DisciplinesAdapter? = null

    /**
     * Display order for "Fundamental I". Names are matched, ignoring case, as substrings of the
     * stored subject names, so "ARTE" also matches any stored name that contains it.
     */
    private val listOrdemDisciplinasF1 = arrayOf(
        "PORTUGUÊS", "MATEMÁTICA", "CIÊNCIAS", "GEOGRAFIA",
        "HISTÓRIA", "INGLÊS", "ARTE", "FILOSOFIA", "ESPANHOL",
        "EDUCAÇÃO FÍSICA"
    )

    /**
     * Order for "Fundamental II" series whose name has no "9"; it uses the same substring match.
     */
    private val listOrdemDisciplinasF2 = arrayOf(
        "PORTUGUÊS", "MATEMÁTICA", "HISTÓRIA", "GEOGRAFIA",
        "CIÊNCIAS", "INGLÊS", "ARTE", "FILOSOFIA", "ESPANHOL",
        "EDUCAÇÃO FÍSICA"
    )

    /**
     * Order for "Fundamental II" series whose name contains "9". Unlike the other lists, a stored
     * name must equal one of these exactly, apart from case.
     */
    private val listOrdemDisciplinasF29 = arrayOf(
        "PORTUGUÊS", "MATEMÁTICA", "HISTÓRIA", "GEOGRAFIA","CIÊNCIAS","QUÍMICA",
        "FÍSICA", "BIOLOGIA", "INGLÊS","ARTE", "FILOSOFIA", "ESPANHOL",
        "EDUCAÇÃO FÍSICA"
    )

    /**
     * Order for "Ensino Médio". With 16 names it is the longest list, so it sets the loop bound in
     * getDisciplinesContent.
     */
    private val listOrdemDisciplinasEM = arrayOf(
        "PORTUGUÊS", "MATEMÁTICA", "HISTÓRIA", "GEOGRAFIA","QUÍMICA",
        "FÍSICA", "BIOLOGIA", "INGLÊS","ARTE", "FILOSOFIA", "ESPANHOL","SOCIOLOGIA","REDAÇÃO", "LITERATURA", "EDUCAÇÃO FINANCEIRA", "MUDANÇAS CLIMÁTICAS"
    )

    /**
     * Order for book id 75.
     */
    private val listOrdemDisciplinasREV = arrayOf(
        "PORTUGUÊS", "MATEMÁTICA", "HISTÓRIA", "GEOGRAFIA","QUÍMICA",
        "FÍSICA", "BIOLOGIA", "INGLÊS","REDAÇÃO", "LITERATURA"
    )

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Phones are locked to portrait and other devices to landscape each time the view is
        // built; the lint suppression above permits this call.
        if (ScreenUtils().isPhone(resources)) {
            MyApplication.activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            MyApplication.activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // Each of these calls is skipped when MyApplication.activity is null.
        MyApplication.activity?.findViewById<ImageButton>(R.id.updateBtn)?.visibility = GONE
        MyApplication.activity?.findViewById<Switch>(R.id.mode_switch)?.visibility = GONE
        MyApplication.activity?.findViewById<TextView>(R.id.txt_switch)?.visibility = GONE
        MyApplication.activity?.findViewById<CardView>(R.id.constraintLayout)?.visibility = VISIBLE

        // When the activity is absent, idBook and pathBook keep their previous values, which on a
        // reused instance belong to the last book shown.
        if (MyApplication.activity != null) {
            idBook = MyApplication.activity!!.idBook
            pathBook = MyApplication.activity!!.pathBook
        }

        // If no book exists for idBook, dbDisciplinas is not reset and the grid is built from
        // whatever it held before. On a fresh instance that is null, which gives an empty grid.
        livro = Livros.get(idBook)
        if (livro != null) {
            dbDisciplinas = Disciplinas.getByLivro(livro!!.id_serie)
        }

        val view = inflater.inflate(R.layout.fragment_disciplines, container, false)

        val list = ArrayList<ContentItem>()
        // The adapter starts empty and is filled by getDisciplinesContent. activity!! requires the
        // fragment to be attached at this point.
        adapter = DisciplinesAdapter(list, activity!!)
        val gridView = view.findViewById<GridView>(R.id.discGridView)
        gridView.adapter = adapter

        // Both calls run before the view is returned, so the grid and header are filled on first
        // display.
        getDisciplinesContent(adapter!!)
        populateProfileContainer()

        MyApplication.screenEvent("Android - Tela Disciplinas")
        return view
    }

    /**
     * Pairs positions in the segment's order list (orderIndex) with stored subjects (disciplina).
     * Example for "Fundamental I" with stored ["Matemática", "Português"]: at "PORTUGUÊS",
     * Matemática fails and Português matches, giving [Português]. At "MATEMÁTICA", Matemática
     * matches, giving [Português, Matemática]. The size check then ends the loop.
     */
    private fun getDisciplinesContent(adapter: DisciplinesAdapter){
        val segmento : String? = Livros.getSegmento(idBook)
        val serie : String? = Livros.getSerie(idBook)

        // New lists on every call, so an update never carries subjects from an earlier book.
        capitulosList = ArrayList()
        disciplinasList = ArrayList()
        var orderIndex = 0
        // Set to 1 once the accent-less química fallback below adds a subject, so that fallback
        // fires at most once per call.
        var countRed = 0

        if (dbDisciplinas != null) {
            // After each match the scan restarts from the first discipline to find the next one in order
            var disciplina = 0
            // Evaluates to 16, the Ensino Médio size, for every segment. With no stored subjects,
            // the first check below fires on every pass, so orderIndex simply counts up to 16 and
            // nothing is added.
            val orderSize = maxOf(listOrdemDisciplinasF1.size, listOrdemDisciplinasREV.size, listOrdemDisciplinasEM.size, listOrdemDisciplinasF2.size, listOrdemDisciplinasF29.size)
            // Each pass checks one stored discipline against the order name at orderIndex, so the grid
            // follows the order list, not the stored order. An order name that no stored
            // discipline matches is passed over, and the scan goes on with the next one.
            while (orderIndex < orderSize) {
                // Every stored subject has been tried against the current order name, so the scan
                // moves to the next name.
                if (disciplina == dbDisciplinas!!.size) {
                    ++orderIndex
                    disciplina = 0
                    continue
                }
                // Stops once every stored discipline is in the grid. Past the end of the segment's
                // order list, reading it throws inside the try blocks below. That is caught, so
                // the scan runs to the end and adds nothing more.
                if (dbDisciplinas!!.size == disciplinasList!!.size) {
                    break
                }
                // A null segment, or one that no branch below accepts, adds nothing. The loop
                // still runs to its bound and the grid stays empty.
                if(segmento != null) {
                    // This is exact equality, so "Fundamental II" never enters this branch.
                    if (segmento == "Fundamental I") {
                        try {
                            // Every turn of this loop tests the same disciplina and orderIndex, so
                            // it has the same effect as a single test.
                            for (ignored in listOrdemDisciplinasF1.indices) {
                                if (dbDisciplinas!![disciplina].nome.lowercase(Locale.getDefault())
                                        .contains(listOrdemDisciplinasF1[orderIndex].lowercase(Locale.getDefault()))
                                ) {
                                    // Advancing orderIndex on a hit moves straight to the next
                                    // order name, so one visit to an order name adds at most one
                                    // subject.
                                    ++orderIndex
                                    // Only the stored name and idd carry subject data. The other
                                    // arguments are the book id, empty strings, false flags and 0.
                                    disciplinasList?.add(
                                        ContentItem(
                                            dbDisciplinas!![disciplina].nome,
                                            "",
                                            dbDisciplinas!![disciplina].idd,
                                            idBook,
                                            "",
                                            "",
                                            "",
                                            false,
                                            false,
                                            false,
                                            0
                                        )
                                    )
                                    disciplina = -1
                                    break
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    else if(idBook == 75){
                        try{
                            for (ignored in listOrdemDisciplinasREV.indices){
                                if (dbDisciplinas!![disciplina].nome.lowercase(Locale.getDefault())
                                        .contains(listOrdemDisciplinasREV[orderIndex].lowercase(Locale.getDefault()))
                                ){
                                    ++orderIndex
                                    disciplinasList?.add(
                                        ContentItem(dbDisciplinas!![disciplina].nome, "", dbDisciplinas!![disciplina].idd, idBook, "", "","",false,false,false,0))
                                        disciplina = -1
                                        break
                                    }
                                }

                        }catch (e: Exception) { e.printStackTrace()}
                    }
                    else if(segmento == "Ensino Médio"){
                        // Same substring match as above. Being the longest list, it never reads
                        // past its own end before orderIndex reaches the loop bound.
                        try{
                            for(ignored in listOrdemDisciplinasEM.indices){
                                if (dbDisciplinas!![disciplina].nome.lowercase(Locale.getDefault())
                                        .contains(listOrdemDisciplinasEM[orderIndex].lowercase(Locale.getDefault()))
                                ){
                                    ++orderIndex
                                    disciplinasList?.add(
                                        ContentItem(dbDisciplinas!![disciplina].nome, "", dbDisciplinas!![disciplina].idd, idBook, "", "","",false,false,false,0))
                                    disciplina = -1
                                    break
                                }
                            }
                        }catch (e: Exception) { e.printStackTrace()}
                    }
                    else {
                        // A null serie skips both Fundamental II cases, which leaves the grid
                        // empty for that book.
                        if(serie != null) {
                                // The "9" test is a substring check on the series text, so any
                                // serie containing that digit takes the F29 order instead.
                                if (segmento == "Fundamental II" && !serie.contains("9")) {
                                    try {
                                        for (ignored in listOrdemDisciplinasF2.indices) {
                                            if (dbDisciplinas!![disciplina].nome
                                                    .lowercase(Locale.getDefault()).contains(
                                                        listOrdemDisciplinasF2[orderIndex]
                                                            .lowercase(Locale.getDefault())
                                                    )
                                            ) {
                                                ++orderIndex
                                                disciplinasList?.add(
                                                    ContentItem(
                                                        dbDisciplinas!![disciplina].nome, "",
                                                        dbDisciplinas!![disciplina].idd, idBook,
                                                        "", "", "", false, false, false, 0
                                                    )
                                                )
                                                disciplina = -1
                                                break
                                            }
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                } else if (segmento == "Fundamental II" && serie.contains("9")) {
                                    try {
                                        for (ignored in listOrdemDisciplinasF29.indices) {
                                            // Exact match after lowercasing, so a stored name with
                                            // extra words or without accents does not match here.
                                            if (dbDisciplinas!![disciplina].nome
                                                    .lowercase(Locale.getDefault()) == listOrdemDisciplinasF29[orderIndex]
                                                    .lowercase(Locale.getDefault())
                                            ) {
                                                ++orderIndex
                                                disciplinasList?.add(
                                                    ContentItem(
                                                        dbDisciplinas!![disciplina].nome, "",
                                                        dbDisciplinas!![disciplina].idd, idBook,
                                                        "", "", "", false, false, false, 0
                                                    )
                                                )
                                                disciplina = -1
                                                break
                                            } else if(dbDisciplinas!![disciplina].nome.lowercase(Locale.getDefault()).contains("quimica") &&
                                                countRed == 0 && listOrdemDisciplinasF29[orderIndex] == "QUÍMICA"){
                                                // This fallback covers a stored name containing
                                                // "quimica" without the accent, and runs only while
                                                // the order name is "QUÍMICA". The cell title
                                                // becomes "Química", which is also the text
                                                // Global.getMapIcon receives for its icon.
                                                ++orderIndex
                                                disciplinasList?.add(
                                                    ContentItem("Química",
                                                        "", dbDisciplinas!![disciplina].idd, idBook, "", "", "", false, false, false, 0)
                                                )
                                                disciplina = -1
                                                countRed = 1
                                                break
                                            }
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }

                }
                // Without a hit, the next stored subject is tried against the same order name.
                // Past the last subject, the check at the top of the loop advances orderIndex.
                disciplina++
            }
        }
        // disciplinasList was reassigned above, so it is non-null here. The adapter receives this
        // same list object.
        if(disciplinasList != null) adapter.updateList(disciplinasList!!)
    }

    /**
     * Runs on every resume, so the download controls are hidden again each time this screen
     * returns. It needs MyApplication.activity and the view to exist, or the !! and requireView
     * throw.
     */
    override fun onResume() {
        super.onResume()
        hideDownloadIcon(MyApplication.activity!!)

        // titleSegmento belongs to this fragment's layout, so it is looked up through requireView
        // and not the activity.
        val titleSegmento = requireView().findViewById<TextView>(R.id.titleSegmento)
        titleSegmento.typeface = Global.getFont(MyApplication.activity, "bold")
    }

    /**
     * Without a book this does nothing, and the header keeps its previous cover and text.
     */
    private fun populateProfileContainer() {
        if (livro != null) {
            MyApplication.activity?.findViewById<ShadowLayout>(R.id.main_cover)?.visibility = VISIBLE
            // Loads pathBook into the activity's cover image with a fade-in and no placeholder or
            // error drawable.
            Ion.with(MyApplication.activity?.findViewById<ImageView>(R.id.img_cover))
                .placeholder(null)
                .error(null)
                .animateLoad(null)
                .animateIn(R.anim.fade_in)
                .load(pathBook)
            // Test order matters: "Fundamental II" contains "Fundamental I", so it must be checked
            // first. For example, segment "Fundamental II" with serie "6º ano" shows "E.F. - Anos
            // Finais - 6º ano". A book in neither Fundamental segment whose serie contains "3ª
            // série" shows "Aprova+"; any other shows "segment - serie".
            if (livro!!.nome_segmento.contains("Fundamental II")) MyApplication.activity?.findViewById<TextView>(
                R.id.main_username
            )?.text = "E.F. - Anos Finais" + " - " + livro!!.nome_serie
            else if (livro!!.nome_segmento.contains("Fundamental I")) MyApplication.activity?.findViewById<TextView>(
                R.id.main_username
            )?.text =
                "E.F. - Anos Iniciais" + " - " + livro!!.nome_serie else if (livro!!.nome_serie.contains(
                    "3ª série"
                )
            ) MyApplication.activity?.findViewById<TextView>(R.id.main_username)?.text =
                "Aprova+" else MyApplication.activity?.findViewById<TextView>(R.id.main_username)?.text =
                livro!!.nome_segmento + " - " + livro!!.nome_serie

            MyApplication.activity?.findViewById<TextView>(R.id.main_serie)?.text = livro!!.nome
            MyApplication.activity?.findViewById<TextView>(R.id.main_school)?.text = ""
        }
    }

    /**
     * Unlike the ?. lookups elsewhere, these calls need every view to exist in the activity's
     * layout. findViewById returns null for a missing id, and setting visibility on null throws.
     */
    private fun hideDownloadIcon(activity: MainActivity) {
        activity.findViewById<Button>(R.id.main_content_button).visibility = GONE
        activity.findViewById<ImageView>(R.id.online_btn).visibility = GONE
        activity.findViewById<ImageView>(R.id.download_btn).visibility = GONE
        activity.findViewById<ImageView>(R.id.download_stop_btn).visibility = GONE
        activity.findViewById<CircularProgressBar>(R.id.progress_bar).visibility = GONE
        activity.findViewById<ImageView>(R.id.download_complete_btn).visibility = GONE
        activity.findViewById<ImageView>(R.id.delete_btn).visibility = GONE
    }

    /**
     * Binds ContentItem entries to grid cells. The class is inner so that the click handler can
     * read the fragment's current idBook.
     */
    inner class DisciplinesAdapter(var disciplinesList: List<ContentItem>, private val context: Activity)
        : BaseAdapter() {
        override fun getCount(): Int {
            return disciplinesList.size
        }

        /**
         * Only getCount and getView supply data to the grid; items and ids are not used.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * A recycled cell is rebound in full, including a new click listener, so it never keeps an
         * old position's title, icon or target.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?) : View {
            var convertView : View? = convertView
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.item_disciplines_cell, parent, false)

            val name = convertView?.findViewById<TextView>(R.id.nome)
            val imgDisc = convertView?.findViewById<ImageView>(R.id.disciplinaIcon)
            val replayBtn = convertView?.findViewById<Button>(R.id.disc_btn)

            // The icon is looked up by title text, so the "Química" title set by the fallback gets
            // the same icon as a stored name spelled "Química".
            imgDisc?.setImageResource(Global.getMapIcon(disciplinesList[position].title));

            val idContentItem = disciplinesList[position].idContent

            name?.typeface = Global.getFont(context, "bold")

            name?.text = disciplinesList[position].title

            replayBtn!!.setOnClickListener {
                // The activity fields below are written only after callUnitChapterScreen returns.
                // They are therefore available to work the next screen does later, but not during
                // this call.
                FragmentManager.callUnitChapterScreen()
                MyApplication.activity?.idDisciplines = disciplinesList[position].idContent
                // This is the fragment's field, copied from the activity in onCreateView, so it
                // names the book this grid was built for.
                MyApplication.activity?.idBook = idBook
                MyApplication.activity?.disciplineName = disciplinesList[position].title
            }
            return convertView!!
        }

        /**
         * Keeps a reference to the given list without copying it. notifyDataSetChanged then makes
         * the grid call getCount and getView again.
         */
        fun updateList(disciplines: MutableList<ContentItem>){
            this.disciplinesList = disciplines
            notifyDataSetChanged()
        }
    }

    companion object {
        private var INSTANCE: DisciplinesFragment? = null

        /**
         * Creates the fragment on the first call and returns that same object afterwards, so its
         * per-book fields are shared by every caller.
         */
        fun getInstance(): DisciplinesFragment {
            if (INSTANCE == null)
                INSTANCE = DisciplinesFragment()
            return INSTANCE!!
        }
    }
}
