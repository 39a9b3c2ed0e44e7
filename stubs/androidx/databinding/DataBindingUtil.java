// Stand-in for androidx.databinding.DataBindingUtil (data binding runtime, not served here).
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import kr.co.braterex.twice.R;
import kr.co.braterex.twice.databinding.ActivityTwiceVodBinding;
import kr.co.braterex.twice.databinding.TwiceActivityLiveBinding;

public class DataBindingUtil {
    private DataBindingUtil() {
    }

    /** Sets the activity's content to the layout and binds it with the layout's binding class. */
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return bind(content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    // what the data binding compiler's generated mapper does for the layouts set as content
    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        if (layoutId == R.layout.twice_activity_live) return (T) TwiceActivityLiveBinding.bind(root);
        if (layoutId == R.layout.activity_twice_vod) return (T) ActivityTwiceVodBinding.bind(root);
        throw new IllegalArgumentException("No binding class for layout " + layoutId);
    }
}
