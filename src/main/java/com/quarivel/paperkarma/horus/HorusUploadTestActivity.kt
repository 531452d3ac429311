/*
 * A test screen that sends an image to one of two upload endpoints, or takes a camera photo and
 * shows it next to a compressed copy. Each of three buttons checks camera and storage permission,
 * then starts another app for a result under its own request code. onActivityResult uses that code
 * to choose the branch. The gallery branch uploads to HorusAPI and logs the best match against the
 * quality threshold. The unsubscribe branch submits through UnsubscribeAPI and hands results to
 * the PresentationDataDelegate callbacks. The camera branch depends on photoUri and photoPath,
 * which openCamera sets before launching the camera. onDestroy releases the shared disposables and
 * handler.
 */
package com.quarivel.paperkarma.horus

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.GsonBuilder
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.api.HorusAPI
import com.quarivel.paperkarma.api.UnsubscribeAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.api.shared.gson.GsonUTCDateAdapter
import com.quarivel.paperkarma.util.permission.PermissionUtils
import com.quarivel.paperkarma.model.HorusGroup
import com.quarivel.paperkarma.model.request.HorusUploadRequest
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.response.UnsubscribeResponse
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.image.ImageUtils
import com.quarivel.paperkarma.util.io.FileUtils
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.util.Date

class HorusUploadTestActivity : AppCompatActivity(), PresentationDataDelegate {

    private val addressJson =
        """
{
    "address": {
        "address1": "1 Example Av",
        "address2": null,
        "addressable_id": 364288,
        "city": "New york",
        "deleted_at": null,
        "id": 764193,
        "name": "Jane Sample",
        "postal_code": "10001",
        "state": "NY"
    }
}
        """
    private val unsubscribeJson =
        """
{
    "unsubscribe": {
        "created_at": "2017-06-09T14:01:46Z",
        "id": 7327099,
        "mailer_id": 3815,
        "notes": "enduser",
        "state": "success",
        "updated_at": "2017-06-09T14:23:19Z",
        "user_id": 356509,
        "photo_url": "https://storage.example/u/photo/sample/web_sample.jpg",
        "thumb_url": "https://storage.example/u/photo/sample/thumb_sample.jpg",
        "archived": true,
        "photo_mail_url": "https://storage.example/u/photo/sample/mail_sample.jpg",
        "mailer_name": "Citi",
        "mailer_address": {
            "address": {
                "address1": "PO Box 6021",
                "address2": null,
                "addressable_id": 3815,
                "addressable_type": "Mailer",
                "city": "Sioux Falls",
                "country_code": null,
                "created_at": "2011-08-17T15:30:50Z",
                "deleted_at": null,
                "district": null,
                "id": 137,
                "lat": 43.6,
                "lon": -96.7099999,
                "name": null,
                "postal_code": "57117",
                "region": null,
                "state": "SD",
                "updated_at": "2013-04-30T20:43:27Z"
            }
        },
        "send_url": null,
        "address_unsub": 731693
    },
    "vote": {
        "user_signal": {
            "created_at": "2018-04-04T09:53:08Z",
            "good": true,
            "id": 848567,
            "mailer_id": 3815,
            "signal_type": 1,
            "unsubscribe_id": 7327099
        }
    }
}
"""

    /**
     * Sample group payload: its best entry repeats the highest-scored item of all (score 1.61797),
     * and quality_threshold is 6.
     */
    private val horusGroupJson =
        """
{
  "quality_threshold": 6,
  "type": "top",
  "all": [
    {
      "score": 1.6179699999999999,
      "text": "Citi",
      "id": 3815
    },
    {
      "score": 1.3454699999999999,
      "text": "American Express",
      "id": 3818
    },
    {
      "score": 1.3104199999999999,
      "text": "Capital One",
      "id": 3462
    },
    {
      "score": 1.2517,
      "text": "Discover",
      "id": 7016
    },
    {
      "score": 1.22634,
      "text": "RedPlum",
      "id": 3836
    },
    {
      "score": 1.2174199999999999,
      "text": "GEICO",
      "id": 3806
    },
    {
      "score": 1.2012700000000001,
      "text": "Comcast",
      "id": 3473
    },
    {
      "score": 1.1798599999999999,
      "text": "AT&T",
      "id": 2316
    },
    {
      "score": 1.1373200000000001,
      "text": "Bank of America",
      "id": 6951
    },
    {
      "score": 1.1358299999999999,
      "text": "DIRECTV",
      "id": 3503
    }
  ],
  "best": {
    "score": 1.6179699999999999,
    "text": "Citi",
    "id": 3815
  }
}
"""

    private val settingsJson = """
{
    "user": {
        "access_token": "<ACCESS_TOKEN>",
        "created_at": "2017-04-25T06:57:18Z",
        "email": "jane.sample@examplesoft.example",
        "id": 356509,
        "name": "Jane Sample Update",
        "phone": "+1-555-010-0100",
        "updated_at": "2018-04-09T08:57:52Z",
        "username": "jane.sample@examplesoft.example",
        "fb_access_token": null,
        "fb_expires": null,
        "fb_uid": null,
        "tw_username": null,
        "tw_oauth_token": null,
        "tw_oauth_token_secret": null,
        "credits": 21,
        "subscription_expires_at": null,
        "last_product_id": "com.paperkarma.web.autorenew.month",
        "addresses": null,
        "unsubscribes": null
    },
    "share": {
        "list": "❧ I used my smartphone to stop 8 pieces of unwanted mail! Go green with PaperKarma and cut your paper waste, too: http://referral.example/r/sample-code",
        "individual": "❧ I used my smartphone to opt-out of mail from %@! You can too with PaperKarma: http://referral.example/r/sample-code",
        "share_params": {
            "timeout": 86400000,
            "timeout_shared": 1209600000,
            "url": "http://referral.example/r/sample-code"
        }
    },
    "referral_url": "http://referral.example/r/sample-code",
    "referral_text": "Hey - I want you to try PaperKarma! Snap photos of the unwanted mail you want to stop, and you're done!",
    "get_more": {
        "upgrade_min": 10,
        "upgrade_max": " to unlimited",
        "referral_amount": 2,
        "facebook_amount": 2,
        "facebook_credited": false,
        "twitter_amount": 2,
        "twitter_credited": false
    },
    "significant_event_count": 8,
    "news_timestamps": null,
    "current_version_ios": "3.0.2",
    "current_version_android": "2.0.2"
}
"""

    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the
     * activity, the main thread, so its delayed runnables may touch views.
     */
    private val handler = Handler()
    /**
     * The uploads this screen starts, disposed with it in onDestroy.
     */
    private val disposables = CompositeDisposable()
    /**
     * Content Uri of the file the camera writes to; it is handed to the camera app through
     * EXTRA_OUTPUT.
     */
    private var photoUri: Uri? = null
    /**
     * File-system path of the same file, which Glide and ImageUtils.compressImage read once the
     * camera returns.
     */
    private var photoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_horus_upload_test)

        // All three buttons share the same two-permission check and differ only in the picker they
        // open.
        findViewById<Button>(R.id.choosePictureButton).setOnClickListener {
            // The gallery buttons also need CAMERA here, because one check guards all three
            // buttons.
            if (ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ) {
                openGallery()

            } else {
                // Every button uses the same request code, so onRequestPermissionsResult cannot
                // tell which button asked.
                PermissionUtils.requestPermissions(this, PERMISSION_REQUEST_CODE, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE))
            }
        }

        findViewById<Button>(R.id.unsubscribePictureButton).setOnClickListener {
            if (ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ) {
                openUnsubscribeGallery()

            } else {
                PermissionUtils.requestPermissions(this, PERMISSION_REQUEST_CODE, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE))
            }
        }

        findViewById<Button>(R.id.takePictureButton).setOnClickListener {
            if (ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ) {
                openCamera()

            } else {
                PermissionUtils.requestPermissions(this, PERMISSION_REQUEST_CODE, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE))
            }
        }

        GsonBuilder().registerTypeAdapter(Date::class.java, GsonUTCDateAdapter()).create()

    }

    /**
     * Handles the answer to the permission request and either continues to a picker or shows a
     * dialog naming what was refused.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Results for any other request code are not ours and are ignored.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return
        }

        // In case we received cancellation request
        if (permissions.size == 0) {
            return
        }

        // Indexes 0 and 1 follow the order of the array passed to requestPermissions: CAMERA
        // first, then READ_EXTERNAL_STORAGE.
        val hasCameraPermissions: Boolean = grantResults?.get(0) == PackageManager.PERMISSION_GRANTED
        val hasStoragePermissions: Boolean = grantResults?.get(1) == PackageManager.PERMISSION_GRANTED

        // Grant permissions request
        if (hasCameraPermissions && hasStoragePermissions) {
            // Whichever button made the request, a full grant continues with the plain gallery
            // flow (CHOOSE_PICTURE_REQUEST_CODE).
            openGallery()
            return
        }

        // Missing permissions
        var message: String = ""
        // Example: camera granted and storage refused gives hasCameraPermissions true and
        // hasStoragePermissions false, so both tests fail and the else branch picks the storage
        // message.
        if (!hasCameraPermissions && !hasStoragePermissions) {
            message = "Camera and storage access permissions missing."
        } else if (!hasCameraPermissions) {
            message = "Camera access permissions missing."
        } else {
            message = "Storage access permissions missing."
        }

        // The dialog only informs the user; nothing asks again, so the user must press a button
        // again to retry.
        AlertDialog.Builder(this)
                .setTitle("PaperKarma")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, { dialog, which -> dismissDialog(dialog, which) })
                .show()

    }

    /**
     * Adapts the listener's two-argument signature; which is not used, and any button just closes
     * the dialog.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    fun openGallery() {
        val pickPictureIntent = Intent(Intent.ACTION_GET_CONTENT)
                .apply { flags = Intent.FLAG_ACTIVITY_NO_ANIMATION }
                .apply { type = "image/*" }

        startActivityForResult(pickPictureIntent, CHOOSE_PICTURE_REQUEST_CODE)
    }

    /**
     * Builds the same intent as openGallery; only the request code differs, and that code sends
     * the result to the unsubscribe branch.
     */
    fun openUnsubscribeGallery() {
        val pickPictureIntent = Intent(Intent.ACTION_GET_CONTENT)
                .apply { flags = Intent.FLAG_ACTIVITY_NO_ANIMATION }
                .apply { type = "image/*" }

        startActivityForResult(pickPictureIntent, UNSUBSCRIBE_PICTURE_REQUEST_CODE)
    }

    fun openCamera() {

        // If createImageFile returns null, the !! below throws NullPointerException before the
        // camera is started.
        val imageFile = FileUtils.getInstance().createImageFile()

        photoPath = imageFile?.absolutePath!!
        // The authority must match a FileProvider declared for the app; otherwise getUriForFile
        // throws IllegalArgumentException.
        photoUri = FileProvider.getUriForFile(this, "com.quarivel.paperkarma.provider", imageFile!!)

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        with(takePictureIntent){
            // The grant flags let the camera app write through the content Uri, which it could not
            // open otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // With EXTRA_OUTPUT set, the camera stores the full image at photoUri, so the result
            // branch reads photoPath and ignores the returned intent.
            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        }

        Log.d("HorusUploadActivity", "start camera")

        startActivityForResult(takePictureIntent, TAKE_PICTURE_REQUEST_CODE)
    }

    /**
     * Dispatches each finished picker or camera request on the request code that started it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed request of any kind returns here without changing any state.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            CHOOSE_PICTURE_REQUEST_CODE -> {
                // Returns early when no intent or no Uri came back.
                val selectedImage: Uri? = data?.data ?: return

                if (selectedImage != null) {
                    Log.d("onActivityResult", "REQUEST_CODE_CHOOSE_PICTURE " + selectedImage)

                    // Resolves the picked content Uri to a File through the application context;
                    // HorusUploadRequest wraps that File.
                    val file = FileUtils.getInstance().getFile(PaperKarmaApplication.getAppContext(), selectedImage)

                    val uploadRequest = HorusUploadRequest(file)

                    // The upload runs on the io scheduler and its callbacks run on the main
                    // thread, and adding it to disposables lets onDestroy cancel it.
                    disposables.add(HorusAPI().uploadPhoto(uploadRequest)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(object : DisposableObserver<HorusGroup>() {

                                override fun onComplete() {
                                    Log.d("HorusUploadActivity","completed")
                                }

                                // best may be null, and the safe calls then log the text "null".
                                // With the sample group this line would read "Citi with score
                                // 1.61797 | while treshold is 6".
                                override fun onNext(value: HorusGroup) {
                                    Log.d("HorusUploadActivity",value.toString())
                                    val bestText = value.best?.text
                                    val bestScore = value.best?.score
                                    val threshold = value.qualityThreshold
                                    Log.d("HorusUploadActivity","$bestText with score $bestScore | while treshold is $threshold")
                                }

                                // Errors in this branch are only logged; nothing reaches the user.
                                override fun onError(e: Throwable) {
                                    Log.d("HorusUploadActivity", e.toString())
                                }
                            }))

                }
            }

            UNSUBSCRIBE_PICTURE_REQUEST_CODE -> {
                val selectedImage: Uri? = data?.data ?: return

                if (selectedImage != null) {
                    Log.d("onActivityResult", "REQUEST_CODE_UNSUBSCRIBE_PICTURE " + selectedImage)

                    val file = FileUtils.getInstance().getFile(PaperKarmaApplication.getAppContext(), selectedImage)

                    // file?.absolutePath passes null when getFile returns null.
                    val uploadRequest = UnsubscribeUploadRequest(356776,"Examplesoft",null,761233,file?.absolutePath)

                    // Scheduled like the other upload, and tracked in the same disposables so
                    // onDestroy cancels it.
                    disposables.add(UnsubscribeAPI().submitUnsubscribe(uploadRequest)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(object : DisposableObserver<UnsubscribeResponse>() {

                                // Completion only logs through onLoaded, which writes
                                // "completed".
                                override fun onComplete() {
                                    onLoaded()
                                }

                                // Results go through the delegate method onDataReceived, which
                                // accepts Any? and checks the type itself.
                                override fun onNext(performed: UnsubscribeResponse) {
                                    onDataReceived(performed)
                                }

                                override fun onError(e: Throwable) {
                                    // Passes this activity as the delegate, and its
                                    // onError(PKError) below only logs.
                                    APIUtils.handleError(e, this@HorusUploadTestActivity)
                                }

                            }))

                }
            }

            // Reads photoUri and photoPath from openCamera, because the camera wrote to that file
            // instead of returning data.
            TAKE_PICTURE_REQUEST_CODE -> {
                Log.d("HorusUploadActivity","onactivity result camera")
                if (photoUri != null) {
                    Log.d("onActivityResult", "REQUEST_CODE_TAKE_PICTURE " + photoUri)

                    // centerCrop fills the view and crops the overflow; DiskCacheStrategy.ALL
                    // caches both the source and the transformed image.
                    var requestOptions = RequestOptions()

                    requestOptions = requestOptions.centerCrop()
                    requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)

                    // The original photo loads into photoImageView one second after the result
                    // arrives, on the main thread through handler.
                    handler.postDelayed({ Glide.with(this).load(photoPath).apply(requestOptions).into(findViewById<ImageView>(R.id.photoImageView)) }, 1000)

                    photoPath?.let {
                        // compressImage runs at once on the main thread, and its returned path is
                        // what the processed view shows.
                        val rotatedPhotoPath = ImageUtils.compressImage(it)

                        // The processed copy also appears after one second, so both images show
                        // together.
                        handler.postDelayed({
                            var requestOptions = RequestOptions()
                            requestOptions = requestOptions.centerCrop()
                            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)

                            Glide.with(this).load(rotatedPhotoPath).apply(requestOptions).into(findViewById<ImageView>(R.id.processedPhotoImageView))
                        }, 1000)
                    } ?: Log.d("HorusUploadActivity","problem getting image after rescaling/rotating")
                } else {
                    Log.d("HorusUploadActivity","problem getting image that user chose")
                }
            }

            else -> {
                //do nothing
            }
        }
    }

    override fun onDestroy() {
        // Uploads and the delayed image loads end with the screen.
        disposables.clear()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Delegate completion callback, called by the unsubscribe upload's onComplete.
     */
    override fun onLoaded() {
        Log.d("HorusUploadActivity", "completed")
    }

    override fun onDataReceived(data: Any?) {
        // The is-check smart-casts the value, and any other type or null becomes null, so nothing
        // is logged.
        val performed: UnsubscribeResponse? = when (data) {
            is UnsubscribeResponse -> data

            else -> null
        }

        if (performed != null) {
            Log.d("HorusUploadActivity",performed.unsubscribe.toString())
        }
    }

    /**
     * Delegate error callback; it only writes the error to the log.
     */
    override fun onError(e: PKError) {
        Log.d("HorusUploadActivity", e.toString())
    }

    /**
     * The four codes are distinct (113 to 116), so onActivityResult and onRequestPermissionsResult
     * can tell each request apart.
     */
    companion object {
        private val TAKE_PICTURE_REQUEST_CODE = 113
        private val CHOOSE_PICTURE_REQUEST_CODE = 114
        private val PERMISSION_REQUEST_CODE = 115
        private val UNSUBSCRIBE_PICTURE_REQUEST_CODE = 116

        /**
         * Exposes the permission request code so code outside the class can compare against it.
         */
        public fun getPermissionRequestCode() = PERMISSION_REQUEST_CODE
    }
}
