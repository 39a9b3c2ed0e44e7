package kr.co.braterex.twice.ui.window;

/** The actions a StandOutWindow service is started with (the intent's action name). */
public enum StandOutAction {
    BACKGROUND, AUDIO, SHOW, CLOSE, BACK_TO_ACTIVITY, NONE
}
