/*
 * Wraps an inflated search_bar layout holding a search field, a clear button and an icon. A text
 * watcher on the field fades the clear button in and makes it clickable once text exists, and
 * fades it out and disables it when the field is empty. Clicking clear empties the field, which in
 * turn fires the watcher and hides the button again.
 */
package com.beldabex.android.ui.views;

import android.content.Context;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.beldabex.android.R;

public class SearchBar extends FrameLayout {

    private View vIcon;
    private EditText vSearch;
    private View vClear;

    public SearchBar(Context context) {
        super(context);
        initialize();
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public void initialize() {
        inflate(getContext(), R.layout.search_bar, this);

        vSearch = (EditText) findViewById(R.id.cov_search);
        vSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    enableClear();
                } else if (s.length() == 0) {
                    disableClear();
                }
            }
        });

        vClear = findViewById(R.id.cov_clear);
        vClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        // The button starts invisible and unclickable because the watcher only reacts to later
        // edits, not to whatever text the field already holds.
        vClear.setAlpha(0f);
        vClear.setClickable(false);

        vIcon = findViewById(R.id.cov_search_icon);
    }

    public void enableCursor() {
        vSearch.setCursorVisible(true);
    }

    public void disableCursor() {
        vSearch.setCursorVisible(false);
    }

    public EditText getEditText() {
        return vSearch;
    }

    public CharSequence getText() {
        return vSearch.getText();
    }

    public void reset() {
        vSearch.setText("");
    }

    /**
     * Clickability changes at once while the alpha fade takes 150 ms, so during a fade-out the
     * button is already unclickable while still partly visible.
     */
    public void enableClear() {
        vClear.animate().alpha(1f).setDuration(150);
        vClear.setClickable(true);
    }

    public void disableClear() {
        vClear.animate().alpha(0f).setDuration(150);
        vClear.setClickable(false);
    }

    public void hideIcon() {
        vIcon.setVisibility(GONE);
    }

    /**
     * The superclass state is discarded and null is returned.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        return null;
    }
}
