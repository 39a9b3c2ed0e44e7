// Stand-in for the binding class the data binding compiler generates for layout/twice_live_controller.xml
// (layout variable isFullSensor: the rotation control is selected while the screen follows the sensor).
package kr.co.braterex.twice.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.ViewDataBinding;
import kr.co.braterex.twice.BR;
import kr.co.braterex.twice.R;

public class TwiceLiveControllerBinding extends ViewDataBinding {
    @NonNull public final ImageView liveCurrent;
    @NonNull public final AppCompatImageButton liveChat;
    @NonNull public final Button liveRadio;
    @NonNull public final Button liveReduce;
    @NonNull public final Button livePip;
    @NonNull public final Button liveLock;
    @NonNull public final Button liveRotation;
    private boolean isFullSensor;

    private TwiceLiveControllerBinding(View root) {
        super(root);
        liveCurrent = requireView(root, R.id.liveCurrent);
        liveChat = requireView(root, R.id.liveChat);
        liveRadio = requireView(root, R.id.liveRadio);
        liveReduce = requireView(root, R.id.liveReduce);
        livePip = requireView(root, R.id.livePip);
        liveLock = requireView(root, R.id.liveLock);
        liveRotation = requireView(root, R.id.liveRotation);
    }

    public boolean getIsFullSensor() {
        return isFullSensor;
    }

    /**
     * The selection changes at once here; a generated setter only marks the binding dirty and
     * updates views on the next rebind.
     */
    public void setIsFullSensor(boolean isFullSensor) {
        this.isFullSensor = isFullSensor;
        liveRotation.setSelected(isFullSensor);
        notifyPropertyChanged(BR.isFullSensor);
    }

    @NonNull
    public static TwiceLiveControllerBinding bind(@NonNull View view) {
        return new TwiceLiveControllerBinding(view);
    }
}
