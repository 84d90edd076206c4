/*
 * Robolectric tests check that HTMLPDFActivity renders the PDF given in its "url" extra and then
 * sets the frameLoading overlay to GONE. They cover a remote address, the same screen after
 * recreation, a local file copy and a name the server does not have. Each load is followed by a
 * Host.until on the overlay before the PDFView or the latest toast is read.
 */
package br.com.torvitix.livrodigital.telas

import android.content.Intent
import android.view.View
import br.com.torvitix.livrodigital.Host
import br.com.torvitix.livrodigital.R
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Job 22: the PDF view loads a remote PDF (answer 200 only) or a file, and hides its loading overlay once rendered or failed. */
@RunWith(RobolectricTestRunner::class)
class HTMLPDFActivityTest {

    private val remote = "https://cdn.learning.example/Livros/Fundamental_1/3_ano/Matematica/Cap_02/Cap_02.pdf"

    @Before
    fun server() = Host.server()

    /**
     * setup() takes the activity through create, start and resume, so loading begins at once;
     * screen returns the controller so a test can recreate it.
     */
    private fun screen(url: String) = Robolectric.buildActivity(HTMLPDFActivity::class.java, Intent().putExtra("url", url)).setup()
    private fun open(url: String) = screen(url).get()

    private fun loading(screen: HTMLPDFActivity) = screen.findViewById<View>(R.id.frameLoading)!!.visibility

    @Test
    fun showsARemoteOrLocalPdfAndReportsAMissingOne() {
        val turned = screen(remote)
        Host.until { loading(turned.get()) == View.GONE }
        val online = turned.recreate().get() // the device is turned: the new screen loads it again
        Host.until { loading(online) == View.GONE }
        assertEquals(1, online.findViewById<PDFView>(R.id.ViewPdf)!!.pageCount)

        val file = File(RuntimeEnvironment.getApplication().cacheDir, "Cap_02.pdf").apply { writeBytes(URL(remote).readBytes()) }
        val local = open("file://" + file.path)
        Host.until { loading(local) == View.GONE }

        val missing = open(remote.replace("Cap_02.pdf", "Cap_09.pdf")) // the server answers 404
        Host.until { loading(missing) == View.GONE }
        assertEquals("Falha ao carregar conteúdo", ShadowToast.getTextOfLatestToast())
    }
}
