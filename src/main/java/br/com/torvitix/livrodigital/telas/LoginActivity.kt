/*
 * Prepares and runs the login screen. onCreate fixes the orientation by device type, picks a
 * writable storage root into Global.LOCATION, clears and rebuilds the LD folder tree for
 * Global.ldYear, and adds field validation. entrar checks both fields and then hands off to
 * callLogin, which sends the credentials with device data through Rest.login. On success the
 * callback rewrites the professor flag in a stored script and opens MainActivity; otherwise it
 * picks an error message from the kind of result. Global.LOCATION must be set in onCreate before
 * any LD path below is built from it.
 */
package br.com.torvitix.livrodigital.telas

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.api.Rest
import br.com.torvitix.livrodigital.api.model.DeviceRequest
import br.com.torvitix.livrodigital.api.model.LoginRequest
import br.com.torvitix.livrodigital.api.model.LoginResponse
import br.com.torvitix.livrodigital.database.AppCount
import br.com.torvitix.livrodigital.database.CompletarValues
import br.com.torvitix.livrodigital.database.DownloadConteudo
import br.com.torvitix.livrodigital.database.LacunasValues
import br.com.torvitix.livrodigital.database.TextAreaValues
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.global.ScreenUtils
import java.io.File
import java.io.PrintWriter

class LoginActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Phones are locked to portrait and every other device to landscape.
        val utils = ScreenUtils()
        if (utils.isPhone(resources)){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // requestWindowFeature has to come before setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_login)

        // The light status bar flag exists only from API 23, so older versions skip it; it makes
        // the status bar icons dark on a light background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        MyApplication.screenEvent("Android - Tela Login")

        //Já salva na classe Global a rota do armazenamento do app
        val dataPath: String = Environment.getDataDirectory().getAbsolutePath()
        // The root is chosen in order: external storage if writable, then the data directory if
        // writable, otherwise the app's private files folder, which is also the fallback on any
        // exception. Every LD path later in this class is appended to this root.
        val externalPath: String = Environment.getExternalStorageDirectory().getAbsolutePath()
        try {
            val externalStorageDirectory = File(externalPath)
            val privade = File(dataPath)
            if (externalStorageDirectory.canWrite()) {
                Global.LOCATION =
                    externalPath //Se tiver um cartão, a rota do external, senão rota do privade
            } else if (privade.canWrite()) {
                Global.LOCATION = dataPath
            } else {
                Global.LOCATION = this.filesDir!!.absolutePath
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Global.LOCATION = this.filesDir!!.absolutePath
        }

        //Apagar arquivos da pasta LD
        val ldFolder = File(Global.LOCATION + "/LD/")
        // listFiles returns null when LD is missing or is not a folder, which is why it is checked
        // before the loop; File.delete removes only files and empty folders.
        val children = ldFolder.listFiles()

        val appCount = AppCount.getVersion()

        try {
            if (children != null && children.isNotEmpty()) {
                for (file: File in children) {
                    file.delete()
                }
            }

            // A null version skips this block; any stored version other than "1" clears the
            // private LD folder and four tables, then stores 0 and "yes" through saveAppCount.
            if (appCount != null && appCount != "1") {
                Global.deleteFiles(this.filesDir!!.absolutePath + "/LD")
                CompletarValues.deleteAll()
                DownloadConteudo.deleteAll()
                LacunasValues.deleteAll()
                TextAreaValues.deleteAll()
                AppCount.saveAppCount(0, "yes")
            }
        } catch (e: Exception) {
            // Cleanup failures are only logged, so the screen still opens.
            e.printStackTrace()
        }

        // This is evaluated before the mkdirs calls below, so a fresh install with no LD/data
        // folder reads false; it is true only when LD/data already holds at least one entry.
        val hasOldVesion = File(Global.LOCATION + "/LD/data").listFiles() != null && File(Global.LOCATION + "/LD/data").listFiles().isNotEmpty()

        File(Global.LOCATION + "/LD").mkdirs()
        File(Global.LOCATION + "/LD/conteudo").mkdirs()
        // The one-argument deleteOldcontent is applied to both folders only when earlier data was
        // found.
        if (hasOldVesion) {
            Global.deleteOldcontent("/LD/conteudo");
            Global.deleteOldcontent("/LD/data");
        }
        // Global.ldYear must be a decimal integer string, because parseInt here sits outside any
        // try block.
        Global.deleteOldcontent("/LD/conteudo/", Integer.parseInt(Global.ldYear));
        File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear).mkdirs();

        File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/capas").mkdirs();
        File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default").mkdirs();
        File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros").mkdirs();
        // The year folder is created, passed through deleteOldcontent with the year, and then
        // created again, so it exists whatever that call removed.
        File(Global.LOCATION + "/LD/data/" + Global.ldYear).mkdirs();
        Global.deleteOldcontent("/LD/data/", Integer.parseInt(Global.ldYear));
        File(Global.LOCATION + "/LD/data/" + Global.ldYear).mkdirs();

        File(Global.LOCATION + "/LD/DecryptedFiles").mkdirs();

        findViewById<Button>(R.id.btnEntrar).setTypeface(Global.getFont(this, "regular"))

        findViewById<EditText>(R.id.login)?.setTypeface(Global.getFont(this, "regular"))

        // On losing focus, an empty login gets red text and the error background. A filled field,
        // or one that regains focus, gets the normal colors back.
        findViewById<EditText>(R.id.login)?.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                if (findViewById<EditText>(R.id.login)?.text.toString().isEmpty()) {
                    findViewById<EditText>(R.id.login)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.field_error))
                    findViewById<LinearLayout>(R.id.vLogin)?.setBackgroundResource(R.drawable.input_erro)
                } else {
                    findViewById<EditText>(R.id.login)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.field_text))
                    findViewById<LinearLayout>(R.id.vLogin)?.setBackgroundResource(R.drawable.input_field)
                }
            } else {
                findViewById<EditText>(R.id.login)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.field_text))
                findViewById<LinearLayout>(R.id.vLogin)?.setBackgroundResource(R.drawable.input_field)
            }
        }

        findViewById<EditText>(R.id.senha)?.setTypeface(Global.getFont(this, "regular"))
        // Same focus rule as for login, applied to senha and its vSenha container.
        findViewById<EditText>(R.id.senha)?.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                if (findViewById<EditText>(R.id.senha)?.text.toString().isEmpty()) {
                    findViewById<EditText>(R.id.senha)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.field_error))
                    findViewById<LinearLayout>(R.id.vSenha)?.setBackgroundResource(R.drawable.input_erro)
                } else {
                    findViewById<EditText>(R.id.senha)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.field_text))
                    findViewById<LinearLayout>(R.id.vSenha)?.setBackgroundResource(R.drawable.input_field)
                }
            } else {
                findViewById<EditText>(R.id.senha)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.field_text))
                findViewById<LinearLayout>(R.id.vSenha)?.setBackgroundResource(R.drawable.input_field)
            }
        }

        // The loading overlay stays hidden until entrar shows it.
        findViewById<FrameLayout>(R.id.frameLoading)?.visibility = View.INVISIBLE

    }

    /**
     * The fields are checked in order and the method stops at the first empty one, so the password
     * error shows only after login is filled. The overlay appears only when both fields pass, just
     * before callLogin.
     */
    fun entrar(v: View) {
        if (findViewById<EditText>(R.id.login)?.text.toString().isEmpty()) {
            findViewById<EditText>(R.id.login)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.field_error))
            findViewById<LinearLayout>(R.id.vLogin)?.setBackgroundResource(R.drawable.input_erro)
            return
        } else {
            findViewById<EditText>(R.id.login)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.field_text))
            findViewById<LinearLayout>(R.id.vLogin)?.setBackgroundResource(R.drawable.input_field)
        }

        if (findViewById<EditText>(R.id.senha)?.text.toString().isEmpty()) {
            findViewById<EditText>(R.id.senha)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.field_error))
            findViewById<LinearLayout>(R.id.vSenha)?.setBackgroundResource(R.drawable.input_erro)
            return
        } else {
            findViewById<EditText>(R.id.senha)?.setTextColor(ContextCompat.getColor(applicationContext, R.color.field_text))
            findViewById<LinearLayout>(R.id.vSenha)?.setBackgroundResource(R.drawable.input_field)
        }

        findViewById<FrameLayout>(R.id.frameLoading)?.visibility = View.VISIBLE

        callLogin()

    }

    private fun showLoginErrorDialog(message: String) {
        AlertDialog.Builder(applicationContext)
            .setMessage(title)
            .setIcon(R.drawable.ic_outline_error_outline_24)
            .create().show()
    }

    private fun callLogin() {
        // The device id and name go with the credentials inside the LoginRequest.
        val deviceRequest = DeviceRequest(Global.getDeviceId(this), Global.getDeviceName())
        val loginRequest = LoginRequest(findViewById<EditText>(R.id.login)?.text.toString(), findViewById<EditText>(R.id.senha)?.text.toString(), 1, deviceRequest)
        // The callback gets either a LoginResponse or some other object. Success needs a
        // LoginResponse with loginStatus 1 and a non-empty accessYear.
        Rest.login(loginRequest){
            if (it is LoginResponse && it.loginStatus == 1 && it.loginInfo.accessYear.accessYear.isNotEmpty()) {
                val user = Usuario.parse(it.loginInfo, findViewById<EditText>(R.id.login)?.text.toString(), findViewById<EditText>(R.id.senha)?.text.toString())
                // When the default init script exists, its professor flag is set from user.tipo.
                // For example, a tipo of "Professor" gives "var professor = true", while "Aluno"
                // gives false. Whichever literal is present is replaced case-sensitively; if
                // neither is present, the text is unchanged. println writes the result back with a
                // trailing line break.
                if (File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default/jquery.professor.init.js").exists()) {
                    val content = Global.readTxtFile(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default/jquery.professor.init.js")
                    var isProfessor = "var professor = " + (user.tipo != "Aluno")
                    val newContent = content.replace(if(content.contains("var professor = true")) "var professor = true" else "var professor = false", isProfessor, false)

                    try {
                        val writer = PrintWriter(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/default/jquery.professor.init.js", "UTF-8")
                        writer.println(newContent)
                        writer.close()
                    } catch ( e: Exception) {
                        e.printStackTrace()
                    }
                }

                // finish removes the login screen, so back from MainActivity does not return here.
                findViewById<FrameLayout>(R.id.frameLoading)?.visibility = View.INVISIBLE
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                findViewById<FrameLayout>(R.id.frameLoading)?.visibility = View.INVISIBLE
                try {
                    // The order of the when branches matters. A "Responsável" profile with an
                    // empty access year is tested before the general empty-year case. A
                    // non-LoginResponse whose text lacks "401" is shown as an internet failure.
                    // Everything else, including 401 errors and a LoginResponse whose status is
                    // not 1 while it has a year, gets the parse-failure message.
                    val alert = AlertDialog.Builder(this)

                        .setTitle(R.string.alerta_falha_titulo)
                        .setMessage(
                            when {
                                (it is LoginResponse && it.loginInfo.accessYear.accessYear.isEmpty() && it.loginInfo.profile == "Responsável") -> R.string.alert_responsible_login_error
                                (it is LoginResponse && it.loginInfo.accessYear.accessYear.isEmpty()) -> R.string.alert_login_no_acess
                                (it !is LoginResponse && !it.toString().contains("401")) -> R.string.alerta_falha_internet
                                else -> R.string.alerta_falha_parse
                            }
                        )
                        .setCancelable(false).setIcon(R.drawable.ic_outline_error_outline_24)
                        .setPositiveButton("OK"
                        ) { dialogInterface, i ->
                            dialogInterface.dismiss()
                        }.create()
                    // The dialog cannot be cancelled by tapping outside, so only OK closes it.
                    alert.show()
                } catch (e: Exception) {
                    // Any exception while building or showing the dialog is only logged.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * super is not called, so back never closes the screen directly. Only "Sim" does, through
     * finishAffinity, which finishes this activity and the ones below it in the same task.
     */
    override fun onBackPressed() {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.alerta_download_titulo)
            builder.setMessage("Deseja fechar o Livro Digital?")
            builder.setNegativeButton("Não") { dialog, which -> dialog.dismiss() }
            builder.setPositiveButton("Sim") { dialog, id -> ActivityCompat.finishAffinity(this) }
            val alert = builder.create()
            alert.show()
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

}
