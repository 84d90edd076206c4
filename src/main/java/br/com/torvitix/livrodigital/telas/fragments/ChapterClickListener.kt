/*
 * Handles a tap on one chapter row by running a chain of checks in a fixed order, where the first
 * matching case acts and returns. The cases are: ignore while decrypting, stream the chapter
 * online, offer update-or-open for a stale download, offer deletion in edit mode, cancel the
 * running download, open a downloaded copy, remove a queued entry, and enqueue a new download.
 * Opening works by writing path fields on MyApplication.activity and Global.OD_PATH before
 * starting HTMLActivity or HTMLPDFActivity. Download and queue state is shared through the row's
 * onQueue flag and DownloadManager.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Capitulos
import br.com.torvitix.livrodigital.global.AES
import br.com.torvitix.livrodigital.global.Decrypt
import br.com.torvitix.livrodigital.global.DeleteFiles
import br.com.torvitix.livrodigital.global.DownloadManager
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.telas.HTMLActivity
import br.com.torvitix.livrodigital.telas.HTMLPDFActivity
import br.com.torvitix.livrodigital.telas.fragments.manager.FragmentManager

import com.koushikdutta.ion.Ion

import java.io.File

/**
 * Bound to one row. The position is captured when the listener is created, so every lookup into
 * adapter.contentsList reads whatever entry sits at that index at the time of the click.
 */
internal class ChapterClickListener(
    val adapter: UnitChapterFragment.UnitsAdapter,
    val position: Int,
    private val holder: UnitChapterFragment.ChapterViewHolder
) :
    View.OnClickListener {

    /**
     * The branch order matters. For example, the active-download check comes before the downloaded
     * check, and the onQueue check comes before the enqueue branch. In edit mode, a row that is
     * not downloaded, not downloading and not queued matches no branch, and the click does
     * nothing.
     */
    override fun onClick(v: View) {
        // The chapter record is fetched again from Capitulos on every click, so flags such as
        // decrypting reflect the current stored state.
        val capitulo = Capitulos.getByCode(adapter.contentsList[position].contentCode)

        if (capitulo?.decrypting == true) return // Enquanto o capitulo esta sendo descriptografado, ignora o clique

        // Streaming is chosen only when the chapter has a url, the fragment is not in edit mode,
        // the user's isOnline equals 2 and the row is not downloaded. All four must hold;
        // otherwise control falls through to the offline cases below.
        if (capitulo.url != null && !adapter.fragment.canEdit && adapter.fragment.user?.isOnline == 2 && !adapter.contentsList[position].downloaded) {
            // The url is changed in place on the chapter object whenever the book path contains
            // that marker, before either download is built from it.
            if (MyApplication.activity?.pathBook?.contains("Ensino_Medio") == true) {
                capitulo.url = capitulo.url.replace("EF1", "EM")
            }
            if (adapter.fragment.isNetworkConnected()) {
                // A PDF package is opened directly from its remote address. The index-download
                // path below is skipped, and no progress dialog is shown for it.
                if (capitulo.packageCap?.contains(".pdf") == true) {
                    if (adapter.fragment.user != null) {
                        MyApplication.trackEvent(adapter.fragment.user!!.escola, "Android|" + adapter.contentsList[position].contentCode + "|Open|Init Online", adapter.fragment.user!!.idd)
                    }

                    val pdfIntent = Intent(MyApplication.activity, HTMLPDFActivity::class.java)
                    // The address is the user's baseUrl followed by packageCap. The next step
                    // removes every occurrence of "online" from the whole string, including any
                    // inside packageCap. For example, "xonline" + "/c.pdf" becomes "x/c.pdf".
                    MyApplication.activity?.pathCdnContent =
                        adapter.fragment.user!!.baseUrl + capitulo.packageCap
                    MyApplication.activity?.pathCdnContent =
                        MyApplication.activity?.pathCdnContent!!.replace("online", "")
                    pdfIntent.putExtra("url", MyApplication.activity?.pathCdnContent!!)
                    MyApplication.activity?.startActivity(pdfIntent)
                    return
                }
                // The progress dialog shown here is dismissed on each outcome below: in both Ion
                // callback branches, and in the else branch when baseUrl is empty.
                adapter.fragment.showProgressDialog()

                // Baixa o index do conteudo online para a pasta temporaria
                if (adapter.fragment.user?.baseUrl != null && adapter.fragment.user?.baseUrl != "") {
                    // Both files are removed before the new download, so the temp folder never
                    // holds an earlier chapter's index or script while this one loads.
                    Global.deleteFiles(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/index.html")
                    Global.deleteFiles(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/jquery.professor.init.js")

                    // The folder is created because Ion writes index.html straight into it.
                    val dir = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }

                    Log.i("LivroDigital", "Abrindo conteúdo online: " + adapter.fragment.user!!.baseUrl + capitulo.url)
                    // Ion fetches baseUrl + url and writes the body to temp/index.html. The
                    // callback gets a non-null exception on failure; on success it gets the
                    // written file.
                    Ion.with(MyApplication.activity!!)
                        .load(adapter.fragment.user!!.baseUrl + capitulo.url)
                        .progress { _, _ -> }
                        .write(
                            File(
                                Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/index.html"
                            )
                        )
                        .setCallback { e, file ->
                            if (e != null) {
                                // Dismissal is guarded because the activity or its dialog may
                                // already be gone when the callback arrives.
                                try {
                                    MyApplication.activity?.progressDialog?.dismiss()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }
                                Log.e("LivroDigital", "Erro ao baixar conteúdo online: ${e.localizedMessage}")
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    e.fillInStackTrace()
                                } else {
                                    e.printStackTrace()
                                }

                                // This event is tagged "Open|Connection Error", because the device
                                // reported a network but the fetch failed. Compare with
                                // "Download|Connection Error" when no network is detected at all.
                                if (adapter.fragment.user != null) {
                                    MyApplication.trackEvent(adapter.fragment.user!!.escola, "Android|" + adapter.contentsList[position].contentCode + "|Open|Connection Error", adapter.fragment.user!!.idd)
                                }

                                // The alert cannot be dismissed by back or outside touch; only its
                                // OK button closes it.
                                val alertDialog = AlertDialog.Builder(
                                    MyApplication.activity!!
                                )
                                alertDialog.setTitle(R.string.alerta_falha_titulo)
                                alertDialog.setMessage(adapter.fragment.getString(R.string.alerta_falha_internet))
                                alertDialog.setCancelable(false)
                                alertDialog.setPositiveButton(
                                    "OK",
                                    DialogInterface.OnClickListener { dialog, which ->
                                        dialog.dismiss()
                                    })

                                val alert = alertDialog.create()
                                alert.show()
                            } else {
                                try {
                                    MyApplication.activity?.progressDialog?.dismiss()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }
                                Log.e("LivroDigital", "Conteúdo online baixado com sucesso")

                                // The professor script follows, then the page opens online.
                                UnitsAdapterChapterDownload(this, capitulo).onCompleted(null, file)
                            }
                        }
                } else {
                    // With no baseUrl, the dialog is closed and nothing opens; no message is shown
                    // to the user.
                    MyApplication.activity?.progressDialog?.dismiss()
                }
            } else {
                // No network: the click is tracked as a connection error and an alert is shown
                // instead of any fetch.
                if (adapter.fragment.user != null) {
                    MyApplication.trackEvent(adapter.fragment.user!!.escola, "Android|" + adapter.contentsList[position].contentCode + "|Download|Connection Error", adapter.fragment.user!!.idd)
                }

                // Building the alert is wrapped in try, because MyApplication.activity!! throws if
                // no activity is set. The exception is only printed.
                try {
                    val alertDialog = AlertDialog.Builder(
                        MyApplication.activity!!
                    )
                    alertDialog.setTitle(R.string.alerta_falha_titulo)
                    alertDialog.setMessage(adapter.fragment.getString(R.string.alerta_falha_internet))
                    alertDialog.setCancelable(false)
                    alertDialog.setPositiveButton(
                        "OK",
                        DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })

                    val alert = alertDialog.create()
                    alert.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The online branch always ends here, whatever the outcome, so its rows never reach
            // the offline cases.
            return
        }

        // A downloaded chapter marked toUpdate (outside edit mode) asks the user to choose.
        // "Baixar" re-downloads the package over the existing folder. "Abrir" opens the copy
        // already on disk.
        if (!adapter.fragment.canEdit && adapter.contentsList[position].toUpdate && adapter.contentsList[position].downloaded) {
            val builder = AlertDialog.Builder(MyApplication.activity!!)
            val dialog: AlertDialog = builder.setTitle(R.string.alerta_download_titulo)
                .setMessage(R.string.alerta_update_livro)
                .setPositiveButton("Baixar",
                    DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
                        if (adapter.fragment.isNetworkConnected()) {
                            if (adapter.fragment.user != null) {
                                MyApplication.trackEvent(adapter.fragment.user!!.escola, "Android|" + adapter.contentsList[position].contentCode + "|Download|Init Update", adapter.fragment.user!!.idd)
                            }

                            // onQueue is set before enqueueing, so the row counts as queued even
                            // if the download starts at once.
                            adapter.contentsList[position].onQueue = true
                            DownloadManager.enqueueDownload(
                                adapter.contentsList[position].contentCode,
                                "https://cdn.books.example/" + Global.ldEnvironment + "/" + adapter.contentsList[position].file,
                                Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + adapter.contentsList[position].folderPath + "/",
                                adapter.contentsList[position].file,
                                "Cap"
                            )
                            // The row switches to the progress icon only after the request has
                            // been enqueued.
                            adapter.showProgreessIconStart(holder)
                            di.dismiss()
                        } else {
                            if (adapter.fragment.user != null) {
                                MyApplication.trackEvent(adapter.fragment.user!!.escola, "Android|" + adapter.contentsList[position].contentCode + "|Download|Connection Error", adapter.fragment.user!!.idd)
                            }

                            try {
                                val alertDialog = AlertDialog.Builder(
                                    MyApplication.activity!!
                                )
                                alertDialog.setTitle(R.string.alerta_falha_titulo)
                                alertDialog.setMessage(adapter.fragment.getString(R.string.alerta_falha_internet))
                                alertDialog.setCancelable(false)
                                alertDialog.setPositiveButton(
                                    "OK",
                                    DialogInterface.OnClickListener { dialog, which ->
                                        dialog.dismiss()
                                    })

                                val alert = alertDialog.create()
                                alert.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                .setNegativeButton("Abrir",
                    DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
                        adapter.fragment.showProgressDialog()
                        // Opening the existing copy runs on the main thread inside the dialog
                        // callback, unlike the plain open path below, which posts to a Handler.
                        if (adapter.fragment.user != null) {
                            MyApplication.trackEvent(adapter.fragment.user!!.escola, "Android|" + adapter.contentsList[position].contentCode + "|Open|Init Offline", adapter.fragment.user!!.idd)
                        }

                        // Desabilita novos cliques enquanto a atividade abre
                        holder.button.isEnabled = false

                        val intent = Intent(
                            MyApplication.activity,
                            HTMLActivity::class.java
                        )
                        // Here the shared files are copied before OD_PATH is set. All four path
                        // steps use the same livros/<folderPath>/data/ folder.
                        Decrypt.copyGeralFiles(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + adapter.contentsList[position].folderPath + "/data/")
                        Global.OD_PATH = (Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + adapter.contentsList[position].folderPath)
                        AES.updateInputs(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + adapter.contentsList[position].folderPath + "/data/")
                        MyApplication.activity?.pathHtmlBook = Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + adapter.contentsList[position].folderPath + "/data"
                        MyApplication.activity?.pathOnlineHtmlBook = ""
                        MyApplication.activity?.contentCode = adapter.contentsList[position].contentCode
                        MyApplication.activity?.type = "Cap"
                        MyApplication.activity?.startActivity(intent)
                        MyApplication.activity?.overridePendingTransition(
                            R.anim.trans_left_in,
                            R.anim.trans_left_out
                        )
                        di.dismiss()

                        // The current fragment is closed right after the new activity starts.
                        FragmentManager.finishFragment()
                    }).create()
            dialog.show()
            return
        }

        // In edit mode, tapping a downloaded row asks to delete it. Cancelling only closes the
        // dialog.
        if (adapter.fragment.canEdit && adapter.contentsList[position].downloaded) {
            val builder = AlertDialog.Builder(
                MyApplication.activity!!
            )
            val dialog: AlertDialog = builder.setTitle(R.string.alerta_download_titulo)
                .setMessage(R.string.alerta_delete_livro)
                .setPositiveButton("OK", DialogInterface.OnClickListener { di, i ->
                    if (adapter.fragment.user != null) {
                        MyApplication.trackEvent(adapter.fragment.user!!.escola, "Android|" + adapter.contentsList[position].contentCode + "|Delete|", adapter.fragment.user!!.idd)
                    }
                    // The DeleteFiles task is kept on the fragment and started at once. Edit mode
                    // is then refreshed, the stored HTML path is cleared and the list is redrawn.
                    adapter.fragment.taskDelete =
                        DeleteFiles(adapter.contentsList, position = position, adapter = adapter.fragment.adapter!!)
                    adapter.fragment.taskDelete?.execute()
                    adapter.fragment.callEdit()
                    MyApplication.activity?.pathHtmlBook = ""
                    adapter.fragment.adapter?.notifyDataSetChanged()
                }).setNegativeButton(
                    "Cancelar",
                    DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
                        di.dismiss()
                    })
                .create()
            dialog.show()
            return
        }

        // A match with DownloadManager.downloadId means this row's download is running now.
        // Tapping it stops the download, restores the download icon and clears onQueue.
        if (adapter.contentsList[position].contentCode == DownloadManager.downloadId) { // Download ativo
            DownloadManager.stopDownload()
            adapter.showDownloadIcon(holder)
            adapter.contentsList[position].onQueue = false
            return
        }

        // For a downloaded chapter, the progress dialog is shown and the row is made unclickable,
        // so a second tap cannot start a second open while the screen loads.
        if (adapter.contentsList[position].downloaded) {
            adapter.fragment.showProgressDialog()
            if (adapter.fragment.user != null) {
                MyApplication.trackEvent(adapter.fragment.user!!.escola, "Android|" + adapter.contentsList[position].contentCode + "|Open|Init Offline", adapter.fragment.user!!.idd)
            }

            // Desabilita novos cliques enquanto a atividade abre
            holder.button.isClickable = false

            if (capitulo.packageCap?.contains(".pdf") == true) {
                // The PDF screen and the alert below close neither the dialog nor the row's lock,
                // so both are released here.
                MyApplication.activity?.progressDialog?.dismiss()
                holder.button.isClickable = true
                // folderPath must look like dir/name.ext. The greedy groups split it at the last
                // slash and the last dot: "a/b/livro.v2.pdf" gives folder "a/b", name "livro.v2"
                // and ext "pdf". A value with no slash or no dot gives null.
                val match = Regex("(.+)/(.+)\\.(.+)").matchEntire(adapter.contentsList[position].folderPath)
                // Without a match, the zip-failure alert is shown and nothing opens.
                if (match == null) {
                    try {
                        val alertDialog = AlertDialog.Builder(
                            MyApplication.activity!!
                        )
                        alertDialog.setTitle(R.string.alerta_falha_titulo)
                        alertDialog.setMessage(adapter.fragment.getString(R.string.alerta_falha_zip))
                        alertDialog.setCancelable(false)
                        alertDialog.setPositiveButton(
                            "OK",
                            DialogInterface.OnClickListener { dialog, which ->
                                dialog.dismiss()
                            })

                        val alert = alertDialog.create()
                        alert.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return
                }
                val (folderPath, fileName, ext) = match.destructured
                val pdfIntent = Intent(MyApplication.activity, HTMLPDFActivity::class.java)
                // The local file is looked up inside a data subfolder. For example,
                // "a/b/livro.pdf" resolves to livros/a/b/data/livro.pdf under the year folder,
                // with any "online" text then removed.
                MyApplication.activity?.pathCdnContent =
                    "file://" + Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + folderPath + "/data/" + fileName + "." + ext
                MyApplication.activity?.pathCdnContent =
                    MyApplication.activity?.pathCdnContent!!.replace("online", "")
                pdfIntent.putExtra("url", MyApplication.activity?.pathCdnContent!!)
                MyApplication.activity?.startActivity(pdfIntent)
                return
            }

            // The open steps are posted to the main looper rather than run inline. The current
            // click handling, including showing the progress dialog, finishes first, and the file
            // copying and path setup run in a later message.
            val mainHandler = Handler(adapter.context.mainLooper)

            val myRunnable = Runnable {
                val intent = Intent(
                    MyApplication.activity,
                    HTMLActivity::class.java
                )
                // OD_PATH points at the chapter folder itself, while the other paths point at its
                // data subfolder.
                Global.OD_PATH = (Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" +
                        adapter.contentsList[position].folderPath)
                Decrypt.copyGeralFiles(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + adapter.contentsList[position].folderPath + "/data/")
                AES.updateInputs(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + adapter.contentsList[position].folderPath + "/data/")
                MyApplication.activity?.pathHtmlBook = Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + adapter.contentsList[position].folderPath + "/data"
                MyApplication.activity?.pathOnlineHtmlBook = ""
                MyApplication.activity?.contentCode = adapter.contentsList[position].contentCode
                MyApplication.activity?.type = "Cap"
                // All host-activity fields are assigned before startActivity, so they already hold
                // this chapter's values when HTMLActivity is launched.
                MyApplication.activity?.startActivity(intent)
                MyApplication.activity?.overridePendingTransition(
                    R.anim.trans_left_in,
                    R.anim.trans_left_out
                )

                FragmentManager.finishFragment()
            }
            // onClick returns right after posting; the real open happens when the runnable runs.
            mainHandler.post(myRunnable)
            return
        }

        // A second tap on a queued row removes it from the DownloadManager queue and restores the
        // download icon.
        if (adapter.contentsList[position].onQueue) {
            DownloadManager.removeFromQueue(adapter.contentsList[position].contentCode)
            adapter.showDownloadIcon(holder)
            adapter.contentsList[position].onQueue = false
            return
        }

        // onQueue is set before the enqueue. A PDF whose folderPath does not match the regex is not
        // enqueued, and its row stays as it was.
        if (!adapter.fragment.canEdit && !adapter.contentsList[position].downloaded) {
            // Only outside edit mode and only for rows that are not downloaded. Without a network,
            // an alert is shown and onQueue is left unchanged.
            if (adapter.fragment.isNetworkConnected()) {
                if (adapter.fragment.user != null) {
                    MyApplication.trackEvent(adapter.fragment.user!!.escola, "Android|" + adapter.contentsList[position].contentCode + "|Download|Init", adapter.fragment.user!!.idd)
                }

                adapter.contentsList[position].onQueue = true
                // PDFs are fetched from the user's baseUrl with "online" removed, plus packageCap.
                // Other chapters use the fixed content host plus the environment and file names.
                if (capitulo.packageCap?.contains(".pdf") == true) {
                    val match = Regex("(.+)/(.+)\\.(.+)").matchEntire(adapter.contentsList[position].folderPath)
                    if (match != null) {
                        // For a folderPath of "a/b/cap.pdf", the download goes to livros/a/b/ and
                        // is saved as "cap.pdf".
                        val (folderPath, fileName, ext) = match.destructured
                        val baseUrl = adapter.fragment.user!!.baseUrl.replace("online", "")
                        DownloadManager.enqueueDownload(
                            adapter.contentsList[position].contentCode,
                            baseUrl + capitulo.packageCap,
                            Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + folderPath + "/",
                            "$fileName.$ext",
                            "Cap"
                        )
                    } else {
                        // A PDF whose folderPath does not match the pattern has its onQueue flag
                        // reset, and the click returns without enqueueing or changing the icon.
                        adapter.contentsList[position].onQueue = false
                        return
                    }
                } else {
                    // Non-PDF chapters are saved into livros/<folderPath>/ under the row's own
                    // file name.
                    DownloadManager.enqueueDownload(
                        adapter.contentsList[position].contentCode,
                        "https://cdn.books.example/" + Global.ldEnvironment + "/" + adapter.contentsList[position].file,
                        Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/" + adapter.contentsList[position].folderPath + "/",
                        adapter.contentsList[position].file,
                        "Cap"
                    )
                }

                // The progress icon is shown only after a request was actually enqueued, since the
                // unmatched PDF case returned above.
                adapter.showProgreessIconStart(holder)
            } else {
                // The no-network case is tracked as "Download|Connection Error" and shown as a
                // non-cancelable alert.
                if (adapter.fragment.user != null) {
                    MyApplication.trackEvent(adapter.fragment.user!!.escola, "Android|" + adapter.contentsList[position].contentCode + "|Download|Connection Error", adapter.fragment.user!!.idd)
                }

                try {
                    val alertDialog = AlertDialog.Builder(
                        MyApplication.activity!!
                    )
                    alertDialog.setTitle(R.string.alerta_falha_titulo)
                    alertDialog.setMessage(adapter.fragment.getString(R.string.alerta_falha_internet))
                    alertDialog.setCancelable(false)
                    alertDialog.setPositiveButton(
                        "OK",
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                        })

                    val alert = alertDialog.create()
                    alert.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
