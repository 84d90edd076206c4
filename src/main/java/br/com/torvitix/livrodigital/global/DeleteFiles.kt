/*
 * Deletes a downloaded chapter or book in the background, then runs a callback and refreshes an
 * adapter on the UI thread. Passing a list selects the chapter mode, which uses the item at
 * position. Otherwise the book mode is used, and book must then be non-null. Either mode deletes
 * the files in the item's data/ folder, removes its DownloadConteudo record and clears its
 * downloaded and queued flags.
 */
package br.com.torvitix.livrodigital.global

import android.os.AsyncTask
import br.com.torvitix.livrodigital.database.DownloadConteudo
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.telas.fragments.UnitChapterFragment
import java.io.File

class DeleteFiles(private val list: List<ContentItem>? = null, private val book : Livros? = null, private val position: Int = 0, private val adapter: UnitChapterFragment.UnitsAdapter? = null, val handler : ()->Unit = {} ): AsyncTask<String, Void, Boolean>() {

    // The params are ignored and both branches return true. onPostExecute does not look at the
    // result.
    override fun doInBackground(vararg params: String?): Boolean {
        if (list != null) {
            // A PDF chapter's folderPath ends with its file name; the file lies in the folder's data/
            val baseDir = list[position].folderPath.replace(Regex("/[^/]+\\.pdf$"), "")
            val code = list[position].idContent
            val idBook = list[position].idBook
            val dir = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + baseDir + "/data/")
            val files = dir.listFiles()
            if (files != null && files.isNotEmpty()) {
                // Only entries directly inside data/ are removed. File.delete does nothing to a
                // subfolder that still has contents.
                for (file in files) {
                    file.delete()
                }
            }

            DownloadConteudo.deleteItem(code, idBook, "Cap")
            // The list item's flags are changed in memory only. The adapter shows them after
            // onPostExecute calls notifyDataSetChanged.
            list[position].downloaded = false
            list[position].onQueue = false
            return true
        } else {
            val deletedir = File(
                Global.LOCATION + "/LD/conteudo/" + Global.ldYear
                        + "/livros/capa/TPOd/" + book!!.od_capa_code + "/data/"
            )
            val deletefiles = deletedir.listFiles()
            if (deletefiles != null && deletefiles.isNotEmpty()) {
                for (eachDataFile in deletefiles) {
                    eachDataFile.delete()
                }
            }
            // The book id is passed as both arguments, as DownloadConteudo.saveNewContent stores it.
            DownloadConteudo.deleteItem(book.idd, book.idd, "Od")
            book.downloaded = 0
            book.onQueue = 0
            // Unlike the chapter branch, the book's reset flags are saved.
            book.save()
            return true
        }
    }

    override fun onPostExecute(result: Boolean?) {
        MyApplication.activity?.runOnUiThread {
            handler()
            adapter?.notifyDataSetChanged()
        }
    }

}
