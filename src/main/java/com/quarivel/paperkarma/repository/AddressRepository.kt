/*
 * Saves and reads addresses in the default Realm, turning PKAddress into one of two Realm models
 * chosen by AddressType and back. Each method opens its own Realm instance and closes it in
 * finally. Because of that, results are converted to PKAddress before the instance closes. Errors
 * are caught and logged. Reads then return null or an empty list, while writes cancel any open
 * transaction and return normally.
 */
package com.quarivel.paperkarma.repository

import android.util.Log
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.repository.realmmodel.AddressRealm
import com.quarivel.paperkarma.repository.realmmodel.MailerAddressRealm
import io.realm.Realm

class AddressRepository {
    /**
     * Upserts the address as an AddressRealm or a MailerAddressRealm; because every exception is
     * caught, the caller cannot tell whether the write happened.
     */
    fun insertOrUpdate(address: PKAddress, type: AddressType) {
        val realm = Realm.getDefaultInstance()
        try {
            when (type) {
                AddressType.ADDRESS -> {
                    val addressRealm = AddressRealm.fromPKAddress(address)
                    realm.beginTransaction()
                    realm.insertOrUpdate(addressRealm)
                    if (realm.isInTransaction) {
                        realm.commitTransaction()
                    }
                }
                AddressType.MAILER -> {
                    val mailerAddressRealm = MailerAddressRealm.fromPKAddress(address)
                    realm.beginTransaction()
                    realm.insertOrUpdate(mailerAddressRealm)
                    if (realm.isInTransaction) {
                        realm.commitTransaction()
                    }
                }
            }
        } catch (e: Throwable) {
            // A transaction exists only if the failure came after beginTransaction; a throw from
            // fromPKAddress leaves nothing to cancel.
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
            Log.d("AddressRepository", "error working with Realm instance -- insertOrUpdate")
        } finally {
            realm.close()
        }
    }

    /**
     * Returns null both when no row has this addressId and when Realm throws.
     */
    fun loadAddress(addressId: Int, type: AddressType): PKAddress? {
        // Declared nullable outside the try so that finally can skip close when getDefaultInstance
        // itself throws.
        var realm: Realm? = null
        var address: PKAddress? = null
        try {
            realm = Realm.getDefaultInstance()
            when (type) {
                AddressType.ADDRESS -> {
                    // Takes the first row whose addressId matches.
                    val addressRealm = realm.where(AddressRealm::class.java).equalTo("addressId", addressId).findFirst()
                    if (addressRealm != null) {
                        // Converts while the Realm is still open, since the closing in finally
                        // makes the Realm row unusable.
                        address = addressRealm.toPKAddress()
                    }
                }
                AddressType.MAILER -> {
                    val mailerAddressRealm = realm.where(MailerAddressRealm::class.java).equalTo("addressId", addressId).findFirst()
                    if (mailerAddressRealm != null) {
                        address = mailerAddressRealm.toPKAddress()
                    }
                }
            }
        } catch (e: Throwable) {
            Log.d("AddressRepository", "error working with Realm instance -- loadAllAddress")
            return null
        } finally {
            realm?.close()
        }
        return address
    }

    /**
     * Reads only AddressRealm rows and, unlike loadAllAddresses, does not filter on deletedAt. Ids
     * without a stored row are simply missing, so ids [3, 7] with only 3 stored give one address.
     */
    fun loadAddressesForIds(ids: List<Int>): List<PKAddress> {
        val result = ArrayList<PKAddress>()
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            val addressRealms = realm.where(AddressRealm::class.java)
                .`in`("addressId", ids.toTypedArray()).findAll()
            for (addressRealm in addressRealms) {
                result.add(addressRealm.toPKAddress())
            }
        } catch (e: Throwable) {
            Log.d("AddressRepository", "error working with Realm instance -- loadAllAddresses for ids")
            return emptyList()
        } finally {
            realm?.close()
        }
        return result
    }

    fun loadAllAddresses(): List<PKAddress> {
        val result = ArrayList<PKAddress>()
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            // Rows with a deletedAt value are left out, so only addresses that were not deleted
            // are returned.
            val addressRealms = realm.where(AddressRealm::class.java).isNull("deletedAt").findAll()
            for (addressRealm in addressRealms) {
                result.add(addressRealm.toPKAddress())
            }
        } catch (e: Throwable) {
            Log.d("AddressRepository", "error working with Realm instance -- loadAllAddresses")
            return emptyList()
        } finally {
            realm?.close()
        }
        return result
    }

    /**
     * Chooses which Realm model class insertOrUpdate and loadAddress use.
     */
    enum class AddressType {
        MAILER, ADDRESS
    }

    enum class SortingOptions {
        AtoZ, ZtoA
    }
}
