/* Stand-in for Realm's Sort: the order that RealmResults.sort takes. */
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
