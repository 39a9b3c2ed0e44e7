/*
 * An immutable token snapshot; Token swaps in a whole new instance to update it.
 */
package kr.co.braterex.twice.open.token

data class TokenData(
    val refreshToken: String,
    val accessToken: String,
    val chattingToken: String,
    val wmsAuthToken: String,
    val timestamp: Long,
)
