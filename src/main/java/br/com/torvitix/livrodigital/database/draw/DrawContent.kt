package br.com.torvitix.livrodigital.database.draw

import io.realm.RealmList
import io.realm.RealmObject

/**
 * Realm model: the drawings of one book, keyed by the book's [path].
 */
open class DrawContent : RealmObject() {
    var path: String = ""
    var draws: RealmList<Draw> = RealmList()
}
