/*
 * Reads the URI the activity was launched with, parses its path into live-connection parameters
 * and starts a live session through Twice.live. Each failure result delivered to the callback
 * shows a long toast and closes the activity, while every other result is ignored. When a result
 * arrives with request code 248, its result code is mapped to a TwicePlayerState and a matching
 * toast is shown. REQUIRE_LOGIN instead closes the activity without a message.
 */
package kr.co.dorvira

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kr.co.braterex.twice.open.Twice
import kr.co.braterex.twice.open.TwicePlayerState
import kr.co.braterex.twice.open.TwicePlayerStateResponse
import kr.co.braterex.twice.open.result.TwiceLiveResult

class EliveActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main_for_java)

        // The intent may carry no data; uri is then null, and ELiveConnectInfo receives a null
        // path.
        val uri = intent?.data

        Log.i("dorvira 1", "값이 넘어 왔다. " + uri)
        val param = ELiveConnectInfo(uri?.path)
        val partnerUniqueId = param.partnerUniqueId
        val scheduleId = param.scheduleId
        // The same toLong() conversion of scheduleId is repeated in the Twice.live call below.
        Log.i("dorvira 2", "값이 넘어 왔다. "+"p"+ partnerUniqueId +"<s>" + scheduleId.toLong() + "<u>" + param.username)

        // Only the four failure results below are acted on. Each shows a long toast through
        // applicationContext and then calls finish(), so the activity does not stay open behind
        // the message.
        val callback = fun(result: TwiceLiveResult, message: String) {
            when (result) {
                is TwiceLiveResult.UserAuthFail -> {
                    Log.i("dorvira 3userauth", message)
                    Toast.makeText(
                        applicationContext,
                        "사용자 인증 에러입니다.",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
                is TwiceLiveResult.BanedUser -> {
                    Log.i(" dorvira 4", message)
                    Toast.makeText(
                        applicationContext,
                        "강퇴한 회원입니다.",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
                is TwiceLiveResult.LiveNotStarted -> {
                    Toast.makeText(
                        applicationContext,
                        "방송 시작전입니다. 시작 후 입장하세요 ",
                        Toast.LENGTH_LONG
                    ).show()
                    Log.i("dorvira 5", message)
                    finish()
                }

                is TwiceLiveResult.LiveApiFail -> {
                    Toast.makeText(
                        applicationContext,
                        "지금은 사용 하실 수 없습니다.",
                        Toast.LENGTH_LONG
                    ).show()
                    Log.i(" dorvira 6", message)
                    finish()
                }

                else -> {

                }
            }
        }

        // Hands over this activity, the parsed parameters and the callback; results reaching
        // onActivityResult are handled only under request code 248.
        Twice.live(this, partnerUniqueId, scheduleId.toLong(), param.ticket, param.username, callback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code is ignored entirely, because 248 is the only code this activity
        // handles.
        if (requestCode == 248) {
            // getState turns the raw resultCode into a TwicePlayerState, and the when below
            // branches on that state.
            val state = TwicePlayerStateResponse.getState(resultCode)
            when (state) {
                TwicePlayerState.PLAYER_FINISH -> {
                    Toast.makeText(this, "접속 종료 되었습니다.", Toast.LENGTH_LONG).show()
                }
                TwicePlayerState.KICK -> {
                    Toast.makeText(
                        this,
                        "방송에서 강제 퇴장되었습니다.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                TwicePlayerState.DUPLICATE_DEVICE -> {
                    Toast.makeText(
                        this,
                        "다른 단말에서 접속하였습니다.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                TwicePlayerState.DISCONNECTED -> {
                    Toast.makeText(this, "채팅방 접속이 끊어졌습니다.", Toast.LENGTH_LONG).show()
                }
                TwicePlayerState.CHAT_ROOM_CHANGE -> {
                    Toast.makeText(
                        this,
                        "채팅방이 변경되었습니다. 재입장 부탁드립니다.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                TwicePlayerState.ERROR -> {
                    // The ERROR extra is read only when data is non-null; with null data no toast
                    // appears.
                    data?.let {
                        val errorMessage = it.getStringExtra("ERROR")
                        Toast.makeText(
                            this,
                            "에러메시지: $errorMessage",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // This branch closes the activity without a toast, and it is the only player state
                // here that calls finish().
                TwicePlayerState.REQUIRE_LOGIN -> {
                    finish()
                }

                TwicePlayerState.EXPIRED -> {
                    Toast.makeText(
                        this,
                        "세션이 만료되었습니다. 재입장 부탁드립니다.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                else -> {
                    // do nothing.
                }
            }
        }
    }

}
