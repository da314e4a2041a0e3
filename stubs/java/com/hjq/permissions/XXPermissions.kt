package com.hjq.permissions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat

/**
 * Replacement for XXPermissions, which no registry here serves: checks permissions, asks the
 * system for them through the activity's result registry, and opens the app's settings page.
 */
class XXPermissions private constructor(private val context: Context) {
    private var permissions = arrayOf<String>()

    fun permission(permissions: Array<String>) = apply { this.permissions = permissions }

    /** Reports onGranted with what was granted, then onDenied with the rest (never: no rationale left). */
    fun request(callback: OnPermissionCallback) {
        val activity = context as ComponentActivity
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "XXPermissions#${requestCount++}", ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            val granted = permissions.filter { result[it] == true || isGranted(activity, arrayOf(it)) }
            val denied = permissions.filter { it !in granted }
            if (granted.isNotEmpty()) callback.onGranted(granted.toMutableList(), denied.isEmpty())
            if (denied.isNotEmpty()) {
                val never = denied.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
                callback.onDenied(denied.toMutableList(), never)
            }
        }
        launcher.launch(permissions)
    }

    companion object {
        private var requestCount = 0

        fun with(context: Context) = XXPermissions(context)

        fun isGranted(context: Context, permissions: Array<String>) = permissions.all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

        fun startPermissionActivity(context: Context, permissions: List<String>) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
