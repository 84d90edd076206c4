/*
 * Last step of the online chapter opening chain. Once the teacher script file exists, it records
 * an Init Online event and points OD_PATH at the selected chapter's folder. It then updates the
 * temp folder for the chapter URL and the user, sets the activity's path fields and starts
 * HTMLActivity. The chapter is the contentsList item at the listener's position. On failure, only
 * the progress dialog is closed.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.content.Intent

import br.com.torvitix.livrodigital.global.AES
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.telas.HTMLActivity

import com.koushikdutta.async.future.FutureCallback

import java.io.File

internal class UnitsAdapterDownloadCompleted(private val download: UnitsAdapterChapterDownload) : FutureCallback<File> {
    override fun onCompleted(e: Exception?, f: File?) {
        if(f != null && f.exists()) {

            // The event carries the contentCode of the same list item whose folderPath sets
            // OD_PATH below.
            if (download.listener.adapter.fragment.user != null) {
                MyApplication.trackEvent(
                    download.listener.adapter.fragment.user!!.escola,
                    "Android|" + download.listener.adapter.contentsList[download.listener.position].contentCode + "|Open|Init Online",
                    download.listener.adapter.fragment.user!!.idd
                )
            }


            val myIntent = Intent(MyApplication.activity, HTMLActivity::class.java)
            Global.OD_PATH = Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + download.listener.adapter.contentsList[download.listener.position].folderPath

            // Both updates target the temp folder whose index.html later becomes
            // pathOnlineHtmlBook; the header update gets the chapter URL, and the teacher update
            // gets the user object.
            AES.updateHeadersOnline(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/", download.listener.adapter.fragment.user!!.baseUrl, download.cap.url)
            AES.updateProfOnline(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/", download.listener.adapter.fragment.user)

            // An empty pathHtmlBook with a temp index.html marks the online mode, as in
            // UnitChapterCoverDownload.
            MyApplication.activity?.pathHtmlBook = ""
            MyApplication.activity?.pathCdnContent = download.listener.adapter.fragment.user!!.baseUrl + download.cap.url
            // Removing index.html leaves the folder URL, e.g. baseUrl + "/cap1/index.html" becomes
            // baseUrl + "/cap1/".
            MyApplication.activity?.pathCdnContent = MyApplication.activity?.pathCdnContent!!.replace("index.html", "")

            MyApplication.activity?.pathOnlineHtmlBook = Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/index.html"

            MyApplication.activity?.startActivity(myIntent)

        } else {

            // If the script download fails, HTMLActivity is not started, and closing the dialog is
            // the only visible result.
            if(MyApplication.activity?.progressDialog != null) {
                MyApplication.activity?.progressDialog?.dismiss()
            }

        }
    }
}
