package br.com.torvitix.livrodigital.global

/**
 * One row of the settings list.
 */
class ConfigItem(val title: String)
