/*
 * Keeps the player's pinch-zoom factor in LiveData, so it survives configuration changes.
 */
package kr.co.braterex.twice.ui.live.player

import android.view.ScaleGestureDetector
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class LivePlayerFragmentViewModel : ViewModel() {
    /** Pinch zoom of the player, 1 = unscaled. */
    val scaleFactorData = MutableLiveData(1f)

    val scaleGestureListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each gesture step scales the last value and clamps it to 0.5..3; for example, 2.5 ×
            // 1.4 = 3.5 is stored as 3.
            scaleFactorData.value =
                ((scaleFactorData.value ?: 1f) * detector.scaleFactor).coerceIn(0.5f, 3f)
            return true
        }
    }
}
