package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import br.com.torvitix.livrodigital.Host
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.api.Rest
import br.com.torvitix.livrodigital.database.DownloadConteudo
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.ContentItem
import br.com.torvitix.livrodigital.global.DownloadManager
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.telas.HTMLActivity
import br.com.torvitix.livrodigital.telas.HTMLPDFActivity
import br.com.torvitix.livrodigital.telas.MainActivity
import br.com.torvitix.livrodigital.telas.fragments.Screen.answer
import br.com.torvitix.livrodigital.telas.fragments.Screen.icon
import br.com.torvitix.livrodigital.telas.fragments.Screen.row
import com.budiyev.android.circularprogressbar.CircularProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** Jobs 9–14: the units screen of the 3º ano book's Matemática (chapter 1 a package, chapter 2 a PDF, the book's "Od"). */
@RunWith(RobolectricTestRunner::class)
class UnitChapterFragmentTest {

    private lateinit var main: MainActivity
    private val livros get() = Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/"
    private val cap1 get() = livros + "Fundamental_1/3_ano/Matematica/Cap_01/"
    private val od get() = livros + "capa/TPOd/OD_EF1_3ANO/"
    private val header get() = main.findViewById<View>(R.id.constraintLayout)

    @Before
    fun server() {
        Host.server()
        DownloadManager.queue.clear()
        // a fresh process: no report of an earlier test's download
        ReflectionHelpers.setStaticField(DownloadManager::class.java, "intentFinished", null)
    }

    /** Logs in, stores the mode (1 offline, 2 online) and opens the 3º ano book, then Matemática. */
    private fun matematica(mode: Int) {
        main = Host.booksScreen()
        Usuario.get().apply { isOnline = mode; save() }
        tap("Livro Digital - 3º ano", R.id.book_btn)
        openMatematica()
    }

    private fun openMatematica() {
        Host.until { Screen.shows(main, "Matemática") }
        tap("Matemática", R.id.disc_btn)
        Host.until { Screen.shows(main, "Capítulo 1") && UnitChapterFragment.getInstance().user?.baseUrl != null }
        while (shadowOf(main).nextStartedActivity != null) continue
    }

    /** Logs in offline and opens the 4 anos book (Infantil: units straight away, no object of its own). */
    private fun infantil(login: Boolean = true) {
        if (login) main = Host.booksScreen().also { Usuario.get().apply { isOnline = 1; save() } }
        tap("Livro Digital - 4 anos", R.id.book_btn)
        Host.until { Screen.shows(main, "Capítulo 1") }
    }

    /** A finger on view [id]: down and up through its touch handling. */
    private fun touch(id: Int) {
        val view = main.findViewById<View>(id)
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        Host.until { true }
    }

    /** Points the base URL, the PDF chapter's host, at [url], after the screen's own request has set it. */
    private fun pdfHost(url: String) {
        var configured = false
        Rest.getConfig { configured = true }
        Host.until { configured }
        UnitChapterFragment.getInstance().user!!.baseUrl = url
    }

    private fun editIcon() = shadowOf(main.findViewById<ImageButton>(R.id.updateBtn)!!.drawable).createdFromResId

    private fun tap(text: String, id: Int = R.id.itemView_btn) = Screen.tap(main, text, id)
    private fun row(title: String) = row(main, title)
    private fun tapCover() = main.findViewById<View>(R.id.main_cover).performClick().also { Host.until { true } }
    private fun edit() = main.findViewById<View>(R.id.main_button).performClick().also { Host.until { true } }
    private fun started() = shadowOf(main).nextStartedActivity.component!!.className

    /** Job 9: header, unit and chapter rows with their icons; edit mode dims what can't be deleted, and back. */
    @Test
    fun unitsAndChaptersShowTheirStateAndEditModeSwapsIcons() {
        matematica(1)
        assertEquals("E.F. - Anos Iniciais - 3º ano", main.findViewById<TextView>(R.id.main_username)!!.text.toString())
        assertEquals("Matemática", main.findViewById<TextView>(R.id.main_school)!!.text.toString())
        assertTrue(Screen.text(main, "Unidade 1").isShown)
        assertEquals("download_btn", row("Capítulo 1"))
        assertEquals("download_btn", row("Capítulo 2"))
        assertEquals("download_btn", icon(header))

        edit()
        assertEquals("download_btn", row("Capítulo 1"))
        assertEquals(0.4f, Screen.text(main, "Capítulo 1").alpha)
        assertEquals("download_btn", icon(header))
        assertEquals(0.4f, header.findViewById<View>(R.id.download_btn).alpha)
        assertEquals(R.drawable.icon_cancel, editIcon())

        main.findViewById<View>(R.id.main_content_button).performClick()
        Host.until { true }
        assertEquals(1.0f, Screen.text(main, "Capítulo 1").alpha)
        assertEquals(R.drawable.icon_edit, editIcon())
    }

    /** Job 10: a download runs to a completed row; a second waits, leaves the queue when tapped; the running one stops. */
    @Test
    fun chapterDownloadQueuesDequeuesAndStops() {
        matematica(1)
        tap("Capítulo 1")
        tap("Capítulo 2")
        assertEquals(listOf("EF1_3ANO_MAT_C1", "EF1_3ANO_MAT_C2"), DownloadManager.queue.map { it.id })
        assertEquals("progress_bar download_stop_btn", row("Capítulo 2"))
        tap("Capítulo 2")
        assertEquals("download_btn", row("Capítulo 2"))
        Host.until { row("Capítulo 1") == "download_complete_btn" }
        assertTrue(File(cap1 + "data/index.html").exists())
        assertEquals("2", DownloadConteudo.getById(502, "Cap"))
        assertTrue(DownloadManager.queue.isEmpty())

        Screen.press(main, "Capítulo 2", R.id.itemView_btn)
        Host.services() // the download service runs; it is stopped before it reports
        Screen.press(main, "Capítulo 2", R.id.itemView_btn)
        Host.services()
        Host.until { true }
        assertEquals("download_btn", row("Capítulo 2"))
        assertTrue(DownloadManager.queue.isEmpty())
        tap("Capítulo 2") // a stopped chapter downloads again
        Host.until { row("Capítulo 2") == "download_complete_btn" }
    }

    /** Job 11: downloaded chapters open from disk (the PDF in HTMLPDFActivity); an outdated one asks first. */
    @Test
    fun downloadedChapterOpensAndAnOutdatedOneAsks() {
        matematica(1)
        tap("Capítulo 1")
        tap("Capítulo 2")
        Host.until { row("Capítulo 1") == "download_complete_btn" && row("Capítulo 2") == "download_complete_btn" }

        tap("Capítulo 2")
        val pdf = shadowOf(main).nextStartedActivity
        assertEquals(HTMLPDFActivity::class.java.name, pdf.component!!.className)
        assertEquals("file://" + livros + "Fundamental_1/3_ano/Matematica/Cap_02/data/Cap_02.pdf", pdf.getStringExtra("url"))
        assertFalse(main.progressDialog!!.isShowing)
        assertTrue((Screen.text(main, "Capítulo 2").parent.parent as View).findViewById<View>(R.id.itemView_btn).isClickable)

        tap("Capítulo 1")
        assertEquals(HTMLActivity::class.java.name, started())
        assertEquals(cap1 + "data", main.pathHtmlBook)
        assertEquals("", main.pathOnlineHtmlBook)
        assertTrue(File(cap1 + "data/jquery.professor.init.js").exists()) // general files copied beside the page

        // version 1 on disk, version 2 on the server
        DownloadConteudo.saveNewContent(ContentItem("1", "EF1_3ANO_MAT_C1", 502, 201, "", "1", "", true, false, false, 2), "Cap")
        openMatematica()
        assertEquals("update_btn", row("Capítulo 1"))
        tap("Capítulo 1")
        assertEquals(main.getString(R.string.alerta_update_livro), answer()) // Baixar
        Host.until { row("Capítulo 1") == "download_complete_btn" }
        assertEquals("2", DownloadConteudo.getById(502, "Cap"))
    }

    /** Job 12: in edit mode a downloaded chapter is deleted after confirming, and shows download again. */
    @Test
    fun editModeDeletesADownloadedChapter() {
        matematica(1)
        tap("Capítulo 1")
        Host.until { row("Capítulo 1") == "download_complete_btn" }
        edit()
        assertEquals("delete_btn", row("Capítulo 1"))
        tap("Capítulo 1")
        assertEquals(main.getString(R.string.alerta_delete_livro), answer())
        Host.until { row("Capítulo 1") == "download_btn" }
        assertFalse(File(cap1 + "data/index.html").exists())
        assertEquals("", DownloadConteudo.getById(502, "Cap"))
    }

    /** Job 13 (and the book's object online, job 14): pages open from the server through livros/temp, the PDF from its URL. */
    @Test
    fun onlineModeOpensChaptersAndTheBookObjectFromTheServer() {
        matematica(2)
        assertEquals("online_btn", row("Capítulo 1"))
        assertEquals("online_btn", icon(header))
        tap("Capítulo 1")
        Host.until { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(HTMLActivity::class.java.name, started())
        assertEquals("", main.pathHtmlBook)
        assertEquals(livros + "temp/index.html", main.pathOnlineHtmlBook)
        val page = File(livros + "temp/index.html").readText()
        assertTrue(page.contains("var path = \"https://cdn.learning.example/online/Livros/Fundamental_1/3_ano/Matematica/Cap_01/resources/image/\""))
        assertTrue(page.contains("href=\"https://cdn.learning.example/online/android/geral/css/EF1/estilo.css\""))
        assertTrue(File(livros + "temp/jquery.professor.init.js").readText().contains("var professor = false;"))

        tap("Capítulo 2")
        val pdf = shadowOf(main).nextStartedActivity
        assertEquals(HTMLPDFActivity::class.java.name, pdf.component!!.className)
        assertEquals("https://cdn.learning.example/Livros/Fundamental_1/3_ano/Matematica/Cap_02/Cap_02.pdf", pdf.getStringExtra("url"))

        tapCover()
        Host.until { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(HTMLActivity::class.java.name, started())
        assertEquals(livros + "temp/index.html", main.pathOnlineHtmlBook)
        assertTrue(File(livros + "temp/index.html").readText().contains("/online/Livros/Fundamental_1/3_ano/Capa/resources/image/"))
    }

    /** Job 14: the book's object downloads from the cover, opens from disk, asks when outdated, is deleted in edit mode. */
    @Test
    fun bookObjectDownloadsOpensUpdatesAndIsDeleted() {
        matematica(1)
        tapCover()
        assertEquals("progress_bar download_stop_btn", icon(header))
        Host.until { icon(header) == "download_complete_btn" }
        assertEquals(100, header.findViewById<CircularProgressBar>(R.id.progress_bar).progress)
        assertEquals(1, Livros.get(201).downloaded)
        assertEquals("1", DownloadConteudo.getById(201, "Od"))

        // version 0 on disk, version 1 on the server
        DownloadConteudo.saveNewContent(ContentItem("Od", "OD_EF1_3ANO", 201, 201, "", "0", "", true, false, false, 0), "Od")
        main.onBackPressed()
        openMatematica()
        assertEquals("update_btn", icon(header))
        tapCover()
        assertEquals(main.getString(R.string.alerta_update_livro), answer()) // Baixar
        Host.until { icon(header) == "download_complete_btn" }
        assertEquals("1", DownloadConteudo.getById(201, "Od"))

        tapCover()
        assertEquals(HTMLActivity::class.java.name, started())
        assertEquals(od + "data", main.pathHtmlBook)
        assertTrue(File(od + "data/jquery.professor.init.js").exists()) // general files copied beside the page

        openMatematica()
        edit()
        assertEquals("delete_btn", icon(header))
        tapCover()
        assertEquals(main.getString(R.string.alerta_delete_od), answer())
        Host.until { icon(header) == "download_btn" }
        assertFalse(File(od + "data/index.html").exists())
        assertEquals(0, Livros.get(201).downloaded)
        assertEquals("", DownloadConteudo.getById(201, "Od"))
    }

    /** Job 14: the book's object waits behind a chapter, leaves the queue when tapped, and its running download stops. */
    @Test
    fun bookObjectQueuesDequeuesAndStops() {
        matematica(1)
        tap("Capítulo 1")
        tapCover()
        assertEquals("progress_bar download_stop_btn", icon(header))
        assertEquals(listOf("EF1_3ANO_MAT_C1", "OD_EF1_3ANO"), DownloadManager.queue.map { it.id })
        tapCover()
        assertEquals("download_btn", icon(header))
        assertEquals(0, Livros.get(201).onQueue)
        Host.until { row("Capítulo 1") == "download_complete_btn" }

        main.findViewById<View>(R.id.main_cover).performClick()
        Host.services() // the download service runs; it is stopped, in edit mode, before it reports
        main.findViewById<View>(R.id.main_button).performClick()
        main.findViewById<View>(R.id.main_cover).performClick()
        Host.services()
        Host.until { icon(header) == "download_btn" }
        assertTrue(DownloadManager.queue.isEmpty())
        edit()
        tapCover() // a stopped object downloads again
        Host.until { icon(header) == "download_complete_btn" }

        Livros.deleteAll() // the book is no longer stored: a tap does nothing
        tapCover()
        assertTrue(DownloadManager.queue.isEmpty())
    }

    /** Job 14: the cover of a book without an object of its own answers no tap, idle or while a chapter downloads. */
    @Test
    fun coverOfABookWithoutObjectIgnoresATap() {
        infantil()
        tapCover()
        assertTrue(DownloadManager.queue.isEmpty())
        Screen.press(main, "Capítulo 1", R.id.itemView_btn)
        main.findViewById<View>(R.id.main_cover).performClick()
        assertEquals(listOf("EI_4ANOS_C1"), DownloadManager.queue.map { it.id })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Jobs 9, 12: a finger on the edit button enters edit mode, also when the units screen comes back. */
    @Test
    fun editButtonAnswersAFinger() {
        matematica(1)
        touch(R.id.main_button)
        assertTrue(UnitChapterFragment.getInstance().canEdit)
        main.onBackPressed()
        openMatematica()
        touch(R.id.main_button)
        assertTrue(UnitChapterFragment.getInstance().canEdit)
    }

    /** Job 9: edit mode left by Back does not show in the next units screen's header. */
    @Test
    fun editModeEndsWithItsScreen() {
        matematica(1)
        edit()
        main.onBackPressed()
        openMatematica()
        assertEquals("download_btn", icon(header))
        assertEquals(1.0f, header.findViewById<View>(R.id.download_btn).alpha)
    }

    /** Job 9: on a book without an object the edit icon turns into cancel and back. */
    @Test
    fun editIconFollowsEditModeOnABookWithoutObject() {
        infantil()
        edit()
        assertEquals(R.drawable.icon_cancel, editIcon())
        edit()
        assertEquals(R.drawable.icon_edit, editIcon())
    }

    /**
     * Job 9: an Infantil book's header names no discipline, whatever was opened before. (No segment
     * name in the test's name: the app routes a book by its cover's path, which holds the test's folder.)
     */
    @Test
    fun bookWithoutDisciplinesNamesNoneInItsHeader() {
        matematica(1)
        main.onBackPressed()
        main.onBackPressed()
        Host.until { true }
        infantil(login = false)
        assertEquals("", main.findViewById<TextView>(R.id.main_school)!!.text.toString())
    }

    /** Job 10: a chapter whose files can't be written is reported as failed, not as downloaded. */
    @Test
    fun aChapterThatCannotBeWrittenIsNotDownloaded() {
        matematica(1)
        File(cap1).mkdirs()
        File(cap1 + "data").writeText("") // a file where its data folder goes
        tap("Capítulo 1")
        Host.until { DownloadManager.queue.isEmpty() }
        assertEquals("download_btn", row("Capítulo 1"))
        assertEquals("", DownloadConteudo.getById(502, "Cap"))
    }

    /** Job 10: stopping the running download starts the one queued behind it. */
    @Test
    fun queueMovesOnAfterAStop() {
        matematica(1)
        Screen.press(main, "Capítulo 1", R.id.itemView_btn)
        Screen.press(main, "Capítulo 2", R.id.itemView_btn)
        Screen.press(main, "Capítulo 1", R.id.itemView_btn) // stops the running one
        assertEquals("EF1_3ANO_MAT_C2", DownloadManager.downloadId)
        assertEquals(listOf("EF1_3ANO_MAT_C2"), DownloadManager.queue.map { it.id })
        assertEquals("download_btn", row("Capítulo 1"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Job 10: a failed transfer leaves the queue, shows its download icon and lets the next one run. */
    @Test
    fun queueMovesOnAfterAFailure() {
        matematica(1)
        pdfHost("https://localhost:9/") // refuses
        Screen.press(main, "Capítulo 2", R.id.itemView_btn)
        Screen.press(main, "Capítulo 1", R.id.itemView_btn)
        Host.until { row("Capítulo 1") == "download_complete_btn" }
        assertEquals("download_btn", row("Capítulo 2"))
        assertTrue(DownloadManager.queue.isEmpty())
    }

    /** Job 10: a stopped transfer's result, arriving while the next download runs, is not taken for it. */
    @Test
    fun aStoppedTransferReportsNothing() {
        matematica(1)
        // the PDF's host answers only once the next download's service runs
        val host = ServerSocket(0)
        val answer = CountDownLatch(1)
        val reply = thread {
            host.accept().use {
                val request = it.getInputStream().bufferedReader()
                while (request.readLine()?.isNotEmpty() == true) continue
                answer.await()
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\n%PDF-\n".toByteArray())
            }
        }
        pdfHost("http://localhost:${host.localPort}/")
        Screen.press(main, "Capítulo 2", R.id.itemView_btn)
        Screen.press(main, "Capítulo 1", R.id.itemView_btn)
        Host.services()
        Screen.press(main, "Capítulo 2", R.id.itemView_btn) // stops it; chapter 1 starts
        Host.services()
        answer.countDown()
        reply.join(30_000)
        host.close()
        Host.until { row("Capítulo 1") == "download_complete_btn" }
        assertTrue(File(cap1 + "data/index.html").exists())
        assertEquals("2", DownloadConteudo.getById(502, "Cap"))
        assertEquals("download_btn", row("Capítulo 2"))
    }

    /** Job 14: a stop reports no success, also when the last finished download was the same object's. */
    @Test
    fun aStopReportsNoSuccess() {
        matematica(1)
        tapCover()
        Host.until { icon(header) == "download_complete_btn" }
        edit()
        tapCover()
        answer() // delete
        Host.until { icon(header) == "download_btn" }
        main.findViewById<View>(R.id.main_cover).performClick()
        Host.services() // the download service runs; it is stopped before it reports
        main.findViewById<View>(R.id.main_cover).performClick()
        Host.services()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) // the list is rebuilt after 100 ms
        assertEquals("download_btn", icon(header))
        assertEquals(0, Livros.get(201).downloaded)
    }

    /** Job 14: after an update of the catalogue a downloaded object is still downloaded, and an outdated one asks. */
    @Test
    fun bookObjectKeepsItsStateAcrossAnUpdate() {
        matematica(1)
        tapCover()
        Host.until { icon(header) == "download_complete_btn" }
        // version 0 on disk, version 1 on the server
        DownloadConteudo.saveNewContent(ContentItem("Od", "OD_EF1_3ANO", 201, 201, "", "0", "", true, false, false, 0), "Od")
        main.onBackPressed()
        main.onBackPressed()
        Host.until { Screen.shows(main, "Livro Digital - 3º ano") }
        main.findViewById<View>(R.id.main_button).performClick() // update
        Host.until(60_000) { Livros.get(201)?.downloaded == 0 && main.findViewById<View>(R.id.frameLoading).visibility == View.GONE }
        tap("Livro Digital - 3º ano", R.id.book_btn)
        openMatematica()
        assertEquals("update_btn", icon(header))
        tapCover()
        assertEquals(main.getString(R.string.alerta_update_livro), answer(DialogInterface.BUTTON_NEGATIVE)) // Abrir
    }

    /** Job 12: deleting a downloaded PDF chapter removes its file. */
    @Test
    fun deletingAPdfChapterRemovesItsFile() {
        matematica(1)
        tap("Capítulo 2")
        Host.until { row("Capítulo 2") == "download_complete_btn" }
        val pdf = File(livros + "Fundamental_1/3_ano/Matematica/Cap_02/data/Cap_02.pdf")
        assertTrue(pdf.exists())
        edit()
        tap("Capítulo 2")
        assertEquals(main.getString(R.string.alerta_delete_livro), answer())
        Host.until { row("Capítulo 2") == "download_btn" }
        assertFalse(pdf.exists())
    }

    /** Job 13: an online page keeps its line breaks, so a script's // comment ends with its line. */
    @Test
    fun onlinePageKeepsItsLineBreaks() {
        matematica(2)
        tap("Capítulo 1")
        Host.until { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(File(livros + "temp/index.html").readText().contains("// dezenas da página\nvar dezenas = [10, 20];"))
    }
}
