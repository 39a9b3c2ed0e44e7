/*
 * Posted to select the VOD list entry at the given position.
 */
package kr.co.braterex.twice.util.rx.event

data class SelectVodListItem(val position: Int) : TwiceEvent()
