// Stand-in for the binding class the data binding compiler generates for layout/twice_activity_live.xml.
package kr.co.braterex.twice.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;
import kr.co.braterex.twice.R;

public class TwiceActivityLiveBinding extends ViewDataBinding {
    @NonNull public final FragmentContainerView chatViewFrame;
    @NonNull public final ProgressBar liveProgress;
    @NonNull public final View liveLockedView;
    @NonNull public final Button liveLockedButton;

    private TwiceActivityLiveBinding(View root) {
        super(root);
        chatViewFrame = requireView(root, R.id.chatViewFrame);
        liveProgress = requireView(root, R.id.liveProgress);
        liveLockedView = requireView(root, R.id.liveLockedView);
        liveLockedButton = requireView(root, R.id.liveLockedButton);
    }

    /**
     * Any view is bound here; the generated bind throws when the view lacks this layout's tag.
     */
    @NonNull
    public static TwiceActivityLiveBinding bind(@NonNull View view) {
        return new TwiceActivityLiveBinding(view);
    }
}
