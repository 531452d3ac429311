// Stand-in for Realm Java's @PrimaryKey: Realm's native library can't load on the JVM. Kept at run time on
// the field, where the in-memory store (io/realm/Realm.kt) reads it to key and update rows.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
