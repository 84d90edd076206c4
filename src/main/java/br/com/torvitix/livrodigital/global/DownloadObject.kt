/*
 * Holds one queued download's id, source URL, target path, name and type.
 */
package br.com.torvitix.livrodigital.global

class DownloadObject(val id: String, val url: String, val path: String, val filename: String, val type: String?)
