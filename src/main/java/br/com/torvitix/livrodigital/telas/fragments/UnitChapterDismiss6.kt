package br.com.torvitix.livrodigital.telas.fragments

import android.content.DialogInterface

/**
 * Button handler that only dismisses the dialog and ignores which button.
 */
internal object UnitChapterDismiss6 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
