/*
 * Converts addresses between the app's PKAddress model and a record that Realm persists, keyed by
 * addressId. The companion converters copy a PKAddress into a new record one field at a time
 * through the put methods. toPKAddress reverses the mapping, so a round trip carries all fourteen
 * fields. Equality and hashing use only addressId.
 */
package com.quarivel.paperkarma.repository.realmmodel

import com.quarivel.paperkarma.model.PKAddress

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

open class AddressRealm: RealmObject() {
    @PrimaryKey
    var addressId: Int = 0
    var address1: String? = null
    var city: String? = null
    var state: String? = null
    var postalCode: String? = null
    var addressableId: Int? = null
    var addressableType: String? = null
    var name: String? = null
    var deletedAt: Date? = null
    var address2: String? = null
    var lat: Double? = null
    var lng: Double? = null
    var oops: Boolean = false
    var dma: Boolean = false

    companion object {
            /**
             * Returns a new unmanaged instance, so nothing is stored until a caller writes it into
             * a Realm.
             */
            fun fromPKAddress(pkAddress: PKAddress): AddressRealm {
                val addressRealm = AddressRealm()
                addressRealm.putAddressId(pkAddress.addressID)
                addressRealm.putAddress1(pkAddress.address1)
                addressRealm.putCity(pkAddress.city)
                addressRealm.putState(pkAddress.state)
                addressRealm.putPostalCode(pkAddress.postalCode)
                addressRealm.putAddressableId(pkAddress.addressableId)
                addressRealm.putAddressableType(pkAddress.addressableType)
                addressRealm.putName(pkAddress.name)
                addressRealm.putDeletedAt(pkAddress.deletedAt)
                addressRealm.putAddress2(pkAddress.address2)
                addressRealm.putLat(pkAddress.lat)
                addressRealm.putLng(pkAddress.lng)
                addressRealm.putOops(pkAddress.oops)
                addressRealm.putDma(pkAddress.dma)
                return addressRealm
            }

            /**
             * Converts the list in input order, making one new record per element. An empty list
             * gives an empty list, and duplicate ids give separate records that equals treats as
             * equal.
             */
            fun fromPKAddresses(pkAddresses: List<PKAddress>): List<AddressRealm> {
                val addresses = mutableListOf<AddressRealm>()
                for (pkAddress in pkAddresses)
                    addresses.add(fromPKAddress(pkAddress))
                return addresses
            }
        }

    fun putAddressableId(addressableId: Int?) {
        this.addressableId = addressableId
    }

    fun putAddressableType(addressableType: String?) {
        this.addressableType = addressableType
    }

    fun putName(name: String?) {
        this.name = name
    }

    fun putDeletedAt(deletedAt: Date?) {
        this.deletedAt = deletedAt
    }

    fun putLat(lat: Double?) {
        this.lat = lat
    }

    fun putLng(lng: Double?) {
        this.lng = lng
    }

    fun putOops(oops: Boolean) {
        this.oops = oops
    }

    fun putDma(dma: Boolean) {
        this.dma = dma
    }

    fun putAddress1(address1: String?) {
        this.address1 = address1
    }

    fun putCity(city: String?) {
        this.city = city
    }

    fun putState(state: String?) {
        this.state = state
    }

    fun putPostalCode(postalCode: String?) {
        this.postalCode = postalCode
    }

    fun putAddressId(addressId: Int) {
        this.addressId = addressId
    }

    fun putAddress2(address2: String?) {
        this.address2 = address2
    }

    /**
     * The arguments are positional, so their order must match the PKAddress constructor. Swapping
     * two same-typed fields, such as address1 and city, would still compile but would exchange
     * their values.
     */
    fun toPKAddress(): PKAddress {
        return PKAddress(
            addressId, address1, city, state, postalCode,
            addressableId, addressableType, name, deletedAt,
            address2, lat, lng, oops, dma)
    }

    /**
     * Compares ids only, so two records with addressId 5 are equal even if their cities differ.
     * hashCode returns that same 5, which keeps it consistent with equals.
     */
    override fun equals(other: Any?): Boolean {
        return other is AddressRealm && (this.addressId) == other.addressId
    }

    override fun hashCode(): Int = addressId
}
