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
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.URL

/** Job 22: the PDF view loads a remote PDF (answer 200 only) or a file, and hides its loading overlay once rendered. */
@RunWith(RobolectricTestRunner::class)
class HTMLPDFActivityTest {

    private val remote = "https://cdn.learning.example/Livros/Fundamental_1/3_ano/Matematica/Cap_02/Cap_02.pdf"

    @Before
    fun server() = Host.server()

    private fun open(url: String) = Robolectric.buildActivity(HTMLPDFActivity::class.java, Intent().putExtra("url", url)).setup().get()

    private fun loading(screen: HTMLPDFActivity) = screen.findViewById<View>(R.id.frameLoading)!!.visibility

    @Test
    fun showsARemoteOrLocalPdfAndKeepsLoadingWithoutOne() {
        val online = open(remote)
        Host.until { loading(online) == View.GONE }
        assertEquals(1, online.findViewById<PDFView>(R.id.ViewPdf)!!.pageCount)

        val file = File(RuntimeEnvironment.getApplication().cacheDir, "Cap_02.pdf").apply { writeBytes(URL(remote).readBytes()) }
        val local = open("file://" + file.path)
        Host.until { loading(local) == View.GONE }

        val missing = open(remote.replace("Cap_02.pdf", "Cap_09.pdf")) // the server answers 404
        Host.until { ShadowLog.getLogsForTag("PDFView").isNotEmpty() }
        assertEquals(View.VISIBLE, loading(missing))
    }
}
