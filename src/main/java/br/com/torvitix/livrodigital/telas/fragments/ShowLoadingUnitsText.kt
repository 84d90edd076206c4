/*
 * Runnable that shows the units loading message in loadingText. Like the other loading runnables,
 * it should run on the main thread.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.widget.TextView

import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.global.MyApplication

internal object ShowLoadingUnitsText : Runnable {
    override fun run() {
        val loadingMsg = MyApplication.getActivity()?.findViewById(R.id.loadingText) as TextView?
        loadingMsg?.setText(R.string.carregando_unidades)
    }
}
