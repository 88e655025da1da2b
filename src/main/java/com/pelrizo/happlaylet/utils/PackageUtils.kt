/*
 * Reports whether a package is installed by asking PackageManager for its info; a
 * NameNotFoundException means the package is absent.
 */
package com.pelrizo.happlaylet.utils

import android.content.Context
import android.content.pm.PackageManager

object PackageUtils {
    /**
     * 应用是否已安装。
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (ex: PackageManager.NameNotFoundException) {
            false
        }
    }
}
