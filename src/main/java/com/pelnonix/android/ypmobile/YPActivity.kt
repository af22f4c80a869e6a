/*
 * Base activity that other screens extend, supplying shared plumbing. Numbered tasks are wrapped
 * in a SelfTask carrying this activity as its callback, run in the background, on the UI thread or
 * after a delay, and routed by id through runTask. Dialog and toast requests are queued onto the
 * UI thread as MyTask ids 0–2 and shown through the fragment manager reached via a detached
 * "tracker" fragment; if that fragment cannot be found, they return without showing anything.
 * Location permission results either go to a registered listener or start task 1000 (last known
 * location) or task 2000 (manual entry and location search). mLoadingDialog is set by
 * showLoadingDialog and cleared only when a dialog tagged "loading" is dismissed, so only one
 * loading dialog can be queued at a time.
 */
package com.pelnonix.android.ypmobile

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.pelnonix.android.app.BaseActivity
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.GoogleHelper
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.dialog.EnterManualLocationDialog
import com.pelnonix.android.ypmobile.dialog.LoadingDialog
import com.pelnonix.android.ypmobile.dialog.MessageDialog
import com.pelnonix.android.ypmobile.intent.HomeIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.TripAdvisorTrackingTask
import com.pelnonix.android.ypmobile.util.GoogleUtil
import com.pelnonix.android.ypmobile.util.RemoteConfigFetcherUtil
import com.pelnonix.android.ypmobile.util.ToastUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

abstract class YPActivity : BaseActivity(), SelfTask.Callback {
    companion object{
         @JvmField
         var mAppLaunchedThroughDeepLink : Boolean = false

         /**
          * The page a share of a business's coupon opens (the share host, the business's id and
          * the coupon's), "" when either names no id.
          */
         @JvmStatic
         fun ConstructCouponShareUrl(business: org.json.JSONObject?, coupon: org.json.JSONObject?): String {
             // optString gives "" for a missing key, so a null object or an absent id both end up
             // as "". For example, id "123" and coupon_id "9" give the share URL followed by
             // "/mip/123/coupons/9".
             val ypid = business?.optString("id").orEmpty()
             val couponId = coupon?.optString("coupon_id").orEmpty()
             return if (ypid.isEmpty() || couponId.isEmpty()) ""
             else com.pelnonix.android.ypmobile.data.Data.debugSettings().shareUrl().get() + "/mip/" + ypid + "/coupons/" + couponId
         }
    }

    /**
     * Readable from outside but set only here. It is created by the executor getter or by onCreate
     * on a fresh start, and shut down in onDestroy only when the application's activity count is
     * 0.
     */
    var mExecutor: ExecutorService? = null
        private set
    private var mGoogleHelper: GoogleHelper? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mLoadingDialog: LoadingDialog? = null

    /**
     * Defaults to true, is changed through setM_goToHomeActivityBeforeExit, and is read only by
     * onBackPressed.
     */
    private var m_goToHomeActivityBeforeExit = true
    private var remoteConfigFetcherUtil: RemoteConfigFetcherUtil? = null
    private var toastUtil: ToastUtil? = null

    /** True from the onCreate of a re-created screen (saved state given) until its onResume. */
    var isRecreating = false
        private set

    override fun onResume() {
        super.onResume()
        isRecreating = false
    }

    /**
     * Creates the single-thread executor on first read if onCreate has not already done so; later
     * reads return that same instance until onDestroy shuts it down and nulls it.
     */
    val executor: ExecutorService?
        get() {
            if (mExecutor == null) {
                mExecutor = Executors.newSingleThreadExecutor()
            }
            return mExecutor
        }
    /**
     * Created lazily with this activity; runTaskLocationRequest reads the last location through
     * it.
     */
    val googleHelper: GoogleHelper?
        get() {
            if (mGoogleHelper == null) {
                mGoogleHelper = GoogleHelper(this)
            }
            return mGoogleHelper
        }

    override fun onBackPressed() {
        val ypApplication = application as YPApplication
        // A count of 1 means this is the only activity left, so Home is started before finishing
        // and back does not leave the app, unless m_goToHomeActivityBeforeExit is false.
        if(m_goToHomeActivityBeforeExit && ypApplication.activityCount == 1) {
            startActivity(HomeIntent(this))
        }
        super.onBackPressed()
    }

    /**
     * The task id and params come back to runTask when the SelfTask runs; the returned Future is
     * whatever Tasks.execBG hands back.
     */
    protected fun execBG(taskId: Int, vararg taskParams: Any?): Future<*> {
        val t = SelfTask(this, taskId, *taskParams)
        return Tasks.execBG(t)
    }

    protected fun execUI(taskId: Int, vararg taskParams: Any?) {
        val t = SelfTask(this, taskId, *taskParams)
        Tasks.execUI(t)
    }

    /**
     * Same as execUI, but the task is handed to Tasks.execUIDelayed with the given delay.
     */
    protected fun execUIDelayed(delay: Long, taskId: Int, vararg taskParams: Any?) {
        val t = SelfTask(this, taskId, *taskParams)
        Tasks.execUIDelayed(t, delay)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isRecreating = savedInstanceState != null
        remoteConfigFetcherUtil = RemoteConfigFetcherUtil(this)
        toastUtil = ToastUtil(this)

        // dark system bar icons on the light app background
        val windowInsetsController =
            WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        // A screen re-created from saved state skips the executor, analytics and tracker setup
        // below, so mFirebaseAnalytics stays null there; the executor can still be created later
        // through its getter.
        if (savedInstanceState != null) {
            return
        }

        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor()
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // retained, detached "tracker" fragment used to resolve the active fragment manager
        val fragment = Fragment()
        fragment.retainInstance = true
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.add(fragment, "tracker")
        transaction.detach(fragment)
        // commitAllowingStateLoss commits even if the activity's state has already been saved.
        transaction.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        val ypApplication = application as YPApplication
        // The executor is shut down only once the application's activity count reaches 0;
        // shutdownNow interrupts running work and drops queued tasks.
        if (ypApplication.activityCount == 0) {
            if (mExecutor != null) {
                mExecutor!!.shutdownNow()
                mExecutor = null
            }
        }
        ViewUtil.recycleBitmaps(window.decorView)

        LogClickListener.remove(this)
    }

    override fun onRequestPermissionsResult(
        repuestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Cleared for every request code, in both managers, before the result is handled.
        AndroidPermissionManager.isPermissionDialogInForeground = false
        com.pelnonix.android.ypmobile.util.AndroidPermissionManager.isPermissionDialogInForeground = false
        // Request code 4 handles the location permission result; code 7 starts a fresh location
        // permission request.
        when (repuestCode) {
            // location permission request
            4 -> {

                val permissionListener =
                    AndroidPermissionManager.permissionListener
                // The request counts as granted when either of the first two results is granted.
                // For example, [DENIED, GRANTED] counts as granted, while an empty array counts as
                // denied.
                if (
                    ((grantResults.isNotEmpty() && grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) ||
                    (grantResults.size > 1 && grantResults[1] ==
                            PackageManager.PERMISSION_GRANTED))
                ) {
                    if (permissionListener != null) {
                        permissionListener
                            .onAndroidPermissionGranted()
                    } else {
                        // With no listener registered, task 1000 reads the last known location on
                        // a background thread.
                        execBG(1000)
                    }

                } else {
                    if (permissionListener != null) {
                        permissionListener
                            .onAndroidPermissionDenied()
                    } else {
                        // Task 2000 with true leads enterManualLocation to show the manual entry
                        // dialog before the location search.
                        execBG(
                            2000,
                            true
                        )

                        ToastUtil(this).showCustomMessage(getString(R.string.location_permission_denied), 1500)
                    }
                }
            }
            7 -> {
                AndroidPermissionManager.requestLocationPermission(this)
            }
        }
        super.onRequestPermissionsResult(repuestCode, permissions, grantResults)
    }

    /**
     * Dispatches ids arriving from SelfTask; any other id is ignored.
     */
    override fun runTask(taskId: Int, vararg taskParams: Any?) {
        when (taskId) {
            1000 -> runTaskLocationRequest()
            2000 -> enterManualLocation(*taskParams)
            4000 -> runTaskLoadTrackingPixel()
        }
    }
    /**
     * Returns at once while a loading dialog is pending or shown. The three overloads differ only
     * in setting isCancelable or a "message" argument, and all use the tag "loading".
     */
    protected fun showLoadingDialog() {
        if (mLoadingDialog != null) {
            return
        }
        mLoadingDialog = LoadingDialog()
        Tasks.execUI(MyTask(0, mLoadingDialog, "loading"))
    }

    protected fun showLoadingDialog(cancelable: Boolean) {
        if (mLoadingDialog != null) {
            return
        }
        mLoadingDialog = LoadingDialog()
        mLoadingDialog!!.isCancelable = cancelable
        Tasks.execUI(MyTask(0, mLoadingDialog, "loading"))
    }

    protected fun showLoadingDialog(message: String?) {
        if (mLoadingDialog != null) {
            return
        }
        mLoadingDialog = LoadingDialog()
        val args = Bundle()
        args.putString("message", message)
        mLoadingDialog!!.arguments = args
        Tasks.execUI(MyTask(0, mLoadingDialog, "loading"))
    }

    protected fun hideLoadingDialog() {
        // Passes the dialog object itself, so when mLoadingDialog is null the hide step finds no
        // fragment and does nothing.
        Tasks.execUI(MyTask(1, mLoadingDialog))
    }

    /**
     * Every message dialog uses the tag "message", so while one is added, runTaskShowDialog
     * discards any new one.
     */
    protected fun showMessageDialog(message: String?) {
        val dialog = MessageDialog()
        dialog.setMessage(message)
        Tasks.execUI(MyTask(0, dialog, "message"))
    }

    protected fun showMessageDialog(title: String?, message: String?) {
        val dialog = MessageDialog()
        dialog.setTitle(title)
        dialog.setMessage(message)
        Tasks.execUI(MyTask(0, dialog, "message"))
    }

    protected fun showMessageDialog(
        title: String?, message: String?, okButton: String?
    ) {
        val dialog = MessageDialog()
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setOkButton(okButton)
        Tasks.execUI(MyTask(0, dialog, "message"))
    }

    protected fun showToast(message: String?) {
        // The !! throws on a null message here, before anything is queued; an empty message is
        // queued but skipped by MyTask.showToast.
        Tasks.execUI(MyTask(2, message!!))
    }

    protected fun setM_goToHomeActivityBeforeExit(m_goToHomeActivityBeforeExit: Boolean) {
        this.m_goToHomeActivityBeforeExit = m_goToHomeActivityBeforeExit
    }

    private fun enterManualLocation(vararg taskParams: Any?) {


        try {
            // A missing or non-Boolean first parameter throws, and the catch below only prints it.
            val isManualLocationEntrable = taskParams[0] as Boolean
            if (isManualLocationEntrable) {
                val t = DialogTask(this)
                // If a dialog is already in the foreground, the method returns without starting
                // the location search.
                if (t.isDialogInForeground) {
                    return
                }
                t.setDialog(EnterManualLocationDialog::class.java)
                t.execute()
            }
            val intent = SearchIntent(this)
            val searchTask = ActivityResultTask(this)
            intent.setSearchTypeLocation()
            searchTask.setIntent(intent)
            // The result is read directly from execute(); this method is reached through task
            // 2000, which is started with execBG.
            val result = searchTask.execute()
                if (result.code == Activity.RESULT_OK) {
                    val returnedIntent = result.data
                    if (returnedIntent == null) {
                        return
                    }
                    // A RESULT_OK reply without a "location" extra throws at the !!, is caught
                    // below and leaves the session location unchanged.
                    val location: Location =
                        returnedIntent
                            .getParcelableExtra<Location>("location")!!
                    Data.appSession().location = location
                }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private val activeFragmentManager: FragmentManager?
        get() {
            // resolved through the "tracker" fragment; null if it was never added
            val fragment = supportFragmentManager.findFragmentByTag("tracker")
            if (fragment == null) {
                return null
            }
            // Returns the support fragment manager of the activity the tracker fragment belongs
            // to.
            return fragment.requireActivity().supportFragmentManager
        }

    private fun runTaskLocationRequest() {
        // An existing session location is never replaced here; a null last location stores
        // nothing.
        if (Data.appSession().location == null) {
            val location = googleHelper?.getLastLocation()
            if (location != null) {
                val parsedLocation = GoogleUtil.parseGoogleLocation(this, location)
                Data.appSession().location = parsedLocation
            }
        }
    }

    private fun runTaskLoadTrackingPixel() {
        // The pixel URL comes from resources; any failure while creating or running the tracking
        // task is printed and not rethrown.
        val url = resources.getString(R.string.ta_tracking_pixel_url)
        try {
            val getTaskExe = TripAdvisorTrackingTask(url)
            getTaskExe.execute()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * UI task: 0 shows a dialog, 1 hides a dialog, 2 shows a toast.
     */
    private inner class MyTask(
        private val id: Int,
        private vararg val args: Any?
    ) :
        Task<Void?>() {

        /**
         * Exceptions from any branch are printed and swallowed, and an unknown id does nothing;
         * the task always returns null.
         */
        override fun execute(): Void? {

            try {
                when (id) {
                    0 -> {
                        runTaskShowDialog(*args)
                    }
                    1 -> {
                        runTaskHideDialog(*args)
                    }
                    2 -> {
                        showToast(*args)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return null
        }

        private fun runTaskShowDialog(vararg taskParams: Any?) {
            // Expects args[0] to be the fragment and args[1] its tag; a missing tag throws and is
            // caught in execute.
            val dialog = taskParams[0] as Fragment
            val tag = taskParams[1] as String
            val fm = activeFragmentManager ?: return
            val frag = fm.findFragmentByTag(tag)
            // When a fragment with this tag is already added, the new dialog object is simply
            // dropped.
            if (frag != null && frag.isAdded) {
                // No need to show the dialog again.
                return
            }
            val transaction = fm.beginTransaction()
            transaction.add(dialog, tag)
            transaction.commitAllowingStateLoss()
        }

        private fun runTaskHideDialog(vararg taskParams: Any?) {
            var frag: Fragment? = null
            // A String param is looked up by tag, and a Fragment param is used directly; null or
            // any other type leaves frag null, so nothing is dismissed.
            val param = taskParams[0]
            if (param is String) {
                val fm = activeFragmentManager ?: return
                frag = fm.findFragmentByTag(param)
            } else if (param is Fragment) {
                frag = param
            }
            if (frag is DialogFragment) {
                val dlgFrag = frag
                dlgFrag.dismiss()
                // Clearing mLoadingDialog here is what lets the next showLoadingDialog create a
                // new dialog.
                if ("loading" == frag.tag) {
                    mLoadingDialog = null
                }
            }
        }

        private fun showToast(vararg taskParams: Any?) {
            val message = taskParams[0] as String
            // An empty message is skipped; the 1500 is passed through to showCustomMessage
            // unchanged.
            if (!TextUtils.isEmpty(message)) {
                ToastUtil(this@YPActivity).showCustomMessage(message, 1500)
            }
        }
    }
}
