/*
 * Checks parsing and naming rules on Usuario, Livros and Capitulos directly, with JSON built in
 * the test and no server.
 */
package br.com.torvitix.livrodigital.database

import com.orm.SugarRecord
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules under the login and the refresh chain (jobs 2, 4, 5). */
@RunWith(RobolectricTestRunner::class)
class DatabaseRulesTest {

    @Test
    fun accessCodesBecomeSeriesNames() {
        // Codes map by prefix and number: "i-1" gives the singular "1 ano" but "i-4" gives "4
        // anos", "f1-3" and "f2-9" give ordinal years, and "em-2" gives a série. The two-letter
        // codes map to fixed names.
        val names = listOf("i-1", "i-4", "f1-3", "f2-9", "em-2", "se", "sm", "mg").map { Usuario.adjustAnoAcesso(it) }
        assertEquals(listOf("1 ano", "4 anos", "3º ano", "9º ano", "2ª série", "Aprova+", "Semiextensivo", "Extensivo Mega"), names)
    }

    /**
     * Every cover value has a CRLF inside, so the test can check that parse strips line breaks:
     * "a\r\nb.png" is stored as "ab.png".
     */
    private fun livro(id: String, nome: String) =
        JSONObject(mapOf("id" to id, "nome" to nome, "capa" to "a\r\nb.png", "id_serie" to "1", "id_segmento" to "2"))

    /** A bad book is skipped alone; a bad chapter drops the rest of its unit only. */
    @Test
    fun parseSkipsABadItem() {
        // Book "x" has a non-numeric id. Only that book is lost, and A and C are stored around it.
        Livros.parse(JSONArray(listOf(livro("1", "A"), livro("x", "B"), livro("3", "C"))))
        assertEquals(listOf("A", "C"), Livros.getAll().map { it.nome })
        assertEquals("ab.png", Livros.get(1).capa)

        fun cap(id: String) = JSONObject(mapOf("id" to id, "nome" to "c$id", "id_unidade" to "7"))
        // In unit 7 the empty id stops the unit after chapter 1, so chapter 3 is lost. Unit 8's
        // chapter 4 still arrives, which gives {1, 4}.
        Capitulos.parse(JSONObject(mapOf("7" to JSONArray(listOf(cap("1"), cap(""), cap("3"))), "8" to JSONArray(listOf(cap("4"))))))
        assertEquals(setOf(1, 4), SugarRecord.listAll(Capitulos::class.java).map { it.idd }.toSet())
    }
}
