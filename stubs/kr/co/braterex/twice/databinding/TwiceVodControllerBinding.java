// Stand-in for the binding class the data binding compiler generates for layout/twice_vod_controller.xml
// (layout variable isFullSensor: the rotation control is selected while the screen follows the sensor).
package kr.co.braterex.twice.databinding;

import android.view.View;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.ViewDataBinding;
import kr.co.braterex.twice.BR;
import kr.co.braterex.twice.R;

public class TwiceVodControllerBinding extends ViewDataBinding {
    @NonNull public final AppCompatImageButton vodChat;
    @NonNull public final Button vodRadio;
    @NonNull public final Button vodSetting;
    @NonNull public final Button vodPip;
    @NonNull public final Button vodLock;
    @NonNull public final Button vodRotation;
    private boolean isFullSensor;

    private TwiceVodControllerBinding(View root) {
        super(root);
        vodChat = requireView(root, R.id.vodChat);
        vodRadio = requireView(root, R.id.vodRadio);
        vodSetting = requireView(root, R.id.vodSetting);
        vodPip = requireView(root, R.id.vodPip);
        vodLock = requireView(root, R.id.vodLock);
        vodRotation = requireView(root, R.id.vodRotation);
    }

    public boolean getIsFullSensor() {
        return isFullSensor;
    }

    /**
     * Here the selection changes at once; a generated setter marks the binding dirty and applies
     * it on the next rebind.
     */
    public void setIsFullSensor(boolean isFullSensor) {
        this.isFullSensor = isFullSensor;
        vodRotation.setSelected(isFullSensor);
        notifyPropertyChanged(BR.isFullSensor);
    }

    @NonNull
    public static TwiceVodControllerBinding bind(@NonNull View view) {
        return new TwiceVodControllerBinding(view);
    }
}
