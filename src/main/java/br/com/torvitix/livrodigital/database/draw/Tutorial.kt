package br.com.torvitix.livrodigital.database.draw

import io.realm.RealmObject

/**
 * Realm model: a single row of flags telling which in-book tutorials were already completed.
 */
open class Tutorial : RealmObject() {
    var doMenuTutorial: Boolean = false
    var doDrawTutorial: Boolean = false
    var doSearchTutorial: Boolean = false
}
