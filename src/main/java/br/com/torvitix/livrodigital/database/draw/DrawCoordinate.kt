package br.com.torvitix.livrodigital.database.draw

import io.realm.RealmObject

/**
 * Realm model: one touch point of a [Draw] (page position), with an optional second point
 * (x2, y2; 0 when absent) for shapes, and the touch action in [drag] (MotionEvent: 0 down, 2 move,
 * 1 up).
 */
open class DrawCoordinate : RealmObject() {
    var x: Float = 0f
    var y: Float = 0f
    var x2: Float = 0f
    var y2: Float = 0f
    var drag: Int = 0
}
