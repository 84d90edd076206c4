/*
 * Runs queued downloads one at a time through DownloadService and then unpacks and decrypts the
 * finished files. The head of queue is the active download. intent holds the extras the service
 * was started with, and intentFinished holds its result. A caller must call setIntentFinished
 * before downloadFinished, which reads success, filePath and folderPath from it. Downloads with a
 * blank id, or arriving when the queue is empty, are treated as the general configuration zip.
 * Other downloads go to chapter, PDF or book handling and then to DecryptContentFiles.
 */
package br.com.torvitix.livrodigital.global

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.Capitulos
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.database.Usuario
import java.io.File
import java.io.PrintWriter

object DownloadManager {

    /**
     * The item at index 0 is the one being downloaded. Callers outside this object can change the
     * list directly.
     */
    val queue = mutableListOf<DownloadObject>()
    /**
     * Set by startDownload and cleared when a download stops, fails or finishes. downloadFinished
     * reads filepath and filename from it.
     */
    private var intent: Intent? = null
    private var intentFinished: Intent? = null


    fun setIntent(intent: Intent){ this.intent = intent }

    fun setIntentFinished(intent: Intent){ intentFinished = intent }

    fun getIntentFinished(): Intent? = intentFinished

    /**
     * Returns "" when no service intent is set or it has no "id" extra.
     */
    val downloadId: String get() {

        var id = ""
        if(intent != null){
            if(intent!!.hasExtra("id")){
                id = intent!!.getStringExtra("id")!!
            }
        }
        return id
    }

    /**
     * The service starts only when this add makes the queue size 1. A second enqueue while one is
     * running just waits. If startDownload could not start, later enqueues will not start it
     * either.
     */
    fun enqueueDownload(id: String, url: String, path: String, filename: String, type: String?){
        queue.add(DownloadObject(id, url, path, filename, type))
        if(queue.size == 1){
            startDownload()
        }
    }

    fun isOnQueue(id: String): Boolean{
        for(item in queue){
            if(item.id == id){
                return true
            }
        }
        return false
    }

    /**
     * Only the first entry with a matching id is removed. Any duplicate stays.
     */
    fun removeFromQueue(id: String){
        val index = queue.indexOfFirst { it.id == id }
        if(index != -1){
            queue.removeAt(index)
        }
    }

    /**
     * The queue must not be empty, or queue[0] throws. While no activity is running, nothing
     * starts and the item stays at the head.
     */
    fun startDownload(){
        if(MyApplication.activity != null && MyApplication.activity!!.isRunning){
            val item = queue[0]
            intent = Intent(MyApplication.activity!!, DownloadService::class.java)
            intent?.putExtra("id", item.id)
            intent?.putExtra("filepath", item.path)
            intent?.putExtra("filename", item.filename)
            intent?.putExtra("urlpath", item.url)
            intent?.putExtra("type", item.type)
            MyApplication.activity?.startService(intent)
        }
    }

    fun stopDownload() {
        // The id is read before intent is cleared, because downloadId depends on intent.
        val id = downloadId
        MyApplication.activity?.stopService(intent)
        // A stop reports nothing (intentFinished still holds the last finished download); the
        // stopped item leaves the queue and the next one starts.
        intent = null
        removeFromQueue(id)
        if (queue.isNotEmpty()) startDownload()
    }

    fun downloadFinished() {

        if(intentFinished != null) {

            // The else branch below therefore always sees a non-empty queue whose head has a
            // non-blank id.
            if (queue.isEmpty() || queue[0].id == "") {
                if(queue.isNotEmpty()){
                    queue.removeAt(0)
                }
                // These come from the intent the service was started with, not from the result
                // intent.
                val filepath = intent?.getStringExtra("filepath")
                val filename = intent?.getStringExtra("filename")
                if (filename != null) {
                    if (filename.contains("geral") && filename.contains("zip")) {
                        MyApplication.activity?.findViewById<TextView>(R.id.loadingText)?.setText(R.string.baixando_arquivos_config_100)
                        val fileDir = File(Global.LOCATION + "/LD/data/" + Global.ldYear)
                        val files = fileDir.listFiles()
                        if (files != null) {
                            for(file in files){
                                // Keeps a geral zip only if its name contains the stored
                                // geralVersion. Any other geral zip is deleted before the new one
                                // is unpacked.
                                if(file.name.contains("geral") && file.name.contains(".zip")){
                                    if(!file.name.contains(Global.loadValue(MyApplication.activity, "geralVersion"))){
                                        file.delete()
                                    }
                                }
                            }
                        }
                        val defaultDir = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default")
                        if (!defaultDir.exists()) {
                            defaultDir.mkdirs()
                        }
                        if (Global.unpackZip(filepath + filename, Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default/")) {

                            val initContent: String = Global.readTxtFile(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default/jquery.professor.init.js")

                            val change: String

                            // If neither literal is present, the replace below matches nothing and
                            // the file is written back unchanged.
                            if (initContent.contains("var professor = true")) {
                                change = "var professor = true"
                            } else {
                                change = "var professor = false"
                            }

                            // Students and guardians are not professors; every other user type is
                            val usuario = Usuario.get()
                            if (usuario != null) {
                                // For example, tipo "Aluno" gives "var professor = false", while
                                // "Professor" gives "var professor = true".
                                val initContentEdit = initContent.replace(change, "var professor = " + (usuario.tipo != "Aluno" && usuario.tipo != "Responsável"), false)

                                try {
                                    // PrintWriter overwrites the file. println adds a trailing
                                    // line separator.
                                    val writer = PrintWriter(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default/" + "jquery.professor.init.js", "UTF-8")
                                    writer.println(initContentEdit)
                                    writer.close()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                        }
                    }
                }

                // The broadcast is sent even if unpacking failed or filename was null.
                if (intentFinished != null && MyApplication.activity != null) {
                    LocalBroadcastManager.getInstance(MyApplication.activity!!).sendBroadcast(intentFinished!!)
                }
            } else {
                val code = queue[0].id
                if (code != "") {
                    // A failed download rebroadcasts intentFinished, leaves the queue and lets
                    // the next one start.
                    if (intentFinished!!.getBooleanExtra("success", false)) {
                        // A null capitulo means the code is handled as a book (Od), unless the
                        // file is a PDF.
                        val capitulo = Capitulos.getByCode(code)
                        val filePath = intentFinished?.getStringExtra("filePath")
                        val folderPath = intentFinished?.getStringExtra("folderPath")

                        // PDFs are not zipped, so they skip unpacking and go straight to
                        // decryption.
                        if(filePath != null && filePath.contains(".pdf")) {
                            this.checkPDFResponse(filePath, folderPath, capitulo!!)
                        } else{
                            if(capitulo == null){
                                this.checkFileOdResponse(filePath, folderPath, code)
                            } else{
                                this.checkFileResponse(filePath, folderPath, capitulo)
                            }
                        }
                    } else{
                        LocalBroadcastManager.getInstance(MyApplication.activity!!).sendBroadcast(intentFinished!!)
                        queue.removeAt(0)
                        intent = null
                        if (queue.isNotEmpty()) startDownload()
                        return
                    }
                } else{
                    LocalBroadcastManager.getInstance(MyApplication.activity!!).sendBroadcast(intentFinished!!)
                }

                // Cleared here, after which getDownloadId returns "".
                intent = null
            }
        }
    }

    /**
     * Clears every non-.zip entry at the root of livros/, then unpacks the chapter zip into
     * folderPath. After a successful unpack it erases the zip and starts decryption. If unpacking
     * fails, the decrypting flag is reset and an error dialog is shown.
     */
    private fun checkFileResponse(filePath: String?, folderPath: String?, chapter: Capitulos){
        val fileDir = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/")
        val files = fileDir.listFiles()
        if(files != null && files.isNotEmpty()){
            for(file in files){
                if(!file.name.contains(".zip")){
                    file.delete()
                }
            }
        }
        // The flag is saved before the unpack so it is stored while the work runs.
        chapter.decrypting = true
        chapter.save()
        if(Global.unpackZip(filePath, folderPath)){
            Global.eraseFiles(filePath)
            DecryptContentFiles().execute(folderPath, chapter.code, "Cap")
        } else{
            chapter.decrypting = false
            chapter.save()
            this.showErrorDialog()
        }
    }

    private fun checkPDFResponse(filePath: String?, folderPath: String?, chapter: Capitulos){
        val fileDir = File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/")
        val files = fileDir.listFiles()
        if(files != null && files.isNotEmpty()){
            for(file in files){
                if(!file.name.contains(".zip")){
                    file.delete()
                }
            }
        }
        chapter.decrypting = true
        chapter.save()
        DecryptContentFiles().execute(folderPath, chapter.code, "Cap")
    }

    /**
     * Clears non-.zip entries inside folderPath itself, not livros/. If no book has this code, the
     * flags are skipped but unpacking and decryption still run.
     */
    private fun checkFileOdResponse(filePath: String?, folderPath: String?, code: String){
        val fileDir = File(folderPath)
        val files = fileDir.listFiles()
        if(files != null && files.isNotEmpty()){
            for(file in files){
                if(!file.name.contains(".zip")){
                    file.delete()
                }
            }
        }
        val book = Livros.getByCode(code)
        book?.decrypting = true
        book?.save()
        if(Global.unpackZip(filePath, folderPath)){
            Global.eraseFiles(filePath)
            DecryptContentFiles().execute(folderPath, code, "Od")
        } else {
            book?.decrypting = false
            book?.save()
            this.showErrorDialog()
        }
    }

    /**
     * Needs a current activity. Any exception while building or showing the dialog, including a
     * null activity, is caught and printed.
     */
    private fun showErrorDialog(){
        try{
            val builder = AlertDialog.Builder(MyApplication.activity!!)
            builder.setTitle(R.string.alerta_falha_titulo)
            builder.setMessage(R.string.alerta_falha_zip)
            builder.setCancelable(false)
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            val errorDialog = builder.create()
            errorDialog.show()
        } catch(e: Exception){
            e.printStackTrace()
        }
    }
}
