/*
 * Dialog button listener that cancels its dialog, which also triggers any cancel listener on it.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface

internal object CancelDialogListener: DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.cancel()
    }
}
