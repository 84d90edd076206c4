package br.com.torvitix.livrodigital.global

/**
 * One row of the units/chapters and disciplines lists. contentType 1 is a unit header, 2 a
 * chapter and 0 a discipline; folderPath holds the chapter folder.
 */
class ContentItem(
    val title: String,
    val contentCode: String,
    val idContent: Int,
    val idBook: Int,
    val folderPath: String,
    val version: String,
    val file: String,
    var downloaded: Boolean,
    var onQueue: Boolean,
    var toUpdate: Boolean,
    val contentType: Int
)
