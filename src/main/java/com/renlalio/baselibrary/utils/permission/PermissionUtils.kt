/*
 * Runs an action once a set of runtime permissions is held, using XXPermissions. If every
 * permission is already granted, the action runs at once. Otherwise a PermissionDialog explains
 * why, and only its confirm button starts the system request. The action runs only when every
 * permission is granted. A permanent denial opens the permission settings page and shows a toast.
 * The two overloads differ only in whether cancelling the dialog runs a callback from the caller.
 */
package com.renlalio.baselibrary.utils.permission

import android.content.Context
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.renlalio.baselibrary.utils.ToastUtils

/**
 * 权限鉴权
 */
object PermissionUtils {
    /**
     * 询问授权
     * @param context 上下文
     * @param msg 询问文字
     * @param permission 权限
     * @param method 授权后操作
     */
    fun askPermission(
        context: Context,
        msg: String,
        permission: Array<String>,
        method: () -> Unit,
    ) {
        // isGranted needs every entry in the array, so if only some are granted the dialog still
        // appears.
        if (XXPermissions.isGranted(context, permission)) {
            method.invoke()
        } else {
            PermissionDialog(context = context, toDo = {
                XXPermissions.with(context)
                    .permission(permission)
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                            // A partial grant (all false) does nothing, so method never runs with
                            // only some of the permissions.
                            if (all){ method.invoke()}
                        }
                        override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                            // A denial that can still be asked again is ignored, and no callback
                            // runs.
                            if (never){
                                XXPermissions.startPermissionActivity(context, permissions)
                                ToastUtils.getInstance(context).showShortToast("请手动开启权限")
                            }
                        }
                    })
            }).setMsg(msg).show()
        }
    }

    /**
     * 询问授权
     * @param context 上下文
     * @param msg 询问文字
     * @param permission 权限
     * @param method 授权后操作
     * @param deniedMethod 弹窗中取消时的操作
     */
    fun askPermission(
        context: Context,
        msg: String,
        permission: Array<String>,
        method: () -> Unit,
        deniedMethod: () -> Unit,
    ) {
        if (XXPermissions.isGranted(context, permission)) {
            method.invoke()
        } else {
            PermissionDialog(context = context, toDo = {
                XXPermissions.with(context)
                    .permission(permission)
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                            if (all){ method.invoke()}
                        }
                        // deniedMethod is not called here; it runs only when the dialog's cancel
                        // button is pressed, not when the system prompt is denied.
                        override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                            if (never){
                                XXPermissions.startPermissionActivity(context, permissions)
                                ToastUtils.getInstance(context).showShortToast("请手动开启权限")
                            }
                        }
                    })
            }, cancel = {
                deniedMethod.invoke()
            }).setMsg(msg).show()
        }
    }
}
