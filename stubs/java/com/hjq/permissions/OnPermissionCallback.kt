package com.hjq.permissions

/** Replacement for XXPermissions, which no registry here serves: the request's result. */
interface OnPermissionCallback {
    fun onGranted(permissions: MutableList<String>, all: Boolean)
    fun onDenied(permissions: MutableList<String>, never: Boolean)
}
