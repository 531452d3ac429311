/*
 * Holds a mailer's address as a Realm record with the same fields and PKAddress mapping as
 * AddressRealm, but in its own class and therefore its own Realm table. UnsubscribeRealm links to
 * it through mailerAddress. fromPKAddress fills a new record through the put methods, toPKAddress
 * rebuilds the model, and identity rests on addressId alone.
 */
package com.quarivel.paperkarma.repository.realmmodel

import com.quarivel.paperkarma.model.PKAddress

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

/**
 * Kept open for Realm's proxy subclasses. addressId is the primary key, so it must be unique among
 * MailerAddressRealm records, and it defaults to 0 until putAddressId runs.
 */
open class MailerAddressRealm: RealmObject() {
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
             * Copies all fourteen PKAddress fields into a new, unmanaged instance. Nullable values
             * such as lat or deletedAt pass through as null.
             */
            fun fromPKAddress(pkAddress: PKAddress): MailerAddressRealm {
                val addressRealm = MailerAddressRealm()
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
     * Positional arguments must follow the PKAddress constructor order. This is the same order
     * AddressRealm.toPKAddress uses, so both record types produce identical models from identical
     * fields.
     */
    fun toPKAddress(): PKAddress {
        return PKAddress(addressId, address1, city, state, postalCode, addressableId,
            addressableType, name, deletedAt, address2, lat, lng, oops, dma)
    }

    /**
     * Equality ignores every field but addressId, so a stale and a fresh copy of id 12 compare
     * equal. hashCode returns 12 for both, which keeps hashing consistent with equals.
     */
    override fun equals(other: Any?): Boolean {
        return other is MailerAddressRealm && (this.addressId) == other.addressId
    }

    override fun hashCode(): Int = addressId
}
