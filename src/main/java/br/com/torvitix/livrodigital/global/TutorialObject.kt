package br.com.torvitix.livrodigital.global

/**
 * One page of the tour: image resource, title and text.
 */
class TutorialObject(val imageRes: Int, val title: String, val text: String)
