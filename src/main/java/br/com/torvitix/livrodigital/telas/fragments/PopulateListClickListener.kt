/*
 * Handles a tap on a book entry of UnitChapterFragment by reloading the book record and picking
 * one action from its stored flags. The branches are tried in a fixed order: view the book online,
 * offer an update or an open, offer deletion in edit mode, stop the active download, open a
 * downloaded copy, drop a queued download, or queue a new download. State persists in the Livros
 * record, whose onQueue flag is saved after each change, and in the shared DownloadManager. Dialog
 * buttons and the network callback are handed this listener.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.os.Handler
import android.view.View
import androidx.appcompat.app.AlertDialog
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.global.DownloadManager
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import com.koushikdutta.ion.Ion
import java.io.File

/**
 * Holds no state besides the fragment; onClick reads the fragment's livro, user and canEdit when
 * the tap happens.
 */
class PopulateListClickListener(
    val fragment: UnitChapterFragment
) : View.OnClickListener {

    /**
     * Covers the no-argument Handler constructor used below, which is deprecated.
     */
    @Suppress("DEPRECATION")
    override fun onClick(v: View) {

        // Reloads the record by idBook on every click, so the flags tested below match what was
        // last saved rather than an older copy.
        fragment.livro = Livros.get(fragment.idBook)

        // Ignores clicks while the book is being decrypted, or when it is no longer stored.
        if (fragment.livro == null || fragment.livro?.decrypting == true) {
            return
        }

        // Online viewing path: a non-empty od_capa_url, not editing, user.isOnline equal to 2 and
        // a book not yet downloaded. For example, the same book with downloaded set to 1 skips
        // this path and is handled by the branches below.
        if (fragment.livro!!.od_capa_url != null
            && fragment.livro!!.od_capa_url != ""
            && !fragment.canEdit
            && fragment.user != null
            && fragment.user!!.isOnline == 2
            && fragment.livro!!.downloaded == 0
        ) {

            // Check connection
            if (fragment.isNetworkConnected()) {
                // Make the progress dialog
                fragment.showProgressDialog()
                // Track event
                if (fragment.user != null) {
                    // Records the online open attempt, with od_capa_code embedded in the event
                    // name.
                    MyApplication.trackEvent(
                        fragment.user!!.escola,
                        "Android|${fragment.livro!!.od_capa_code}|Open|Init Online",
                        fragment.user!!.idd
                    )
                }

                // Download and open temporary
                if (fragment.user != null && fragment.user!!.baseUrl != null && fragment.user!!.baseUrl != "") {

                    // Removes the previous temporary page first, because every online book is
                    // written to this same index.html path.
                    Global.deleteFiles(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/index.html")

                    val directory = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp")
                    // Creates the temp folder when it is absent, so the download below has a
                    // parent directory to write into.
                    if (!directory.exists()) {
                        directory.mkdirs()
                    }

                    // Fetches baseUrl plus od_capa_url into the temp file.
                    // UnitChapterCoverDownload receives the result together with this listener.
                    Ion.with(MyApplication.getActivity()!!)
                        .load(fragment.user!!.baseUrl + fragment.livro?.od_capa_url)
                        .progress(UnitChapterProgressIgnore)
                        .write(File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/index.html"))
                        .setCallback(UnitChapterCoverDownload(this))
                } else {
                    // Without a base URL no download starts, so the activity's progress dialog is
                    // dismissed here.
                    val activity = MyApplication.getActivity()
                    if (activity != null) {
                        activity.progressDialog?.dismiss()
                    }
                }
            } else {
                // Track event
                if (fragment.user != null) {
                    MyApplication.trackEvent(
                        fragment.user!!.escola,
                        "Android|${fragment.livro!!.od_capa_code}|Download|Connection Error",
                        fragment.user!!.idd
                    )
                }
                // If there is no current activity, the !! throws inside this try. The trace is
                // printed and no alert appears.
                try {
                    val alert = AlertDialog.Builder(MyApplication.getActivity()!!)
                    alert.setTitle(R.string.alerta_falha_titulo)
                    alert.setMessage(fragment.getString(R.string.alerta_falha_internet))
                    alert.setCancelable(false)
                    alert.setPositiveButton("OK", DismissDialogListener)
                    alert.create().show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } else if (MyApplication.getActivity() != null && fragment.livro != null && !fragment.canEdit && fragment.livro!!.to_update == 1 && fragment.livro!!.downloaded == 1) {
            // Reached for a downloaded book flagged to_update outside edit mode. Because this test
            // runs before the plain open branch, such a book prompts instead of opening directly.
            // The positive button goes to DownloadClickListener and the negative to
            // OpenClickListener.
            val openBook = AlertDialog.Builder(MyApplication.getActivity()!!)
                .setTitle(R.string.alerta_download_titulo)
                .setMessage(R.string.alerta_update_livro)
                .setPositiveButton("Baixar", DownloadClickListener(this))
                .setNegativeButton("Abrir", OpenClickListener(this))
                .create()
            openBook.show()

        } else if (MyApplication.getActivity() != null && fragment.canEdit && fragment.livro!!.downloaded == 1) {

            // In edit mode, a downloaded book offers deletion through DeleteClickListener. Cancel
            // goes to CancelDialogListener.
            val deleteBook = AlertDialog.Builder(MyApplication.getActivity()!!)
                .setTitle(R.string.alerta_download_titulo)
                .setMessage(R.string.alerta_delete_od)
                .setPositiveButton("OK", DeleteClickListener(this))
                .setNegativeButton("Cancelar", CancelDialogListener)
                .create()
            deleteBook.show()

        } else if (MyApplication.getActivity() != null && DownloadManager.downloadId == fragment.livro!!.od_capa_code) {
            // Stop the downloading
            DownloadManager.stopDownload()
            // This test runs before the downloaded check, so tapping the book currently
            // downloading stops it. The queue flag is then cleared and persisted.
            fragment.livro!!.onQueue = 0
            fragment.livro!!.save()
            // Refreshes the list 100 ms later on the current thread's looper, and skips it if the
            // fragment is no longer resumed.
            Handler().postDelayed({
                if (fragment.isResumed)
                    fragment.populateList()
            }, 100)

        } else if (fragment.livro!!.downloaded == 1) {
            fragment.showProgressDialog()
            // Run populate on the main thread
            val mainHandler = Handler(fragment.context!!.mainLooper)
            mainHandler.post(UnitChapterOpenCover(this))


        } else if (MyApplication.getActivity() != null && fragment.livro!!.onQueue == 1) {
            // A queued book that is not the active download is taken off the queue, its icon is
            // reset and onQueue is persisted as 0.
            DownloadManager.removeFromQueue(fragment.livro!!.od_capa_code)

            // Show the download circle
            fragment.showDownloadIcon(MyApplication.getActivity()!!)

            fragment.livro!!.onQueue = 0
            fragment.livro!!.save()

        } else if (!fragment.canEdit) {
            // Only books not yet downloaded start a download here. With canEdit set and no earlier
            // branch matched, the click has no effect.
            if (fragment.livro!!.downloaded == 0) {
                // Check connection
                if (fragment.isNetworkConnected()) {
                    // Track event
                    if (fragment.user != null) {
                        MyApplication.trackEvent(
                            fragment.user!!.escola,
                            "Android|${fragment.livro!!.od_capa_code}|Download|Init",
                            fragment.user!!.idd
                        )
                    }
                    // Mark the book as queued
                    fragment.livro!!.onQueue = 1
                    // onQueue is saved before enqueueing, so a second tap either dequeues the book
                    // or, once it is the active download, stops it. The arguments are od_capa_code
                    // as id, a source built from Global.ldEnvironment and od_capa, a per-book
                    // folder under capa/TPOd, the file name od_capa and the type "Od".
                    fragment.livro!!.save()
                    // Enqueue the actual download
                    DownloadManager.enqueueDownload(
                        fragment.livro!!.od_capa_code,
                        "https://files.cdn-host.example/" + Global.ldEnvironment + "/" + fragment.livro!!.od_capa,
                        Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/capa/TPOd/" + fragment.livro!!.od_capa_code + "/",
                        fragment.livro!!.od_capa,
                        "Od"
                    )

                    // Show download progress
                    fragment.showProgreessIconStart(MyApplication.getActivity()!!)

                } else {
                    // Track event
                    if (fragment.user != null) {
                        MyApplication.trackEvent(
                            fragment.user!!.escola,
                            "Android|${fragment.livro!!.od_capa_code}|Download|Connection Error",
                            fragment.user!!.idd
                        )
                    }
                    // Shows the same no-connection alert as the online path. A missing activity is
                    // caught here too.
                    try {
                        val alert = AlertDialog.Builder(MyApplication.getActivity()!!)
                        alert.setTitle(R.string.alerta_falha_titulo)
                        alert.setMessage(fragment.getString(R.string.alerta_falha_internet))
                        alert.setCancelable(false)
                        alert.setPositiveButton("OK", DismissDialogListener)
                        alert.create().show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
