/*
 * Runnable that has the owner's fragment show its download icon; throws if MyApplication.activity
 * is null.
 */
package br.com.torvitix.livrodigital.telas.fragments

import br.com.torvitix.livrodigital.global.MyApplication

internal class UnitChapterShowDownloadIcon(private val owner: PopulateListClickListener) : Runnable {
    override fun run() {
        owner.fragment.showDownloadIcon(MyApplication.activity!!)
    }
}
