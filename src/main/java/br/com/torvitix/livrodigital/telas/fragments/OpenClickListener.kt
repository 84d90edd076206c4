/*
 * Opens the fragment's book from its TPOd folder when the dialog button is pressed. It shows a
 * progress dialog and logs an Open event, then posts the rest to the main looper. That posted work
 * sets Global.OD_PATH, prepares the book's data folder with Decrypt and AES, fills the current
 * activity's path, content code and type, and starts HTMLActivity. It then dismisses the dialog
 * and finishes the fragment.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.global.AES
import br.com.torvitix.livrodigital.global.Decrypt
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.telas.HTMLActivity
import br.com.torvitix.livrodigital.telas.fragments.manager.FragmentManager

class OpenClickListener(private val owner: PopulateListClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, i: Int, ) {
        val f = owner.fragment
        f.showProgressDialog()

        if (f.user != null) {
            MyApplication.trackEvent(
                f.user!!.escola,
                "Android|" + f.livro!!.od_capa_code + "|Open|Init Offline",
                f.user!!.idd
            )
        }

        // Posting queues this work on the main thread instead of running it inside the click
        // callback.
        Handler(f.context!!.mainLooper)
            .post {
                val intent = Intent(MyApplication.getActivity(), HTMLActivity::class.java)

                // Every path below starts with
                // LOCATION/LD/conteudo/ldYear/livros/capa/TPOd/od_capa_code; the file calls and
                // pathHtmlBook add the /data/ subfolder.
                Global.OD_PATH =
                    Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + owner.fragment.livro!!.od_capa_code

                Decrypt.copyGeralFiles(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + owner.fragment.livro!!.od_capa_code + "/data/")
                AES.updateInputs(
                    Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + owner.fragment.livro!!.od_capa_code + "/data/"
                )

                MyApplication.getActivity()?.pathHtmlBook =
                    Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + owner.fragment.livro!!.od_capa_code + "/data/"
                // The online path is cleared and the type set to "Od", so only the local data path
                // stays set.
                MyApplication.getActivity()?.pathOnlineHtmlBook = ""
                MyApplication.getActivity()?.contentCode = owner.fragment.livro!!.od_capa_code
                MyApplication.getActivity()?.type = "Od"
                MyApplication.getActivity()?.startActivity(intent)
                MyApplication.getActivity()?.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)

                dialog.dismiss()
                FragmentManager.finishFragment()
            }
    }
}
