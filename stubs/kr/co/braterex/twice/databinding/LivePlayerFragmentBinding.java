// Stand-in for the binding class the data binding compiler generates for layout/live_player_fragment.xml.
package kr.co.braterex.twice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.ViewDataBinding;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import kr.co.braterex.twice.R;

public class LivePlayerFragmentBinding extends ViewDataBinding {
    @NonNull public final StyledPlayerView twiceLivePlayer;
    @NonNull public final PlayerControlView twicePlayerControl;
    @NonNull public final View twiceTouchView;
    @NonNull public final TextView twiceRadio;
    @NonNull public final Group camOffGroup;

    private LivePlayerFragmentBinding(View root) {
        super(root);
        twiceLivePlayer = requireView(root, R.id.twiceLivePlayer);
        twicePlayerControl = requireView(root, R.id.twicePlayerControl);
        twiceTouchView = requireView(root, R.id.twiceTouchView);
        twiceRadio = requireView(root, R.id.twiceRadio);
        camOffGroup = requireView(root, R.id.camOffGroup);
    }

    @NonNull
    public static LivePlayerFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.live_player_fragment, parent, false);
        // With a null parent and attachToParent true this throws, whereas LayoutInflater then just
        // ignores the attach flag.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static LivePlayerFragmentBinding bind(@NonNull View view) {
        return new LivePlayerFragmentBinding(view);
    }
}
