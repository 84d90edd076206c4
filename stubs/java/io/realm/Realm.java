// Stand-in for Realm (io.realm.Realm): a small in-memory object store, one per process; the real
// library needs Android native code. Objects are kept by reference ("managed" = held by the store),
// grouped by their exact class; copyToRealm also stores the RealmObjects an object refers to
// (fields and RealmList elements). Writes need a transaction; nothing is persisted or rolled back.
package io.realm;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {
    // The process-wide store shared by every instance.
    private static final Map<Class<?>, List<RealmObject>> TABLES = new LinkedHashMap<>();
    private static final Set<RealmObject> MANAGED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private boolean inTransaction;
    private boolean closed;

    private Realm() {
    }

    /** A new instance over the process-wide store (no Realm.init needed). */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        if (clazz == null) {
            throw new IllegalArgumentException("A model class is required.");
        }
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        WRITE_LOCK.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        inTransaction = false;
        WRITE_LOCK.unlock();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Ends the write transaction; objects are changed in place here, so nothing is rolled back. */
    public void cancelTransaction() {
        commitTransaction();
    }

    /**
     * Stores {@code object} (and the RealmObjects it refers to) if not stored yet, and returns it.
     * An object already in the store is returned as it is.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        synchronized (TABLES) {
            store(object, Collections.newSetFromMap(new IdentityHashMap<>()));
        }
        return object;
    }

    /** Empties the whole store (a real Realm method; lets tests start from a clean store). */
    public void deleteAll() {
        checkInTransaction();
        synchronized (TABLES) {
            TABLES.clear();
            MANAGED.clear();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            // The real Realm cancels an open transaction on close; here changes are already made.
            inTransaction = false;
            WRITE_LOCK.unlock();
        }
        closed = true;
    }

    List<RealmObject> objectsOf(Class<?> clazz) {
        checkOpen();
        synchronized (TABLES) {
            List<RealmObject> rows = TABLES.get(clazz);
            return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        }
    }

    // Stores o if new, then walks its references every time, so objects newly added to the
    // relations of an already stored object are stored too.
    private void store(RealmObject o, Set<RealmObject> visited) {
        if (!visited.add(o)) {
            return;
        }
        if (MANAGED.add(o)) {
            TABLES.computeIfAbsent(o.getClass(), k -> new ArrayList<>()).add(o);
        }
        for (Class<?> k = o.getClass(); k != null && k != RealmObject.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object v;
                try {
                    f.setAccessible(true);
                    v = f.get(o);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    continue;
                }
                if (v instanceof RealmObject) {
                    store((RealmObject) v, visited);
                } else if (v instanceof RealmList) {
                    for (Object item : (RealmList<?>) v) {
                        if (item instanceof RealmObject) {
                            store((RealmObject) item, visited);
                        }
                    }
                }
            }
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }
}
