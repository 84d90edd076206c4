/*
 * Downloads one file per start request into a folder named in the intent, using Ion to stream the
 * response to disk. onStartCommand reads the extras, makes sure the folder and target file exist,
 * then starts the asynchronous transfer. Ion's progress callback feeds sendProgressBroadCast,
 * which posts local broadcasts, and its completion callback feeds sendBroadcast, which hands a
 * result intent to DownloadManager. Both paths read the shared id field, so each message carries
 * the id set by the latest start request.
 */
package br.com.torvitix.livrodigital.global

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.koushikdutta.ion.Ion

import java.io.File
import java.io.IOException

class DownloadService : Service() {
    /**
     * Kept between start requests: an intent without the ID extra reuses the previous id.
     */
    private var id = ""

    /** Set when the service is stopped; a transfer it started then reports nothing. */
    private var stopped = false

    override fun onDestroy() {
        stopped = true
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int { //The OnStartCommand is called to start the service explicitly by startService() method.
        if (intent != null) {
            if (intent.hasExtra(ID)) {
                id = intent.getStringExtra(ID)
            }
            val url = intent.getStringExtra(URL)
            val filePath = intent.getStringExtra(FILEPATH)
            val filename = intent.getStringExtra(FILENAME)
            val type = intent.getStringExtra(TYPE)
            val dir = File(filePath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // The path is plain concatenation, so filePath must end with a separator, e.g.
            // "/books/" + "a.pdf" gives "/books/a.pdf".
            val file = File(filePath + filename)
            if (!file.exists()) {
                try {
                    file.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Returns at once; the progress lambda runs for each chunk received and the callback
            // runs once at the end.
            Ion.with(this)
                .load(url)
                .progress { downloaded: Long, total: Long -> sendProgressBroadCast(downloaded, total, type) }
                .write(file)
                .setCallback { e: Exception?, result: File? ->
                    // Only success or failure is reported; the exception itself is not forwarded.
                    // A stopped service's transfer is no longer the queue's head, so it is dropped.
                    if (!stopped) sendBroadcast(result != null, filePath + filename, filePath, type)
                }
        }
        // After the process is killed, the system does not recreate the service unless new start
        // intents are pending.
        return START_NOT_STICKY
    }

    /**
     * Uses the same action as progress messages but does not broadcast it; the intent is stored
     * through DownloadManager, which is then told this download ended.
     */
    private fun sendBroadcast(success: Boolean, filePath: String, folderPath: String, type:String?) {
        val intent = Intent("br.com.torvitix.livrodigital.message")
        intent.putExtra(ID, id)
        intent.putExtra("success", success)
        intent.putExtra("filePath", filePath)
        intent.putExtra("folderPath", folderPath)
        type?.let { intent.putExtra("type", it) }
        DownloadManager.setIntentFinished(intent)
        DownloadManager.downloadFinished()
    }

    private fun sendProgressBroadCast(downloaded: Long, total: Long, type:String?) {
        val intent = Intent("br.com.torvitix.livrodigital.message")
        intent.putExtra(ID, id)
        intent.putExtra("downloaded", downloaded)
        intent.putExtra("total", total)
        // Whole-number percentage, e.g. 512 of 2048 bytes gives 0.25 * 100 = 25.
        intent.putExtra("percent", (downloaded.toFloat() / total * 100).toInt())
        type?.let { intent.putExtra("type", type) }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    companion object {
        const val URL = "urlpath"
        const val FILEPATH = "filepath"
        const val FILENAME = "filename"
        const val ID = "id"
        const val TYPE = "type"
    }
}
