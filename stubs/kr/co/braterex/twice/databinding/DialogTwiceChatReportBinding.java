// Stand-in for the binding class the data binding compiler generates for layout/dialog_twice_chat_report.xml.
package kr.co.braterex.twice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import kr.co.braterex.twice.R;

public class DialogTwiceChatReportBinding extends ViewDataBinding {
    @NonNull public final Button cancelButton;
    @NonNull public final Button applyButton;

    private DialogTwiceChatReportBinding(View root) {
        super(root);
        cancelButton = requireView(root, R.id.cancelButton);
        applyButton = requireView(root, R.id.applyButton);
    }

    @NonNull
    public static DialogTwiceChatReportBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.dialog_twice_chat_report, null, false));
    }

    /**
     * Any view is bound here; the generated bind throws when the view lacks this layout's tag.
     */
    @NonNull
    public static DialogTwiceChatReportBinding bind(@NonNull View view) {
        return new DialogTwiceChatReportBinding(view);
    }
}
