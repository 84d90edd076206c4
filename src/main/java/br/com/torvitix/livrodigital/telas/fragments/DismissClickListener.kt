package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface

/**
 * Stateless singleton, so one instance serves every dialog.
 */
object DismissClickListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
