/*
 * Robolectric tests of MainActivity's navigation drawer start each case from Host.booksScreen()
 * after Host.server(). The drawer helper fires a menu item through the NavigationView's menu as a
 * tap would, and click presses an AlertDialog button. Both helpers then call Host.until { true }
 * before the test reads any state. The cases cover logging out, the settings fragment and its
 * online switch, the about fragment, and the tutorial dialog. The tutorial checks include its
 * pager, page indicator, Analytics log lines and the mode question that follows.
 */
package br.com.torvitix.livrodigital.telas

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.util.Log
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import br.com.torvitix.livrodigital.Host
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.telas.fragments.AboutFragment
import br.com.torvitix.livrodigital.telas.fragments.SettingsFragment
import com.google.android.material.navigation.NavigationView
import com.rd.PageIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Jobs 3, 23, 24, 25: the drawer's items on the books screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun server() = Host.server()

    /** A tap on the drawer item: the NavigationView hands it to the activity's listener. */
    private fun drawer(main: MainActivity, item: Int) {
        // The second argument, 0, passes no flags, so the item's action runs the same way a
        // selection would.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        Host.until { true }
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        Host.until { true }
    }

    @Test
    fun logOutClearsContentAndTablesAndOpensLogin() {
        val main = Host.booksScreen()
        drawer(main, R.id.nav_sair)
        // Confirming log out must empty the capas folder, delete the professor flag script, clear
        // the stored user and all books, start LoginActivity and finish this screen.
        click(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)

        val root = Global.LOCATION + "/LD/conteudo/" + Global.ldYear
        assertEquals(0, File("$root/capas").list()!!.size)
        assertFalse(File("$root/default/jquery.professor.init.js").exists())
        assertNull(Usuario.get())
        assertTrue(Livros.getAll().isEmpty())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    /** On a tablet, whose screens keep to landscape. */
    @Test
    @Config(qualifiers = "sw720dp")
    fun settingsSwitchStoresTheMode() {
        val main = Host.booksScreen()
        drawer(main, R.id.nav_config)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container_main) is SettingsFragment)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        val list = main.findViewById<RecyclerView>(R.id.rv_settings)
        // The test waits until the list holds its single row before reading that row's title and
        // switch.
        Host.until { list.childCount == 1 }
        assertEquals("Habilitar modo online", list.getChildAt(0).findViewById<TextView>(R.id.title_config).text.toString())
        val switch = list.getChildAt(0).findViewById<Switch>(R.id.config_switch)
        switch.performClick()
        // isOnline is 2 after the first toggle and 1 after the second, so each click flips between
        // the two stored values; 1 is also what the mode dialog's negative answer leaves in the
        // tour test.
        assertEquals(2, Usuario.get().isOnline)
        switch.performClick()
        assertEquals(1, Usuario.get().isOnline)
    }

    @Test
    fun aboutShowsTheCredits() {
        val main = Host.booksScreen()
        drawer(main, R.id.nav_about)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container_main) is AboutFragment)
        assertEquals("Coordenação de desenvolvimento", main.findViewById<TextView>(R.id.title_dev_coord).text.toString())
        // Besides showing the credits title, the about fragment must leave the constraintLayout
        // card GONE.
        assertEquals(android.view.View.GONE, main.findViewById<CardView>(R.id.constraintLayout).visibility)
    }

    @Test
    fun tourFromTheDrawerRecordsCompletionAndAsksTheMode() {
        val main = Host.booksScreen()
        // Clearing the log first means the Analytics lines checked below can only come from this
        // tour.
        ShadowLog.clear()
        drawer(main, R.id.nav_tutorial)
        val tour = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val pager = tour.findViewById<ViewPager>(R.id.vpImages)
        val dismiss = tour.findViewById<TextView>(R.id.txt_dismissBtn)
        assertEquals(main.getString(R.string.btn_tutorial_dismiss), dismiss.text.toString())
        // Moving straight to the last page must move the indicator there and change the dismiss
        // label from btn_tutorial_dismiss to btn_entendi.
        val last = pager.adapter!!.count - 1
        pager.currentItem = last
        assertEquals(last, tour.findViewById<PageIndicatorView>(R.id.pageIndicatorView).selection)
        assertEquals(main.getString(R.string.btn_entendi), dismiss.text.toString())
        tour.findViewById<Button>(R.id.dismissBtn).performClick()
        Host.until { true }
        assertFalse(tour.isShowing)
        // Dismissing on the last page logs Completed; dismissing on the first page logs Skipped,
        // as the second half checks.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("FirstTour Online|Completed") })

        val mode = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Por favor, selecione o modo do Livro Digital.", shadowOf(mode).message.toString())
        // The negative answer leaves isOnline at 1 and the mode_switch unchecked.
        click(mode, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, Usuario.get().isOnline)
        assertFalse(main.findViewById<Switch>(R.id.mode_switch).isChecked)

        // closed on its first page: Skipped; the mode is chosen, so nothing more is asked
        drawer(main, R.id.nav_tutorial)
        val again = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        again.findViewById<Button>(R.id.dismissBtn).performClick()
        Host.until { true }
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("FirstTour Online|Skipped") })
        // The latest dialog is still the second tour itself, compared by identity, so no mode
        // question followed the Skipped tour.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === again)
    }

    /** Job 25: the tour's indicator has a dot for each page of its pager. */
    @Test
    fun tourIndicatorCountsThePagerPages() {
        val main = Host.booksScreen()
        drawer(main, R.id.nav_tutorial)
        val tour = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The indicator's dot count must equal the pager adapter's page count, so adding or
        // removing a tour page keeps both in step.
        assertEquals(tour.findViewById<ViewPager>(R.id.vpImages).adapter!!.count, tour.findViewById<PageIndicatorView>(R.id.pageIndicatorView).count)
    }
}
