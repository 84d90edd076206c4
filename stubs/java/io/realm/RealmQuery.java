// Stand-in for Realm's io.realm.RealmQuery: filters the objects of one model class held by the
// in-memory Realm stand-in. Fields are read by reflection (the field itself, else its getter).
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Keeps the objects whose String field {@code fieldName} equals {@code value} (case-sensitive). */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        Class<?> type = fieldType(clazz, fieldName);
        if (type != String.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getSimpleName()
                    + " is not a String field");
        }
        conditions.add(o -> Objects.equals(readField(o, fieldName), value));
        return this;
    }

    /** All stored objects of the class that meet every condition, in insertion order. */
    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<>();
        for (RealmObject o : realm.objectsOf(clazz)) {
            boolean ok = true;
            for (Predicate<Object> c : conditions) {
                if (!c.test(o)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                matches.add(clazz.cast(o));
            }
        }
        return new RealmResults<>(matches);
    }

    private static Field findField(Class<?> c, String name) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Method findGetter(Class<?> c, String name) {
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String m : new String[] {"get" + cap, "is" + cap, name}) {
            try {
                return c.getMethod(m);
            } catch (NoSuchMethodException ignored) {
                // try the next form
            }
        }
        return null;
    }

    private static Class<?> fieldType(Class<?> c, String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Non-empty field name required.");
        }
        Field f = findField(c, name);
        if (f != null) {
            return f.getType();
        }
        Method g = findGetter(c, name);
        if (g != null) {
            return g.getReturnType();
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + c.getSimpleName());
    }

    static Object readField(Object o, String name) {
        try {
            Field f = findField(o.getClass(), name);
            if (f != null) {
                return f.get(o);
            }
            Method g = findGetter(o.getClass(), name);
            if (g != null) {
                return g.invoke(o);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read field '" + name + "' of " + o.getClass().getName(), e);
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + o.getClass().getSimpleName());
    }
}
