package kr.co.braterex.twice.ui.vod.player

enum class PlayerState { STATE_READY, STATE_BUFFERING, STATE_ENDED }
