package kr.co.braterex.twice.util

import android.content.Intent
import android.view.View

/** Twice 화면 실행: 호출한 쪽의 launcher / onActivityResult 로 결과가 돌아가도록 새 task 는 만들지 않는다. */
const val newTwiceFlagTask: Int = Intent.FLAG_ACTIVITY_SINGLE_TOP

/** Service 에서 화면을 다시 앞으로 가져올 때 (Service context 라 NEW_TASK 필요). */
const val twiceFlagTask: Int =
    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP

fun currentTimestamp(): Long = System.currentTimeMillis()

fun View.setScale(scale: Float) {
    scaleX = scale
    scaleY = scale
}
