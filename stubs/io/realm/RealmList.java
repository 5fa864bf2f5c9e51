/* Stand-in for Realm's RealmList: a model's list of other stored objects. */
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
}
