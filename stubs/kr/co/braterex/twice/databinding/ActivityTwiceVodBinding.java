// Stand-in for the binding class the data binding compiler generates for layout/activity_twice_vod.xml.
package kr.co.braterex.twice.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import kr.co.braterex.twice.R;

public class ActivityTwiceVodBinding extends ViewDataBinding {
    @NonNull public final RecyclerView vodList;
    @NonNull public final Button scrollDownButton;
    @NonNull public final TextView recentChatTextView;
    @NonNull public final Button vodChatButton;
    @NonNull public final View vodLockedView;
    @NonNull public final Button vodLockedButton;
    @NonNull public final TextView vodMasterName;
    @NonNull public final ImageView vodMasterProfile;
    @NonNull public final TextView vodMasterTitle;
    @NonNull public final TextView vodMasterTime;
    @NonNull public final ImageView vodMasterTimeIcon;
    @NonNull public final TextView vodMasterTimeText;

    private ActivityTwiceVodBinding(View root) {
        super(root);
        vodList = requireView(root, R.id.vodList);
        scrollDownButton = requireView(root, R.id.scrollDownButton);
        recentChatTextView = requireView(root, R.id.recentChatTextView);
        vodChatButton = requireView(root, R.id.vodChatButton);
        vodLockedView = requireView(root, R.id.vodLockedView);
        vodLockedButton = requireView(root, R.id.vodLockedButton);
        vodMasterName = requireView(root, R.id.vodMasterName);
        vodMasterProfile = requireView(root, R.id.vodMasterProfile);
        vodMasterTitle = requireView(root, R.id.vodMasterTitle);
        vodMasterTime = requireView(root, R.id.vodMasterTime);
        vodMasterTimeIcon = requireView(root, R.id.vodMasterTimeIcon);
        vodMasterTimeText = requireView(root, R.id.vodMasterTimeText);
    }

    /**
     * This stub binds any view, while the generated bind throws unless the view carries the
     * layout's binding tag.
     */
    @NonNull
    public static ActivityTwiceVodBinding bind(@NonNull View view) {
        return new ActivityTwiceVodBinding(view);
    }
}
