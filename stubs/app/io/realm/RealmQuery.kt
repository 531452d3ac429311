// Stand-in for Realm Java's io.realm.RealmQuery: Realm's native library can't load on the JVM. Filters one
// table of the in-memory store (Realm.kt). Conditions are joined by AND; each method adds to this query and
// returns it. As in Realm, a field name the model class doesn't have, or a value of the wrong type for the
// field, throws IllegalArgumentException when the condition is added.
package io.realm

import java.lang.reflect.Field

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val conditions = ArrayList<(Any) -> Boolean>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = matching(fieldName, STRING) { it == value }

    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> = matching(fieldName, BOOLEAN) { it == value }

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = matching(fieldName, INTEGRAL) { sameNumber(it, value) }

    fun notEqualTo(fieldName: String, value: String?): RealmQuery<E> = matching(fieldName, STRING) { it != value }

    fun `in`(fieldName: String, values: Array<out Int?>): RealmQuery<E> =
        matching(fieldName, INTEGRAL) { stored -> values.any { sameNumber(stored, it) } }

    fun isNull(fieldName: String): RealmQuery<E> = matching(fieldName, null) { it == null }

    fun isNotNull(fieldName: String): RealmQuery<E> = matching(fieldName, null) { it != null }

    fun and(): RealmQuery<E> = this

    fun count(): Long = matches().size.toLong()

    fun findAll(): RealmResults<E> = RealmResults(matches())

    fun findFirst(): E? = matches().firstOrNull()

    private fun matching(fieldName: String, types: Set<Class<*>>?, test: (Any?) -> Boolean): RealmQuery<E> {
        val field: Field = synchronized(Store) { Store.field(clazz, fieldName) }
        require(types == null || field.type in types) {
            "Field '$fieldName': type mismatch. Was ${field.type.simpleName}, expected one of ${types?.map { it.simpleName }}."
        }
        conditions.add { obj -> test(field.get(obj)) }
        return this
    }

    private fun sameNumber(stored: Any?, value: Number?): Boolean =
        if (stored == null || value == null) stored == value else (stored as Number).toLong() == value.toLong()

    @Suppress("UNCHECKED_CAST")
    private fun matches(): List<E> = synchronized(Store) {
        Store.rows(clazz).filter { obj -> conditions.all { it(obj) } } as List<E>
    }

    private companion object {
        val STRING = setOf<Class<*>>(String::class.java)
        val BOOLEAN = setOf<Class<*>>(Boolean::class.javaPrimitiveType!!, Boolean::class.javaObjectType)
        val INTEGRAL = setOf<Class<*>>(
            Int::class.javaPrimitiveType!!, Int::class.javaObjectType,
            Long::class.javaPrimitiveType!!, Long::class.javaObjectType,
            Short::class.javaPrimitiveType!!, Short::class.javaObjectType,
            Byte::class.javaPrimitiveType!!, Byte::class.javaObjectType,
        )
    }
}
