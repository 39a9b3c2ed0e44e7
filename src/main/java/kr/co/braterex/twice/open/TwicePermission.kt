package kr.co.braterex.twice.open

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

object TwicePermission {
    private var requestCount = 0

    /** 라이브 서비스가 알림을 띄우므로 API 33+ 에서는 POST_NOTIFICATIONS 를 확인(요청)한 뒤 action 을 부른다. */
    fun check(activity: ComponentActivity, action: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            action(true)
            return
        }
        // onCreate 이후에도 부를 수 있게 registerForActivityResult 대신 registry 에 키로 등록한다
        var launcher: ActivityResultLauncher<String>? = null
        launcher = activity.activityResultRegistry.register(
            "twice_permission_${requestCount++}", ActivityResultContracts.RequestPermission()
        ) { granted ->
            launcher?.unregister()
            action(granted)
        }
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
