/*
 * Exercises three things the reader relies on: DataManager's Realm-backed drawing store,
 * CustomWebView.textareaValues with AES.updateInputs writing saved answers into a page, and
 * Global's drawing-row arithmetic. Each test first sets the Global fields these calls read, such
 * as OD_PATH, the screen offsets and the heights.
 */
package br.com.torvitix.livrodigital.global

import android.graphics.PointF
import br.com.torvitix.livrodigital.database.draw.DataManager
import br.com.torvitix.livrodigital.database.draw.DrawContent
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

/** The rules the reader (jobs 15–17) rests on: the drawing store, answer insertion, drawing rows. */
@RunWith(RobolectricTestRunner::class)
class ReaderRulesTest {

    @Test
    fun undoRedoFifoAndScreenBands() {
        // The default Realm store outlives a single test in the process, so it is emptied first.
        Realm.getDefaultInstance().run { beginTransaction(); deleteAll(); commitTransaction(); close() }
        // OD_PATH chooses which DrawContent the DataManager calls work on. Zero screen offsets
        // keep the stored coordinates equal to the points given, as the first bounds check shows.
        Global.OD_PATH = "/livros/x"
        Global.screenPosX = 0
        Global.screenPosY = 0
        DataManager.createDrawList(Global.OD_PATH)
        // A second createDrawList for the same path must not add a second row.
        DataManager.createDrawList(Global.OD_PATH)
        assertEquals(1, Realm.getDefaultInstance().where(DrawContent::class.java).equalTo("path", Global.OD_PATH).findAll().size)
        fun draw(top: Float, bottom: Float) {
            // Each drawing is tool 3 with one coordinate pair. Its bounds come from both points: x
            // from 10 to 50, y from top to bottom.
            DataManager.createDraw(3, 1f, true, "000000", false)
            DataManager.createCoordinate(PointF(50f, bottom), PointF(10f, top), 1)
        }
        draw(100f, 200f)
        draw(400f, 600f)
        draw(900f, 950f)
        val draws = { DataManager.getDrawContent(Global.OD_PATH)!!.draws }
        assertEquals(listOf(10f, 50f, 100f, 200f), draws()[0].run { listOf(xMin, xMax, yMin, yMax) })

        // Two undos hide the last two drawings (canDraw false). One redo brings back the earlier
        // of those two, so only the third stays hidden.
        DataManager.undoDraw()
        DataManager.undoDraw()
        DataManager.redoDraw()
        assertEquals(listOf(true, true, false), draws().map { it.canDraw })
        draw(470f, 470f) // a new drawing drops what was undone
        assertEquals(listOf(100f, 400f, 470f), draws().map { it.yMin })

        // A drawing belongs to the bands its top or bottom lies in, both ends inclusive.
        assertEquals(listOf(100f, 400f, 470f), DataManager.getDrawList(470, 0).map { it.yMin })
        // In the band from 470 to 940, the second drawing is in by its bottom 600 and the third by
        // its top 470 on the edge. The first (100–200) lies wholly above and is out.
        assertEquals(listOf(400f, 470f), DataManager.getDrawList(940, 470).map { it.yMin })
        // or covers the whole band
        assertEquals(listOf(400f), DataManager.getDrawList(550, 500).map { it.yMin })
        // After deleteAllDraws even the widest band lists nothing.
        DataManager.deleteAllDraws()
        assertTrue(DataManager.getDrawList(940, 0).isEmpty())
        // A shape's corners with no drawing left to take them are dropped, and the store still writes.
        DataManager.createCoordinate(PointF(1f, 1f), PointF(2f, 2f), 1)
        draw(10f, 20f)
        // The drawing made after the orphan corners is stored as usual, and it is the only one
        // listed.
        assertEquals(listOf(10f), DataManager.getDrawList(940, 0).map { it.yMin })
    }

    @Test
    fun savedAnswersGoIntoAFreshPage() {
        // A fresh temporary folder serves as the book folder. OD_PATH points at it, so the web
        // view and AES.updateInputs read and write there.
        val dir = Files.createTempDirectory("book").toFile().path + "/"
        // The page has two hr lines, one text area with id 1 holding "velho", a paragraph with two
        // "( )" gap spans and one "____" blank span.
        File(dir, "index.html").writeText(
            """<p>Escreva:</p>
<hr align="center" size="1" color="#1E88E5" style="margin: 0 0 0 2em">
<hr align="center" size="1" color="#1E88E5" style="margin: 0 0 0 2em">
<textarea rows="5" id="1">velho</textarea>
<p><span class="colunaInput">( )</span> A <span class="colunaInput">( )</span> B</p>
<p>10 + 10 = <span class="textoInput">____</span></p>
"""
        )
        Global.OD_PATH = dir
        val web = CustomWebView(RuntimeEnvironment.getApplication())
        // The hand-over is three JSON arrays split by "##": text areas, gaps and blanks, each
        // mapping an index to a value. The second call replaces the first, so only its values
        // reach the page.
        web.textareaValues("""[{"0":"x"}]##[{"0":"x"}]##[{"0":"x"}]""")
        web.textareaValues("""[{"0":"linha 1&enterlinha 2"},{"1":"outra"}]##[{"0":"V"},{"1":"F"}]##[{"0":"20"}]""")
        AES.updateInputs(dir)

        val page = File(dir, "index.html").readText()
        // The page ends with exactly two text areas, so none is duplicated: one for answer 0,
        // whose "&enter" became a real line break, and id 1, now holding "outra".
        assertEquals(2, page.split("<textarea").size - 1)
        assertTrue(page, page.contains("""border: 2px solid #1E88E5; margin: 1em 0 0em 2.0em; """))
        assertTrue(page, page.contains(""">linha 1
linha 2</textarea>"""))
        assertTrue(page, page.contains("""<textarea rows="5" id="1">outra</textarea>"""))
        // Each "( )" gap becomes a three-character input named lac, numbered in page order and
        // holding V and then F.
        assertTrue(page, page.contains("""<input type="text" id="0" name="lac" size="3" maxlength="3" value="V""""))
        assertTrue(page, page.contains("""<input type="text" id="1" name="lac" size="3" maxlength="3" value="F""""))
        // The blank becomes a four-wide compl input holding 20, and an underline border is added.
        assertTrue(page, page.contains("""name="compl" size="4" value="20" """))
        assertTrue(page, page.contains("border-bottom: 2px solid #1E88E5"))
    }

    @Test
    fun drawingRowsCoverThePageHeight() {
        // With a screen height of 0 the count is 0.
        Global.screenHeight = 0
        assertEquals(0, Global.getCellNumber())
        Global.screenHeight = 1000
        Global.webViewHeight = 2500
        // Each row is one screen tall. A 2500 page on a 1000 screen gives 2 full rows plus a 500
        // row, 3 in all. At 3000 there are 3 full rows and a last row of 0, 4 in all.
        assertEquals(3 to 500, Global.getCellNumber() to Global.getLastCellSize())
        Global.webViewHeight = 3000
        assertEquals(4 to 0, Global.getCellNumber() to Global.getLastCellSize())
    }
}
