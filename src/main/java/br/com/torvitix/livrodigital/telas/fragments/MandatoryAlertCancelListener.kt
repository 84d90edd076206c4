package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface

/**
 * Cancels the mandatory alert, which also fires its cancel listener.
 */
internal object MandatoryAlertCancelListener: DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.cancel()
    }
}
