package kr.co.braterex.twice.ui.window.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import dagger.hilt.android.EntryPointAccessors;
import io.reactivex.disposables.CompositeDisposable;
import kr.co.braterex.twice.hilt.RxEventBusEntryPoint;
import kr.co.braterex.twice.ui.window.StandOutWindow;
import kr.co.braterex.twice.util.rx.event.RxEventBus;
import kr.co.braterex.twice.util.rx.event.WindowGestureEvent;

/** The floating window's view; its subscriptions live in disposable and end when it is removed. */
@SuppressLint("ViewConstructor")
public class Window extends FrameLayout {

    protected final CompositeDisposable disposable = new CompositeDisposable();

    private final RxEventBus rxEvent;

    public Window(StandOutWindow context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rxEvent = EntryPointAccessors.fromApplication(context, RxEventBusEntryPoint.class).rxEventBus();
    }

    public RxEventBus getRxEvent() {
        return rxEvent;
    }

    /** Dragging the view moves the window; a confirmed single tap posts WindowSingleTapConfirmed. */
    @SuppressLint("ClickableViewAccessibility")
    public void setMoveTouchEvent(View view) {
        GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            private float lastX;
            private float lastY;

            @Override
            public boolean onDown(MotionEvent e) {
                lastX = e.getRawX();
                lastY = e.getRawY();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float x = e2.getRawX();
                float y = e2.getRawY();
                if (getParent() != null && getLayoutParams() instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                    params.x += Math.round(x - lastX);
                    params.y += Math.round(y - lastY);
                    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(Window.this, params);
                }
                rxEvent.post(new WindowGestureEvent.WindowScroll(lastX, lastY, x, y));
                lastX = x;
                lastY = y;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                rxEvent.post(WindowGestureEvent.WindowSingleTapConfirmed.INSTANCE);
                return true;
            }
        });
        view.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
    }

    @Override
    protected void onDetachedFromWindow() {
        disposable.clear();
        super.onDetachedFromWindow();
    }
}
