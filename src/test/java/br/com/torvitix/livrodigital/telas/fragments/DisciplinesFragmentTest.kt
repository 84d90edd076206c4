package br.com.torvitix.livrodigital.telas.fragments

import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import br.com.torvitix.livrodigital.Host
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Disciplinas
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.telas.MainActivity
import br.com.torvitix.livrodigital.telas.fragments.manager.FragmentManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisciplinesFragmentTest {

    @Before
    fun server() = Host.server()

    private fun grid(main: MainActivity) = main.findViewById<GridView>(R.id.discGridView)!!.let { grid ->
        (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    private fun names(main: MainActivity) = grid(main).map { it.findViewById<TextView>(R.id.nome).text.toString() }

    /** Job 8: a Fundamental book opens its disciplines with their icons under the book's header; a discipline opens its units. */
    @Test
    fun bookOpensItsDisciplinesAndADisciplineItsUnits() {
        val main = Host.booksScreen()
        Screen.tap(main, "Livro Digital - 3º ano", R.id.book_btn)
        Host.until { Screen.shows(main, "Matemática") }
        assertEquals(listOf("Português", "Matemática"), names(main))
        assertEquals(listOf(R.drawable.lingua_portuguesa, R.drawable.matematica),
            grid(main).map { shadowOf(it.findViewById<ImageView>(R.id.disciplinaIcon).drawable).createdFromResId })
        assertEquals("E.F. - Anos Iniciais - 3º ano", main.findViewById<TextView>(R.id.main_username)!!.text.toString())
        assertEquals("Livro Digital - 3º ano", main.findViewById<TextView>(R.id.main_serie)!!.text.toString())

        Screen.tap(main, "Matemática", R.id.disc_btn)
        Host.until { Screen.shows(main, "Capítulo 2") }
        assertEquals(302, main.idDisciplines)
        assertEquals("Matemática", main.findViewById<TextView>(R.id.main_school)!!.text.toString())
    }

    /** The stored disciplines of a book are listed in the order list of its segment. */
    @Test
    fun disciplinesFollowTheSegmentOrder() {
        /** Stores book [idd] of series [serie] (its [ano]) with [disciplinas]. */
        fun book(idd: Int, serie: Int, ano: Int, segmento: String, disciplinas: List<Pair<Int, String>>) {
            Livros().apply {
                this.idd = idd; nome = "Livro"; id_serie = serie; nome_serie = "${ano}º ano"; slug_serie = "$ano-ano"
                nome_segmento = segmento; od_capa = ""
            }.save()
            for ((d, nome) in disciplinas) Disciplinas().apply { this.idd = d; this.nome = nome; id_livro = serie }.save()
        }
        book(901, 12, 2, "Fundamental I", listOf(1 to "Matemática", 2 to "Ciências", 3 to "Português"))
        // a 9º ano book: its chemistry takes the chemistry place, wherever it is stored
        book(902, 19, 9, "Fundamental II", listOf(4 to "Quimica", 5 to "Matemática", 6 to "Português"))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            for ((idd, expected) in listOf(901 to listOf("Português", "Matemática", "Ciências"), 902 to listOf("Português", "Matemática", "Química"))) {
                screen.get().supportFragmentManager.popBackStackImmediate()
                screen.get().idBook = idd
                FragmentManager.callDisciplinesScreen()
                Host.until { Screen.shows(screen.get(), expected.last()) }
                assertEquals(expected, names(screen.get()))
            }
        } finally {
            screen.pause().stop().destroy()
        }
    }

    /** Job 8: an order name the book lacks (Geografia, on a Fundamental II book) is passed over; the ones after it show. */
    @Test
    fun anOrderNameTheBookLacksIsPassedOver() {
        val main = Host.booksScreen("aprova")
        Screen.tap(main, "Livro Digital - 6º ano", R.id.book_btn)
        Host.until { Screen.shows(main, "Português") }
        assertEquals(listOf("Português", "Matemática", "História", "Ciências"), names(main))
    }
}
