/*
 * Prepares downloaded book or chapter content, then records the outcome and advances the download
 * queue. preDecryptFiles copies media and PDF files into a data/ subfolder and passes other files
 * to AES.decryptFiles. It then adds the default CSS for the school stage, deletes temporary
 * content and returns a four-entry result list. postDecrypt takes that list, updates the Livros or
 * Capitulos row, broadcasts the finished intent and starts the next queued download.
 * DecryptContentFiles calls the two in that order. copyGeralFiles copies the shared default files
 * into a given folder.
 */
package br.com.torvitix.livrodigital.global

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import br.com.torvitix.livrodigital.database.Capitulos
import br.com.torvitix.livrodigital.database.DownloadConteudo
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.database.Unidades

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object Decrypt {

    /**
     * filesPath must end with a separator, because "data/" and file names are appended to it
     * directly. The method returns [filesPath, code, contentType, failed], where failed is "true"
     * or "false"; postDecrypt reads these entries by index.
     */
    fun preDecryptFiles(filesPath:String, code:String, contentType:String="") : MutableList<String> {

        val directory = File(filesPath)
        val dataDirectory = File(filesPath + "data/")
        // The listing is taken before data/ is created, so a data/ folder made in this call is not
        // among the entries walked below.
        val files = directory.listFiles()
        if (!dataDirectory.exists())
            dataDirectory.mkdir()
        if (!directory.exists())
            directory.mkdir()
        // A file that fails to decrypt or copy fails the whole content.
        var failed = false
        if (files != null) {
            for (file in files) {
                try {
                    // These name checks use contains rather than a suffix match, so photo.png.bak
                    // is also copied unchanged. Media files, .DS_Store and PDFs are copied as-is
                    // into data/.
                    if ((file.name.contains(".svg")) || (file.name.contains(".mp4")) || (file.name.contains(".webm")) ||
                            (file.name.contains(".jpg")) || (file.name.contains(".png")) || (file.name.contains(".gif")) ||
                            (file.name.contains(".wav")) || (file.name.contains(".mp3")) || (file.name.contains(".ogg")) ||
                            (file.name.contains(".m4a")) || (file.name.contains(".DS_Store"))) {
                        if (!copyFile(file.absolutePath, filesPath + "data/" + file.name)) failed = true
                    } else if ((file.name.contains(".pdf"))) {
                        if (!copyFile(file.absolutePath, filesPath + "data/" + file.name)) failed = true
                    } else {
                        // Every other entry is passed to AES.decryptFiles with data/ as the first
                        // path argument, except names containing DecryptedFiles or .zip. Here a
                        // failure is counted only if that call throws.
                        if ((!file.name.contains("DecryptedFiles")) && (!file.name.contains(".zip"))) {
                            AES.decryptFiles(filesPath + "data/", filesPath, file)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    failed = true
                }
            }
        }
        // The default CSS set is chosen from the path: Fundamental_1 gives EF1, Fundamental_2
        // gives EF2, Ensino_Medio gives EM, and anything else gives EI. The first matching check
        // wins.
        var filesDefault = when {
            filesPath.contains("Fundamental_1") -> File("${Global.LOCATION}/LD/conteudo/${Global.ldYear}/default/css/EF1").listFiles()
            filesPath.contains("Fundamental_2") -> File("${Global.LOCATION}/LD/conteudo/${Global.ldYear}/default/css/EF2").listFiles()
            filesPath.contains("Ensino_Medio") -> File("${Global.LOCATION}/LD/conteudo/${Global.ldYear}/default/css/EM").listFiles()
            else -> File("${Global.LOCATION}/LD/conteudo/${Global.ldYear}/default/css/EI").listFiles()
        }
        if (filesDefault != null) {
            for (file in filesDefault) {
                // Only plain files are copied; .meta files, .DS_Store and subfolders are skipped.
                // If the CSS folder is missing, listFiles returns null and nothing is copied or
                // failed.
                if ((!file.name.contains(".meta")) && (!file.name.contains(".DS_Store")) && (file.isFile))
                    if (!copyFile(file.absolutePath, filesPath + "data/" + file.name)) failed = true
            }
        }
        // Temporary content is deleted whether or not a failure occurred.
        Global.deleteTempContent(filesPath)
        return mutableListOf<String>(filesPath, code, contentType, failed.toString())
    }

    /**
     * Takes the list returned by preDecryptFiles. Index 1 is the code, index 2 the type ("Od" or
     * "Cap"), and index 3 the failure flag. Any other type updates no row but still broadcasts and
     * advances the queue.
     */
    fun postDecrypt(response: MutableList<String>) {
        // Content that failed to decrypt or copy is recorded nowhere and reported as a failure.
        val failed = response[3].toBoolean()
        when (response[2]) {
            "Od" -> {
                // decrypting is cleared even on failure. downloaded is set to 0 or 1 and then
                // saved, so a failed book is not marked as downloaded.
                val od:Livros? = Livros.getByCode(response[1])
                od?.decrypting = false
                od?.let {
                    it.downloaded = if (failed) 0 else 1
                    it.save()
                    // cria arquivo do tipo Livro na tabela DownloadConteudo
                    if (!failed) DownloadConteudo.saveNewContent(it, "Od")
                }
            }
            "Cap" -> {
                val cap:Capitulos? = Capitulos.getByCode(response[1])
                cap?.decrypting = false
                cap?.let {
                    // The package path loses its Livros/ prefix, and a copy with / replaced by _
                    // is also passed. For example, Livros/x/y gives x/y and x_y.
                    val packageCap = it.packageCap.replace("Livros/", "")
                    val unidade = Unidades.getUnidade(it.id_unidade)
                    if (!failed) DownloadConteudo.saveNewContent(ContentItem(it.nome, it.code, it.idd, unidade.id_livro, packageCap, it.versionCap, packageCap.replace("/","_"), true, DownloadManager.isOnQueue(it.code), false, 2), "Cap")
                    // The chapter row is saved with decrypting false even when nothing was
                    // recorded in DownloadConteudo.
                    it.save()
                }
            }
        }
        // The finished intent gets success=false only on failure; otherwise its extras are left
        // unchanged.
        if (failed) DownloadManager.getIntentFinished()?.putExtra("success", false)
        if (DownloadManager.getIntentFinished() != null && MyApplication.activity!= null)
            LocalBroadcastManager.getInstance(MyApplication.activity!!).sendBroadcast(DownloadManager.getIntentFinished()!!)
        // The queue head is treated as the item just processed and removed before the next
        // download starts. With a single item the queue empties and nothing further runs.
        if (DownloadManager.queue.isNotEmpty())
            DownloadManager.queue.removeAt(0)
        if (DownloadManager.queue.isNotEmpty())
            DownloadManager.startDownload()
    }

    /**
     * filesDestination must end with a separator. Copy failures are ignored here, unlike in
     * preDecryptFiles.
     */
    fun copyGeralFiles(filesDestination:String) {
        val files = File("${Global.LOCATION}/LD/conteudo/${Global.ldYear}/default/").listFiles()
        if (files != null) {
            for (file in files) {
                if ((!file.name.contains(".meta")) && (!file.name.contains(".DS_Store")) && (file.isFile)) {
                    copyFile(file.absolutePath, filesDestination + file.name)
                }
            }
        }
    }

    /** Returns false when the copy fails. */
    private fun copyFile(inputPath: String, outputPath: String): Boolean {
        // Both streams are closed in finally on success and on failure. A path that cannot be
        // opened lands in the FileNotFoundException branch and returns false.
        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            inputStream = FileInputStream(inputPath)
            outputStream = FileOutputStream(outputPath)
            val buffer = ByteArray(1024)
            // The file is copied in 1024-byte chunks until read returns -1 at end of file.
            while (true) {
                val read = inputStream.read(buffer)
                if (read <= 0) {
                    break
                }
                outputStream.write(buffer, 0, read)
            }
            return true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
        return false
    }

}
