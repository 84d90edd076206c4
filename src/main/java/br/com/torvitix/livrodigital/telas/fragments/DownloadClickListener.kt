/*
 * Handles the download button of a book dialog. When the network is up, it marks the fragment's
 * book as queued, hands its od_capa file to DownloadManager and shows a progress icon. Otherwise
 * it logs the connection error and shows a non-cancelable alert. In both cases the calling dialog
 * is dismissed at the end.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.global.DownloadManager
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication

class DownloadClickListener( private val owner: PopulateListClickListener) : DialogInterface.OnClickListener {
    override fun onClick( di: DialogInterface, i: Int) {
        val f = owner.fragment

        if (f.isNetworkConnected()) {
            if (f.user != null) {
                MyApplication.trackEvent(f.user!!.escola, "Android|" + f.livro!!.od_capa_code + "|Download|Init Update", f.user!!.idd)
            }

            // The queued state is set to 1 and saved before the download is enqueued.
            f.livro!!.onQueue = 1
            f.livro!!.save()

            // Passes od_capa_code, a URL built from ldEnvironment and od_capa, a target folder
            // ending in the code under the TPOd tree for ldYear, the od_capa value and the type
            // "Od".
            DownloadManager.enqueueDownload(
                f.livro!!.od_capa_code,
                "https://cdn.books.example/" + Global.ldEnvironment + "/" + f.livro!!.od_capa,
                Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + f.livro!!.od_capa_code + "/",
                f.livro!!.od_capa,
                "Od"
            )

            val currentActivity = MyApplication.getActivity()
            if (currentActivity != null) {
                f.showProgreessIconStart(currentActivity)
            }
        } else {
            if (f.user != null) {
                MyApplication.trackEvent(f.user!!.escola, "Android|" + f.livro!!.od_capa_code + "|Download|Connection Error", f.user!!.idd)
            }

            try {
                // getActivity() is forced non-null here, and any exception while building or
                // showing the alert is caught and only printed.
                val dialog = AlertDialog.Builder(MyApplication.getActivity()!!)
                dialog.setTitle(R.string.alerta_falha_titulo)
                dialog.setMessage(f.getString(R.string.alerta_falha_internet))
                dialog.setCancelable(false)
                dialog.setPositiveButton("OK", DismissDialogListener)
                val alertDialog = dialog.create()
                alertDialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        di.dismiss()
    }
}
