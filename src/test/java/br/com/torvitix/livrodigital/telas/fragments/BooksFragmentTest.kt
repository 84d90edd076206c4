package br.com.torvitix.livrodigital.telas.fragments

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.torvitix.livrodigital.Host
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.global.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 4: entering the books screen re-logs in and refreshes the catalogue from the server. */
@RunWith(RobolectricTestRunner::class)
class BooksFragmentTest {

    @Before
    fun server() = Host.server()

    @Test
    fun refreshOnEntryFillsTheBooks() {
        val main = Host.booksScreen()
        assertEquals(3, main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals("Ana Souza", main.findViewById<TextView>(R.id.main_username).text.toString())
        assertEquals(3, Livros.getAll().size)
        val root = Global.LOCATION + "/LD/conteudo/" + Global.ldYear
        assertEquals(3, File("$root/capas").list()!!.size)
        assertTrue(File("$root/default/jquery.professor.init.js").exists())
    }
}
