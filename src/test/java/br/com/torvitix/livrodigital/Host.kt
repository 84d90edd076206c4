package br.com.torvitix.livrodigital

import android.app.ActivityManager
import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.DownloadService
import br.com.torvitix.livrodigital.telas.LoginActivity
import br.com.torvitix.livrodigital.telas.MainActivity
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.global.Global
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * What Android and the network do around the app in a test: the server stand-in (stubs/server)
 * on this machine, the main looper, and the services the app asks to start.
 */
object Host {

    private fun listening(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) }; true
    } catch (e: Exception) { false }

    /**
     * Starts the server stand-in once (ports 80 and 443), unless one already answers, and gives
     * the device the id every device has (Robolectric leaves ANDROID_ID unset).
     */
    @Synchronized
    fun server() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        if (listening()) return
        val srv = System.getProperty("srv.dir", "target/srv")
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/server/Server.java",
            "stubs/server/data", "$srv/server.p12", "changeit"
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        Thread { process.inputStream.copyTo(System.out) }.apply { isDaemon = true }.start()
        val end = System.currentTimeMillis() + 30_000
        while (!listening()) {
            check(process.isAlive && System.currentTimeMillis() < end) { "server stand-in did not start" }
            TimeUnit.MILLISECONDS.sleep(200)
        }
    }

    /** Logs [user] in through the login screen, as a user does, and waits for the stored user. */
    fun login(user: String, password: String = "senha123") {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.login).setText(user)
        screen.findViewById<EditText>(R.id.senha).setText(password)
        screen.findViewById<Button>(R.id.btnEntrar).performClick()
        until { Usuario.get() != null }
    }

    private var mainScreen: ActivityController<MainActivity>? = null

    /**
     * Logs [user] in, opens the main screen and waits until the refresh chain lists the books.
     * The main screen an earlier call opened is destroyed first, as Android ends an activity
     * before the app starts afresh: the app's fragment singletons leave it and can join the new one.
     */
    fun booksScreen(user: String = "aluno"): MainActivity {
        mainScreen?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
        login(user)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { mainScreen = it }.get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        until(60_000) { (list.adapter?.itemCount ?: 0) > 0 && Livros.getAll().size == File(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/capas").list()?.size }
        return main
    }

    /** Runs the main looper (and the services the app started) until [done] holds. */
    fun until(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            services()
            TimeUnit.MILLISECONDS.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private var service: ServiceController<DownloadService>? = null

    /** Android's part for startService: one running download service receives each intent. */
    fun services() {
        val app = RuntimeEnvironment.getApplication()
        // stopService: the service is destroyed and no longer listed as running (Ion then drops its callbacks)
        while (shadowOf(app).nextStoppedService != null) {
            shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(emptyList())
            service?.takeIf { it.get().application === app }?.destroy()
            service = null
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (service?.get()?.application !== app) {
                service = Robolectric.buildService(DownloadService::class.java).create()
                // listed as running, as Android lists a started service (Ion checks it)
                val running = ActivityManager.RunningServiceInfo()
                running.service = ComponentName(app, DownloadService::class.java)
                shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
            }
            service!!.get().onStartCommand(intent, 0, 1) // as Android calls it: the main thread runs nothing else meanwhile
        }
    }
}
