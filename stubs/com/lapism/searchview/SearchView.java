// Stand-in written for this project: replaces SearchView of the unavailable com.lapism searchview library.
package com.lapism.searchview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A search overlay, hidden until open(): a shadow over the screen (a tap on it closes the search)
 * and, at the top, a light box with the query field over the matching suggestions. Submitting a
 * non-empty query from the keyboard calls onQueryTextSubmit. Only the menu-item version and the
 * light theme exist here, and no voice button.
 */
public class SearchView extends FrameLayout {

    public static final int VERSION_MENU_ITEM = 1001;
    public static final int VERSION_MARGINS_MENU_ITEM = 2002;
    public static final int THEME_LIGHT = 3000;
    public static final int ANIMATION_DURATION = 300;

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnOpenCloseListener {
        void onOpen();

        void onClose();
    }

    private final View shadow;
    private final EditText editText;
    private final ListView listView;
    private SearchAdapter adapter;
    private OnQueryTextListener onQueryTextListener;
    private OnOpenCloseListener onOpenCloseListener;
    private int animationDuration = ANIMATION_DURATION;
    private boolean open;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        shadow = new View(context);
        shadow.setOnClickListener(view -> close(true));
        addView(shadow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setTextColor(Color.BLACK);
        editText.setOnEditorActionListener((view, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter)
                return false;
            String query = editText.getText().toString().trim();
            if (!query.isEmpty() && onQueryTextListener != null)
                onQueryTextListener.onQueryTextSubmit(query);
            return true;
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null)
                    adapter.filter(s);
                if (onQueryTextListener != null)
                    onQueryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listView = new ListView(context);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (adapter.onItemClickListener != null)
                adapter.onItemClickListener.onItemClick(view, position);
        });

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setElevation(margin / 2f);
        box.addView(editText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        box.addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams boxParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        boxParams.setMargins(margin, margin, margin, margin);
        addView(box, boxParams);
        setVisibility(GONE);
    }

    /** Only the menu-item version exists: the view stays hidden until opened. */
    public void setVersion(int version) {
    }

    public void setVersionMargins(int versionMargins) {
    }

    /** Only the light theme exists. */
    public void setTheme(int theme, boolean tint) {
    }

    public void setHint(int hintRes) {
        editText.setHint(hintRes);
    }

    public void setTextSize(int sp) {
        editText.setTextSize(sp);
    }

    public void setDivider(boolean divider) {
        listView.setDividerHeight(divider ? 1 : 0);
    }

    public void setVoice(boolean voice) {
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    public void setShadowColor(int color) {
        shadow.setBackgroundColor(color);
    }

    public void setTypeface(Typeface typeface) {
        editText.setTypeface(typeface);
        if (adapter != null)
            adapter.typeface = typeface;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setOnOpenCloseListener(OnOpenCloseListener listener) {
        onOpenCloseListener = listener;
    }

    public void setAdapter(SearchAdapter adapter) {
        this.adapter = adapter;
        adapter.typeface = editText.getTypeface();
        adapter.filter(editText.getText());
        listView.setAdapter(adapter);
    }

    public boolean isSearchOpen() {
        return open;
    }

    public void open(boolean animate) {
        open = true;
        animate().cancel();
        setVisibility(VISIBLE);
        setAlpha(animate ? 0f : 1f);
        if (animate)
            animate().alpha(1f).setDuration(animationDuration).start();
        editText.requestFocus();
        keyboard().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        if (onOpenCloseListener != null)
            onOpenCloseListener.onOpen();
    }

    public void close(boolean animate) {
        open = false;
        keyboard().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.setText("");
        animate().cancel();
        if (animate)
            animate().alpha(0f).setDuration(animationDuration).withEndAction(() -> setVisibility(GONE)).start();
        else
            setVisibility(GONE);
        if (onOpenCloseListener != null)
            onOpenCloseListener.onClose();
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
