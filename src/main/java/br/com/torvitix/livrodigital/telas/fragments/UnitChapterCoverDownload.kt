/*
 * Handles the end of the online cover download. If the file exists, it points the shared OD_PATH
 * at the cover folder and updates the temp folder. It then sets the activity's path fields for
 * online reading and starts HTMLActivity. If the download failed or left no file, it does nothing.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.content.Intent

import br.com.torvitix.livrodigital.global.AES
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.telas.HTMLActivity

import com.koushikdutta.async.future.FutureCallback

import java.io.File

internal class UnitChapterCoverDownload(private val owner: PopulateListClickListener) : FutureCallback<File> {
    override fun onCompleted(e: Exception?, f: File?) {
        if (f != null && f.exists()) {
            val myIntent = Intent(MyApplication.activity, HTMLActivity::class.java)
            Global.OD_PATH = Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + owner.fragment.livro!!.od_capa_code

            AES.updateHeadersOnline(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/", owner.fragment.user!!.baseUrl, owner.fragment.livro?.od_capa_url)

            // An empty pathHtmlBook with a non-empty pathOnlineHtmlBook marks the online mode, the
            // reverse of UnitChapterOpenCover, which empties pathOnlineHtmlBook instead.
            MyApplication.activity?.pathHtmlBook = ""
            MyApplication.activity?.pathCdnContent = owner.fragment.user!!.baseUrl + owner.fragment.livro?.od_capa_url
            // Removing index.html leaves the CDN folder URL, e.g. baseUrl + "/capa/index.html"
            // becomes baseUrl + "/capa/"; replace strips every occurrence, not only a trailing
            // one.
            MyApplication.activity?.pathCdnContent = MyApplication.activity?.pathCdnContent!!.replace("index.html", "")

            MyApplication.activity?.pathOnlineHtmlBook = Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/index.html"

            MyApplication.activity?.startActivity(myIntent)
        }
    }
}
