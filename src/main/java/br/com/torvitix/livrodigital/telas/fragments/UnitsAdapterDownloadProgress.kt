package br.com.torvitix.livrodigital.telas.fragments

import com.koushikdutta.ion.ProgressCallback

/**
 * Progress hook for the init script download; its values are never used.
 */
internal object UnitsAdapterDownloadProgress : ProgressCallback {
    override fun onProgress(downloaded: Long, total: Long) {

    }
}
