package com.hjq.permissions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat

/**
 * Replacement for XXPermissions, which no registry here serves: checks permissions, asks the
 * system for them through the activity's result registry (all-files access on its own settings
 * page), and opens the app's settings page.
 */
class XXPermissions private constructor(private val context: Context) {
    private var permissions = arrayOf<String>()

    fun permission(permissions: Array<String>) = apply { this.permissions = permissions }

    /** Reports onGranted with what was granted, then onDenied with the rest (never: no rationale left). */
    fun request(callback: OnPermissionCallback) {
        val activity = context as ComponentActivity
        val report = { result: Map<String, Boolean> ->
            val granted = permissions.filter { result[it] == true || isGranted(activity, arrayOf(it)) }
            val denied = permissions.filter { it !in granted }
            if (granted.isNotEmpty()) callback.onGranted(granted.toMutableList(), denied.isEmpty())
            if (denied.isNotEmpty()) {
                val never = denied.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
                callback.onDenied(denied.toMutableList(), never)
            }
        }
        // all-files access is granted on its own settings page, not by a runtime request
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Manifest.permission.MANAGE_EXTERNAL_STORAGE in permissions) {
            // With all-files access in the list, only its settings page opens and the other
            // permissions are rechecked, not requested, whereas XXPermissions requests them too.
            val page = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.fromParts("package", activity.packageName, null))
            register(activity, ActivityResultContracts.StartActivityForResult()) { report(emptyMap()) }.launch(page)
        } else {
            register(activity, ActivityResultContracts.RequestMultiplePermissions(), report).launch(permissions)
        }
    }

    private fun <I, O> register(activity: ComponentActivity, contract: ActivityResultContract<I, O>, done: (O) -> Unit): ActivityResultLauncher<I> {
        var launcher: ActivityResultLauncher<I>? = null
        launcher = activity.activityResultRegistry.register("XXPermissions#${requestCount++}", contract) {
            launcher?.unregister()
            done(it)
        }
        return launcher
    }

    companion object {
        private var requestCount = 0

        fun with(context: Context) = XXPermissions(context)

        fun isGranted(context: Context, permissions: Array<String>) = permissions.all {
            if (it == Manifest.permission.MANAGE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Environment.isExternalStorageManager()
            } else {
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            }
        }

        /**
         * Ignores the list and always opens the app details page, whereas XXPermissions picks a
         * page that fits the permissions, such as the all-files access page.
         */
        fun startPermissionActivity(context: Context, permissions: List<String>) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
