/*
 * Robolectric tests of LoginActivity fill the login and senha fields, tap btnEntrar, and check
 * what the screen leaves behind: the stored Usuario, the started activity, field colors and
 * backgrounds, the loading frame and any AlertDialog. The enter helper builds a fresh activity for
 * each call and runs an optional hook between setup and typing. A test uses that hook to prepare
 * files the login will touch. Host.server() runs before each test, and a Host.until follows each
 * tap before anything is asserted.
 */
package br.com.torvitix.livrodigital.telas

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.com.torvitix.livrodigital.Host
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 2: logging in through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun server() = Host.server()

    /**
     * The before hook runs after setup(), so the activity's own startup has already happened, but
     * before the click sends the credentials.
     */
    private fun enter(user: String, password: String, before: () -> Unit = {}): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        before()
        login.findViewById<EditText>(R.id.login).setText(user)
        login.findViewById<EditText>(R.id.senha).setText(password)
        login.findViewById<Button>(R.id.btnEntrar).performClick()
        return login
    }

    @Test
    fun goodCredentialsStoreTheUserAndOpenMain() {
        lateinit var flag: File
        val login = enter("professor", "senha123") {
            // The flag file starts out false; after a professor login its first line is expected
            // to read true, as asserted below.
            flag = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default/jquery.professor.init.js")
            flag.writeText("var professor = false;\n")
        }
        // Usuario.get() stays null until the login answer is stored, so the wait is on it and not
        // on the activity.
        Host.until { Usuario.get() != null }
        assertEquals("Paulo Lima", Usuario.get().nome)
        assertTrue(flag.readText().startsWith("var professor = true;"))
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun anEmptyFieldTurnsRedAndSendsNothing() {
        // With an empty user, the login field gets the field_error color and vLogin the input_erro
        // background. frameLoading stays INVISIBLE, a sign that nothing was sent.
        val login = enter("", "senha123")
        Host.until { true }
        val field = login.findViewById<EditText>(R.id.login)
        assertEquals(login.getColor(R.color.field_error), field.currentTextColor)
        assertEquals(R.drawable.input_erro, shadowOf(login.findViewById<LinearLayout>(R.id.vLogin).background).createdFromResId)
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.frameLoading).visibility)

        field.setText("aluno")
        login.findViewById<EditText>(R.id.senha).setText("")
        login.findViewById<Button>(R.id.btnEntrar).performClick()
        Host.until { true }
        // Once the user is filled, the login field goes back to field_text, while the empty
        // password now marks vSenha.
        assertEquals(login.getColor(R.color.field_text), field.currentTextColor)
        assertEquals(R.drawable.input_erro, shadowOf(login.findViewById<LinearLayout>(R.id.vSenha).background).createdFromResId)
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.frameLoading).visibility)
        // With no dialog and no stored user, neither click produced a server answer.
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(Usuario.get())
    }

    /** The failure dialog's message is the one the code picks for each answer of the server. */
    @Test
    fun refusedLoginsShowTheirMessage() {
        // Each triple pairs credentials with the string resource expected in the failure dialog: a
        // wrong password, a responsible account and an account without access each get their own
        // message.
        for ((user, password, message) in listOf(
            Triple("aluno", "errada", R.string.alerta_falha_parse),
            Triple("responsavel", "senha123", R.string.alert_responsible_login_error),
            Triple("semacesso", "senha123", R.string.alert_login_no_acess),
        )) {
            val login = enter(user, password)
            Host.until { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(login.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Host.until { true }
            assertFalse(dialog.isShowing)
            assertNull(Usuario.get())
            assertNull(shadowOf(login).nextStartedActivity)
            // Resetting drops the dialogs seen so far, so the next round's getLatestDialog can
            // only return the dialog its own login opened.
            ShadowDialog.reset()
        }
    }

    @Test
    fun backAsksWhetherToCloseTheApp() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Deseja fechar o Livro Digital?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button keeps the activity running; only the positive button, on a second
        // back press, finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.until { true }
        assertFalse(dialog.isShowing)
        assertFalse(login.isFinishing)
        login.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.until { true }
        assertTrue(login.isFinishing)
    }
}
