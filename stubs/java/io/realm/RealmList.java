// Stand-in for Realm's io.realm.RealmList: a to-many relation of a model, here a plain list kept
// by reference inside its owner (the in-memory Realm stand-in stores the owning object itself).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
        super();
    }
}
