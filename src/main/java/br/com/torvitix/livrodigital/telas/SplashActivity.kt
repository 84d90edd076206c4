/*
 * Shows the splash layout, switches to light status bar icons where supported and locks
 * orientation by device type, then waits 1200 ms before routing. If Usuario.get returns a user,
 * the code picks a writable storage root into Global.LOCATION, rebuilds the LD folder tree and
 * clears four tables when the current year's content folder is missing, then opens MainActivity.
 * Without a user it opens LoginActivity.
 */
package br.com.torvitix.livrodigital.telas

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.View
import android.view.Window
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.AppCount
import br.com.torvitix.livrodigital.database.CompletarValues
import br.com.torvitix.livrodigital.database.DownloadConteudo
import br.com.torvitix.livrodigital.database.LacunasValues
import br.com.torvitix.livrodigital.database.TextAreaValues
import br.com.torvitix.livrodigital.database.Tutorial
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.ScreenUtils
import java.io.File

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_splash)
        /**THIS SETS A LIGHT STATUS BAR**/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light-status-bar flag exists only from API 23 (M), so older devices keep the
            // default status bar icons.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        /**THIS IS TO SET ORIENTACION**/
        val screenUtils = ScreenUtils()
        // Phones are locked to portrait; any other device is locked to landscape.
        if (screenUtils.isPhone(resources))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE


        // Runs on the main thread after 1200 ms. Tutorial.parse completes before routing begins.
        Handler().postDelayed({
            Tutorial.parse()
            checkIfUserIsLogged()
        }, 1200)
    }

    private fun checkIfUserIsLogged() {

        val user = Usuario.get()
        // The route depends only on whether Usuario.get returns a non-null value.
        if (user != null) {

            val data = Environment.getDataDirectory()
            val internalPath: String = data.absolutePath
            val externalPath: String = Environment.getExternalStorageDirectory().absolutePath

            try {
                val eFile = File(externalPath)
                val iFile = File(internalPath)
                // Branches are tried in order. For example, if external storage is not writable
                // but the data directory is, LOCATION becomes the data directory path.
                when {
                    eFile.canWrite() -> Global.LOCATION = externalPath
                    iFile.canWrite() -> Global.LOCATION = internalPath
                    else -> Global.LOCATION = filesDir.absolutePath
                }
            } catch(e: Exception) {
                e.printStackTrace()
                // An exception while checking gives the same fallback as the else branch: the
                // app's private files directory.
                Global.LOCATION = filesDir.absolutePath
            }


            // Verify if database need to recreate tables (Ano novo)
            if (!File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear).exists()) {
                // The year folder under LD/conteudo serves as the marker. Once resetNewYear
                // creates it, later launches in the same year skip the reset.
                resetNewYear()
            }

            val nextScreen = Intent(this, MainActivity::class.java)
            startActivity(nextScreen)
            // finish removes the splash, so Back from the next screen does not return here. The
            // same holds at the login branch.
            finish()
        } else {
            val nextScreen = Intent(this, LoginActivity::class.java)
            startActivity(nextScreen)
            finish()
        }

    }

    private fun resetNewYear() {
        //Apagar os arquivos da pasta LD
        val files = File(Global.LOCATION + "/LD/").listFiles()
        // listFiles returns null when LD is missing or not a directory. File.delete removes only
        // files and empty directories, so non-empty subfolders of LD survive this loop.
        try {
            if (files != null && files.isNotEmpty()) {
                for (file in files) {
                    file.delete()
                }
            }
            Global.deleteFiles(filesDir.absolutePath + "/LD")

            // All four clears share one try block. An exception in any of them skips the remaining
            // clears and the AppCount save, but folder setup below still runs.
            CompletarValues.deleteAll()
            DownloadConteudo.deleteAll()
            LacunasValues.deleteAll()
            TextAreaValues.deleteAll()

            //Atualizar a contagem de instalacao do app
            AppCount.saveAppCount(1, "yes")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // This is checked before the mkdirs calls below, so it reflects only what already existed.
        // A missing data folder gives null and therefore false.
        val hasContent: Boolean = File(Global.LOCATION + "/LD/data").listFiles() != null && File(Global.LOCATION + "/LD/data").listFiles().isNotEmpty()

        File(Global.LOCATION + "/LD").mkdirs()
        File(Global.LOCATION + "/LD/conteudo").mkdirs()

        if (hasContent) {
            Global.deleteOldcontent("/LD/conteudo")
            Global.deleteOldcontent("/LD/data")
        }

        // Integer.parseInt throws NumberFormatException if Global.ldYear is not numeric, and
        // nothing here catches it.
        Global.deleteOldcontent("/LD/conteudo/", Integer.parseInt(Global.ldYear))

        File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear).mkdirs()
        File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/capas").mkdirs()
        File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default").mkdirs()
        File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros").mkdirs()

        File(Global.LOCATION + "/LD/data/" + Global.ldYear).mkdirs()

        Global.deleteOldcontent("/LD/data/", Integer.parseInt(Global.ldYear))
        // This repeats the mkdirs at 128 after deleteOldcontent, so the year folder exists
        // whatever that call removed. mkdirs has no effect when the folder is already present.
        File(Global.LOCATION + "/LD/data/" + Global.ldYear).mkdirs()

        File(Global.LOCATION + "/LD/DecryptedFiles").mkdirs()
    }


}
