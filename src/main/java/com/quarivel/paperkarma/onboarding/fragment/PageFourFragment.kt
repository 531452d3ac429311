/*
 * Shows the last onboarding page, whose buttons start a first photo capture or open register,
 * login, terms and privacy. A capture passes through checkCameraPermissions, then launchCamera has
 * the camera write the photo to a new file through a FileProvider URI. onActivityResult then
 * compresses that file and hands both paths to navigateToHorus. imagePath and imageUri carry the
 * state across that round trip and are kept in the saved instance state. AppConfig.state and
 * AppConfig.retake act as global flags, and a set retake flag reopens the camera on the next
 * resume.
 */
package com.quarivel.paperkarma.onboarding.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.horus.HorusUploadTestActivity
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.onboarding.OnboardingNavigation
import com.quarivel.paperkarma.onboarding.tracking.OnboardingTracking
import com.quarivel.paperkarma.util.image.ImageUtils
import com.quarivel.paperkarma.util.io.FileUtils

class PageFourFragment : Fragment()
{
    companion object{
        fun newInstance() = PageFourFragment()
    }

    /**
     * Created in onCreate from the fragment's context and used by the button handlers and the
     * camera result.
     */
    lateinit var navigator : OnboardingNavigation
    /**
     * Inflated once and returned again by later onCreateView calls.
     */
    private var rootView:View? = null

    /**
     * Set together with imageUri in launchCamera. The camera writes to the uri, so the file path
     * must be kept here, and in the saved state, for the result.
     */
    private var imagePath: String? = null

    /**
     * Content URI for imagePath, handed to the camera as EXTRA_OUTPUT; it is null until the first
     * launchCamera or a restore.
     */
    private var imageUri: Uri? = null

    private val tracking = OnboardingTracking()

    private fun checkCameraPermissions() {
        val cameraGranted = ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(), Manifest.permission.CAMERA)

        // From API 33 READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE, as in HomeActivity.requestCameraPermissions.
        val storagePermission = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        val storageGranted = ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(), storagePermission)

        // The camera opens only when both CAMERA and that storage permission are granted. Otherwise
        // both are requested, and the answer arrives in onRequestPermissionsResult.
        if (cameraGranted == PackageManager.PERMISSION_GRANTED && storageGranted == PackageManager.PERMISSION_GRANTED) {
            launchCamera()
        }
        else {
            // Requested by the fragment, so the answer comes to its onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA, storagePermission), HorusUploadTestActivity.getPermissionRequestCode())
        }
    }

    /**
     * Launches the camera.
     */
    private fun launchCamera()
    {
        // Create the file in external storage that we will store picture in
        val imageFile = FileUtils.getInstance().createImageFile()
        // Store the value of the image path to pass to the upscale activity
        imageFile?.let {
            // Reached only when createImageFile returned a file; on null the method does nothing
            // and no camera opens.
            imagePath = imageFile.absolutePath
            // The authority string must equal the FileProvider authority declared in the manifest,
            // or getUriForFile throws.
            imageUri =
                FileProvider.getUriForFile(
                    PaperKarmaApplication.getAppContext(),
                    "com.quarivel.paperkarma.provider",
                    imageFile
                )
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // These grants let the camera app write the photo into the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            Log.d("Onboarding-PAGE4", "start camera")
            // Request code 114 is matched in onActivityResult, and a different value there would
            // drop the photo.
            startActivityForResult(intent, 114)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // Cancelled or failed captures, and any other request code, are ignored without a message.
        if (resultCode == Activity.RESULT_OK)
        {
            when (requestCode)
            {
                // take picture request
                114 ->
                {
                    Log.d("HomeActivity", "onactivity result camera")
                    imageUri?.let { uri ->
                        Log.d("onActivityResult", "REQUEST_CODE_TAKE_PICTURE $uri")
                        // Copied to a local so the null check holds for the compression call.
                        val currentImagePath = imagePath
                        if (currentImagePath != null) {
                            // If compressImage returns null, the flow ends without navigating.
                            val compressedImagePath = ImageUtils.compressImage(currentImagePath)
                            // The lambda parameter shadows the field, so imagePath here is the
                            // compressed file and this.imagePath is the captured original. For a
                            // capture at file A compressed to file B, the call is
                            // navigateToHorus(B, A, TAKE_PHOTO).
                            compressedImagePath?.let { imagePath ->
                                navigator.navigateToHorus(
                                    imagePath,
                                    this.imagePath,
                                    HomeActivity.ImageActionState.TAKE_PHOTO
                                )
                            }
                        } else {
                            Log.d("HomeActivity", "problem getting image after rescaling/rotating")
                        }
                    } ?: run {
                        Log.d("HomeActivity", "problem getting image that user chose")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Restoring both values lets a camera result that arrives after the fragment was recreated
        // still find its file.
        imagePath = savedInstanceState?.getString("IMAGE_PATH")
        imageUri = savedInstanceState?.getParcelable("IMAGE_URI")
        // context is non-null here because onAttach runs before onCreate.
        navigator = OnboardingNavigation(context)
        // Counts a welcome view each time the fragment is created, including after recreation.
        tracking.trackWelcomeView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        rootView = rootView ?: inflater.inflate(R.layout.page_onboarding_four, container, false)
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("IMAGE_PATH", imagePath)
        outState.putParcelable("IMAGE_URI", imageUri)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode)
        {
            // Matches the code used in checkCameraPermissions, so only that request is handled
            // here.
            HorusUploadTestActivity.getPermissionRequestCode() ->
            {
                // An empty array means the request was interrupted before the user answered, and
                // nothing is shown then.
                if (permissions.isEmpty()) {
                    return
                }

                // Results follow the order requested: index 0 is CAMERA and index 1 is the storage
                // permission chosen by API level.
                val cameraGranted =
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                val storageGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED

                if (cameraGranted && storageGranted) {
                    launchCamera()
                } else {
                    var message = "Camera and storage access permissions missing."

                    // For example, camera granted but storage denied selects the storage message.
                    if (!cameraGranted && !storageGranted) {
                        message = "Camera and storage access permissions missing."
                    } else if (!cameraGranted) {
                        message = "Camera access permissions missing."
                    } else if (!storageGranted) {
                        message = "Storage access permissions missing."
                    }

                    // The dialog only dismisses, and no request is repeated; another capture needs
                    // a new tap.
                    AlertDialog
                        .Builder(activity)
                        .setTitle("MailStop")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            }
        }
    }



    override fun onResume() {
        super.onResume()

        // If a retake was requested, open the camera.
        // The retake flag is consumed once. It is cleared before the camera opens, so later
        // resumes don't reopen it.
        if (AppConfig.retake) {
            AppConfig.retake = false
            tracking.trackScanMailRetake()
            checkCameraPermissions()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Try it: the first capture of the Try It flow
        requireView().findViewById<Button>(R.id.tryItButton).setOnClickListener {
            // The state is set before the permission check, so it is already in AppConfig when the
            // capture flow runs.
            AppConfig.state = AppConfig.AppState.TryPaperKarma
            checkCameraPermissions()
        }

        // Register
        requireView().findViewById<Button>(R.id.registerButton).setOnClickListener {
            // Clearing retake keeps onResume from opening the camera when the user comes back to
            // this page.
            AppConfig.retake = false
            AppConfig.state = AppConfig.AppState.Normal
            navigator.navigateToRegister()
        }

        // Log In
        requireView().findViewById<Button>(R.id.loginButton).setOnClickListener {
            // Same reset as Register, for the same reason.
            AppConfig.retake = false
            AppConfig.state = AppConfig.AppState.Normal
            navigator.navigateToLogin()
        }

        // Terms of Service
        requireView().findViewById<Button>(R.id.termsButton).setOnClickListener {
            navigator.navigateToTerms()
        }


        // Privacy
        requireView().findViewById<Button>(R.id.privacyButton).setOnClickListener {
            navigator.navigateToPrivacy()
        }
    }

    /**
     * Replaces the welcome title and description. requireView throws unless the view exists, so a
     * caller such as the skip button must reach a page whose view is already created.
     */
    fun showWelcomeText() {
        requireView().findViewById<TextView>(R.id.welcomeTitleText).text = getString(R.string.page_four_welcome_title)
        requireView().findViewById<TextView>(R.id.welcomeDescriptionText).text = getString(R.string.page_four_welcome_description)
    }
}
