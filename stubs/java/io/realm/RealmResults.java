// Stand-in for Realm's io.realm.RealmResults: the read-only result of a RealmQuery. Here it is a
// snapshot taken when findAll() runs (the real one is live); it cannot be modified.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }
}
