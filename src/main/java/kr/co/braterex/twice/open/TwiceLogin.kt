/*
 * Signs a user in through the Account service and writes the resulting tokens into the caller's
 * Token. The password overload logs in first and then calls refresh, so the stored access,
 * chatting and wms tokens come from the refresh response. The ticket overload calls check and
 * stores the tokens from that response directly, passing its subscription to addTo with the
 * activity. Every success and error branch ends by calling result exactly once.
 */
package kr.co.braterex.twice.open

import androidx.activity.ComponentActivity
import kr.co.braterex.twice.net.united.TwiceRetrofitServiceUnited
import kr.co.braterex.twice.open.token.Token
import kr.co.braterex.twice.open.token.TokenData
import kr.co.braterex.twice.util.currentTimestamp
import kr.co.braterex.twice.util.rx.addTo
import kr.co.braterex.twice.util.rx.twiceRxRetrofit
import retrofit2.HttpException

object TwiceLogin {

    fun login(token: Token,
              partnerUniqueId: String,
              id: String, pw: String,
              scheduleId: Long,
              result: (LoginResultUnited) -> Unit) {

        TwiceRetrofitServiceUnited.Account.create()
            .login(partnerUniqueId, id, pw)
            .compose(twiceRxRetrofit())
            .subscribe(
                {
                    // The refresh call sends refreshToken2 from the login response along with
                    // scheduleId. Only the refresh success branch writes token.data, combining
                    // that refreshToken2 with the refreshed tokens.
                    TwiceRetrofitServiceUnited.Account.create().refresh(partnerUniqueId, it.token.refreshToken2, scheduleId)
                        .compose(twiceRxRetrofit())
                        .subscribe(
                            { refreshed ->
                                token.data = TokenData(it.token.refreshToken2, refreshed.accessToken, refreshed.chattingToken, refreshed.wmsAuthToken, currentTimestamp())

                                result(LoginResultUnited.Success(it.partnerId, it.nickname))
                            },
                            { t ->
                                if(t is HttpException) {
                                    // Any HTTP error from refresh replaces all four tokens with
                                    // empty strings but still stamps the current time. A 401 maps
                                    // to NotAvailable and any other status maps to
                                    // NeedAnonymousLogin.
                                    token.data = TokenData("", "", "", "", currentTimestamp())
                                    if (t.code() == 401) {
                                        result(LoginResultUnited.NotAvailable)
                                    }
                                    else {
                                        result(LoginResultUnited.NeedAnonymousLogin)
                                    }
                                }
                                else {
                                    // Non-HTTP errors leave token.data untouched and pass on the
                                    // message, or an empty string if there is none.
                                    result(LoginResultUnited.Fail(t.localizedMessage ?: ""))
                                }
                            }
                        )
                },
                {
                    // This uses the same mapping as a failed refresh, applied when login itself
                    // fails, and refresh is then never called.
                    if(it is HttpException) {
                        token.data = TokenData("", "", "", "", currentTimestamp())

                        when (it.code()) {
                            401 -> {
                                result(LoginResultUnited.NotAvailable)
                            }
                            else -> {
                                result(LoginResultUnited.NeedAnonymousLogin)
                            }
                        }
                    }
                    else {
                        result(LoginResultUnited.Fail(it.localizedMessage ?: ""))
                    }
                })
    }


    fun login(activity: ComponentActivity,
              token: Token,
              partnerUniqueId: String,
              scheduleId: Long,
              ticket: String,
              nickname: String,
              result: (LoginResultUnited) -> Unit) {
        // This path needs no refresh step, because the check response already carries every token
        // that is stored.
        TwiceRetrofitServiceUnited.Account.create()
            .check(partnerUniqueId, scheduleId, ticket, nickname)
            .compose(twiceRxRetrofit())
            .subscribe(
                {
                    token.data = TokenData(it.token.refreshToken2, it.token.accessToken, it.token.chattingToken, it.token.wmsAuthToken, currentTimestamp())

                    result(LoginResultUnited.Success(it.partnerId, it.nickname))
                },
                {
                    // HTTP errors clear the tokens, 401 gives NotAvailable and other statuses give
                    // NeedAnonymousLogin, the same as in the password login.
                    if(it is HttpException) {
                        token.data = TokenData("", "", "", "", currentTimestamp())

                        when (it.code()) {
                            401 -> result(LoginResultUnited.NotAvailable)
                            else -> {
                                result(LoginResultUnited.NeedAnonymousLogin)
                            }
                        }
                    }
                    else {
                        result(LoginResultUnited.Fail(it.localizedMessage ?: ""))
                    }
                }).addTo(activity)
    }
}
