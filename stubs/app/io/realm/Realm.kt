// Stand-in for Realm Java's io.realm.Realm: its native library (librealm-jni.so) can't load on the JVM and its
// bytecode transformer is a Gradle plugin, so the repositories run against this in-memory store instead. It
// keeps objects for the life of the process in tables keyed by class and @PrimaryKey, stores separate
// (managed) copies of what it is given, linked objects and RealmLists included, updates rows by primary key,
// rolls a cancelled write transaction back, and counts the instances not yet closed, as Realm counts the
// references it holds. Only the members the app calls are here.
package io.realm

import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

class Realm private constructor() : Closeable {
    private var closed = false

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    /** True while this thread holds the write transaction, as a Realm instance is confined to its thread. */
    val isInTransaction: Boolean
        get() = writeLock.isHeldByCurrentThread

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(clazz)
    }

    fun beginTransaction() {
        checkOpen()
        check(!isInTransaction) { "The Realm is already in a write transaction." }
        writeLock.lock()
        synchronized(Store) { Store.snapshot = Store.takeSnapshot() }
    }

    fun commitTransaction() {
        checkInTransaction()
        synchronized(Store) { Store.snapshot = null }
        writeLock.unlock()
    }

    fun cancelTransaction() {
        checkInTransaction()
        synchronized(Store) { Store.restoreSnapshot() }
        writeLock.unlock()
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
            commitTransaction()
        } catch (e: Throwable) {
            if (isInTransaction) cancelTransaction()
            throw e
        }
    }

    /** Stores a copy of [obj] (and of the objects it links to), replacing the row with the same primary key. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E {
        checkInTransaction()
        requireNotNull(Store.primaryKeyOf(obj.javaClass)) {
            "A RealmObject with no @PrimaryKey cannot be updated: ${obj.javaClass.name}"
        }
        @Suppress("UNCHECKED_CAST")
        return synchronized(Store) { Store.copyIn(obj, IdentityHashMap()) as E }
    }

    fun insertOrUpdate(obj: RealmObject) {
        checkInTransaction()
        synchronized(Store) { Store.copyIn(obj, IdentityHashMap()) }
    }

    fun deleteAll() {
        checkInTransaction()
        synchronized(Store) {
            Store.tables.clear()
            Store.rowKeys.clear()
        }
    }

    /** Releases this instance; it can't be used afterwards. Closing it again does nothing. */
    override fun close() {
        if (!closed) openInstances.decrementAndGet()
        closed = true
    }

    private fun checkOpen() = check(!closed) { "This Realm instance has already been closed, making it unusable." }

    private fun checkInTransaction() =
        check(isInTransaction) { "Changing Realm data can only be done from inside a transaction." }

    companion object {
        private val writeLock = ReentrantLock()
        private val openInstances = AtomicInteger()

        /** The instances got and not yet closed, as Realm.getGlobalInstanceCount tells of the real one. */
        val openInstanceCount: Int get() = openInstances.get()

        @JvmStatic
        fun getDefaultInstance(): Realm = Realm().also { openInstances.incrementAndGet() }
    }
}

/** The process-wide tables behind every Realm instance. Guard every use with synchronized(Store). */
internal object Store {
    /** class -> (primary key, or a fresh key for classes without one) -> managed object, in insertion order */
    val tables = HashMap<Class<*>, LinkedHashMap<Any?, RealmObject>>()
    /** managed object -> its key in its table */
    val rowKeys = IdentityHashMap<RealmObject, Any?>()
    var snapshot: (() -> Unit)? = null
    private val fieldCache = HashMap<Class<*>, List<Field>>()

    fun fieldsOf(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
        generateSequence(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun field(clazz: Class<*>, name: String): Field = fieldsOf(clazz).firstOrNull { it.name == name }
        ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${clazz.simpleName}'.")

    fun primaryKeyOf(clazz: Class<*>): Field? =
        fieldsOf(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    fun rows(clazz: Class<*>): List<RealmObject> = tables[clazz]?.values?.toList() ?: emptyList()

    /** Returns the managed copy of [obj], creating or updating its row and those of everything it links to. */
    fun copyIn(obj: RealmObject, done: IdentityHashMap<RealmObject, RealmObject>): RealmObject {
        done[obj]?.let { return it }
        val clazz = obj.javaClass
        val table = tables.getOrPut(clazz) { LinkedHashMap() }
        val pk = primaryKeyOf(clazz)
        val key: Any? = when {
            pk != null -> pk.get(obj)
            rowKeys.containsKey(obj) -> rowKeys[obj]
            else -> Any()
        }
        val target = table[key] ?: clazz.getDeclaredConstructor().newInstance().also {
            table[key] = it
            rowKeys[it] = key
        }
        done[obj] = target
        for (f in fieldsOf(clazz)) {
            when (val value = f.get(obj)) {
                is RealmObject -> f.set(target, copyIn(value, done))
                is RealmList<*> -> {
                    val items = value.map { if (it is RealmObject) copyIn(it, done) else it }
                    @Suppress("UNCHECKED_CAST")
                    val list = f.get(target) as RealmList<Any?>? ?: RealmList<Any?>().also { f.set(target, it) }
                    list.clear()
                    list.addAll(items)
                }
                is Date -> f.set(target, Date(value.time))
                else -> f.set(target, value)
            }
        }
        return target
    }

    /** Captures the tables and every managed object's fields, returning the action that puts them back. */
    fun takeSnapshot(): () -> Unit {
        val savedTables = tables.mapValues { LinkedHashMap(it.value) }
        val savedKeys = IdentityHashMap(rowKeys)
        val savedFields = rowKeys.keys.flatMap { obj ->
            fieldsOf(obj.javaClass).map { f ->
                val value = f.get(obj)
                Triple(obj, f, value to (value as? RealmList<*>)?.toList())
            }
        }
        return {
            tables.clear()
            tables.putAll(savedTables)
            rowKeys.clear()
            rowKeys.putAll(savedKeys)
            for ((obj, f, saved) in savedFields) {
                val (value, items) = saved
                f.set(obj, value)
                if (items != null) {
                    @Suppress("UNCHECKED_CAST")
                    (value as RealmList<Any?>).apply { clear(); addAll(items) }
                }
            }
        }
    }

    fun restoreSnapshot() {
        snapshot?.invoke()
        snapshot = null
    }
}
