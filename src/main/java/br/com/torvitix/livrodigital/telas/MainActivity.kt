/*
 * MainActivity hosts the main screen of the app. In onCreate it locks the orientation by device
 * type, installs the layout, toolbar and navigation drawer, and asks the app's FragmentManager
 * object for the books screen. It then stores the first writable storage root in Global.LOCATION
 * and makes sure an "LD" folder exists under it. Drawer choices go to FragmentManager screens, the
 * logout confirmation or the tutorial dialog. isRunning is true from onCreate and onResume until
 * onPause or onDestroy, and callTutorial builds its dialog only while it is true, using the
 * activity stored in MyApplication.activity.
 */
package br.com.torvitix.livrodigital.telas

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.AppCount
import br.com.torvitix.livrodigital.database.Capitulos
import br.com.torvitix.livrodigital.database.Disciplinas
import br.com.torvitix.livrodigital.database.DownloadConteudo
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.database.Unidades
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.CustomTypefaceSpan
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.global.ScreenUtils
import br.com.torvitix.livrodigital.global.TutorialObject
import br.com.torvitix.livrodigital.global.TutorialPager
import br.com.torvitix.livrodigital.telas.fragments.manager.FragmentManager
import com.google.android.material.navigation.NavigationView
import com.rd.PageIndicatorView
import java.io.File

class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Loaded again from Usuario.get() each time callTutorial runs; the tutorial's dismiss listener
     * reads it to track events and to store the chosen reading mode.
     */
    var usuario: Usuario? = null

    var contentCode = ""

    var userSegment = ""

    var disciplineName = ""

    var pathBook = ""

    var pathHtmlBook = ""

    var pathOnlineHtmlBook = ""

    var pathCdnContent = ""

    var idBook = 0

    var idDisciplines = 0
    var type = ""

    /**
     * onResume hides this dialog if one has been assigned.
     */
    var progressDialog: ProgressDialog? = null

    var initApp = false
    var isLogged = false
    /**
     * callTutorial checks this flag, so the tutorial dialog is built only between
     * onCreate/onResume and the next onPause/onDestroy.
     */
    var isRunning = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val screenUtils = ScreenUtils()

        // Phones are locked to portrait and every other device to landscape, based on what
        // ScreenUtils.isPhone reports for the current resources.
        if (screenUtils.isPhone(resources)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 (M) on, so older devices keep the
        // default status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        isRunning = true
        // Registered before any screen or dialog is built, because callTutorial inflates its
        // layout and creates its AlertDialog through MyApplication.activity.
        MyApplication.activity = this
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        configNavigationBar()
        // The drawer is configured before the books screen is requested, so the first screen opens
        // with the toolbar and drawer already in place.
        FragmentManager.callBooksScreen()

        // The storage root is chosen in priority order: the external storage root, then the data
        // directory, then this app's private files directory. The first one whose canWrite()
        // returns true is used.
        val locationInternal =
            Environment.getDataDirectory().absolutePath
        val locationExternal =
            Environment.getExternalStorageDirectory().absolutePath
        val externalSDCard = File(locationExternal)
        val internalSDCard = File(locationInternal)

        if (externalSDCard.canWrite()) {
            Global.LOCATION = locationExternal
        } else if (internalSDCard.canWrite()) {
            Global.LOCATION = locationInternal
        } else {
            Global.LOCATION = this.filesDir.absolutePath
        }

        // mkdirs also creates any missing parent folders, so "LD" exists under Global.LOCATION for
        // the later /LD/... content paths.
        val folder = File(Global.LOCATION, "LD")
        if (!folder.exists()) {
            folder.mkdirs()
        }
    }

    override fun onResume() {
        super.onResume()
        isRunning = true
        if (progressDialog != null) {
            progressDialog!!.hide()
        }
    }

    override fun onPause() {
        super.onPause()
        isRunning = false
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
    }

    private fun configNavigationBar() {
        // The toggle ties the toolbar's navigation icon to the drawer, and the two string
        // resources are the accessibility descriptions for opening and closing it.
        val toggle = ActionBarDrawerToggle(
            this, findViewById(R.id.drawer_layout), findViewById(R.id.toolbar),
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val menu = navigationView.menu
        // The custom font is applied to every top-level item and to each item of that item's
        // submenu, so nested entries match the rest of the menu.
        for (i in 0 until menu.size()) {
            val mi = menu.getItem(i)

            //for applying a font to subMenu ...
            val subMenu = mi.subMenu
            if (subMenu != null && subMenu.size() > 0) {
                for (j in 0 until subMenu.size()) {
                    val subMenuItem = subMenu.getItem(j)
                    applyFontToMenuItem(subMenuItem)
                }
            }

            //the method we have create in activity
            applyFontToMenuItem(mi)
        }

        // The toggle must be added as a drawer listener to follow open and close events, and
        // syncState makes the icon match the drawer's current state.
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view)
            .setNavigationItemSelectedListener(this)
    }
    /**
     * Each known menu id is routed to a screen or a dialog. Any selection, including an id that
     * matches no branch, closes the drawer and returns true, which marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when(item.itemId){
            R.id.nav_home -> FragmentManager.callBooksScreen()
            R.id.nav_about -> FragmentManager.openAbout()
            R.id.nav_config -> FragmentManager.callSettingsScreen()
            R.id.nav_sair -> callLogoutScreen()
            R.id.nav_tutorial -> {
                callTutorial()
                // Sets slide-in animations for the next activity transition, right after the
                // tutorial is shown.
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * An open drawer is closed first. Otherwise, with one or zero back-stack entries the activity
     * finishes instead of popping to an empty container; with more, only the top fragment is
     * removed.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            val fragmentManager = supportFragmentManager
            if (fragmentManager.backStackEntryCount <= 1) {
                finish()
            } else {
                fragmentManager.popBackStack()
            }
        }
    }

    /**
     * Shows the frameLoading overlay, and hideLoading sets it to GONE so it takes no layout space
     * again.
     */
    fun showLoading() {
        findViewById<FrameLayout>(R.id.frameLoading).visibility = View.VISIBLE
    }

    fun hideLoading() {
        findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
    }

    /**
     * The title is wrapped in a SpannableString with a CustomTypefaceSpan over its full length.
     * SPAN_INCLUSIVE_INCLUSIVE makes text inserted at either end take the same font.
     */
    private fun applyFontToMenuItem(mi: MenuItem) {
        val font = Global.getFont(this, "regular")
        val mNewTitle = SpannableString(mi.title)
        val version = "Versão " + Global.getVersionName(this)
        mNewTitle.setSpan(CustomTypefaceSpan("", font), 0, mNewTitle.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mi.title = mNewTitle
        // The drawer footer's version label is set again for each menu item, always with the same
        // font and text.
        findViewById<TextView>(R.id.nav_version).typeface = font
        findViewById<TextView>(R.id.nav_version).text = version
    }

    /**
     * Pressing "Não" only closes the dialog; "Sim" runs the logout steps in order.
     */
    private fun callLogoutScreen() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.alerta_download_titulo)
        builder.setMessage("Deseja sair da sua conta?")
        builder.setNegativeButton("Não"){dialog, _ ->
            dialog.dismiss()
        }
        builder.setPositiveButton("Sim"){ _, _ ->
            Global.deleteOldcontent("/LD/conteudo/" + Global.ldYear + "/capas/")
            Global.deleteOldcontent("/LD/conteudo/" + Global.ldYear + "/default/")
            Global.deleteOldcontent("/LD/conteudo/" + Global.ldYear + "/livros/")
            Global.deleteOldcontent("/LD/data/" + Global.ldYear + "/")
            Global.deleteGeralVersion(this)
            Global.deleteTimestamp(this)
            deleteTables()
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        val alert = builder.create()
        alert.show()
    }

    fun callTutorial() {
        if (isRunning) {
            usuario = Usuario.get()
            // A single-element array lets the page listener closure update the value that the
            // dismiss listener later reads. It starts at 0, so dismissing without swiping counts
            // as the first page.
            val clickedPosition = intArrayOf(0)
            val data = populateFirstTour()
            val layoutInflater = MyApplication.activity!!.layoutInflater
            // Inflated with a null parent because the AlertDialog supplies the container through
            // setView.
            val dialogLayout = layoutInflater.inflate(R.layout.tutorial_layout, null)
            val txtDismiss = dialogLayout.findViewById<TextView>(R.id.txt_dismissBtn)
            txtDismiss.typeface = Global.getFont(this, "bold")
            val myPager = dialogLayout.findViewById<ViewPager>(R.id.vpImages)
            val dismissBtn = dialogLayout.findViewById<Button>(R.id.dismissBtn)
            val pageIndicatorView = dialogLayout.findViewById<PageIndicatorView>(R.id.pageIndicatorView)
            myPager.adapter = TutorialPager(this, data)
            myPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // The page indicator follows the pager. On the last page the button reads
                // btn_entendi; on any earlier page it reads btn_tutorial_dismiss.
                override fun onPageSelected(position: Int) {
                    pageIndicatorView.setSelected(position)
                    if (position == data.size - 1) {
                        dialogLayout.findViewById<TextView>(R.id.txt_dismissBtn)
                            .text = getString(R.string.btn_entendi)
                        clickedPosition[0] = position
                    } else {
                        dialogLayout.findViewById<TextView>(R.id.txt_dismissBtn)
                            .text = getString(R.string.btn_tutorial_dismiss)
                        clickedPosition[0] = position
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            val builder = AlertDialog.Builder(MyApplication.activity!!)
            builder.setView(dialogLayout)
            // With cancelable false, neither the back button nor an outside tap closes the
            // tutorial; only dismissBtn does.
            builder.setCancelable(false)
            val alert = builder.show()
            dismissBtn.setOnClickListener {
                if (usuario != null) {
                    // The tour counts as completed only when dismissed on its last page
                    if (clickedPosition[0] != data.size - 1) {
                        MyApplication.trackEvent(
                            usuario!!.escola,
                            "Android||FirstTour Online|Skipped",
                            usuario!!.idd
                        )
                    } else {
                        MyApplication.trackEvent(
                            usuario!!.escola,
                            "Android||FirstTour Online|Completed",
                            usuario!!.idd
                        )
                    }
                    // A user whose isOnline is 0 must pick a mode in a dialog that cannot be
                    // cancelled. Online sets isOnline to 2 and checks mode_switch; Offline sets it
                    // to 1 and unchecks it. Both save the user, and the safe calls skip views that
                    // findViewById does not find.
                    if (usuario!!.isOnline == 0) {
                        val builder = AlertDialog.Builder(this@MainActivity)
                        builder.setTitle(R.string.alerta_download_titulo)
                        builder.setMessage("Por favor, selecione o modo do Livro Digital.")
                        builder.setCancelable(false)
                        builder.setPositiveButton("Online") { dialog, _ ->
                            val textSwitch = findViewById<TextView>(R.id.txt_switch)
                            textSwitch?.text = getString(R.string.switch_online)
                            val switchComp = findViewById<Switch>(R.id.mode_switch)
                            switchComp?.isChecked = true
                            usuario?.isOnline = 2
                            usuario?.save()
                            dialog.dismiss()
                        }
                        builder.setNegativeButton("Offline") { dialog, _ ->
                            val textSwitch = findViewById<TextView>(R.id.txt_switch)
                            textSwitch?.text = getString(R.string.switch_offline)
                            val switchComp = findViewById<Switch>(R.id.mode_switch)
                            switchComp?.isChecked = false
                            usuario?.isOnline = 1
                            usuario?.save()
                            dialog.dismiss()
                        }
                        val alertOnlineMode = builder.create()
                        alertOnlineMode.show()
                    }
                }
                // The tutorial dialog closes even when no user was loaded. The mode dialog is a
                // separate AlertDialog, so it stays on screen after this.
                alert?.dismiss()
            }
        }
    }

    /**
     * The pager shows these pages in list order, and the list size sets which index counts as the
     * last page in callTutorial.
     */
    private fun populateFirstTour(): List<TutorialObject> {
        val data = ArrayList<TutorialObject>()
        data.add(
            TutorialObject(
                R.drawable.logo,
                "Livro Digital 2022",
                "Bem-vindo ao Livro Digital\nNeste primeiro acesso, vamos mostrar as principais alterações realizadas na nova versão e explicar como você pode utilizá-la da melhor maneira."
            )
        )
        data.add(
            TutorialObject(
                R.drawable.img_tutorial_1,
                "Layout Componentes",
                "Aqui é a nova posição do menu Componentes. Nele, você poderá navegar pelas diferentes disciplinas do nosso livro."
            )
        )
        data.add(
            TutorialObject(
                R.drawable.img_tutorial_2,
                "Layout Conteúdo",
                "Aqui é a nova estrutura do conteúdo. Agora, você tem todos os capítulos divididos por unidades em uma única tela."
            )
        )
        data.add(
            TutorialObject(
                R.drawable.img_tutorial_9,
                "Botão “Modo Online”",
                "Clicando nesse botão “Online/Offline”, você poderá abrir os ODs da Capa e Capítulos sem a necessidade de baixar."
            )
        )
        data.add(
            TutorialObject(
                R.drawable.img_tutorial_10,
                "Menu “Modo Online”",
                "Clicando no menu Configurações e no botão “Habilitar modo online”, você poderá abrir os ODs da Capa e Capítulos sem a necessidade de baixar."
            )
        )
        data.add(
            TutorialObject(
                R.drawable.img_tutorial_11,
                "Botão “Abrir OD da Capa em Modo Online”",
                "Clicando nesse ícone, você poderá abrir o objeto digital da capa, sem precisar fazer o download."
            )
        )
        data.add(
            TutorialObject(
                R.drawable.img_tutorial_12,
                "Botão “Abrir Capítulo em Modo Online”",
                "Clicando nesse ícone, você poderá abrir o capítulo, sem precisar fazer o download."
            )
        )
        return data
    }

    /**
     * Called by the logout confirmation to empty all seven local tables after the content files
     * and stored version values are removed.
     */
    private fun deleteTables() {
        Usuario.deleteAll()
        Livros.deleteAll()
        Disciplinas.deleteAll()
        Unidades.deleteAll()
        Capitulos.deleteAll()
        DownloadConteudo.deleteAll()
        AppCount.deleteAll()
    }
}
