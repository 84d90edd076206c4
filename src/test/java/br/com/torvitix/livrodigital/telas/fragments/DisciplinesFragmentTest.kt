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
        Livros().apply {
            idd = 901; nome = "Livro"; id_serie = 12; nome_serie = "2º ano"; slug_serie = "2-ano"
            nome_segmento = "Fundamental I"; od_capa = ""
        }.save()
        for ((idd, nome) in listOf(1 to "Matemática", 2 to "Ciências", 3 to "Português"))
            Disciplinas().apply { this.idd = idd; this.nome = nome; id_livro = 12 }.save()
        // a 9º ano book: its chemistry takes the chemistry place, wherever it is stored
        Livros().apply {
            idd = 902; nome = "Livro"; id_serie = 19; nome_serie = "9º ano"; slug_serie = "9-ano"
            nome_segmento = "Fundamental II"; od_capa = ""
        }.save()
        for ((idd, nome) in listOf(4 to "Quimica", 5 to "Matemática", 6 to "Português"))
            Disciplinas().apply { this.idd = idd; this.nome = nome; id_livro = 19 }.save()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            screen.get().idBook = 901
            FragmentManager.callDisciplinesScreen()
            Host.until { Screen.shows(screen.get(), "Ciências") }
            assertEquals(listOf("Português", "Matemática", "Ciências"), names(screen.get()))
            screen.get().supportFragmentManager.popBackStackImmediate()
            screen.get().idBook = 902
            FragmentManager.callDisciplinesScreen()
            Host.until { Screen.shows(screen.get(), "Química") }
            assertEquals(listOf("Português", "Matemática", "Química"), names(screen.get()))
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
