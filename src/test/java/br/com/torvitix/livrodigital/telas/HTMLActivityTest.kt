/*
 * Each test starts from a logged-in books screen built through Host. It walks the app's own lists
 * to chapter 1 of the Matemática discipline and starts the HTMLActivity whose intent the app
 * issued. It then plays the web engine's part: the page finishing, a content height and the
 * JavaScript hand-overs. Finally it checks files on disk, Realm rows, views and pixels.
 * freshProcess runs before each login and after each test. It empties Realm and nulls the
 * fragments' static fields, so screens and stored drawings from one test never carry into the
 * next.
 */
package br.com.torvitix.livrodigital.telas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.torvitix.livrodigital.Host
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.ContentPosition
import br.com.torvitix.livrodigital.database.CompletarValues
import br.com.torvitix.livrodigital.database.DownloadConteudo
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.global.ContentItem
import br.com.torvitix.livrodigital.database.draw.DataManager
import br.com.torvitix.livrodigital.global.CustomWebView
import br.com.torvitix.livrodigital.global.DrawingView
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.telas.fragments.BooksFragment
import br.com.torvitix.livrodigital.telas.fragments.DisciplinesFragment
import br.com.torvitix.livrodigital.telas.fragments.Screen
import br.com.torvitix.livrodigital.telas.fragments.UnitChapterFragment
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * Jobs 15–21: the reader on chapter 1 of the 3º ano book's Matemática (a text area, a gap and a
 * blank), reached as a user reaches it: books screen, book, discipline, download, open.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the drawing rows are checked by their pixels
class HTMLActivityTest {

    /**
     * This is the main screen that Host opened. Books, disciplines and units are swapped inside it
     * as fragments, so every list lookup goes through it.
     */
    private lateinit var main: MainActivity
    /**
     * The proxy set up in pageFinished records every WebViewProvider call here as its name with
     * its arguments in brackets, for example "findAllAsync(10)".
     */
    private val engine = mutableListOf<String>()

    @Before
    fun booksScreen() {
        // The server has to answer before Host.booksScreen logs in and lists the books.
        Host.server()
        // Clearing before the login too means leftovers from an earlier test class cannot reach
        // this one.
        freshProcess()
        main = Host.booksScreen()
    }

    /**
     * A fresh Application is a fresh process: no screen singletons (and no drawings or hint flags
     * in the process-wide Realm store) from another test.
     */
    @After
    fun freshProcess() {
        Realm.getDefaultInstance().run { beginTransaction(); deleteAll(); commitTransaction(); close() }
        // The screens hold themselves in static INSTANCE and instance fields. Nulling them makes
        // the next main screen build new fragments rather than reuse ones tied to a destroyed
        // activity.
        ReflectionHelpers.setStaticField(BooksFragment::class.java, "INSTANCE", null)
        ReflectionHelpers.setStaticField(DisciplinesFragment::class.java, "INSTANCE", null)
        ReflectionHelpers.setStaticField(UnitChapterFragment::class.java, "instance", null)
    }

    /** Lays [listId] out and finds its row whose [label] view reads [text]. */
    private fun row(listId: Int, label: Int, text: String): View {
        // lateinit because the row is only assigned inside the until lambda, once it is found.
        lateinit var found: View
        Host.until {
            // Until the list exists, for instance while a fragment is still being swapped in, the
            // lambda answers false and until keeps running the looper.
            val list = main.findViewById<android.view.ViewGroup>(listId) ?: return@until false
            // The list is measured and laid out at 1080×4000 each round, so enough rows are bound
            // for the one sought to be among the children.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(label)?.text?.contains(text) == true }?.also { found = it } != null
        }
        return found
    }

    /**
     * The click goes to the given button inside the row, not to the row itself.
     */
    private fun tap(listId: Int, label: Int, text: String, button: Int) = row(listId, label, text).findViewById<View>(button).performClick()

    /** From the books screen to the units screen of the 3º ano book's Matemática. */
    private fun units() {
        // The book is picked by its series title, then Matemática among its disciplines, which
        // opens the units screen.
        tap(R.id.recyclerView, R.id.titleSegmento, "3º ano", R.id.book_btn)
        tap(R.id.discGridView, R.id.nome, "Matemática", R.id.disc_btn)
    }

    /**
     * The row is looked up again on every call because the list may rebind its rows between steps.
     */
    private fun chapter() = row(R.id.unit_chapter_rv, R.id.title_chapter, "Capítulo 1")

    /** Taps chapter 1 (downloading it first when needed) and starts the reader the app asked for. */
    private fun open(): ActivityController<HTMLActivity> {
        // Pending main-thread work runs first, so a units screen still being shown is settled
        // before the check below.
        Host.until { true }
        // When the units list is already up, for example on a second open within one test, the
        // walk from the books screen is skipped.
        if (main.findViewById<View>(R.id.unit_chapter_rv) == null) units()
        // A shown download_complete_btn means the chapter is on disk. Otherwise the tap starts the
        // download, and up to 60 s are allowed for DownloadService, which Host.services drives.
        if (!chapter().findViewById<View>(R.id.download_complete_btn).isShown) {
            chapter().findViewById<View>(R.id.itemView_btn).performClick()
            Host.until(60_000) { chapter().findViewById<View>(R.id.download_complete_btn).isShown }
        }
        return read()
    }

    /** Taps chapter 1 (or does [tap]) and starts the reader the app asked for. */
    private fun read(tap: () -> Unit = { chapter().findViewById<View>(R.id.itemView_btn).performClick() }): ActivityController<HTMLActivity> {
        // Older started intents are cleared so the check below sees only what this tap asked for.
        shadowOf(main).clearNextStartedActivities()
        tap()
        // peek leaves the intent in place so that nextStartedActivity can take it on the next
        // line.
        Host.until { shadowOf(main).peekNextStartedActivity()?.component?.className == HTMLActivity::class.java.name }
        // The reader is built from the app's own intent, so its extras reach
        // HTMLActivity.onCreate.
        val reader = Robolectric.buildActivity(HTMLActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        Host.until { true }
        return reader
    }

    /**
     * The web engine's part: the page has [height] CSS px (Robolectric's engine reports 0 and
     * renders nothing; requests reaching it are recorded in [engine]) and its load finishes.
     */
    private fun pageFinished(reader: HTMLActivity, height: Int = 1000): CustomWebView {
        val web = reader.findViewById<CustomWebView>(R.id.webId)
        // mProvider is the WebView's engine object. It is wrapped rather than replaced, so calls
        // other than getContentHeight still reach the real one.
        val real = ReflectionHelpers.getField<Any>(web, "mProvider")
        val type = Class.forName("android.webkit.WebViewProvider", false, WebView::class.java.classLoader)
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
            engine += m.name + (a?.joinToString(",", "(", ")") ?: "")
            // Only getContentHeight is answered by the proxy; the reader's row count rests on it.
            if (m.name == "getContentHeight") height else m.invoke(real, *(a ?: emptyArray()))
        })
        // The client's onPageFinished is called directly with the last loaded URL, as the engine
        // would do when the load ends. This is what hides the loading overlay.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        Host.until { true }
        return web
    }

    /**
     * pass moves the main looper's clock forward by ms and runs whatever falls due.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun HTMLActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** Opens the drawer with the menu button and picks [item] (0 Desenho, 1 Buscar). */
    private fun HTMLActivity.drawer(item: Int) {
        click(R.id.bMenu)
        val nav = findViewById<ListView>(R.id.navList)
        // performItemClick needs the row view, its position and an id. Item 0 opens drawing and
        // item 1 opens search.
        nav.performItemClick(nav.getChildAt(item), item, 0)
        Host.until { true }
    }

    private fun View.shown() = visibility == View.VISIBLE

    @Test
    fun job15_pageLoadsOverlayHidesAndScrollPositionComesBack() {
        val reader = open()
        val web = reader.get().findViewById<CustomWebView>(R.id.webId)
        // The reader loads index.html straight from the chapter folder on disk. Its loading
        // overlay stays up until the page reports finished.
        assertEquals("file:///" + main.pathHtmlBook + "/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(File(main.pathHtmlBook, "index.html").exists())
        assertTrue(reader.get().findViewById<View>(R.id.frameLoading).shown())

        pageFinished(reader.get())
        assertFalse(reader.get().findViewById<View>(R.id.frameLoading).shown())
        // The drawing rows get one cell per Global.getCellNumber. With a 1000 content height this
        // comes to more than one, so the row split really takes place.
        assertEquals(Global.getCellNumber(), reader.get().findViewById<RecyclerView>(R.id.rvDrawingView).adapter!!.itemCount)
        assertTrue(Global.getCellNumber() > 1)

        // A scroll of 420 is saved by onPause under the page's OD_PATH in ContentPosition. On the
        // next open it is restored only after the page finishes, hence the wait on scrollY.
        web.scrollTo(0, 420)
        reader.pause()
        assertEquals(420, ContentPosition.get(Global.OD_PATH).positiony)
        reader.get().onBackPressed()
        reader.stop().destroy()

        val again = pageFinished(open().get())
        Host.until { again.scrollY == 420 }
    }

    @Test
    fun job15_onlineModeReadsTheTempPage() {
        // The switch sets online mode. No download is needed, so read() is called directly, and
        // the page comes from the temp folder rather than the chapter folder.
        main.findViewById<View>(R.id.mode_switch).performClick()
        units()
        val web = read().get().findViewById<CustomWebView>(R.id.webId)
        assertTrue(main.pathOnlineHtmlBook.endsWith("/livros/temp/index.html"))
        assertEquals("file:///" + main.pathOnlineHtmlBook, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun job16_answersAreSavedAndPutBackOnTheNextOpen() {
        val reader = open()
        val web = pageFinished(reader.get())
        // What the page's setTextAreaValues hands over: text areas ## gaps ## blanks.
        web.textareaValues("""[{"0":"um, dois, três"}]##[{"0":"V"}]##[{"0":"20"}]""")
        // Only the blanks part of the hand-over is kept in CompletarValues for this page.
        assertEquals("""[{"0":"20"}]""", CompletarValues.getByPath(Global.OD_PATH).jsonValue)
        reader.get().onBackPressed()
        reader.pause().stop().destroy()

        // Opening again writes the saved answers into index.html before it loads, so the file on
        // disk already holds them.
        open()
        val page = File(main.pathHtmlBook, "index.html").readText()
        assertTrue(page, page.contains("""<textarea rows="5" id="0">um, dois, três</textarea>"""))
        assertTrue(page, page.contains("""name="lac" size="3" maxlength="3" value="V""""))
    }

    @Test
    fun job16_aSavedBlankComesBackOffline() {
        val reader = open()
        // The text area and gap arrays are empty, so a blank alone is enough to be saved and
        // written back.
        pageFinished(reader.get()).textareaValues("""[]##[]##[{"0":"20"}]""")
        reader.get().onBackPressed()
        reader.pause().stop().destroy()

        open()
        val page = File(main.pathHtmlBook, "index.html").readText()
        assertTrue(page, page.contains("""name="compl" size="4" value="20""""))
    }

    /** What the page hands over: [text] in its text area; then Back to the units screen. */
    private fun answer(reader: ActivityController<HTMLActivity>, text: String) {
        // The text is put into the JSON unescaped, so it must contain no double quote.
        pageFinished(reader.get()).textareaValues("""[{"0":"$text"}]##[]##[]""")
        reader.get().onBackPressed()
        reader.pause().stop().destroy()
    }

    @Test
    fun job16_answersComeBackOnTheBookObject() {
        // On the units screen, main_cover opens the whole book object. chapter() first waits for
        // the units list to be bound.
        val cover = { chapter(); main.findViewById<View>(R.id.main_cover).performClick(); Unit } // on the units screen
        units()
        cover()
        // The book's downloaded flag turns 1 once the whole book is on disk. Only then does a tap
        // on the cover start the reader.
        Host.until(60_000) { Livros.get(201).downloaded == 1 }
        answer(read(cover), "aprender a ler")
        read(cover)
        val page = File(main.pathHtmlBook, "index.html").readText()
        assertTrue(page, page.contains("""<textarea rows="5" id="0">aprender a ler</textarea>"""))
    }

    @Test
    fun job16_answersComeBackOnAnOutdatedChapterOpenedAsItIs() {
        val reader = open()
        // version 1 on disk, version 2 on the server
        DownloadConteudo.saveNewContent(ContentItem("1", "EF1_3ANO_MAT_C1", 502, 201, "", "1", "", true, false, false, 2), "Cap")
        answer(reader, "um, dois")
        // BUTTON_NEGATIVE is the dialog's open choice: the outdated chapter is read as it is, and
        // the saved answer must still be written into it.
        read { chapter().findViewById<View>(R.id.itemView_btn).performClick(); Screen.answer(DialogInterface.BUTTON_NEGATIVE) } // Abrir
        val page = File(main.pathHtmlBook, "index.html").readText()
        assertTrue(page, page.contains("""<textarea rows="5" id="0">um, dois</textarea>"""))
    }

    @Test
    fun job17_sizeBarStartsAtThePensSize() {
        val reader = open().get()
        pageFinished(reader)
        reader.drawer(0)
        reader.click(R.id.pencilBtn)
        val pad = reader.findViewById<DrawingView>(R.id.drawing)
        Host.until { pad.shown() && pad.width > 0 }
        pad.stroke(300f)
        // The stroke's stored shape is the size bar's progress as a float, so the bar and the pen
        // agree from the start.
        assertEquals(reader.findViewById<SeekBar>(R.id.brushSeekBar).progress.toFloat(), lastDraw().shape)
    }

    /** A finger drawing across the pad at screen height [y]. */
    private fun DrawingView.stroke(y: Float) {
        // All three events share one time and one y, and x runs 40, 120, 200: a horizontal stroke
        // of down, move and up.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 200f)
            .forEach { (action, x) -> dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0)) }
        Host.until { true }
    }

    /** The last stroke stored for the open page. */
    private fun lastDraw() = DataManager.getDrawContent(Global.OD_PATH)!!.draws.last()!!

    @Test
    fun job17_drawingToolsColoursSizeUndoRedoAndClearAll() {
        val reader = open().get()
        val web = pageFinished(reader)
        reader.drawer(0)
        assertTrue(reader.findViewById<View>(R.id.drawPaintPanel).shown())
        val pad = reader.findViewById<DrawingView>(R.id.drawing)

        val tools = mapOf(R.id.pencilBtn to (1 to false), R.id.fillPencilBtn to (1 to true), R.id.drawLineBtn to (2 to false),
            R.id.squareBtn to (3 to false), R.id.fillSquareBtn to (3 to true), R.id.circleBtn to (4 to false),
            R.id.fillCircleBtn to (4 to true), R.id.eraseBtn to (5 to false), R.id.eraseAreaBtn to (5 to true))
        for ((button, toolAndFill) in tools) {
            reader.click(button)
            Host.until { pad.shown() && pad.width > 0 }
            pad.stroke(300f)
            assertEquals(toolAndFill, lastDraw().tool to lastDraw().fill)
        }
        reader.click(R.id.pencilBtn)
        for (id in listOf(R.id.blackBtn, R.id.whiteBtn, R.id.brownBtn, R.id.orangeBtn, R.id.redBtn, R.id.pinkBtn, R.id.yellowBtn,
                R.id.greenBtn, R.id.lightGreenBtn, R.id.blueBtn, R.id.purpleBtn, R.id.lightPurpleBtn)) {
            reader.click(id)
            pad.stroke(300f)
            // Each colour button carries its colour string as its tag, and that exact string is
            // stored with the stroke.
            assertEquals(reader.findViewById<View>(id).tag, lastDraw().color)
        }
        reader.findViewById<SeekBar>(R.id.brushSeekBar).progress = 12

        // A red stroke at y 100 of the screen while the page is scrolled by 500: page y 600,
        // replayed by the second band's cell, shown where it was drawn.
        reader.click(R.id.redBtn)
        web.scrollTo(0, 500)
        pad.stroke(100f)
        // The stored y is a page coordinate: 100 on the screen plus a scroll of 500 gives 600.
        assertEquals(12f to 600f, lastDraw().shape to lastDraw().coordinates.first()!!.y)
        val rows = reader.findViewById<RecyclerView>(R.id.rvDrawingView)
        // After 50 ms of looper time the rows are drawn into a bitmap. (120, 100) is the stroke's
        // middle point at the screen height where it was drawn.
        fun red(): Boolean {
            pass(50)
            val shot = Bitmap.createBitmap(rows.width, rows.height, Bitmap.Config.ARGB_8888)
            rows.draw(Canvas(shot))
            return shot.getPixel(120, 100) == Color.RED
        }
        assertTrue(red())

        reader.click(R.id.drawBackBtn)
        // Undo sets canDraw false on the last stroke, and its row no longer shows it.
        assertFalse(lastDraw().canDraw)
        assertFalse(red())
        pass(300)
        reader.click(R.id.drawFwdBtn)
        // Redo sets canDraw back to true, and the red pixel returns.
        assertTrue(lastDraw().canDraw)
        assertTrue(red())
        pass(300)
        // a stroke finished right after a new snapshot of the rows goes into that snapshot
        pad.loadBitmapFromView(rows)
        pad.stroke(200f)
        // The stroke drawn after the new snapshot shows on the pad's own canvas at its middle
        // point.
        assertEquals(Color.RED, Bitmap.createBitmap(pad.width, pad.height, Bitmap.Config.ARGB_8888).also { pad.draw(Canvas(it)) }.getPixel(120, 200))
        reader.click(R.id.trashBtn)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button of the confirmation dialog deletes every stroke of the page and
        // clears the rows.
        Host.until { true }
        assertTrue(DataManager.getDrawContent(Global.OD_PATH)!!.draws.isEmpty())
        assertFalse(red())
    }

    @Test
    fun job18_searchFindsAsYouTypeAndOnTheSearchKeyAndClearsOnClose() {
        val reader = open().get()
        pageFinished(reader)
        reader.drawer(1)
        assertTrue(reader.findViewById<View>(R.id.html_searchbar).shown())
        assertEquals(View.INVISIBLE, reader.findViewById<View>(R.id.bMenu).visibility)

        engine.clear()
        val field = reader.findViewById<EditText>(R.id.et_search)
        field.setText("10")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Typing runs one search, and the search key runs it again, so two findAllAsync calls with
        // the same text are expected.
        assertEquals(listOf("findAllAsync(10)", "findAllAsync(10)"), engine.filter { it.startsWith("find") })

        reader.click(R.id.closeSearchBtn)
        // Closing clears the engine's matches and the field, hides the search bar and shows the
        // menu button again.
        assertTrue("clearMatches" in engine)
        assertEquals("", field.text.toString())
        assertFalse(reader.findViewById<View>(R.id.html_searchbar).shown())
        assertTrue(reader.findViewById<View>(R.id.bMenu).shown())
    }

    @Test
    fun job19_eachHintShowsOnceAndIsRemembered() {
        // reader is a var because the same test opens the chapter a second time.
        var reader = open()
        pageFinished(reader.get())
        // The lambda reads reader when it is called, so after the reopen it looks at the new
        // activity.
        val hint = { id: Int -> reader.get().findViewById<View>(id).isShown }
        // Each hint shows only in its own state: the right arrow on first load, the left arrow
        // once drawing opens, and the top-left arrow in search. Each goes away once its action is
        // done.
        assertTrue(hint(R.id.tvRightArrow))
        reader.get().drawer(0)
        assertFalse(hint(R.id.tvRightArrow))
        assertTrue(hint(R.id.tvLeftArrow))
        reader.get().click(R.id.drawModeSwitch)
        assertFalse(hint(R.id.tvLeftArrow))
        reader.get().click(R.id.drawModeSwitch)
        reader.get().click(R.id.bMenu)
        reader.get().drawer(1)
        assertTrue(hint(R.id.tvTopLeftArrow))
        reader.get().findViewById<View>(R.id.et_search).requestFocus()
        assertFalse(hint(R.id.frameTutorial))
        reader.get().click(R.id.closeSearchBtn)
        reader.get().onBackPressed()
        reader.pause().stop().destroy()

        reader = open()
        pageFinished(reader.get())
        // The second open shows no hint at all. The flags recorded the first time live in Realm,
        // which is cleared only between tests.
        assertFalse(hint(R.id.frameTutorial))
        reader.get().drawer(0)
        assertFalse(hint(R.id.frameTutorial))
        reader.get().click(R.id.bMenu)
        reader.get().drawer(1)
        assertFalse(hint(R.id.frameTutorial))
    }

    @Test
    fun job20_videoInsideTheBookPlaysOutsideIsRefusedAndRatingsAreRecorded() {
        val reader = open().get()
        val web = pageFinished(reader)
        shadowOf(reader).clearNextStartedActivities()
        // A path relative to the book gets the chapter folder in front and ".mp4" after it, and is
        // sent to VideoPlayerActivity in the pathVideo extra.
        web.showVideo("resources/video/intro")
        val started = shadowOf(reader).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(main.pathHtmlBook + "/resources/video/intro.mp4", started.getStringExtra("pathVideo"))
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started).setup().get()
        assertFalse(player.isFinishing)

        // A path that climbs out of the book folder with ".." starts no activity.
        web.showVideo("../../../Portugues/Cap_01/data/video")
        assertNull(shadowOf(reader).nextStartedActivity)

        // A rating "code/kind/value" is logged under the Analytics tag as "Android|" followed by
        // its parts joined with "|".
        web.showRatings(arrayOf("EF1_3ANO_MAT_C1/Avaliacao/5"))
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("Android|EF1_3ANO_MAT_C1|Avaliacao|5") })
    }

    @Test
    fun job21_backClosesThePaintPanelFirstThenSavesAndReturnsToTheUnits() {
        val reader = open().get()
        val web = pageFinished(reader)
        reader.drawer(0)
        // The first Back only closes the paint panel. The reader stays open and the units list is
        // not back yet.
        reader.onBackPressed()
        assertFalse(reader.findViewById<View>(R.id.drawPaintPanel).shown())
        assertFalse(reader.isFinishing)
        assertNull(main.findViewById<View>(R.id.unit_chapter_rv))

        // The second Back asks the page for its answers through javascript:setTextAreaValues() and
        // finishes the reader, and the main screen then shows the units again.
        reader.onBackPressed()
        assertEquals("javascript:setTextAreaValues()", shadowOf(web).lastLoadedUrl)
        assertTrue(reader.isFinishing)
        Host.until { main.findViewById<View>(R.id.unit_chapter_rv) != null }
    }
}
