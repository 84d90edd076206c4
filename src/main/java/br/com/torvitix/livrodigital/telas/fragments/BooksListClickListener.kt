/*
 * Handles a tap on one book in the list. It first checks the saved user's expiration date and
 * shows an alert instead of opening the book when that date fails the check. Otherwise it stores
 * the chosen book's id and cover path on the current activity, sets the user segment from
 * titleSegment, and opens either the unit/chapter screen or the disciplines screen. With no saved
 * user, the tap does nothing.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.app.AlertDialog
import android.view.View

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.telas.fragments.manager.FragmentManager

import java.util.Calendar

/**
 * position indexes booksList.books for the tapped item, and titleSegment picks the next screen.
 */
class BooksListClickListener internal constructor(
        private val booksList: BooksFragment.BooksList,
        private val position: Int,
        private val titleSegment: String) : View.OnClickListener {

    override fun onClick(view: View) {
        val date = Calendar.getInstance()
        // Only the year is compared. "31/12/2023" blocks the book once the current year is 2024,
        // and allows it on any day of 2023.
        val currentYear = date.get(Calendar.YEAR)

        val usuario = Usuario.get()

        if (usuario != null) {
            val expirationDate = usuario.expira
            // Splitting on "/" drops trailing empty pieces, so "01/02/" yields two parts and
            // counts as malformed.
            val expirationDateList = expirationDate.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // An empty expira skips the check. Without this guard it would split to zero parts and
            // always be blocked.
            if (usuario.expira != "") {
                // A malformed or past expiration date blocks opening the book
                if (expirationDateList.size != 3 || currentYear > Integer.parseInt(expirationDateList[2])) {
                    val alertOffline = AlertDialog.Builder(booksList.fragment.activity)
                    alertOffline.setTitle(R.string.alerta_falha_titulo)
                    alertOffline.setMessage(R.string.alerta_expira)
                    alertOffline.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }

                    alertOffline.create().show()
                    return
                }
            }

            // When there is no activity, the book id and cover path are not stored, but navigation
            // below still runs.
            if (MyApplication.getActivity() != null)
                MyApplication.getActivity()!!.idBook = booksList.books.get(position).idBook
            if (MyApplication.getActivity() != null)
                MyApplication.getActivity()!!.pathBook = booksList.books.get(position).capa

            // The checks use substrings and run in order. Any segment without "infantil",
            // "semiextensivo" or "ensino_medio" is treated as Fundamental, and only the first
            // branch skips choosing a discipline.
            if (titleSegment.contains("infantil") || titleSegment.contains("semiextensivo")) {
                // infantil / semiextensivo
                MyApplication.getActivity()?.userSegment = "Infantil"
                // No discipline is chosen on this path: the header shows none
                MyApplication.getActivity()?.disciplineName = ""
                FragmentManager.callUnitChapterScreen()
            } else if (titleSegment.contains("ensino_medio")) {
                // em
                MyApplication.getActivity()?.userSegment = "Medio"
                FragmentManager.callDisciplinesScreen()
            } else {
                // fundamental
                MyApplication.getActivity()?.userSegment = "Fundamental"
                FragmentManager.callDisciplinesScreen()
            }
        }
    }

}
