/*
 * Checks Global.unpackZip and Capitulos.getAllPath against an archive and chapter rows that the
 * test builds itself.
 */
package br.com.torvitix.livrodigital.global

import br.com.torvitix.livrodigital.database.Capitulos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Rules the downloads and the chapter list rest on. */
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest {

    @Test
    fun unpackZipKeepsEveryEntryInsideItsFolder() {
        val dir = Files.createTempDirectory("pkg").toFile()
        val zip = File(dir, "p.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            for ((name, body) in listOf("data/" to "", "data/index.html" to "ok", "deep/a/b.txt" to "sem pastas", "../out.txt" to "x", "data/../../out2.txt" to "x", "__MACOSX/" to ""))
                z.putNextEntry(ZipEntry(name)).also { z.write(body.toByteArray()); z.closeEntry() }
        }
        val into = File(dir, "book").apply { mkdirs() }
        // unpackZip reports success even though three entries are dropped. The missing parent
        // folders of deep/a/b.txt are created.
        assertTrue(Global.unpackZip(zip.path, into.path + "/"))
        assertEquals("ok", File(into, "data/index.html").readText())
        assertEquals("sem pastas", File(into, "deep/a/b.txt").readText())
        // Both climbing names would resolve into dir, beside the zip and outside book, so neither
        // file may exist there.
        assertFalse(File(dir, "out.txt").exists())
        assertFalse(File(dir, "out2.txt").exists())
        assertFalse(File(into, "__MACOSX").exists())
    }

    @Test
    fun chaptersSortByTheNumberInTheirName() {
        for ((idd, nome) in listOf(1 to "Capítulo 10", 2 to "Revisão B", 3 to "Capítulo 2", 4 to "Revisão A", 5 to "Capítulo 1"))
            Capitulos().apply { this.idd = idd; this.nome = nome; code = "C$idd"; id_unidade = 7 }.save()
        // Chapters order by the number in their name, numerically: 1, 2, 10, not "10" before "2".
        // Names with no number, the two Revisão rows, come first. For book 201 those ties are also
        // ordered by name, A before B.
        assertEquals(listOf("Revisão A", "Revisão B", "Capítulo 1", "Capítulo 2", "Capítulo 10"), Capitulos.getAllPath(7, 201)!!.map { it.nome })
        // the listed books keep the stored order where the numbers tie
        assertEquals(listOf("Revisão B", "Revisão A", "Capítulo 1", "Capítulo 2", "Capítulo 10"), Capitulos.getAllPath(7, 15)!!.map { it.nome })
    }
}
