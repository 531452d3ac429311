/*
 * Reads and writes unsubscribe records in the default Realm, converting stored rows into
 * PKUnsubscribe values and packing them into PKUnsubscribeWrapper lists for display. Each public
 * method opens its own Realm instance and closes it before returning, so calls share no state and
 * need no set order. loadUnsubscribesWrapped queries twice, groups rows that have a mailer id by
 * mailer-address key through groupUnsubscribesByMailer, gives every other row its own wrapper
 * through wrapEachUnsubscribe, then sorts the combined list. Read errors are logged and become 0
 * or an empty list, and a failed write cancels its transaction.
 */
package com.quarivel.paperkarma.repository

import android.util.Log
import com.quarivel.paperkarma.model.PKUnsubscribe
import com.quarivel.paperkarma.model.PKUnsubscribeWrapper
import com.quarivel.paperkarma.repository.realmmodel.UnsubscribeRealm
import io.realm.Realm

class UnsubscribeRepository {
    /**
     * Orders applied at the end of loadUnsubscribesWrapped: the update options compare each
     * wrapper's sortDate(), the letter options compare the mailerName of its first item.
     */
    enum class SortingOptions { NewestUpdate, OldestUpdate, AtoZ, ZtoA }

    /**
     * Keeps input order, one item per wrapper; an empty input gives an empty list.
     */
    private fun wrapEachUnsubscribe(
        unsubs: List<PKUnsubscribe>,
    ): List<PKUnsubscribeWrapper> {
        val result = mutableListOf<PKUnsubscribeWrapper>()

        unsubs.forEach {
            val wrapper = PKUnsubscribeWrapper()
            wrapper.items.add(it)
            result.add(wrapper)
        }

        return result.toList()
    }

    /**
     * Wrappers come out in the map's key order, which for a groupBy result is the order keys first
     * appeared.
     */
    private fun groupUnsubscribesByMailer(
        groupedMailers: Map<String, List<PKUnsubscribe>>,
    ): List<PKUnsubscribeWrapper> {
        val result = mutableListOf<PKUnsubscribeWrapper>()

        groupedMailers.keys.forEach { key ->
            val wrapper = PKUnsubscribeWrapper()
            // The !! holds because each key is taken from the same map's key set.
            groupedMailers[key]!!.forEach {
                wrapper.items.add(it)
            }

            wrapper.items.apply {
                // Puts the item with the greatest sortDate() first, and that first item is what
                // the AtoZ and ZtoA sorts read.
                if (size > 1) {
                    sortByDescending { it.sortDate() }
                }
            }

            result.add(wrapper)
        }

        return result
    }

    /**
     * Archived rows count too; any exception returns 0, so callers cannot tell an empty store from
     * a failure.
     */
    fun countNonFailedUnsubscribes(): Long = try {
        Realm.getDefaultInstance().use { realm ->
            realm.where(UnsubscribeRealm::class.java).notEqualTo("state", "failure").count()
        }
    } catch (ex: Throwable) {
        Log.d("UnsubscribeRepository", "error working with Realm instance -- countOfNonFailedUnsubs")
        0
    }

    /**
     * copyToRealmOrUpdate matches on primary key, so saving the same record again overwrites its
     * row instead of adding one.
     */
    fun saveUnsubscribe(unsub: PKUnsubscribe) {
        val realm = Realm.getDefaultInstance()
        try {
            val unsubRealm = UnsubscribeRealm.fromPKUnsubscribe(unsub)
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(unsubRealm)
            if (realm.isInTransaction) realm.commitTransaction()
        } catch (t: Throwable) {
            // Cancelling leaves the store unchanged, and the finally block closes the instance on
            // both paths.
            if (realm.isInTransaction) realm.cancelTransaction()
            Log.d("UnsubscribeRepository", "error working with Realm instance -- insertOrUpdate")
        } finally {
            realm.close()
        }
    }

    /**
     * Rows must be both archived and in state "success"; each is converted to a PKUnsubscribe
     * inside use, before the Realm instance closes.
     */
    fun loadArchivedUnsubscribes(): List<PKUnsubscribe> = try {
        Realm.getDefaultInstance().use { realm ->
            val query = realm.where(UnsubscribeRealm::class.java)
                .equalTo("archived", true)
                .and()
                .equalTo("state", "success")

            val archivedUnsubList = mutableListOf<PKUnsubscribe>()

            query.findAll().forEach {
                archivedUnsubList.add(it.toPKUnsubscribe())
            }

            archivedUnsubList.toList()
        }
    } catch (ex: Throwable) {
        Log.d("UnsubscribeRepository", "error working with Realm instance -- loadArchivedUnsubscribes")
        emptyList()
    }

    /**
     * Example: rows with mailerID 12 and addressUnsub null both get key "12-0" and share one
     * wrapper, while a row whose mailerId is null gets a wrapper of its own.
     */
    fun loadUnsubscribesWrapped(
        archived: Boolean,
        sortingOptions: SortingOptions
    ): List<PKUnsubscribeWrapper> = try {
        Realm.getDefaultInstance().use { realm ->
            // The two queries split rows on whether mailerId is null: null rows stay single, and the
            // rest are grouped by mailer and address.
            val ungroupedUnsubQuery = realm.where(UnsubscribeRealm::class.java)
                .equalTo("archived", archived)
                .apply {
                    // Only the archived listing also requires state "success"; the non-archived
                    // listing takes rows in any state.
                    if (archived) { and().equalTo("state", "success") }
                }
                .and()
                .isNull("mailerId")

            val groupedUnsubQuery = realm.where(UnsubscribeRealm::class.java)
                .equalTo("archived", archived)
                .apply {
                    if (archived) { and().equalTo("state", "success") }
                }
                .and()
                .isNotNull("mailerId")

            val ungroupedUnsubList = mutableListOf<PKUnsubscribe>()

            ungroupedUnsubQuery
                .findAll()
                .forEach {
                    ungroupedUnsubList.add(it.toPKUnsubscribe())
                }

            val groupedUnsubList = mutableListOf<PKUnsubscribe>()

            groupedUnsubQuery
                .findAll()
                .forEach {
                    groupedUnsubList.add(it.toPKUnsubscribe())
                }

            // Missing mailer or address ids count as 0 in the grouping key
            val groupedMailerUnsubscribes = groupedUnsubList
                .groupBy { "${it.mailerID?.toInt() ?: 0}-${it.addressUnsub?.toInt() ?: 0}" }

            // Grouped wrappers are added before single ones, and Kotlin's sorts are stable, so
            // wrappers that tie keep this order.
            val unsubList = mutableListOf<PKUnsubscribeWrapper>().apply {
                addAll(groupUnsubscribesByMailer(groupedMailerUnsubscribes))
                addAll(wrapEachUnsubscribe(ungroupedUnsubList))

                when (sortingOptions) {
                    SortingOptions.NewestUpdate -> {
                        if (size > 1) {
                            sortByDescending { it.sortDate() }
                        }
                    }

                    SortingOptions.OldestUpdate -> {
                        if (size > 1) {
                            sortBy { it.sortDate() }
                        }
                    }

                    SortingOptions.AtoZ -> {
                        if (size > 1) {
                            // Kotlin ranks a null key before any string, so wrappers whose first
                            // item has no mailerName, or that are empty, come first; String
                            // comparison is case-sensitive.
                            sortBy { it.items.firstOrNull()?.mailerName }
                        }
                    }

                    SortingOptions.ZtoA -> {
                        if (size > 1) {
                            // The reverse order puts null names last.
                            sortByDescending { it.items.firstOrNull()?.mailerName }
                        }
                    }
                }
            }

            unsubList
        }
    } catch (ex: Throwable) {
        // A failure in either query or in any conversion discards the whole result.
        Log.d("UnsubscribeRepository", "error working with Realm instance -- loadUnsubscribesWrapped")
        emptyList()
    }
}
