/*
 * A closed set of login outcomes, so a when over it needs no else branch.
 */
package kr.co.braterex.twice.open

sealed class LoginResultUnited {
    data class Success(val partnerId: Long, val nickname: String?) : LoginResultUnited()
    data class Fail(val reason: String) : LoginResultUnited()
    object NotAvailable : LoginResultUnited()
    object NeedAnonymousLogin : LoginResultUnited()
}
