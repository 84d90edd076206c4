/*
 * Runnable for offline opening that records an Init Offline event when a user is present. It
 * prepares the cover's data folder and fills the activity's path fields for local reading. It then
 * starts HTMLActivity with a slide transition. Every path is built from Global.LOCATION, ldYear
 * and the book's od_capa_code, and each livro!! throws if the fragment has no book.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.content.Intent
import android.util.Log

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.global.AES
import br.com.torvitix.livrodigital.global.Decrypt
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.telas.HTMLActivity
import br.com.torvitix.livrodigital.telas.fragments.manager.FragmentManager

// Opens the locally stored cover content and closes the current fragment
internal class UnitChapterOpenCover(private val owner: PopulateListClickListener) : Runnable {
    override fun run() {
        // Only the tracking depends on a user; the rest of run() uses livro alone.
        if (owner.fragment.user != null) {
            MyApplication.trackEvent(
                owner.fragment.user!!.escola,
                "Android|" + owner.fragment.livro!!.od_capa_code + "|Open|Init Offline",
                owner.fragment.user!!.idd
            )
        }


        Log.i("UnitChapter", "Opening capa")
        val myIntent = Intent(MyApplication.activity, HTMLActivity::class.java)
        Global.OD_PATH = Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + owner.fragment.livro!!.od_capa_code

        // Both calls act on the same data/ folder under the cover path, copying the shared files
        // first and then updating inputs; pathHtmlBook below names that folder without the
        // trailing slash.
        Decrypt.copyGeralFiles(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + owner.fragment.livro!!.od_capa_code + "/data/")
        AES.updateInputs(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + owner.fragment.livro!!.od_capa_code + "/data/")

        MyApplication.activity?.pathHtmlBook = Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + owner.fragment.livro!!.od_capa_code + "/data"
        // An empty pathOnlineHtmlBook marks the offline mode, the reverse of
        // UnitChapterCoverDownload, which empties pathHtmlBook instead.
        MyApplication.activity?.pathOnlineHtmlBook = ""
        MyApplication.activity?.contentCode = owner.fragment.livro!!.od_capa_code
        MyApplication.activity?.type = "Od"

        MyApplication.activity?.startActivity(myIntent)
        // The transition must follow startActivity so that it applies to this launch.
        MyApplication.activity?.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        FragmentManager.finishFragment()
    }
}
