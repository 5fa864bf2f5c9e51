/*
 * Stand-in for Realm's Android database (io.realm), which can't run on a desktop JVM: one in-memory
 * store shared by the process, with only the members that this project calls.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Realm {

    private static final List<RealmObject> store = new CopyOnWriteArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    /**
     * This keeps the object itself, not a managed copy as Realm returns.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        store.add(object);
        return object;
    }

    public void deleteAll() {
        store.clear();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        for (RealmObject object : store) {
            if (clazz.isInstance(object)) {
                objects.add(clazz.cast(object));
            }
        }
        return new RealmQuery<>(objects);
    }
}
