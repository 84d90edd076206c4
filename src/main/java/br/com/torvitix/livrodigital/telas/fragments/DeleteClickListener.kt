/*
 * Handles a dialog button press by deleting the owner fragment's book: it logs a Delete event when
 * a user is set, stores a DeleteFiles task on the fragment with callEdit as its callback, runs it
 * and refreshes the edit button.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface
import br.com.torvitix.livrodigital.global.DeleteFiles
import br.com.torvitix.livrodigital.global.MyApplication

class DeleteClickListener(private val owner: PopulateListClickListener) : DialogInterface.OnClickListener {
    override fun onClick( di: DialogInterface, i: Int) {
        val f = owner.fragment

        if (f.user != null) {
            MyApplication.trackEvent(f.user!!.escola, "Android|" + f.livro!!.od_capa_code + "|Delete|", f.user!!.idd)
        }

        // Remaining constructor parameters keep their defaults
        f.taskDelete = DeleteFiles(book = f.livro) {
            f.callEdit()
        }

        f.taskDelete?.execute()
        f.checkEditButton()
        // Resets the shared book path; nothing is cleared when getActivity() returns null.
        MyApplication.getActivity()?.pathHtmlBook = ""
    }
}
