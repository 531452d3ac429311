// Stand-in for Realm Java's io.realm.RealmResults: Realm's native library can't load on the JVM. The result
// of RealmQuery.findAll() on the in-memory store (Realm.kt): a read-only list of the managed objects that
// matched, in insertion order.
package io.realm

class RealmResults<E> internal constructor(private val items: List<E>) : AbstractList<E>() {
    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]
}
