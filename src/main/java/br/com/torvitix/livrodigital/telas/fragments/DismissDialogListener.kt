/*
 * Dialog button listener that dismisses its dialog without cancelling it, so cancel listeners are
 * not triggered.
 */
package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface

internal object DismissDialogListener: DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
