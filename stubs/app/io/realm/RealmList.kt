// Stand-in for Realm Java's io.realm.RealmList: Realm's native library can't load on the JVM. A plain
// mutable list; the in-memory store (Realm.kt) fills a managed object's RealmList with managed copies.
package io.realm

open class RealmList<E> : ArrayList<E>()
