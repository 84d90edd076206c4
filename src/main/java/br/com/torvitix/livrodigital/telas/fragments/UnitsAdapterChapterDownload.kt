/*
 * Ion callback that chains a second download after the chapter. It passes itself to
 * UnitsAdapterDownloadCompleted, which later reads listener and cap back from it. So the chapter
 * URL and list position survive until the script download ends.
 */
package br.com.torvitix.livrodigital.telas.fragments

import br.com.torvitix.livrodigital.database.Capitulos
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication

import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion

import java.io.File

// Once the chapter is downloaded, also fetch the teacher init script into the temp folder
internal class UnitsAdapterChapterDownload(val listener: ChapterClickListener, val cap: Capitulos) : FutureCallback<File> {
    override fun onCompleted(e: Exception?, f: File?) {
        // If the chapter download failed or left no file, the chain stops here, and the second
        // callback never runs.
        if(f != null && f.exists()) {
            Ion.with(MyApplication.activity!!).load(listener.adapter.fragment.user!!.baseUrl+"/android/geral/js/jquery.professor.init.js")
                .progress(UnitChapterProgressIgnore)
                .write(File(Global.LOCATION+"/LD/conteudo/"+Global.ldYear+"/livros/temp/jquery.professor.init.js"))
                .setCallback(UnitsAdapterDownloadCompleted(this))
        }
    }
}
