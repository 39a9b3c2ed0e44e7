package kr.co.braterex.twice.ui.vod.player

import android.view.ScaleGestureDetector
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class VodPlayerFragmentViewModel : ViewModel() {
    val scaleFactorData = MutableLiveData(1f)

    // Pinch zoom of the player view, kept between half and three times its size.
    val scaleGestureListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scaleFactorData.value = ((scaleFactorData.value ?: 1f) * detector.scaleFactor).coerceIn(0.5f, 3f)
            return true
        }
    }
}
