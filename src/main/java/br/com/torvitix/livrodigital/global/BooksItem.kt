package br.com.torvitix.livrodigital.global

/**
 * One book of the books grid: title, cover file path, book id and two flags.
 */
class BooksItem(
    val texto: String,
    val capa: String,
    val idBook: Int,
    val progresso: Boolean,
    val licensa: Boolean
)
