/*
 * Hosts the app's navigation drawer and toolbar, and runs three request-and-result flows: Google
 * sign-in for Drive, camera capture, and image cropping. onCreate loads the map configuration,
 * sets up billing, attaches itself to AppManager, then calls initViews and startupChecks in that
 * order. syncToDrive starts sign-in under request code 2 when AppManager has no Drive client. The
 * sign-in result builds the client in initDriveService and calls syncToDrive again. takePicture
 * stores photoUri and pendingPicturePath, and the request 4 and 203 results read them back. The
 * camera result fixes the picture's rotation and hands it to the cropper, and the crop result
 * rewrites the file and posts an ImageCapturedEvent. The exit menu item releases the resources
 * that AppManager holds.
 */
package com.ralmerel.fieldmate

import core.AppHelper
import app.map.billing.BillingManager
import app.listener.LoggingListener
import app.dispatch.ProductMapper
import app.compat.FontCompatBase
import app.geo.ErrorLogger
import app.map.BillingInitializer
import app.map.DriveFolderSelected
import app.map.DriveTaskCallable
import app.map.DriveUploader
import app.map.FileUtils
import app.map.ImageCapturedEvent
import app.map.dialog.HomeLiveDataObserver
import app.ui.AppManager
import app.ui.DriveFolderListener
import app.ui.DriveFolderSearchListener
import app.ui.ScreenOrientationListener
import app.ui.ToolbarNavListener
import app.ui.UpdateCheckListener
import app.ui.ViewClickListener

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.ExifInterface
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.HandlerThread
import android.os.Parcelable
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI

import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageActivity
import com.canhub.cropper.CropImageOptions
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes

import org.greenrobot.eventbus.EventBus
import org.osmdroid.config.Configuration

import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.Locale
import java.util.Objects

/**
 * photoUri and pendingPicturePath must live from the launch of the camera to the crop result,
 * because each result branch reads what the step before it stored.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Both fields are set in initViews. onSupportNavigateUp unwraps them with !!, so it throws if
     * initViews did not complete.
     */
    var navController: NavController? = null
    var appBarConfig: AppBarConfiguration? = null
    var orientationListener: ScreenOrientationListener? = null
    /**
     * Registered on the nav controller in initViews and removed in onDestroy with !!. That call
     * assumes the listener is set whenever navController is set.
     */
    var navListener: ToolbarNavListener? = null
    /**
     * Built with argument 0 in onCreate. Its billing member is cast to BillingManager to observe
     * purchases and to refresh them, here and in onResume.
     */
    @JvmField
    var billingHelper: BillingInitializer? = null
    /**
     * Built with argument 1. onDestroy casts its billing member to FragmentManager and its
     * listener member to FragmentLifecycleCallbacks in order to unregister them.
     */
    var fragmentCallbacks: BillingInitializer? = null
    @JvmField
    var appUpdateManager: AppUpdateManager? = null
    /**
     * FileProvider content Uri of the picture file. It is the camera's output target and the
     * cropper's source, and it is replaced after the picture is rotated.
     */
    var photoUri: Uri? = null
    /**
     * Filesystem path of the same picture. The EXIF orientation is read from it, and the rotated
     * and cropped images are written back to it. It stays empty until takePicture runs.
     */
    var pendingPicturePath: String = ""

    companion object {
        /**
         * Default sign-in plus email and the Drive file scope. The credential in initDriveService
         * asks for the same DRIVE_FILE scope.
         */
        @JvmField
        val signInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope(DriveScopes.DRIVE_FILE))
                .requestEmail()
                .build()

        /**
         * Stores the folder as "id:name" under google_drive_folder. For example, ("abc", "Survey")
         * is stored as "abc:Survey", and ("", "Survey") as ":Survey". The edit is applied
         * asynchronously because commit is false.
         */
        @JvmStatic
        fun saveDriveFolder(folderId: String, folderName: String, sync: Boolean) {
            val preferences = AppManager.instance.prefs
            preferences.edit(commit = false) {
                putString("google_drive_folder", "%s:%s".format(Locale.US, folderId, folderName))
            }
            // Subscribers hear about the folder only when sync is true. A placeholder with an
            // empty id, or a cleared entry, is stored without any event.
            if (sync) {
                EventBus.getDefault().post(
                    DriveFolderSelected(folderId, folderName)
                )
            }
        }
    }

    /**
     * Returns the result of NavigationUI.navigateUp, and falls back to the superclass only when
     * that returns false.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = navController!!
        val appBarConfig = appBarConfig!!
        // Opens the drawer on a top-level destination, else navigates up.
        val navigatedUp = NavigationUI.navigateUp(navController, appBarConfig)
        return navigatedUp || super.onSupportNavigateUp()
    }

    /**
     * An empty folder name does nothing. Without a Drive client, the method saves the name and
     * starts sign-in. With a client, it runs DriveTaskCallable on the client's executor through
     * Tasks.call and attaches listeners. Success goes to DriveFolderSearchListener with the folder
     * name, the client and the sync flag.
     */
    fun syncToDrive(folder: String, sync: Boolean) {
        if (folder.isNotEmpty()) {
            val client = AppManager.instance.driveClient
            if (client == null) {
                // The name is saved with an empty id because the sign-in result arrives without
                // it. The request-2 branch reads it back from AppHelper.fromSavedFolder().second
                // and calls this method again with sync set to true.
                saveDriveFolder("", folder, false)
                GoogleSignIn.getClient(this, signInOptions).let {
                    startActivityForResult(it.signInIntent, 2)
                }
                return
            }
            // The callable runs on client.executor. Listeners added without an executor are called
            // on the main thread.
            Tasks.call(client.executor, DriveTaskCallable(client, 0)).let {
                it.addOnSuccessListener(
                    DriveFolderSearchListener(this, folder, client, sync)
                )
                // Cancellation and failure both reach DriveFolderListener. The two registrations
                // differ only in their last argument.
                it.addOnCanceledListener(DriveFolderListener(this, sync, 1))
                it.addOnFailureListener(DriveFolderListener(this, sync, 2))
            }
        }
    }

    /**
     * Sends an explicit intent to CropImageActivity, with photoUri as the source and default
     * CropImageOptions, under request code 203. Returns false only on ActivityNotFoundException,
     * after showing a toast. Any other exception propagates to the caller. The camera branch posts
     * the uncropped picture itself when this returns false.
     */
    fun startCropActivity(): Boolean {
        var success = false
        try {
            val source = this.photoUri
            val options = CropImageOptions()
            val cropIntent = Intent()
            cropIntent.setClass(this, CropImageActivity::class.java)
            val bundle = Bundle()
            // The source is whatever photoUri currently holds, which may be null if takePicture
            // never ran.
            bundle.putParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE, source)
            bundle.putParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS, options)
            cropIntent.putExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE, bundle)
            this.startActivityForResult(cropIntent, 203)
            success = true
        }
        catch (_: ActivityNotFoundException) {
            Toast.makeText(this, FontCompatBase.translateString("Error: Failed to start crop activity"), Toast.LENGTH_SHORT).show()
        }
        return success
    }

    /**
     * The order matters. The content view must exist before any findViewById call, and
     * appBarConfig must be built before setupActionBarWithNavController unwraps it. navController
     * is assigned before listeners are added to it.
     */
    fun initViews() {
        this.setContentView(R.layout.activity_main)
        // Keeps the screen on for as long as this window is visible.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navView = findViewById<NavigationView>(R.id.nav_view)
        val navViewParams = navView.layoutParams

        // Makes the drawer as wide as the value returned by FileUtils.getScreenWidth().
        navViewParams.width = FileUtils.getScreenWidth()
        navView.layoutParams = navViewParams

        // inflate with a root attaches the header to navView and returns navView, so the close
        // button is looked up inside the drawer.
        LayoutInflater.from(navView.context).inflate(R.layout.navigation_header, navView)
            .findViewById<ImageButton>(R.id.nav_drawer_close).apply {
            this.setBackgroundColor(ContextCompat.getColor(this@MainActivity, android.R.color.transparent))
            this.setOnClickListener(ViewClickListener(drawerLayout, 0))
        }

        // On these six destinations the toolbar shows the drawer icon instead of an up arrow.
        // setOpenableLayout lets navigateUp open drawerLayout.
        appBarConfig = AppBarConfiguration.Builder(hashSetOf(
            R.id.field_markers,
            R.id.field_image_import,
            R.id.settings,
            R.id.app_billing,
            R.id.check_for_app_update,
            R.id.about)).setOpenableLayout(drawerLayout).build()

        // Navigation
        val hostController = (this.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // The cast assumes nav_host_fragment is a NavHostFragment. A ClassCastException would
        // reach the catch block in onCreate and skip the rest of startup.
        this.navController = hostController
        NavigationUI.setupActionBarWithNavController(this, hostController, appBarConfig!!)

        val navController = this.navController!!
        NavigationUI.setupWithNavController(navView, navController)

        // Hide the bottom sheet on short screens
        val bottomSheet = navView.findViewById<View>(R.id.bottom_sheet)
        val sheetTitle = bottomSheet.findViewById<TextView>(R.id.nav_sheet_title)

        sheetTitle.text = FontCompatBase.translateString(this.getString(R.string.app_tag_line))
        // The threshold is compared with the value from FileUtils.getScreenHeight(). A height of
        // 1280 hides the sheet, while 1920 leaves it visible.
        if (FileUtils.getScreenHeight() < 1450) {
            bottomSheet.visibility = View.GONE
        }
        // Receives the toolbar and is told of every destination change.
        this.navListener = ToolbarNavListener(this, toolbar)
        navController.addOnDestinationChangedListener(this.navListener!!)

        // Nav menu titles
        navView.menu.let {
            val fieldMarkers = it.findItem(R.id.field_markers)
            val fieldImages = it.findItem(R.id.field_image_import)
            val appSettings = it.findItem(R.id.settings)
            val appBilling = it.findItem(R.id.app_billing)
            val updateCheck = it.findItem(R.id.check_for_app_update)
            val about = it.findItem(R.id.about)

            // Each menu title comes from a string resource run through
            // FontCompatBase.translateString before it is shown.
            fieldMarkers.title = FontCompatBase.translateString(this.resources.getString(R.string.field_markers_menu_title))
            fieldImages.title = FontCompatBase.translateString(this.resources.getString(R.string.field_image_import_menu_title))
            appSettings.title = FontCompatBase.translateString(this.resources.getString(R.string.app_settings_menu_title))
            appBilling.title = FontCompatBase.translateString(this.resources.getString(R.string.app_billing_menu_title))
            updateCheck.title = FontCompatBase.translateString(this.resources.getString(R.string.check_for_app_update_menu_title))
            about.title = FontCompatBase.translateString(this.resources.getString(R.string.about_menu_title))
        }

        // Gets the drawer's layout params, the drawer and the bottom sheet. It is enabled at once
        // and disabled again in onDestroy.
        this.orientationListener = ScreenOrientationListener(this, this,
            navViewParams, navView, bottomSheet).apply {
            this.enable()
        }
    }

    /**
     * The screenshot cleanup is skipped unless auto_remove_screenshots is true, which defaults to
     * false. The Drive client and the update check are handled after it either way.
     */
    fun startupChecks() {
        // Remove screenshots older than a week if enabled
        val app = AppManager.instance
        if (app.prefs.getBoolean("auto_remove_screenshots", false)) {
            // Scans the directory that app.storage.getPath(1) returns. If that is not a directory,
            // nothing is deleted.
            val tmpDir = File(app.storage.getPath(1))
            if (tmpDir.isDirectory) {
                // listFiles returns null on an I/O error, and the loop is then skipped.
                val tmpFiles = tmpDir.listFiles()
                if (tmpFiles != null) {
                    // 7*24*60*60*1000 is 604,800,000 ms, which fits in an Int and is widened when
                    // subtracted from the Long time. A file last modified 8 days ago is older than
                    // this cutoff and is deleted, while one from 6 days ago is kept.
                    val olderThan = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000
                    for (file in tmpFiles) {
                        val fileType = FileUtils.getFileExtension(file)
                        // Only files for which FileUtils.getFileExtension returns exactly ".jpg"
                        // are candidates.
                        if (fileType == ".jpg") {
                            if (olderThan > file.lastModified()) {
                                try {
                                    // A failed delete becomes an exception that is caught and
                                    // printed right here, so one stuck file does not stop the
                                    // loop.
                                    if (!file.delete()) {
                                        throw Exception("Failed to delete file: ${file.name}")
                                    }
                                }
                                catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }
                        }
                    }
                }
            }
        }
        // Check if we are already signed in to Google and if so initialize our Google Drive client
        GoogleSignIn.getLastSignedInAccount(this)?.let {
            // The client is built without a prompt. When no account is signed in, AppManager's
            // driveClient is left alone, and syncToDrive will start sign-in.
            this.initDriveService(it)
        }
        // Check Google Play
        this.appUpdateManager = AppUpdateManagerFactory.create(this)
        // The catch only covers exceptions thrown while the listeners are set up. A failed update
        // query is reported through LoggingListener instead.
        try {
            this.appUpdateManager!!.appUpdateInfo.let {
                it.addOnSuccessListener(UpdateCheckListener(this, 1))
                it.addOnFailureListener(LoggingListener(2))
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The credential holds only the DRIVE_FILE scope, for the given account. The root URL comes
     * from the system property fieldmate.drive.root if it is set, and otherwise from Drive's
     * default. Storing the result in AppManager makes syncToDrive see a client and skip sign-in.
     */
    fun initDriveService(account: GoogleSignInAccount) {
        // Create a Google Drive service using the account result
        val credential = GoogleAccountCredential.usingOAuth2(
            this, Collections.singleton(DriveScopes.DRIVE_FILE)
        ).apply {
            this.selectedAccount = account.account
        }
        // Build a Drive client
        val application = this.applicationContext
        val driveService = Drive.Builder(
            AndroidHttp.newCompatibleTransport(),
            GsonFactory(),
            credential
        ).setRootUrl(System.getProperty("fieldmate.drive.root", Drive.DEFAULT_ROOT_URL)
        ).setApplicationName(
            application.resources.let {
                // The string is found by name at runtime. If getIdentifier returns 0, getString
                // throws Resources.NotFoundException, and no client is stored.
                val name = "app_name"
                it.getString(
                    it.getIdentifier(name, "string", application.packageName))
            }).build()
        // Store the client in the app
        AppManager.instance.driveClient = DriveUploader(driveService)
    }

    /**
     * The picture file must not exist yet. When createNewFile returns false, an exception is
     * thrown to the caller before the camera starts. A SecurityException only shows a toast. In
     * that case photoUri and pendingPicturePath may already hold the new values.
     */
    @Throws(Exception::class)
    fun takePicture(path: String) {
        try {
            val file = File(path)
            if (!file.createNewFile()) {
                throw Exception("Failed to create file for picture")
            }
            // The authority is the package name plus ".provider", and it must match the provider
            // that the crop branch uses as well.
            this.photoUri = FileProvider.getUriForFile(
                this, this.applicationContext.packageName + ".provider", file)
            this.pendingPicturePath = path
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).let { intent ->
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri)
                // The result comes back in onActivityResult under request code 4.
                this.startActivityForResult(intent, 4)
            }
        }
        catch (ex: SecurityException) {
            Toast.makeText(
                this,
                FontCompatBase.translateString("Error: Check camera permissions"),
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Request codes: 2 is Google sign-in, 3 is an update flow, 4 is the camera, and 203 is the
     * cropper. Each branch catches its own exceptions and prints them, so a failed result never
     * crashes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2 -> {
                // The task is read from the intent before resultCode is checked. Only an OK result
                // calls getResult on it.
                val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    if (resultCode == RESULT_OK) {
                        // getResult throws ApiException when sign-in failed, and the catch below
                        // logs its status code.
                        val signInResult = account.getResult(ApiException::class.java)
                        signInResult?.let { googleAccount ->
                            val storedDriveFolder = AppHelper.fromSavedFolder()
                            initDriveService(googleAccount)
                            syncToDrive(storedDriveFolder.second as String, true)
                            Log.d("FieldMate", "Successfully signed in Google")
                            // Returning here skips the clean-up below, so the saved folder
                            // survives only a successful sign-in.
                            return
                        } ?: run {
                            throw Exception("Failed to sign in Google")
                        }
                    }
                    else {
                        throw Exception("Google sign in result failed")
                    }
                }
                catch (ex: ApiException) {
                    val code = ex.statusCode
                    Log.e("FieldMate", "Google sign in failed with code: $code")
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // Clear selected drive folder if folder is empty
                val selectedFolder = AppHelper.fromSavedFolder().first as String
                if (selectedFolder.isEmpty()) {
                    Toast.makeText(
                        this,
                        FontCompatBase.translateString("Failed to sign-in to Google Drive"),
                        Toast.LENGTH_LONG).show()
                    saveDriveFolder("", "", false)
                }
            }
            3 -> {
                // Only a result other than OK is logged. Nothing else is done for this code.
                if (resultCode != RESULT_OK) {
                    Log.e("FieldMate", "Google update result failed")
                }
            }
            4 -> {
                try {
                    if (resultCode == RESULT_OK) {
                        // Decodes the whole picture into memory from photoUri, which takePicture
                        // set.
                        val bitmap: Bitmap? = MediaStore.Images.Media.getBitmap(
                            this.contentResolver, this.photoUri)
                        var rotationRequired = false
                        var degrees = 0f
                        bitmap?.let {
                            var picture = it
                            // Only the three plain rotations set degrees. Undefined, normal and
                            // mirrored values leave rotationRequired false and the file as the
                            // camera wrote it.
                            when (ExifInterface(this.pendingPicturePath).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> {
                                    degrees = 90f
                                    rotationRequired = true
                                }
                                ExifInterface.ORIENTATION_ROTATE_180 -> {
                                    degrees = 180f
                                    rotationRequired = true
                                }
                                ExifInterface.ORIENTATION_ROTATE_270 -> {
                                    degrees = 270f
                                    rotationRequired = true
                                }
                            }
                            if (rotationRequired) {
                                // The file is deleted and rewritten as a quality-100 JPEG from the
                                // rotated bitmap. Bitmap.compress writes no EXIF data, so the
                                // pixels alone now carry the orientation.
                                picture = FileUtils.rotateBitmap(picture, degrees)
                                if (!File(this.pendingPicturePath).delete()) {
                                    Log.e("FieldMate", "Failed to delete picture")
                                }
                                FileOutputStream(this.pendingPicturePath).use { fileStream ->
                                    picture.compress(Bitmap.CompressFormat.JPEG, 100, fileStream)
                                }
                                // A fresh Uri for the rewritten file becomes the cropper's source.
                                this.photoUri = FileProvider.getUriForFile(
                                    this, this.applicationContext.packageName + ".provider",
                                    File(this.pendingPicturePath))
                            }
                            // Start crop activity
                            if (!this.startCropActivity()) {
                                // The fallback posts the in-memory bitmap, rotated or not, when
                                // the cropper cannot be started.
                                EventBus.getDefault().post(
                                    ImageCapturedEvent(this.pendingPicturePath, picture)
                                )
                            }
                        } ?: run {
                            // A null bitmap is reported through the catch below, and no event is
                            // posted.
                            throw Exception("Null bitmap")
                        }
                    }
                    else {
                        throw Exception("Take picture result failed")
                    }
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            203 -> {
                try {
                    if (resultCode == RESULT_OK) {
                        // The safe cast yields null when the extra is missing or of another type,
                        // which leads to "Crop activity failed".
                        val result = data?.getParcelableExtra<Parcelable>(CropImage.CROP_IMAGE_EXTRA_RESULT)
                                as? CropImage.ActivityResult
                        result?.let {
                            val imgUri = it.uriContent
                            // A result without uriContent leads to "Crop uri failed".
                            imgUri?.let { uri ->
                                val scaleImg = MediaStore.Images.Media.getBitmap(
                                    this.contentResolver, imgUri
                                )
                                // Delete taken picture
                                if (File(this.pendingPicturePath).delete()) {
                                    // The cropped image is written only after the old picture at
                                    // pendingPicturePath was deleted. If that delete fails,
                                    // nothing is written and no event is posted.
                                    FileOutputStream(this.pendingPicturePath).use { fileStream ->
                                        scaleImg.compress(Bitmap.CompressFormat.JPEG, 100, fileStream)
                                    }
                                    // From Android 10 on the cropper answers a content uri of its
                                    // own file provider, which removes the file it names.
                                    if (uri.scheme == ContentResolver.SCHEME_CONTENT &&
                                        this.contentResolver.delete(uri, null, null) == 0) {
                                        // The delete returns the number of rows removed, and zero
                                        // counts as failure.
                                        throw Exception("Failed to delete tmp image")
                                    }
                                    // uri.path is also tried as a filesystem path. The delete
                                    // happens only when a file exists there.
                                    File(uri.path).let { file ->
                                        if (file.exists()) {
                                            file
                                        }
                                        else null
                                    }?.let { delFile ->
                                        if (!delFile.delete()) {
                                            throw Exception("Failed to delete tmp image")
                                        }
                                    }
                                    // Posted only after the picture was rewritten and the
                                    // cropper's temporary image was removed.
                                    EventBus.getDefault().post(
                                        ImageCapturedEvent(this.pendingPicturePath, scaleImg)
                                    )
                                } else {
                                    throw Exception("Failed to delete modified image")
                                }
                            } ?: run {
                                throw Exception("Crop uri failed")
                            }
                        } ?: run {
                            throw Exception("Crop activity failed")
                        }

                    }
                    else {
                        throw Exception("Crop picture result failed")
                    }
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * The osmdroid configuration is loaded from the default preferences before initViews inflates
     * the layout. Billing set-up, attachActivity, initViews and startupChecks share one try block.
     * An exception in any of them skips the rest, and is only printed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this.applicationContext
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context))
        // Debug
        val file = File(Configuration.getInstance().osmdroidTileCache.absolutePath + File.separator + "cache.db")
        // Logs -1 when the tile cache database file does not exist.
        val fileSize = if (file.exists()) file.length() else -1L
        Log.d("FieldMate", "Preferences size: $fileSize")
        // Start instantiating services
        try {
            this.fragmentCallbacks = BillingInitializer(this, 1)
            val restartBilling = BillingInitializer(this, 0).apply {
                this@MainActivity.billingHelper = this
            }
            // Observe the monthly subscription product
            val activeSubProduct = (this.billingHelper!!.billing as BillingManager).purchases["monthly_with_trial"] as LiveData<Any>
            Transformations.map(activeSubProduct, ProductMapper(1))
                .observe(this, HomeLiveDataObserver(this.billingHelper!!, 4))
            (this.billingHelper!!.billing as BillingManager).refresh()
            AppManager.instance.attachActivity(this)
            this.initViews()
            this.startupChecks()
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Unwraps menu with !!, sets the exit item's translated title, and returns true so the menu is
     * shown.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.main_menu, menu)
        menu!!.findItem(R.id.exit_app).let {
            it.title = FontCompatBase.translateString(this.resources.getString(R.string.exit_app_menu_title))
        }
        return true
    }

    /**
     * Undoes the registrations made in initViews and onCreate. Each step is skipped when its
     * object was never created.
     */
    override fun onDestroy() {
        this.navController?.let {
            it.removeOnDestinationChangedListener(this.navListener!!)
        }
        this.orientationListener?.disable()
        // The casts are unchecked. They assume the object built with argument 1 holds a
        // FragmentManager and its lifecycle callbacks.
        this.fragmentCallbacks?.let {
            (it.billing as FragmentManager).unregisterFragmentLifecycleCallbacks(
                it.listener as FragmentManager.FragmentLifecycleCallbacks)
        }
        super.onDestroy()
    }

    /**
     * Only the exit item is handled here: finishAffinity closes this activity and the ones below
     * it in the task. AppManager's resources are then released, and AppService is stopped. Any
     * other item falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.exit_app -> {
                this.finishAffinity()
                AppManager.instance.let {
                    // Cleanup on exit
                    it.disposables.dispose()
                    EventBus.getDefault().unregister(it)
                    (it.audioPlayer.mediaPlayer as MediaPlayer).release()
                    (it.audioRecorder.mediaRecorder as MediaRecorder).release()
                    // Cleanup location on exit
                    it.locationTracker.thread.let { trackThread ->
                        trackThread.running = false
                        trackThread.preferences.unregisterOnSharedPreferenceChangeListener(trackThread)
                        // An active recording is stopped before the thread is woken.
                        if (trackThread.recording) {
                            trackThread.stopRecording()
                        }
                        synchronized(trackThread.sleepLock) {
                            (trackThread.sleepLock as java.lang.Object).notify()
                        }
                    }
                    // Cleanup markers
                    EventBus.getDefault().unregister(it.markerRepository)
                    // Cleanup heading
                    it.headingTracker.let { headListener ->
                        val sensorThread: HandlerThread
                        // Each sensor listener is removed only for a sensor that is non-null. The
                        // sensor and location threads are then quit, and location updates are
                        // removed.
                        headListener.sensorManager.let { sensorManager ->
                            headListener.gravitySensor?.let { gravitySensor ->
                                sensorManager.unregisterListener(headListener, gravitySensor)
                            }
                            headListener.magneticSensor?.let { magneticSensor ->
                                sensorManager.unregisterListener(headListener, magneticSensor)
                            }
                            sensorThread = headListener.sensorThread
                        }
                        sensorThread.quit()
                        headListener.sensorHandler.removeCallbacks(sensorThread)
                        headListener.locationManager.removeUpdates(headListener)
                        headListener.locationThread.quit()
                    }
                    // Clear the external cache directory
                    try {
                        val cacheDir = it.appService.externalCacheDir
                        // externalCacheDir can be null when external storage is unavailable.
                        // requireNonNull then throws, and the catch below skips the clearing.
                        Objects.requireNonNull<File>(cacheDir)
                        ErrorLogger.clearDirectory(cacheDir)
                    }
                    catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    // Stop the app service
                    this.stopService(Intent(this, AppService::class.java))
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Queries for an update on every resume with a new AppUpdateManager, passing 0 to
     * UpdateCheckListener. Purchases are refreshed only when onCreate got far enough to create
     * billingHelper.
     */
    override fun onResume() {
        super.onResume()
        try {
            AppUpdateManagerFactory.create(this).let {
                it.appUpdateInfo.addOnSuccessListener(UpdateCheckListener(this, 0))
            }
            if (this.billingHelper != null) {
                (this.billingHelper!!.billing as BillingManager).refresh()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
