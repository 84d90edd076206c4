package br.com.torvitix.livrodigital.telas.fragments

import com.koushikdutta.ion.ProgressCallback

/**
 * Progress callback that drops every update, so the download runs without feedback.
 */
internal object UnitsAdapterIgnoreProgress : ProgressCallback {
    override fun onProgress(downloaded: Long, total: Long) {}
}
