/*
 * Runs the account screen: it shows the user's name, email and photo and offers links, sharing and
 * sign-out. Name and email come from the TCLOUD_SP preferences through live subscriptions that are
 * renewed on each resume, so a name saved in onActivityResult reaches tvName without a manual
 * refresh. The photo flow goes from the action sheet, through a storage-permission check, to
 * ImageCropActivity under request 30. The returned path is scaled, shown, uploaded through the
 * cloud service and, on success, saved as user.jpg, which loadProfile displays later. Views are
 * found lazily, so none may be touched before setContentView in onCreate.
 */
package com.norterix.tracmo.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.norterix.tracmo.R
import com.norterix.tracmo.TracMoApp
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.callback.ResultCallback
import com.norterix.tracmo.ui.ActionSheetDialog
import com.norterix.tracmo.ui.MessageDialog
import com.norterix.tracmo.ui.UiUtils
import com.norterix.tracmo.util.AppUtils
import com.norterix.tracmo.util.TracMoUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class AccountActivity : LocaleBaseActivity() {

    /**
     * Holds the preference subscriptions made in loadProfile. Once onDestroy has disposed it,
     * anything added later is disposed at once.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }
    /**
     * Each view is looked up on first access and the result is cached, so its first use must come
     * after setContentView in onCreate.
     */
    private val btn1 by lazy { findViewById<Button>(ViewIds.btn1) }
    private val btn2 by lazy { findViewById<Button>(ViewIds.btn2) }
    private val btn3 by lazy { findViewById<Button>(ViewIds.btn3) }
    private val btn4 by lazy { findViewById<Button>(ViewIds.btn4) }
    private val btn5 by lazy { findViewById<Button>(ViewIds.btn5) }
    private val btn6 by lazy { findViewById<Button>(ViewIds.btn6) }
    private val btn7 by lazy { findViewById<Button>(ViewIds.btn7) }
    private val btn8 by lazy { findViewById<Button>(ViewIds.btn8) }
    private val btn9 by lazy { findViewById<Button>(ViewIds.btn9) }
    private val btn_remove by lazy { findViewById<TextView>(ViewIds.btn_remove) }
    private val edit_name by lazy { findViewById<TextView>(ViewIds.edit_name) }
    private val img_profile by lazy { findViewById<ImageView>(ViewIds.img_profile) }
    private val img_profile_bottom by lazy { findViewById<ImageView>(ViewIds.img_profile_bottom) }
    private val rl3 by lazy { findViewById<RelativeLayout>(ViewIds.rl3) }
    private val toolbar by lazy { findViewById<Toolbar>(ViewIds.toolbar) }
    private val tvName by lazy { findViewById<TextView>(ViewIds.tvName) }

    /**
     * Any result other than RESULT_OK is ignored. For the handled codes, data is dereferenced with
     * !!, so an OK result without an intent throws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // This is the result of btn1's editor. The new name goes into TCLOUD_SP, and the name
            // subscription from loadProfile pushes it into tvName.
            1 -> {
                val result = data!!.getStringExtra("extra")
                val prefs = getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE)
                prefs.edit().putString("name", result).apply()
            }
            // Every crop started by startImageCrop comes back under 30, carrying the file path of
            // the cropped image.
            30 -> {
                setProfileImage(data!!.getStringExtra("image-path"), 0)
            }
            31 -> setProfileImage(null,
                data!!.getIntExtra("extra", 0))
            // 12 and 22 lead to crop modes 1 and 2, the same mapping as the permission codes built
            // in showPhotoDialog.
            12 -> startImageCrop(1)
            22 -> startImageCrop(2)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The storage permission asked in showPhotoDialog (12 take a photo, 22 choose one): once
        // granted, cropping starts.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) return
        when (requestCode) {
            12 -> startImageCrop(1)
            22 -> startImageCrop(2)
        }
    }

    /**
     * The activity's base context is replaced by the one localizedContext builds from newBase.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(localizedContext(newBase));
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        setupToolbar()
        // Runs after setContentView, so the lazily found views exist when the listeners are
        // attached.
        setupButtons()
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Reruns on every return to the screen, for example after ImageCropActivity or an editor
        // finishes, renewing the subscriptions and re-reading user.jpg.
        loadProfile()
    }

    @SuppressLint("CheckResult")
    private fun loadProfile() {

        // asObservable emits the stored value right away and again on each later change of that
        // key, using the given default when the key is missing.
        val rxPrefs = RxSharedPreferences.create(getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE))

        val emailSubscription = rxPrefs.getString("email", "email@gmail.com")!!
            .asObservable()
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                edit_name.setText(it)
            }

        val nameSubscription = rxPrefs.getString("name", "name")!!
            .asObservable()
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                tvName.text = it
            }

        // Kept in the activity-wide composite that onDestroy disposes; the previous resume's
        // subscriptions are dropped first.
        compositeDisposable.clear()
        compositeDisposable.addAll(emailSubscription, nameSubscription)

        // Reads the copy saved by setProfileImage after a successful upload. When no copy exists,
        // the ImageView keeps what it already shows.
        val bitmap = TracMoUtils.loadImageFromStorage("user.jpg")
        if (null != bitmap) {
            val profileImage: Bitmap = UiUtils.toCircleBitmap(bitmap)
            // Only the circular copy is shown, so the decoded source is recycled once converted.
            bitmap.recycle()
            img_profile.setImageBitmap(profileImage)
        }
    }

    private fun setupToolbar() {
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupButtons() {

        img_profile_bottom.setOnClickListener { showPhotoDialog() }

        // The editor opened with extra 2 returns the name under request code 1, which
        // onActivityResult handles.
        btn1.setOnClickListener {
            val intent = Intent(this@AccountActivity, EditTextActivity::class.java)
            intent.putExtra("extra", 2)
            startActivityForResult(intent, 1)
        }

        // Started without a result, so nothing here reacts to what the editor does with extra 3.
        btn2.setOnClickListener {
            val intent = Intent(this@AccountActivity, EditTextActivity::class.java)
            intent.putExtra("extra", 3)
            startActivity(intent)
        }
        // On API 25 and lower, btn3 and its row rl3 are hidden. The listener below is still
        // attached, but a gone view cannot be clicked.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            rl3.visibility = View.GONE
            btn3.visibility = View.GONE
        }
        // openListActivity also uses 3 as the request code. onActivityResult has no branch for 3,
        // so that result is dropped.
        btn3.setOnClickListener {
            openListActivity(3, null)
        }

        btn4.setOnClickListener {
            AppUtils.share(this@AccountActivity)
        }

        // btn5, btn6 and btn9 each open a URL from a string resource with ACTION_VIEW, leaving the
        // choice of app to the system.
        btn5.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url)))
            startActivity(intent)
        }

        btn6.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)))
            startActivity(intent)
        }

        btn7.setOnClickListener {
            AppUtils.share(this)
        }

        btn9.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url)))
            startActivity(intent)
        }

        btn8.setOnClickListener {
            val intent = Intent(this@AccountActivity, AboutActivity::class.java)
            startActivity(intent)
        }

        // The OR keeps the paint flags already set and only adds underlining.
        btn_remove.setPaintFlags(btn_remove.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        btn_remove.setOnClickListener { showSignOutDialog() }
    }

    private fun showSignOutDialog() {
        val dialog = MessageDialog(this@AccountActivity)
        dialog.setTitle(R.string.sign_out)
        dialog.setMessage(R.string.sign_out_content)
        // The success flag from signOut is not checked: every callback closes the progress and
        // opens FrontActivity.
        dialog.setPositiveButton(R.string.sign_out, object : MessageDialog.PositiveClickListener {
            override fun onPositiveClick(dialog: MessageDialog) {
                dialog.dismiss()
                val progress = UiUtils.showProgress(null, this@AccountActivity)
                TracMoApp.getInstance().cloudService.signOut(object : ResultCallback {
                    override fun onResult(success: Boolean, message: String?) {
                        UiUtils.dismissProgress(progress, this@AccountActivity)
                        val intent = Intent(applicationContext, FrontActivity::class.java)
                        // To clean up all activities
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    }
                })
            }
        })
        dialog.setNegativeButton(R.string.cancel, DismissDialogListener)
        dialog.show();
    }

    private fun showPhotoDialog() {
        val items = arrayOf(getString(R.string.take_photo), getString(R.string.choose_exit_photo))
        val adapter = ArrayAdapter<String>(this, R.layout.item_list_bs_dialog, R.id.txt_item, items)
        val actionSheet = ActionSheetDialog()
        actionSheet.setItems(adapter, object : ActionSheetDialog.ItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                // Index 0 is take a photo and 1 is choose an existing one, matching items. Any
                // other index only dismisses the sheet.
                if (i == 0 || i == 1) {
                    // The permission is requested when it is not granted or when a rationale is
                    // due. onRequestPermissionsResult then starts the matching crop.
                    if (ContextCompat.checkSelfPermission(this@AccountActivity,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.shouldShowRequestPermissionRationale(this@AccountActivity,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 12 for taking a photo, 22 for choosing an existing one
                        val requestCode = (i + 1) * 10 + 2
                        ActivityCompat.requestPermissions(this@AccountActivity,
                            arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            requestCode)
                        // Returning here skips actionSheet.dismiss(), unlike the branch that starts
                        // cropping.
                        return
                    } else {
                        if (i == 0) startImageCrop(1)
                        else if (i == 1) startImageCrop(2)
                    }
                }
                actionSheet.dismiss()
            }
        })

        actionSheet.show(supportFragmentManager, actionSheet.tag)
    }

    /**
     * The mode travels as the extra while the request code is always 30, so every crop result
     * reaches the image-path branch of onActivityResult.
     */
    private fun startImageCrop(requestCode: Int) {
        val intent = Intent(this@AccountActivity, ImageCropActivity::class.java)
        intent.putExtra("extra", requestCode)
        startActivityForResult(intent, 30)
    }

    /**
     * Scales the cropped file to 210 by 210 and shows it at once as a circle, before the upload
     * answers. Only a successful upload saves user.jpg and stores the returned message under url.
     */
    private fun setProfileImage(filePath: String?, type: Int) {
        var croppedBitmap: Bitmap? = null
        if (null != filePath) {
            val bitmap = BitmapFactory.decodeFile(filePath)
            val size = 210
            croppedBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)
            // createScaledBitmap can return the source itself when no scaling is needed, and
            // recycling it then would destroy the bitmap still in use.
            if (croppedBitmap !== bitmap) bitmap.recycle()
            TracMoApp.getInstance().cloudService.changeUserHeadshot(croppedBitmap,
                object : ResultCallback {
                    override fun onResult(success: Boolean, message: String) {
                        if (!success) return
                        // The saved file is what loadProfile shows on later resumes.
                        TracMoUtils.saveImageToStorage("user.jpg", croppedBitmap)
                        val prefs = getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
                        prefs.edit().putString("url", message).apply();
                    }
                })
        }

        if (null == croppedBitmap) return

        val profileImage: Bitmap = UiUtils.toCircleBitmap(croppedBitmap)
        img_profile.setImageBitmap(profileImage)
    }

    /**
     * The same value serves as both extra and request code, so the result arrives in
     * onActivityResult under that number.
     */
    private fun openListActivity(extra: Int, data: String?) {
        val intent = Intent(this, ListActivity::class.java)
        intent.putExtra("extra", extra)
        intent.putExtra("extra_string", data)
        startActivityForResult(intent, extra)
    }

}
