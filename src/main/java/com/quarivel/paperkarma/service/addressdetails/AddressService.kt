/*
 * Runs address create, update and delete calls on an IO thread and reports the results to a
 * presentation delegate on the main thread. Successful creates and updates also change the locally
 * stored user, address and default-address data. Every network method first disposes the one
 * shared subscription, so starting any request cancels one still pending, and the cancelled
 * request reports nothing. Success reaches the delegate as onDataReceived and then onLoaded, and
 * failure goes through APIUtils.handleError. While no delegate is attached, onDataReceived and
 * onLoaded are skipped, but local storage is still updated. archiveAddress changes only local
 * storage and makes no API call.
 */
package com.quarivel.paperkarma.service.addressdetails

import com.quarivel.paperkarma.api.AddressAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.response.AddressResponse
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.repository.AddressRepository.AddressType
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.Date

import okhttp3.ResponseBody

class AddressService : LifeCycleAware {
    /**
     * Null until setDelegate and again after detachDelegate; the callbacks below check for null on
     * every call.
     */
    private var delegate: PresentationDataDelegate? = null

    val addressRepository = AddressRepository()
    val userRepository = UserRepository()

    /**
     * Holds only the latest request from addAddress, deleteAddressById or updateAddress, and each
     * of them replaces it.
     */
    private var disposable: Disposable? = null

    override fun setDelegate(delegate: PresentationDataDelegate) {
        this.delegate = delegate
    }

    /**
     * Detaching clears the delegate, so setDelegate must follow for results to be seen.
     */
    override fun detachDelegate() {
        delegate = null
    }

    fun addAddress(request: AddressRequest) {
        val api = AddressAPI()
        disposable?.dispose()
        disposable = api.createAddress(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<AddressResponse>() {
                override fun onComplete() {
                    delegate?.onLoaded()
                }

                // The created address is added to the stored user's list before the delegate is
                // told, so readers of the user see it at once. With no stored user, only the
                // delegate is told. If the user's list is null, nothing is added, but the user is
                // still saved.
                override fun onNext(data: AddressResponse) {
                    val user = userRepository.loadUser()
                    if (user !== null) {
                        user.addresses?.add(data.address)
                        userRepository.saveUser(user)
                    }

                    delegate?.onDataReceived(data)
                }

                override fun onError(e: Throwable) {
                    APIUtils.handleError(e, delegate)
                }
            })
    }

    fun deleteAddressById(id: Int) {
        val api = AddressAPI()
        disposable?.dispose()
        disposable = api.deleteAddress(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<ResponseBody>() {
                override fun onComplete() {
                    delegate?.onLoaded()
                }

                // The response body is passed on as it arrives. No local address or user data
                // changes on delete.
                override fun onNext(data: ResponseBody) {
                    delegate?.onDataReceived(data)
                }

                override fun onError(e: Throwable) {
                    APIUtils.handleError(e, delegate)
                }
            })
    }

    fun updateAddress(request: AddressRequest) {
        val api = AddressAPI()
        disposable?.dispose()
        disposable = api.updateAddress(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<AddressResponse>() {
                override fun onComplete() {
                    delegate?.onLoaded()
                }

                override fun onNext(data: AddressResponse) {
                    val address = data.address

                    // The replaced address stays stored locally, marked as deleted
                    request.addressId?.let {
                        val deletedAddress =
                            addressRepository.loadAddress(it, AddressType.ADDRESS)
                        deletedAddress?.let {
                            it.deletedAt = Date()
                            addressRepository.insertOrUpdate(it, AddressType.ADDRESS)
                        }
                    }

                    // This runs after the old copy is marked, so both the stamped old address and
                    // the new one end up stored.
                    val user = userRepository.loadUser()
                    if (user !== null) {
                        user.addresses?.add(address)
                        userRepository.saveUser(user)
                    }

                    // The stored default address ID becomes the new address ID when it is zero or
                    // equals the replaced ID. For example, replacing 12 while 12 is stored stores
                    // the new ID. A null addressId compares as 0.
                    val defaultAddressId = PKPrefs.getDefaultAddressId()
                    val requestId = request.addressId ?: 0

                    // If the stored default is 7 and address 12 is replaced, neither test matches
                    // and the default stays 7.
                    if (defaultAddressId == PKPrefs.getNoAddressId() || defaultAddressId == requestId) {
                        PKPrefs.setDefaultAddressId(address.addressID)
                    }

                    // The delegate is told only after the user, the old address and the default ID
                    // are all updated.
                    delegate?.onDataReceived(data)


                }

                override fun onError(e: Throwable) {
                    APIUtils.handleError(e, delegate)
                }
            })
    }

    /**
     * Soft delete on the device only: the address stays in the repository, stamped with deletedAt,
     * which is the field AddressFilterService treats as inactive. The server is not told.
     */
    fun archiveAddress(address: PKAddress) {
        address.deletedAt = Date()
        addressRepository.insertOrUpdate(address, AddressType.ADDRESS)
    }
}
