/*
 * Builds a DeviceInfoDto from Build constants and the display density, computing the ABI list,
 * density and Context lazily on first use and reusing them afterwards.
 */
package api

import android.content.Context
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.util.DisplayMetrics
import android.view.WindowManager
import app.registry2.ServiceRegistry
import dto.DeviceInfoDto

internal object DeviceInfoProvider {

    private val densityDpi: Int by lazy {
        val displayMetrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.densityDpi
    }

    private val cpuAbi: String by lazy {
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            // API 21 and later lists every supported ABI, comma-separated, e.g.
            // "arm64-v8a,armeabi-v7a".
            Build.SUPPORTED_ABIS.joinToString(",")
        } else {
            @Suppress("DEPRECATION")
            Build.CPU_ABI
        }
    }

    private val context: Context by lazy {
        // If the registry holds no Context under this key, the cast fails with an exception on
        // first access.
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }

    internal fun createDeviceInfo(): DeviceInfoDto = DeviceInfoDto(
        model = Build.MODEL ?: "UNKNOWN",
        cpu = cpuAbi,
        dpi = densityDpi,
        manufacturer = Build.MANUFACTURER ?: "UNKNOWN"
    )
}
