/*
 * Robolectric tests of SplashActivity's delayed hand-off advance the main looper in two steps
 * around the 1.2 s delay. Without a stored Usuario the splash opens LoginActivity and finishes.
 * With one, it opens MainActivity, sets Global.LOCATION and creates the current year's livros
 * folder, and on a second launch it removes last year's LD/data files.
 */
package br.com.torvitix.livrodigital.telas

import android.os.Looper
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Job 1: the launcher screen picks the next screen after 1.2 s. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun launchSplash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Idling in two steps brackets the delay: 1100 ms falls before it and 1300 ms in total
        // falls after it, so the check between them shows the delay is not shorter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertNull("nothing opens before 1.2 s", shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return splash
    }

    @Test
    fun withoutStoredUserOpensLogin() {
        val splash = launchSplash()
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    private fun storeUser() {
        val user = Usuario()
        user.login = "aluno"
        user.senha = "x"
        user.expira = ""
        user.save()
    }

    @Test
    fun storedUserSetsLocationResetsTheYearAndOpensMain() {
        // LOCATION is reset first, so the check below shows that the splash assigned it itself.
        Global.LOCATION = ""
        storeUser()

        val splash = launchSplash()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertNotEquals("", Global.LOCATION)
        assertTrue(File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros").isDirectory)
    }

    /** When the year turns, last year's downloads in LD/data go. */
    @Test
    fun aNewYearClearsLastYearsData() {
        storeUser()
        // The first launch sets Global.LOCATION, which the planted file's path needs, and its
        // started activity is discarded before the second launch.
        shadowOf(launchSplash()).clearNextStartedActivities()
        // The zip is placed in the folder for ldYear minus one, and the current year's conteudo
        // folder is deleted, so the second launch finds no content for this year.
        val old = File(Global.LOCATION + "/LD/data/" + (Global.ldYear.toInt() - 1) + "/geral_antigo.zip")
        old.parentFile!!.mkdirs()
        old.writeText("zip")
        File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear).deleteRecursively()
        launchSplash()
        assertFalse(old.exists())
    }
}
