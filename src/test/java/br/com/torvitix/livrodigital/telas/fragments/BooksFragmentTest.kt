/*
 * Robolectric tests that drive the books screen of MainActivity, which Host opens against the
 * server that Host.server starts before each test. Each test clicks or scrolls real views, then
 * checks three things: the views, the Sugar records (Livros, Usuario, AppCount) and the files
 * under Global.LOCATION. The helpers section and book scroll the RecyclerView and wait through
 * Host.until until a holder or grid child exists, so assertions read laid-out views. The dialog
 * helpers take the newest AlertDialog from ShadowAlertDialog. The shown helper reads which
 * fragment fills container_main, and tests compare it against the screen they expect.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import br.com.torvitix.livrodigital.Host
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.api.model.AccessYear
import br.com.torvitix.livrodigital.api.model.LoginInfo
import br.com.torvitix.livrodigital.api.model.LoginResponse
import br.com.torvitix.livrodigital.database.AppCount
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.telas.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.Calendar
import kotlin.jvm.internal.Ref

/** Jobs 4 to 7: the books screen, its refresh chain, its buttons and its books. */
@RunWith(RobolectricTestRunner::class)
class BooksFragmentTest {

    /**
     * Runs before every test, so each Host.booksScreen call finds the server already set up.
     */
    @Before
    fun server() = Host.server()

    /**
     * A getter, so the path is rebuilt from Global.LOCATION and Global.ldYear at each use rather
     * than fixed when the test object is made.
     */
    private val covers get() = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/capas")

    /**
     * The row view of section [i] of the books list.
     */
    private fun section(main: MainActivity, i: Int): View {
        // Scrolling first makes the RecyclerView bind position i. findViewHolderForAdapterPosition
        // gives null until then, which is why the wait comes before the non-null assertion.
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(i)
        Host.until { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The first book of section [i], once the grid has laid it out. */
    private fun book(main: MainActivity, i: Int): View {
        val grid = section(main, i).findViewById<GridView>(R.id.gridView)
        // GridView adds its children on a later layout pass, so getChildAt(0) is read only once at
        // least one exists.
        Host.until { grid.childCount > 0 }
        return grid.getChildAt(0)
    }

    /**
     * The cast fails when no dialog has been shown, since getLatestAlertDialog then returns null.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Clicks a dialog button chosen by its DialogInterface constant, then goes through Host.until
     * with a condition that already holds.
     */
    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        Host.until { true }
    }

    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.container_main)

    @Test
    fun refreshOnEntryFillsTheBooks() {
        val main = Host.booksScreen()
        // Three sections, one per series, as the header text below lists them.
        assertEquals(3, main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals("Ana Souza", main.findViewById<TextView>(R.id.main_username).text.toString())
        assertEquals("4 anos, 3º ano, 1ª série", main.findViewById<TextView>(R.id.main_serie).text.toString())
        assertEquals(3, Livros.getAll().size)
        val root = Global.LOCATION + "/LD/conteudo/" + Global.ldYear
        assertEquals(3, File("$root/capas").list()!!.size)
        assertTrue(File("$root/default/jquery.professor.init.js").exists())

        // A new refresh updates the stored user, not a second copy of it.
        Usuario.get().apply { nome = "Antiga" }.save()
        main.findViewById<Button>(R.id.main_button).performClick()
        // frameLoading turning GONE is how every refresh test detects the end of the chain.
        Host.until { main.findViewById<View>(R.id.frameLoading).visibility == View.GONE }
        // listAll counts every Usuario row. A single row carrying the server's name shows the
        // refresh overwrote the renamed row instead of adding one.
        assertEquals(listOf("Ana Souza"), com.orm.SugarRecord.listAll(Usuario::class.java).map { it.nome })
    }

    /** Job 4, installed data kept: the missing covers come first, one the server can't give is passed over, then the new general package. */
    @Test
    fun missingCoversComeBeforeANewPackage() {
        val main = Host.booksScreen()
        val professor = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default/jquery.professor.init.js")
        // The antigos folder and the old geralVersion key make the data look installed. The
        // deleted professor file and cover, plus a capa name the server lacks, set up the three
        // cases of this refresh.
        File(Global.LOCATION + "/LD/data/" + Global.ldYear + "/antigos").mkdirs()
        Global.saveKey(main, "geralVersion", "geral_antigo.zip")
        professor.delete()
        File(covers, "Ensino_Medio_1_serie.png").delete()
        Livros.get(201).apply { capa = "sem_capa.png" }.save()
        main.findViewById<Button>(R.id.main_button).performClick()
        // The professor file only comes back with the new general package, so waiting for it also
        // waits past the cover downloads.
        Host.until { professor.exists() && main.findViewById<View>(R.id.frameLoading).visibility == View.GONE }
        assertTrue(File(covers, "Ensino_Medio_1_serie.png").exists())
        assertFalse(File(covers, "sem_capa.png").exists()) // failed, and passed over
    }

    @Test
    fun aFailedLoginFallsBackToTheStoredBooks() {
        val main = Host.booksScreen()
        // A changed password makes the login fail.
        Usuario.get().apply { senha = "trocada" }.save()
        main.findViewById<Button>(R.id.main_button).performClick()
        // The loading frame is visible right after the click, before any queued work runs.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.frameLoading).visibility)
        Host.until { main.findViewById<View>(R.id.frameLoading).visibility == View.GONE }
        assertEquals(3, Livros.getAll().size)
        // Section 1's first book still shows, read from the stored Livros.
        assertEquals("Livro Digital - 3º ano", book(main, 1).findViewById<TextView>(R.id.titleBook).text.toString())
    }

    @Test
    fun booksListShowsTheSeriesInOrderThenTheFirstRunTour() {
        val main = Host.booksScreen()
        // Titles are read in adapter order: 4 anos, then 3º ano, then 1ª série.
        val titles = (0..2).map { section(main, it).findViewById<TextView>(R.id.titleSegmento).text.toString() }
        assertEquals(listOf("Educação Infantil - 4 anos", "E.F. - Anos Iniciais - 3º ano", "Ensino Médio - 1ª série"), titles)
        val grid = section(main, 2).findViewById<GridView>(R.id.gridView)
        // BooksList keeps its books list, whose capa holds the full cover path, not just the file
        // name.
        val item = (grid.adapter as BooksFragment.BooksList).books[0]
        assertEquals("Livro Digital - 1ª série", item.texto)
        assertEquals(File(covers, "Ensino_Medio_1_serie.png").path, item.capa)
        // The first-run tour is the latest dialog, recognised by its vpImages pager.
        assertNotNull(latestDialog().findViewById<ViewPager>(R.id.vpImages))
    }

    /** Job 5: the Aprova+ and Semiextensivo sections each come once, beside every other series. */
    @Test
    fun renamedSeriesKeepTheOtherSections() {
        // The "aprova" variant of the fixture.
        val main = Host.booksScreen("aprova")
        assertEquals(3, main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        val titles = (0..2).map { section(main, it).findViewById<TextView>(R.id.titleSegmento).text.toString() }
        assertEquals(listOf("Aprova+", "E.F. - Anos Finais - 6º ano", "Semiextensivo"), titles)
    }

    @Test
    fun withoutBooksTheNoticeClosesTheApp() {
        val main = Host.booksScreen()
        // Emptying Livros and going to About and back rebuilds BooksFragment with no books.
        Livros.deleteAll()
        main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_about, 0)
        Host.until { true }
        main.onBackPressed()
        Host.until { shown(main) is BooksFragment }
        val notice = latestDialog()
        assertTrue(shadowOf(notice).message.startsWith("O Livro Digital só está disponível"))
        // The positive button of the notice finishes the activity.
        click(notice, DialogInterface.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
    }

    @Test
    fun everyThirtiethEntryAsksForARating() {
        // Stores a count of 29 and the show flag "yes" before the screen opens, so this entry is
        // the one expected to prompt.
        AppCount.saveAppCount(29, "yes")
        val main = Host.booksScreen()
        val prompt = latestDialog()
        assertEquals("Curtindo o Livro Digital?", shadowOf(prompt).message.toString())
        click(prompt, DialogInterface.BUTTON_POSITIVE)
        assertEquals("no", AppCount.getShow())
        assertEquals("market://details?id=" + main.packageName, shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun modeSwitchStoresTheModeAndTheUpdateButtonRefreshes() {
        val main = Host.booksScreen()
        val switch = main.findViewById<Switch>(R.id.mode_switch)
        // Starting unchecked means the first performClick checks the switch and stores 2, and the
        // second unchecks it and stores 1.
        switch.isChecked = false
        switch.performClick()
        assertEquals(2, Usuario.get().isOnline)
        switch.performClick()
        assertEquals(1, Usuario.get().isOnline)

        Livros.deleteAll()
        covers.listFiles()!!.forEach { it.delete() }
        main.findViewById<Button>(R.id.main_button).performClick()
        // Both the books and the cover files must be back to three, with a longer 60-second wait
        // for the whole chain.
        Host.until(60_000) { Livros.getAll().size == 3 && covers.list()!!.size == 3 && main.findViewById<View>(R.id.frameLoading).visibility == View.GONE }
    }

    @Test
    fun aBookOpensItsUnitsOrDisciplinesScreen() {
        val main = Host.booksScreen()
        // Section 0 is the Infantil book, id 203, which opens units directly. Section 2, the Médio
        // book, opens disciplines instead.
        book(main, 0).findViewById<Button>(R.id.book_btn).performClick()
        Host.until { shown(main) is UnitChapterFragment }
        assertEquals("Infantil", main.userSegment)
        assertEquals(203, main.idBook)

        main.onBackPressed()
        Host.until { shown(main) is BooksFragment }
        book(main, 2).findViewById<Button>(R.id.book_btn).performClick()
        Host.until { shown(main) is DisciplinesFragment }
        assertEquals("Medio", main.userSegment)
    }

    @Test
    fun anExpiredUserOpensNoBook() {
        // In the "expirado" variant, the tap shows alerta_expira and the screen stays on
        // BooksFragment.
        val main = Host.booksScreen("expirado")
        book(main, 0).findViewById<Button>(R.id.book_btn).performClick()
        Host.until { true }
        assertEquals(main.getString(R.string.alerta_expira), shadowOf(latestDialog()).message.toString())
        assertTrue(shown(main) is BooksFragment)
    }

    /** Only the year of expira counts; a malformed one stops the book, an empty one skips the check. */
    @Test
    fun expiryCheckComparesTheYear() {
        val main = Host.booksScreen()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Cases: a date in the current year opens the book; "31/12", which has no year, stops it
        // with a dialog; an empty value skips the check and opens it.
        for ((expira, opens) in listOf("01/01/$year" to true, "31/12" to false, "" to true)) {
            Usuario.get().apply { this.expira = expira }.save()
            // Reset so getLatestAlertDialog only reports a dialog raised by this case's tap.
            ShadowAlertDialog.reset()
            book(main, 1).findViewById<Button>(R.id.book_btn).performClick()
            Host.until { true }
            // Using expira as the message names the failing case.
            assertEquals(expira, opens, shown(main) is DisciplinesFragment)
            assertEquals(expira, !opens, ShadowAlertDialog.getLatestAlertDialog() != null)
            if (opens) {
                // Back returns to the books list so the next case can tap again.
                main.onBackPressed()
                Host.until { shown(main) is BooksFragment }
            }
        }
    }

    /** The series codes become the content folders, cover names and index request (sorted). */
    @Test
    fun loginCallbackMapsTheSeriesCodes() {
        val main = Host.booksScreen()
        // LoginCallback takes its user in a Kotlin Ref.ObjectRef holder.
        val user = Ref.ObjectRef<Usuario>()
        user.element = Usuario.get().apply { series = "sm,f2-7,i-5,mg,se,em-2," }
        val info = LoginInfo("", "", "", listOf(), AccessYear(listOf()), "", listOf<Any>(), "")
        // Showing the loading frame first lets the end of the chain be seen when it hides.
        main.showLoading()
        LoginCallback(user, BooksFragment.getInstance()).invoke(LoginResponse(0, "", info))
        // Six codes give six entries in the order em-2, f2-7, i-5, mg, se, sm, so se gives Aprova+
        // and sm gives Semiextensivo. The trailing comma adds no entry.
        assertEquals(listOf("Ensino_Medio\\2_serie", "Fundamental_2\\7_ano", "Educacao_Infantil\\5_anos", "Extensivo_Mega\\",
            "Aprova+\\3_serie", "Semiextensivo\\4_serie"), Global.userEnsino!!.toList())
        // Cover names join folder and series with an underscore instead of a backslash.
        assertEquals("Fundamental_2_7_ano", Global.userEnsinoCapas!![1])
        // the rest of the chain (geral.txt, covers, the list again) ends by hiding the loading frame
        Host.until { main.findViewById<View>(R.id.frameLoading).visibility == View.GONE }
    }

    /** The header lists the access years in the fixed segment order, whatever order they came in. */
    @Test
    fun headerOrdersTheSegments() {
        val main = Host.booksScreen()
        // anoAcesso arrives as Aprova+, 1ª série, 4 anos, 9º ano. The header reorders it to
        // Infantil, Fundamental, Médio and then Aprova+.
        BooksFragment.getInstance().fillScreen(Usuario().apply { nome = "X"; escola = "Y"; anoAcesso = "Aprova+, 1ª série, 4 anos, 9º ano" })
        assertEquals("4 anos, 9º ano, 1ª série, Aprova+", main.findViewById<TextView>(R.id.main_serie).text.toString())
    }
}
