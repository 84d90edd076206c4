package br.com.torvitix.livrodigital.telas

import android.widget.Button
import android.widget.EditText
import br.com.torvitix.livrodigital.Host
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Usuario
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2: logging in through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun server() = Host.server()

    @Test
    fun goodCredentialsStoreTheUserAndOpenMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.login).setText("aluno")
        login.findViewById<EditText>(R.id.senha).setText("senha123")
        login.findViewById<Button>(R.id.btnEntrar).performClick()
        Host.until { Usuario.get() != null }
        assertEquals("Ana Souza", Usuario.get().nome)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
