package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface

/**
 * Builder button handler that dismisses the dialog and ignores the button index.
 */
internal object UnitsAdapterBuilderDismiss1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
