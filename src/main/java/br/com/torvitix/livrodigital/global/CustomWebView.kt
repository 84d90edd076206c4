/*
 * Displays local book HTML pages in a WebView whose JavaScript can call back into Kotlin through
 * this view, which is registered as JSInterface. Scroll offsets are copied into Global. The same
 * scroll delta is forwarded to an attached CustomRecyclerView, so the two views move together once
 * setRecyclerView has been called. Page scripts can open a video player for a file under the book
 * folder, send a rating event for the current user, and save up to three answer blocks for the
 * page stored in Global.OD_PATH.
 */
package br.com.torvitix.livrodigital.global

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import br.com.torvitix.livrodigital.database.CompletarValues
import br.com.torvitix.livrodigital.database.LacunasValues
import br.com.torvitix.livrodigital.database.TextAreaValues
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.telas.VideoPlayerActivity

import java.io.File

class CustomWebView : WebView {
    /**
     * Both constructors set this before initWebView runs; showVideo uses it to start the player
     * activity.
     */
    private var mContext: Context? = null
    /**
     * Stays null until setRecyclerView is called, and while it is null onScrollChanged forwards
     * nothing.
     */
    private var mRecyclerView: CustomRecyclerView? = null

    fun setRecyclerView(mRecyclerView: CustomRecyclerView) {
        this.mRecyclerView = mRecyclerView
    }

    constructor(context: Context) : super(context) {
        mContext = context
        initWebView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        initWebView()
    }

    private fun initWebView() {
        clearCache(true)
        webChromeClient = WebChromeClient()
        addJavascriptInterface(this, "JSInterface")

        with(settings) {
            allowContentAccess = true
            allowFileAccess = true
            builtInZoomControls = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = true
            // allowUniversalAccessFromFileURLs only exists from API 16, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                allowUniversalAccessFromFileURLs = true
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    /**
     * The recycler view receives deltas, not absolute positions. Scrolling from t=100 to t=140
     * scrolls it by 40 px vertically.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        Global.screenPosX = l
        Global.screenPosY = t
        mRecyclerView?.scrollBy(l - oldl, t - oldt)
    }

    @JavascriptInterface
    fun showRatings(ratings: Array<String>) {
        // The first array entry needs at least three slash-separated parts. For example, "a/b/c"
        // becomes the event label "Android|a|b|c".
        var list = ratings.get(0).split("/").toMutableList()
        // The event is sent only when Usuario.get() returns a user, and that user's escola and idd
        // are passed along with it.
        Usuario.get()
            ?.let { MyApplication.trackEvent(it.escola, "Android|" + list.get(0) + "|" + list.get(1) + "|" + list.get(2), it.idd) }
    }

    @JavascriptInterface
    fun showVideo(videoAddress: String) {
        try {
            val basePath = "${MyApplication.activity?.pathHtmlBook}"
            val videoPath = "${basePath}/${videoAddress}.mp4"
            // The page's address becomes base/address.mp4 and is then checked against the book
            // folder. An address such as ../x that resolves outside the folder makes the call
            // return without opening anything.
            if (!isInsideFolder(basePath, videoPath)) {
                return
            }
            // The player receives the full video path under the extra key "pathVideo".
            var intent = Intent(mContext, VideoPlayerActivity::class.java)
            var bundle = Bundle()
            bundle.putString("pathVideo", videoPath)
            intent.putExtras(bundle)
            mContext?.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Canonical paths resolve .. segments before the comparison. File.startsWith compares whole
     * path components, so /book2 does not count as inside /book. The base folder itself is also
     * rejected.
     */
    private fun isInsideFolder(basePath: String, path: String): Boolean {
        val base = File(basePath).canonicalFile
        val target = File(path).canonicalFile
        return target != base && target.startsWith(base)
    }

    @JavascriptInterface
    fun textareaValues(jsonValues: String) {
        // The input is split on "##" into the textarea, fill-in-the-gap and completion JSON
        // segments, in that order. Trailing empty segments are dropped, so "a##b##" yields two
        // segments and an empty string yields none, which saves nothing.
        val array = jsonValues.split("##".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (array.isNotEmpty()) {
            //salva textareas
            val textAreaValue = TextAreaValues.getByPath(Global.OD_PATH)
            // Each table keeps one row per page path: an existing row is updated, and otherwise a
            // new row is created.
            if (textAreaValue != null) {
                textAreaValue.updateJson(Global.OD_PATH, array.first())
            } else {
                val textAreaNewValue = TextAreaValues()
                textAreaNewValue.path = Global.OD_PATH
                textAreaNewValue.jsonValue = array.first()
                textAreaNewValue.save()
            }
        }
        // The second segment is stored only when present, using the same update-or-insert rule.
        if (array.count() >= 2) {
            // salva completar lacunas
            val lacunasValue = LacunasValues.getByPath(Global.OD_PATH)
            if (lacunasValue != null) {
                lacunasValue.updateJson(Global.OD_PATH, array[1])
            } else {
                val lacunasNewValue = LacunasValues()
                lacunasNewValue.path = Global.OD_PATH
                lacunasNewValue.jsonValue = array[1]
                lacunasNewValue.save()
            }
        }
        // The third segment is handled the same way. Any segments after the third are ignored.
        if (array.count() >= 3) {
            // salva completar
            val completarValue = CompletarValues.getByPath(Global.OD_PATH)
            if (completarValue != null) {
                completarValue.updateJson(Global.OD_PATH, array[2])
            } else {
                val completarNewValue = CompletarValues()
                completarNewValue.path = Global.OD_PATH
                completarNewValue.jsonValue = array[2]
                completarNewValue.save()
            }
        }
    }
}
