package br.com.torvitix.livrodigital.database.draw

import io.realm.RealmList
import io.realm.RealmObject

/**
 * Realm model: one drawing (stroke or shape) over a book, with the tool settings it was made with
 * and its touch coordinates. The x/y bounds stay null until the first coordinate is added.
 */
open class Draw : RealmObject() {
    var id: String = ""
    var tool: Int = 0
    var shape: Float = 1f
    var canDraw: Boolean = true
    var color: String = "000000"
    var fill: Boolean = false
    var xMax: Float? = null
    var xMin: Float? = null
    var yMax: Float? = null
    var yMin: Float? = null
    var coordinates: RealmList<DrawCoordinate> = RealmList()
}
