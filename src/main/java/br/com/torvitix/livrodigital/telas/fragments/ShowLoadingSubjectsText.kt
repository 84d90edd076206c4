/*
 * Runnable that shows the subjects loading message. It is skipped silently when the activity or
 * its loadingText view is missing.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.widget.TextView

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.global.MyApplication

internal object ShowLoadingSubjectsText : Runnable {
    override fun run() {
        val loadingMsg = MyApplication.getActivity()?.findViewById(R.id.loadingText) as TextView?
        loadingMsg?.setText(R.string.carregando_disciplinas)
    }
}
