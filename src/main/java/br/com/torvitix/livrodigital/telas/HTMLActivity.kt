/*
 * Shows an HTML book in a CustomWebView, with a drawing overlay, text search and a side drawer
 * menu, and saves the reading position when the screen pauses, closes or goes back. onCreate sets
 * up the window, reads shared state from MyApplication.activity and DataManager, and calls
 * webViewInit, which picks a local file URL and loads it. The WebViewClient's onPageFinished
 * injects JavaScript flags, records sizes in Global, attaches a DrawingViewAdapter to the recycler
 * and, after a short chained delay, scrolls back to the stored position. The drawer's two items
 * set menuMode, and later bMenu clicks are handled according to menuMode. Drawing works by
 * snapshotting the recycler into a DrawingView and hiding the recycler with alpha 0; undo, redo
 * and clear repeat this swap.
 */
package br.com.torvitix.livrodigital.telas

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.ContentPosition
import br.com.torvitix.livrodigital.database.Livros
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.database.draw.DataManager
import br.com.torvitix.livrodigital.global.AES
import br.com.torvitix.livrodigital.global.CustomRecyclerView
import br.com.torvitix.livrodigital.global.CustomWebView
import br.com.torvitix.livrodigital.global.Decrypt
import br.com.torvitix.livrodigital.global.DrawingView
import br.com.torvitix.livrodigital.global.DrawingViewAdapter
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication
import br.com.torvitix.livrodigital.telas.fragments.manager.FragmentManager

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

import java.io.File

@Suppress("DEPRECATION")
class HTMLActivity : Activity() {
    /**
     * Set from DataManager in onCreate and switched to true by the matching close*Tutorial method,
     * so each tutorial overlay appears only until the user first dismisses it.
     */
    private var doneDrawTutorial = false
    private var doneMenuTutorial = false
    private var doneSearchTutorial = false
    /**
     * Only checked for null, together with user, before sending the drawing-tool and search
     * analytics events.
     */
    private var livro: Livros? = null
    private var mWebView: CustomWebView? = null
    /**
     * Set when shouldOverrideUrlLoading fires while a page is still loading, so the next
     * onPageFinished is treated as part of a redirect and skips the one-time page setup.
     */
    private var redirect = false
    private var slideDownAnim: Animation? = null
    private var slideUpAnim: Animation? = null
    private var tracker: Tracker? = null
    private var user: Usuario? = null
    /**
     * Holds the KEY_BOOK intent extra when one is present and stays an empty string otherwise;
     * getString can also leave it null.
     */
    private var path: String? = ""
    private var url = ""
    /**
     * Colour string taken from the tag of the last colour button pressed; the pencil, line and
     * shape tools use it directly, and the fill pencil uses it with a "70" prefix.
     */
    private var selectedColor = "000000"
    /**
     * Starts true, becomes false in onPageStarted and shouldOverrideUrlLoading, and returns to
     * true only in an onPageFinished that has no pending redirect.
     */
    private var loadingFinished = true
    /**
     * Debounce flag for the undo, redo and trash buttons; onClickButtons clears it and a delayed
     * task sets it back after 200 ms.
     */
    private var canUndoRedo = true

    /**
     * The two values menuMode can take; menu() uses them to decide whether bMenu opens the drawer
     * or toggles the paint panel.
     */
    private val DESENHO = 1
    private val MENU = 2

    /**
     * Starts as MENU, so the first bMenu tap opens the drawer; selectItemFromDrawer and menu()
     * change it afterwards.
     */
    private var menuMode = MENU

    /**
     * Its order must match the positions in selectItemFromDrawer: index 0 is drawing and index 1
     * is search.
     */
    private val mNavItems = ArrayList<NavItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before the decor view is installed, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A light status bar exists only from API 23, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // Keeps the soft keyboard closed when the screen opens, even though the search EditText is
        // in the layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Hardware acceleration is requested for the whole window, which the WebView and the
        // drawing overlay both render into.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        setContentView(R.layout.activity_htmlbook)
        // Both checks are needed because hasExtra does not guarantee a non-null extras bundle in
        // Kotlin's type system.
        if (intent.hasExtra(KEY_BOOK)) {
            if (intent.extras != null) {
                path = intent.extras!!.getString(KEY_BOOK)
            }
        }

        val analytics = GoogleAnalytics.getInstance(this)
        // The tracker is only stored here; screen and event reporting in this class go through
        // MyApplication.
        tracker = analytics.newTracker("UA-XXXXXXXX-X")
        MyApplication.screenEvent("Android - Conteúdo")
        // The progress dialog belongs to MyApplication.activity, so it is dismissed here once this
        // screen has been created.
        dismissProgressDialog()

        user = Usuario.get()
        // MyApplication.activity can be null, in which case livro stays null and the analytics
        // calls that require it are skipped.
        if (MyApplication.activity != null) livro = Livros.get(MyApplication.activity!!.idBook)

        slideUpAnim = AnimationUtils.loadAnimation(applicationContext, R.anim.transf_up)
        slideDownAnim = AnimationUtils.loadAnimation(applicationContext, R.anim.transf_down)

        // Must run before the font and tutorial setup below, because it sets mWebView, which the
        // save and search helpers use.
        webViewInit(savedInstanceState)

        findViewById<TextView>(R.id.tvLeftArrow).typeface = Global.getFont(this, "regular")
        findViewById<TextView>(R.id.tvTopLeftArrow).typeface = Global.getFont(this, "regular")
        findViewById<TextView>(R.id.tvRightArrow).typeface = Global.getFont(this, "regular")

        doneMenuTutorial = DataManager.hasDoneMenuTutorial()
        doneDrawTutorial = DataManager.hasDoneDrawTutorial()
        doneSearchTutorial = DataManager.hasDoneSearchTutorial()

        // Shows the menu tutorial arrow only if DataManager reports it has not been completed yet.
        openMenuTutorial()

        searchTermOnClick()
        onTextChanged()

        val switch = findViewById<Switch?>(R.id.drawModeSwitch)
        // Turning the switch on swaps the live recycler for a DrawingView snapshot, and turning it
        // off swaps back; onClickTools and onClickColors also turn it on programmatically, which
        // fires this listener too.
        switch?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // init analytics
                if (user != null && livro != null) {
                    MyApplication.trackEvent(
                        user!!.escola,
                        "Android|${MyApplication.activity?.contentCode}|Ferramenta de Desenho|Init",
                        user!!.idd
                    )
                }

                // The first time drawing is enabled, the draw tutorial overlay is closed and
                // recorded as done.
                if (!doneDrawTutorial) closeDrawTutorial()

                val drawingView = findViewById<DrawingView?>(R.id.drawing)
                drawingView?.visibility = View.VISIBLE
                // Passes the recycler to the DrawingView's loadBitmapFromView, then hides the
                // recycler with alpha 0 rather than GONE, so it stays laid out and can be
                // snapshotted again later.
                drawingView?.loadBitmapFromView(findViewById(R.id.rvDrawingView))
                findViewById<CustomRecyclerView>(R.id.rvDrawingView).alpha = 0f
                val menuButton = findViewById<ImageButton?>(R.id.bMenu)
                // The selected drawable on bMenu shows that drawing is active; the else branch
                // restores the normal icon.
                menuButton?.setImageResource(R.drawable.drawtool_selected)
            } else {
                if (user != null && livro != null) {
                    MyApplication.trackEvent(
                        user!!.escola,
                        "Android|${MyApplication.activity?.contentCode}|Ferramenta de Desenho|Closed",
                        user!!.idd
                    )
                }
                findViewById<CustomRecyclerView>(R.id.rvDrawingView).alpha = 1f
                findViewById<DrawingView?>(R.id.drawing)?.visibility = View.GONE
                findViewById<ImageButton?>(R.id.bMenu)?.setImageResource(R.drawable.drawtool)
            }
        }

        val bar = findViewById<SeekBar?>(R.id.brushSeekBar)
        bar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is passed straight through as the shape size, so a progress of 12 gives
                // a size of 12f.
                findViewById<DrawingView?>(R.id.drawing)?.setShapeSize(progress.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        mNavItems.add(
            NavItem(
                this.resources.getString(R.string.menu_desenho),
                R.drawable.drawtool_selected
            )
        )
        mNavItems.add(
            NavItem(
                this.resources.getString(R.string.menu_buscar),
                R.drawable.baseline_search_black_48
            )
        )

        // The adapter gets the same mNavItems list that was just filled, so both drawer rows exist
        // before the ListView first draws.
        val adapter = DrawerListAdapter(this, mNavItems)
        findViewById<ListView?>(R.id.navList)?.adapter = adapter

        findViewById<ListView?>(R.id.navList)?.setOnItemClickListener { _, _, position, _ ->
            selectItemFromDrawer(
                position
            )
        }

        // The drawer starts locked closed, so edge swipes cannot open it and only menu() opens it;
        // the listener unlocks it while open so it can be swiped shut, and locks it again once
        // closed.
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object :
            DrawerLayout.DrawerListener {
            override fun onDrawerClosed(drawerView: View) {
                findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }

            override fun onDrawerOpened(drawerView: View) {
                findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })
    }

    /**
     * Handles a drawer row tap: position 0 enters drawing mode, position 1 opens the search bar,
     * and any other position only closes the drawer.
     */
    private fun selectItemFromDrawer(position: Int) {
        when (position) {
            0 -> {
                // The menu tutorial is closed and saved as done before the draw tutorial opens,
                // because both tutorials use the same frameTutorial overlay.
                closeMenuTutorial()

                openDrawTutorial()
                showDrawingTool()

                findViewById<ImageButton?>(R.id.bMenu)?.setImageResource(R.drawable.drawtool)
                // Marking bMenu as activated makes the next menu() call in DESENHO mode slide the
                // already-shown paint panel down instead of up.
                findViewById<ImageButton?>(R.id.bMenu)?.isActivated = true

                menuMode = DESENHO
            }
            1 -> {
                if (user != null && livro != null) {
                    MyApplication.trackEvent(
                        user!!.escola,
                        "Android|${MyApplication.activity?.contentCode}|Ferramenta de Busca|Init",
                        user!!.idd
                    )
                }

                closeMenuTutorial()

                openSearchTutorial()
                openSearchBar(null)

                val menuButton = findViewById<ImageButton>(R.id.bMenu)
                // bMenu stays hidden while the search bar is open; closeSearchBar makes it visible
                // again.
                menuButton.visibility = View.INVISIBLE

                // Search leaves menuMode at MENU, so the next bMenu tap opens the drawer again.
                menuMode = MENU
            }
        }

        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<RelativeLayout>(R.id.drawerPane))
    }

    /**
     * Click handler for bMenu. It always hides the keyboard and clears any search first, then
     * either opens the drawer (MENU) or toggles the paint panel (DESENHO).
     */
    fun menu(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(findViewById<ConstraintLayout>(R.id.view).windowToken, 0)

        // Clears highlighted search matches; the EditText is emptied after this, which also
        // triggers the TextWatcher.
        searchTerm("")
        findViewById<EditText?>(R.id.et_search)?.setText("")
        findViewById<RelativeLayout?>(R.id.html_searchbar)?.visibility = View.GONE

        if (menuMode == MENU) {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.END)
        } else if (menuMode == DESENHO) {
            val drawModeSwitch = findViewById<Switch>(R.id.drawModeSwitch)
            // With drawing switched off, the tap hides the panel and returns to MENU mode, so the
            // following tap opens the drawer.
            if (!drawModeSwitch.isChecked) {
                findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.startAnimation(slideDownAnim)
                findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.visibility = View.GONE
                findViewById<ImageButton>(R.id.bMenu).isActivated = false
                findViewById<ImageButton>(R.id.bMenu).setImageResource(R.drawable.twotone_more_vert_black_18dp)

                menuMode = MENU
            } else {
                val menuButton = findViewById<ImageButton>(R.id.bMenu)
                // With drawing on, isActivated records whether the panel is currently open: an
                // activated button slides it down, otherwise it slides up.
                if (menuButton.isActivated) {
                    findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.startAnimation(slideDownAnim)
                    findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.visibility = View.GONE
                    findViewById<ImageButton>(R.id.bMenu).isActivated = false
                } else {
                    findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.startAnimation(slideUpAnim)
                    findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.bMenu).isActivated = true
                }
            }
        }
    }

    /**
     * The WebView's history and page state are stored in the same bundle, so a recreated activity
     * can restore it without reloading the URL.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mWebView?.saveState(outState)
    }

    /**
     * This runs after onCreate; webViewInit skips loadUrl when a saved bundle exists, leaving the
     * page to this restore.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mWebView?.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        findViewById<TextView?>(R.id.loadingText)?.typeface = Global.getFont(this, "regular")

        // Lets the user rotate freely, following the user's rotation setting, on API 18 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER

        val recycler = findViewById<CustomRecyclerView?>(R.id.rvDrawingView)
        // Forces the drawing rows to rebind, so the overlays are redrawn after the screen comes
        // back.
        recycler?.adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()

        // saveBookState calls saveBookPosition again, so the position is written twice here; both
        // writes store the same Global values.
        saveBookPosition()

        saveBookState()
    }

    override fun onDestroy() {
        super.onDestroy()

        saveBookPosition()

        saveBookState()
    }

    /**
     * A back press first closes an open paint panel; only when it is not visible does back save
     * the state, open the unit/chapter screen and finish.
     */
    override fun onBackPressed() {
        val paintPanel = findViewById<ConstraintLayout?>(R.id.drawPaintPanel)
        if (paintPanel != null && paintPanel.visibility == View.VISIBLE) {
            findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.startAnimation(slideDownAnim)
            findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.visibility = View.GONE
        } else {
            saveBookState()

            FragmentManager.callUnitChapterScreen()
            // Must be called right after the screen change and before finish so the slide-right
            // transition is used.
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
            finish()
        }
    }

    private fun dismissProgressDialog() {
        // Skipped while finishing, because dismissing a dialog during teardown can target a window
        // that is already being removed.
        if (!isFinishing) {
            if (MyApplication.activity?.progressDialog != null && MyApplication.activity?.progressDialog!!.isShowing) {
                MyApplication.activity?.progressDialog!!.dismiss()
            }
        }
    }

    /**
     * Saves the scroll position, then asks the page to run its setTextAreaValues function; loadUrl
     * with a javascript: URL runs script in the current page.
     */
    private fun saveBookState() {
        saveBookPosition()

        mWebView?.loadUrl("javascript:setTextAreaValues()")
    }

    private fun saveBookPosition() {
        // Global.OD_PATH is the key of the ContentPosition record; a null or empty key, or a
        // missing record, means nothing is saved.
        if (Global.OD_PATH != null && Global.OD_PATH.isNotEmpty()) {
            val contentPosition = ContentPosition.get(Global.OD_PATH)
            if (contentPosition != null) {
                // The values come from Global.screenPosX/Y, which onPageFinished resets to 0 and
                // other code updates as the user scrolls.
                contentPosition.positionx = Global.screenPosX
                contentPosition.positiony = Global.screenPosY
                contentPosition.save()
            }
        }
    }

    /**
     * Counterpart of saveBookPosition: it reads the same record and scrolls the WebView to the
     * stored x and y. It does nothing when the key or the record is missing.
     */
    private fun loadBookPosition() {
        if (Global.OD_PATH != null && Global.OD_PATH.isNotEmpty()) {
            val contentPosition = ContentPosition.get(Global.OD_PATH)
            if (contentPosition != null) {
                mWebView?.scrollTo(contentPosition.positionx, contentPosition.positiony)
            }
        }
    }

    /**
     * Each open*Tutorial shows the shared frameTutorial plus its own arrow and label, and only if
     * that tutorial is not yet done.
     */
    private fun openMenuTutorial() {
        if (!doneMenuTutorial) {
            findViewById<ConstraintLayout?>(R.id.frameTutorial)?.visibility = View.VISIBLE
            findViewById<ImageView?>(R.id.ivRightArrow)?.visibility = View.VISIBLE
            findViewById<TextView?>(R.id.tvRightArrow)?.visibility = View.VISIBLE
        }
    }

    /**
     * Hides both the right and left arrows because the draw tutorial can already be showing its
     * left arrow; it then persists completion.
     */
    private fun closeMenuTutorial() {
        findViewById<ConstraintLayout?>(R.id.frameTutorial)?.visibility = View.GONE
        findViewById<ImageView?>(R.id.ivRightArrow)?.visibility = View.GONE
        findViewById<TextView?>(R.id.tvRightArrow)?.visibility = View.GONE

        findViewById<ImageView?>(R.id.ivLeftArrow)?.visibility = View.GONE
        findViewById<TextView?>(R.id.tvLeftArrow)?.visibility = View.GONE

        DataManager.doneMenuTutorial()
        doneMenuTutorial = true
    }

    private fun openDrawTutorial() {
        if (!doneDrawTutorial) {
            findViewById<ConstraintLayout?>(R.id.frameTutorial)?.visibility = View.VISIBLE
            findViewById<ImageView?>(R.id.ivLeftArrow)?.visibility = View.VISIBLE
            findViewById<TextView?>(R.id.tvLeftArrow)?.visibility = View.VISIBLE
        }
    }

    private fun closeDrawTutorial() {
        findViewById<ConstraintLayout?>(R.id.frameTutorial)?.visibility = View.GONE
        findViewById<ImageView?>(R.id.ivLeftArrow)?.visibility = View.GONE
        findViewById<TextView?>(R.id.tvLeftArrow)?.visibility = View.GONE

        DataManager.doneDrawTutorial()
        doneDrawTutorial = true
    }

    private fun openSearchTutorial() {
        if (!doneSearchTutorial) {
            findViewById<ConstraintLayout?>(R.id.frameTutorial)?.visibility = View.VISIBLE
            findViewById<ImageView?>(R.id.ivTopLeftArrow)?.visibility = View.VISIBLE
            findViewById<TextView?>(R.id.tvTopLeftArrow)?.visibility = View.VISIBLE
        }
    }

    private fun closeSearchTutorial() {
        findViewById<ConstraintLayout?>(R.id.frameTutorial)?.visibility = View.GONE
        findViewById<ImageView?>(R.id.ivTopLeftArrow)?.visibility = View.GONE
        findViewById<TextView?>(R.id.tvTopLeftArrow)?.visibility = View.GONE

        DataManager.doneSearchTutorial()
        doneSearchTutorial = true
    }

    /**
     * Notifies the recycler adapter after the bar appears, so the drawing rows rebind.
     */
    private fun openSearchBar(v: View?) {
        findViewById<RelativeLayout?>(R.id.html_searchbar)?.visibility = View.VISIBLE
        findViewById<CustomRecyclerView?>(R.id.rvDrawingView)?.adapter?.notifyDataSetChanged()
    }

    /**
     * Click handler for the search bar's close button. It reports the event, hides the keyboard
     * using the tapped view's window token, clears the text and matches, restores bMenu and marks
     * the search tutorial done.
     */
    fun closeSearchBar(v: View) {
        if (user != null) {
            MyApplication.trackEvent(
                user!!.escola,
                "Android|${MyApplication.activity?.contentCode}|Ferramenta de Busca|Closed",
                user!!.idd
            )
        }

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(v.windowToken, 0)
        // Setting the text to empty fires the TextWatcher, which clears the matches;
        // searchTerm("") below then runs a find with an empty string.
        findViewById<EditText?>(R.id.et_search)?.setText("")

        searchTerm("")
        findViewById<RelativeLayout?>(R.id.html_searchbar)?.visibility = View.GONE
        findViewById<ImageButton?>(R.id.bMenu)?.visibility = View.VISIBLE
        closeSearchTutorial()
    }

    /**
     * Public click handler that searches the current EditText text; an empty field is ignored.
     */
    fun searchTerm(v: View) {
        val searchText = findViewById<EditText?>(R.id.et_search)?.text.toString()
        if (searchText != "") {
            searchTerm(searchText)
        }
    }

    private fun searchTermOnClick() {
        // Focusing the search field counts as seeing the search tutorial, so it is closed and
        // saved as done.
        findViewById<EditText>(R.id.et_search).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                closeSearchTutorial()
            }
        }

        // Returning true for IME_ACTION_SEARCH consumes the key, so the keyboard's search action
        // runs the find; other actions return false and keep their default handling.
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchTerm(v)
                true
            } else {
                false
            }
        }
    }

    private fun onTextChanged() {
        val editTextSearch = findViewById<EditText>(R.id.et_search)
        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Searches on every edit: a non-empty text is found again as typed, for example "ca"
            // then "cas", and an empty text clears the highlights.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val searchText = findViewById<EditText>(R.id.et_search).text.toString()
                if (searchText != "") {
                    searchTerm(searchText)
                } else {
                    mWebView?.clearMatches()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * findAllAsync is used from API 16; older devices use the synchronous findAll.
     */
    private fun searchTerm(word: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView?.findAllAsync(word)
        } else {
            mWebView?.findAll(word)
        }
    }

    private fun showDrawingTool() {
        // When the menu tutorial is not done, the panel appears without animation and the tutorial
        // arrows switch from the right side to the left; otherwise it slides up.
        if (!doneMenuTutorial) {
            findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.visibility = View.VISIBLE
            findViewById<ImageView?>(R.id.ivRightArrow)?.visibility = View.GONE
            findViewById<TextView?>(R.id.tvRightArrow)?.visibility = View.GONE

            findViewById<ImageView?>(R.id.ivLeftArrow)?.visibility = View.VISIBLE
            findViewById<TextView?>(R.id.tvLeftArrow)?.visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.startAnimation(slideUpAnim)
            findViewById<ConstraintLayout?>(R.id.drawPaintPanel)?.visibility = View.VISIBLE
        }
    }

    /**
     * Deselects all nine tool buttons so that onClickTools can select exactly one.
     */
    private fun disableDrawingTools() {
        findViewById<ImageButton?>(R.id.pencilBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.fillPencilBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.eraseBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.eraseAreaBtn)?.isSelected = false

        findViewById<ImageButton?>(R.id.drawLineBtn)?.isSelected = false

        findViewById<ImageButton?>(R.id.circleBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.fillCircleBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.squareBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.fillSquareBtn)?.isSelected = false
    }

    /**
     * Deselects all twelve colour buttons so that onClickColors can select exactly one.
     */
    private fun disableColorsButtons() {
        findViewById<ImageButton?>(R.id.blackBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.whiteBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.brownBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.orangeBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.redBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.pinkBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.yellowBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.greenBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.lightGreenBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.blueBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.purpleBtn)?.isSelected = false
        findViewById<ImageButton?>(R.id.lightPurpleBtn)?.isSelected = false
    }

    /**
     * Click handler shared by all tool buttons: it selects the tapped button, turns drawing on
     * through the switch, and sets fill mode, erase mode, colour and tool type on the DrawingView.
     */
    fun onClickTools(view: View) {
        val button = findViewById<ImageButton?>(view.id)

        disableDrawingTools()
        button?.isSelected = true
        findViewById<Switch>(R.id.drawModeSwitch).isChecked = true

        when (view.id) {
            R.id.eraseBtn -> {
                findViewById<DrawingView?>(R.id.drawing)?.setFillMode(false)
                findViewById<DrawingView?>(R.id.drawing)?.setErase(true)
                findViewById<DrawingView?>(R.id.drawing)?.tool = DrawingView.ERASE
            }

            // The area eraser differs from eraseBtn only by using fill mode; both use the ERASE
            // tool.
            R.id.eraseAreaBtn -> {
                findViewById<DrawingView?>(R.id.drawing)?.setFillMode(true)
                findViewById<DrawingView?>(R.id.drawing)?.setErase(true)
                findViewById<DrawingView?>(R.id.drawing)?.tool = DrawingView.ERASE
            }

            R.id.pencilBtn -> {
                findViewById<DrawingView?>(R.id.drawing)?.setFillMode(false)
                findViewById<DrawingView?>(R.id.drawing)?.setErase(false)
                findViewById<DrawingView?>(R.id.drawing)?.setColor(selectedColor)
                findViewById<DrawingView?>(R.id.drawing)?.tool = DrawingView.PENCIL
            }

            R.id.fillPencilBtn -> {
                findViewById<DrawingView?>(R.id.drawing)?.setFillMode(true)
                findViewById<DrawingView?>(R.id.drawing)?.setErase(false)
                // The fill pencil prepends "70" to the colour string; onClickColors applies the
                // same prefix while the fill pencil is selected, so changing colour keeps it.
                findViewById<DrawingView?>(R.id.drawing)?.setColor("70$selectedColor")
                findViewById<DrawingView?>(R.id.drawing)?.tool = DrawingView.PENCIL
            }

            R.id.drawLineBtn -> {
                findViewById<DrawingView?>(R.id.drawing)?.setFillMode(false)
                findViewById<DrawingView?>(R.id.drawing)?.setErase(false)
                findViewById<DrawingView?>(R.id.drawing)?.setColor(selectedColor)
                findViewById<DrawingView?>(R.id.drawing)?.tool = DrawingView.LINE
            }

            R.id.circleBtn -> {
                findViewById<DrawingView?>(R.id.drawing)?.setFillMode(false)
                findViewById<DrawingView?>(R.id.drawing)?.setErase(false)
                findViewById<DrawingView?>(R.id.drawing)?.setColor(selectedColor)
                findViewById<DrawingView?>(R.id.drawing)?.tool = DrawingView.CIRCLE
            }

            // Filled and outline shapes share a tool type and differ only in fill mode; the same
            // holds for the square buttons below.
            R.id.fillCircleBtn -> {
                findViewById<DrawingView?>(R.id.drawing)?.setFillMode(true)
                findViewById<DrawingView?>(R.id.drawing)?.setErase(false)
                findViewById<DrawingView?>(R.id.drawing)?.setColor(selectedColor)
                findViewById<DrawingView?>(R.id.drawing)?.tool = DrawingView.CIRCLE
            }

            R.id.squareBtn -> {
                findViewById<DrawingView?>(R.id.drawing)?.setFillMode(false)
                findViewById<DrawingView?>(R.id.drawing)?.setErase(false)
                findViewById<DrawingView?>(R.id.drawing)?.setColor(selectedColor)
                findViewById<DrawingView?>(R.id.drawing)?.tool = DrawingView.RECTANGLE
            }

            R.id.fillSquareBtn -> {
                findViewById<DrawingView?>(R.id.drawing)?.setFillMode(true)
                findViewById<DrawingView?>(R.id.drawing)?.setErase(false)
                findViewById<DrawingView?>(R.id.drawing)?.setColor(selectedColor)
                findViewById<DrawingView?>(R.id.drawing)?.tool = DrawingView.RECTANGLE
            }
        }
    }

    /**
     * Click handler shared by the colour buttons; each button's tag holds the colour string that
     * becomes selectedColor.
     */
    fun onClickColors(view: View) {
        val button = findViewById<ImageButton?>(view.id)

        disableColorsButtons()
        findViewById<Switch>(R.id.drawModeSwitch).isChecked = true

        button?.isSelected = true

        selectedColor = button?.tag.toString()

        // Only the fill pencil gets the prefixed colour; every other tool, including the filled
        // shapes, gets the plain string.
        if (findViewById<ImageButton?>(R.id.fillPencilBtn)?.isSelected == true) {
            findViewById<DrawingView?>(R.id.drawing)?.setColor("70$selectedColor")
        } else {
            findViewById<DrawingView?>(R.id.drawing)?.setColor(selectedColor)
        }
    }

    /**
     * Click handler for undo, redo and trash. While canUndoRedo is false, taps are ignored; for
     * example, a second tap 150 ms after the first does nothing.
     */
    fun onClickButtons(view: View) {
        if (findViewById<CustomRecyclerView?>(R.id.rvDrawingView) != null && canUndoRedo) {
            canUndoRedo = false

            when (view.id) {
                R.id.drawBackBtn -> {
                    DataManager.undoDraw()

                    // After the draw list changes, the snapshot is refreshed: the DrawingView is
                    // hidden, the recycler is shown and rebound, and 100 ms later it is
                    // snapshotted again and hidden. This gives the rebinding time to draw before
                    // the capture.
                    findViewById<DrawingView?>(R.id.drawing)?.visibility = View.GONE
                    findViewById<CustomRecyclerView>(R.id.rvDrawingView).alpha = 1f
                    findViewById<CustomRecyclerView>(R.id.rvDrawingView).adapter?.notifyDataSetChanged()
                    Handler().postDelayed({
                        findViewById<DrawingView?>(R.id.drawing)?.loadBitmapFromView(
                            findViewById(
                                R.id.rvDrawingView
                            )
                        )
                        findViewById<DrawingView?>(R.id.drawing)?.visibility = View.VISIBLE
                        findViewById<CustomRecyclerView>(R.id.rvDrawingView).alpha = 0f
                    }, 100)
                }

                R.id.drawFwdBtn -> {
                    // Same refresh sequence as undo, after DataManager moves forward in its
                    // history.
                    DataManager.redoDraw()

                    findViewById<DrawingView?>(R.id.drawing)?.visibility = View.GONE
                    findViewById<CustomRecyclerView>(R.id.rvDrawingView).alpha = 1f
                    findViewById<CustomRecyclerView>(R.id.rvDrawingView).adapter?.notifyDataSetChanged()
                    Handler().postDelayed({
                        findViewById<DrawingView?>(R.id.drawing)?.loadBitmapFromView(
                            findViewById(
                                R.id.rvDrawingView
                            )
                        )
                        findViewById<DrawingView?>(R.id.drawing)?.visibility = View.VISIBLE
                        findViewById<CustomRecyclerView>(R.id.rvDrawingView).alpha = 0f
                    }, 100)
                }

                R.id.trashBtn -> {
                    // Clearing all drawings asks for confirmation first; only "Sim" deletes and
                    // refreshes the snapshot, and "Não" just cancels the dialog.
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Atenção")
                    builder.setMessage("Deseja apagar todo o conteúdo editado?")
                    builder.setPositiveButton("Sim") { di, _ ->
                        DataManager.deleteAllDraws()

                        findViewById<DrawingView?>(R.id.drawing)?.visibility = View.GONE
                        findViewById<CustomRecyclerView>(R.id.rvDrawingView).alpha = 1f
                        findViewById<CustomRecyclerView>(R.id.rvDrawingView).adapter?.notifyDataSetChanged()
                        Handler().postDelayed({
                            findViewById<DrawingView?>(R.id.drawing)?.loadBitmapFromView(
                                findViewById(
                                    R.id.rvDrawingView
                                )
                            )
                            findViewById<DrawingView?>(R.id.drawing)?.visibility = View.VISIBLE
                            findViewById<CustomRecyclerView>(R.id.rvDrawingView).alpha = 0f
                        }, 100)

                        di.dismiss()
                    }

                    builder.setNegativeButton("Não") { di, _ ->
                        di.cancel()
                    }

                    builder.show()
                }
            }

            // Re-enabling is scheduled 200 ms after any tap, including a trash tap whose dialog is
            // still open.
            Handler().postDelayed({ canUndoRedo = true }, 200)
        }
    }

    /**
     * A chained delay rather than a loop: it reposts itself every 10 ms until index reaches
     * min(cell count, 4) and then restores the scroll position. With 2 cells the calls are 0, 1
     * and 2, so the scroll comes about 30 ms later; with 10 cells it stops at 4, after about 50
     * ms.
     */
    private fun fillRV(index: Int) {
        Handler().postDelayed({
            if (index < minOf(Global.getCellNumber(), 4)) {
                fillRV(index + 1)
            } else {
                loadBookPosition()
            }
        }, 10)
    }

    /**
     * Hides the loading overlay; onPageFinished calls it after the first completed load.
     */
    fun hideLoading() {
        findViewById<FrameLayout>(R.id.frameLoading).visibility = View.GONE
    }

    /**
     * Links the WebView, recycler and DrawingView, chooses the book URL, loads it only on a fresh
     * start, and installs the WebViewClient that finishes setup when the page loads.
     */
    private fun webViewInit(savedInstanceState: Bundle?) {
        mWebView = findViewById(R.id.webId)
        // The WebView and the DrawingView both get the same recycler, which holds the drawing rows
        // shown over the page.
        mWebView?.setRecyclerView(findViewById(R.id.rvDrawingView))

        findViewById<DrawingView?>(R.id.drawing)?.mRecyclerView = findViewById(R.id.rvDrawingView)

        // The online path is used only when isOnline equals 2 and the path is non-empty; a
        // non-empty pathHtmlBook below overrides it.
        if (user != null && user!!.isOnline == 2) {
            if (MyApplication.activity?.pathOnlineHtmlBook != "") {
                url = "file:///" + MyApplication.activity?.pathOnlineHtmlBook
            }

        }

        if (MyApplication.activity?.pathHtmlBook != null) {
            if (MyApplication.activity?.pathHtmlBook != "") {
                val file = File(MyApplication.activity?.pathHtmlBook)
                // When the book folder does not exist yet, it is created and
                // Decrypt.preDecryptFiles is called with the folder path, contentCode and type
                // before index.html is loaded from it.
                if (!file.exists()) {
                    file.mkdirs()
                    Decrypt.preDecryptFiles(
                        MyApplication.activity!!.pathHtmlBook,
                        MyApplication.activity!!.contentCode,
                        MyApplication.activity!!.type
                    )
                }
                url = "file:///" + MyApplication.activity!!.pathHtmlBook + "/index.html"
            }
        }

        // On recreation the page comes from onRestoreInstanceState, so the URL is not reloaded and
        // the draw list is not rebuilt.
        if (savedInstanceState == null) {
            mWebView?.loadUrl(url)

            DataManager.createDrawList(Global.OD_PATH)
        }

        mWebView?.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the new URL itself; a request made
            // during a load marks the current load as a redirect.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (!loadingFinished) {
                    redirect = true
                }

                loadingFinished = false
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loadingFinished = false
            }

            override fun onPageFinished(view: WebView, url: String) {
                // getProfJS reads from the book's temp folder under Global.LOCATION; a null result
                // skips the injection, and otherwise role flags are appended.
                var setProf = AES.getProfJS(Global.LOCATION + "/LD/conteudo/" + Global.ldYear + "/livros/temp/")
                if (setProf != null) {
                    // Any tipo other than "Aluno" or "Responsável" sets all the flags to true, and
                    // this includes a null user.
                    if (user?.tipo != "Aluno" && user?.tipo != "Responsável") {
                        setProf += " professor = true; professorExt = true; rank = true; rankExt = true; colunaFalsa = true;"
                    } else {
                        setProf += " professor = false; professorExt = false; rank = false; rankExt = false; colunaFalsa = false;"
                    }
                    // evaluateJavascript exists only from API 19; older devices run the same
                    // script through a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebView?.evaluateJavascript(setProf, null)
                    } else {
                        mWebView?.loadUrl("javascript:$setProf")
                    }
                }

                Usuario.setConteudo()

                Global.webViewWidth = view.measuredWidth
                // contentHeight is in CSS pixels, so it is scaled by the screen density: for
                // example, 1000 at a density of 2.5 gives 2500 pixels.
                Global.webViewHeight =
                    (view.contentHeight.toFloat() * this@HTMLActivity.resources.displayMetrics.density).toInt()
                Global.screenWidth = findViewById<CustomRecyclerView>(R.id.rvDrawingView).width
                Global.screenHeight = findViewById<CustomRecyclerView>(R.id.rvDrawingView).height

                // The scroll position in Global is reset to the top; the stored position is
                // applied later by loadBookPosition through fillRV.
                Global.screenPosX = 0
                Global.screenPosY = 0

                // Each finished page installs a new vertical layout manager and
                // DrawingViewAdapter, so the drawing rows are rebuilt from the page's measured
                // size.
                findViewById<CustomRecyclerView>(R.id.rvDrawingView).layoutManager =
                    LinearLayoutManager(this@HTMLActivity, LinearLayoutManager.VERTICAL, false)
                findViewById<CustomRecyclerView>(R.id.rvDrawingView).adapter =
                    DrawingViewAdapter(this@HTMLActivity)

                // Trace: in a normal load, redirect is false, so loadingFinished becomes true and
                // setup runs. If a URL request arrived mid-load, redirect is true, setup is
                // skipped, and the flag is reset for the next page.
                if (!redirect) {
                    loadingFinished = true
                }

                if (loadingFinished && !redirect) {
                    // A content height of 0 means the page has not laid out, so the position
                    // restore is skipped, but the loading overlay is still hidden.
                    if (view.contentHeight != 0) fillRV(0)
                    hideLoading()

                    // Passes the online status from Usuario into the page's odOnline function.
                    mWebView?.loadUrl("javascript:odOnline(" + Usuario.getOnline() + ")")
                } else {
                    redirect = false
                }
            }
        }
    }

    /**
     * Builds the drawer rows from mNavItems, reusing convertView when the ListView supplies one
     * and inflating drawer_item otherwise.
     */
    inner class DrawerListAdapter(var mContext: Context, private var mNavItems: ArrayList<NavItem>) :
        BaseAdapter() {

        override fun getCount(): Int {
            return mNavItems.size
        }

        override fun getItem(position: Int): Any {
            return mNavItems[position]
        }

        /**
         * Every row returns the same id, 0; the click listener in onCreate uses the position
         * instead.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater =
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                view = inflater!!.inflate(R.layout.drawer_item, parent, false)
            }

            val title = view!!.findViewById<TextView?>(R.id.title)
            val icon = view.findViewById<ImageView?>(R.id.icon)

            title?.text = mNavItems[position].mTitle
            // Titles use the app's bold font from Global.getFont.
            title?.typeface = Global.getFont(this@HTMLActivity, "bold")
            icon?.setImageResource(mNavItems[position].mIcon)

            return view
        }
    }

    /**
     * One drawer row: its title text and the drawable resource id shown as its icon.
     */
    inner class NavItem(var mTitle: String, var mIcon: Int)

    companion object {
        /**
         * Intent extra key for the book path; onCreate copies it into path.
         */
        const val KEY_BOOK = "PATHHTMLBOOK"
    }
}
