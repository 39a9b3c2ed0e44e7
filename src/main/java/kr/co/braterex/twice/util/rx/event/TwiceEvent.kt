/*
 * Common base type that the bus's event classes extend.
 */
package kr.co.braterex.twice.util.rx.event

abstract class TwiceEvent
