// Stand-in for the binding class the data binding compiler generates for layout/live_chat_fragment.xml.
package kr.co.braterex.twice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import kr.co.braterex.twice.R;

public class LiveChatFragmentBinding extends ViewDataBinding {
    @NonNull public final RecyclerView chatRecyclerView;
    @NonNull public final TextView recentChatTextView;
    @NonNull public final Button scrollDownButton;
    @NonNull public final LinearLayout macroLayout;
    @NonNull public final Button macroCloseButton;
    @NonNull public final RecyclerView macroRecyclerView;
    @NonNull public final AppCompatImageButton macroButton;
    @NonNull public final EditText editText;
    @NonNull public final AppCompatImageButton sendButton;
    // the emoji views: the code treats them as optional
    @Nullable public final LinearLayout emojiDisplayLayout;
    @Nullable public final ImageView emojiImageView;
    @Nullable public final Button emojiClose;
    @Nullable public final RecyclerView emojiLayout;
    @Nullable public final Button emojiButton;

    private LiveChatFragmentBinding(View root) {
        super(root);
        chatRecyclerView = requireView(root, R.id.chatRecyclerView);
        recentChatTextView = requireView(root, R.id.recentChatTextView);
        scrollDownButton = requireView(root, R.id.scrollDownButton);
        macroLayout = requireView(root, R.id.macroLayout);
        macroCloseButton = requireView(root, R.id.macroCloseButton);
        macroRecyclerView = requireView(root, R.id.macroRecyclerView);
        macroButton = requireView(root, R.id.macroButton);
        editText = requireView(root, R.id.editText);
        sendButton = requireView(root, R.id.sendButton);
        emojiDisplayLayout = root.findViewById(R.id.emojiDisplayLayout);
        emojiImageView = root.findViewById(R.id.emojiImageView);
        emojiClose = root.findViewById(R.id.emojiClose);
        emojiLayout = root.findViewById(R.id.emojiLayout);
        emojiButton = root.findViewById(R.id.emojiButton);
    }

    @NonNull
    public static LiveChatFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.live_chat_fragment, parent, false);
        // A null parent with attachToParent true throws here, whereas LayoutInflater ignores
        // attachToRoot when the root is null.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Any view is bound here; the generated bind throws when the view lacks this layout's tag.
     */
    @NonNull
    public static LiveChatFragmentBinding bind(@NonNull View view) {
        return new LiveChatFragmentBinding(view);
    }
}
