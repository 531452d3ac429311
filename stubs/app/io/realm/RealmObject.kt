// Stand-in for Realm Java's io.realm.RealmObject: Realm's native library (librealm-jni.so) can't load on the
// JVM and its bytecode transformer is a Gradle plugin, so the app's Realm models extend this plain base class
// and are kept by the in-memory store in Realm.kt.
package io.realm

open class RealmObject
