// Stand-in for the binding class the data binding compiler generates for layout/vod_player_fragment.xml.
package kr.co.braterex.twice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import kr.co.braterex.twice.R;

public class VodPlayerFragmentBinding extends ViewDataBinding {
    @NonNull public final StyledPlayerView twiceVodPlayer;
    @NonNull public final PlayerControlView twicePlayerControl;
    @NonNull public final View twiceTouchView;
    @NonNull public final TextView twiceRadio;

    private VodPlayerFragmentBinding(View root) {
        super(root);
        twiceVodPlayer = requireView(root, R.id.twiceVodPlayer);
        twicePlayerControl = requireView(root, R.id.twicePlayerControl);
        twiceTouchView = requireView(root, R.id.twiceTouchView);
        twiceRadio = requireView(root, R.id.twiceRadio);
    }

    @NonNull
    public static VodPlayerFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.vod_player_fragment, parent, false);
        // A null parent with attachToParent true throws here; LayoutInflater ignores the attach
        // flag when its root is null.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static VodPlayerFragmentBinding bind(@NonNull View view) {
        return new VodPlayerFragmentBinding(view);
    }
}
