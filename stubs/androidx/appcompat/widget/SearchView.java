// Stand-in for androidx.appcompat.widget.SearchView, written for this project (not the
// library's code). A platform LinearLayout holding a search icon and an EditText.
package androidx.appcompat.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    private final ImageView searchButton;
    private final EditText queryText;
    private boolean iconified = true;
    private int maxWidth;
    private OnQueryTextListener queryTextListener;
    private View.OnFocusChangeListener queryFocusListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        searchButton = new ImageView(context);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setContentDescription("Search");
        searchButton.setOnClickListener(v -> setIconified(false));
        addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        queryText = new EditText(context);
        queryText.setSingleLine(true);
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryText.setMinEms(6);
        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null) queryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // An IME action comes without an event; Enter comes as a down and an up event.
        queryText.setOnEditorActionListener((v, actionId, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) submitQuery();
            return true;
        });
        queryText.setOnFocusChangeListener((v, hasFocus) -> {
            if (queryFocusListener != null) queryFocusListener.onFocusChange(this, hasFocus);
        });
        addView(queryText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        showIconified();
    }

    private void submitQuery() {
        String query = queryText.getText().toString();
        if (TextUtils.getTrimmedLength(query) > 0 && queryTextListener != null) {
            queryTextListener.onQueryTextSubmit(query);
        }
    }

    private void showIconified() {
        searchButton.setVisibility(iconified ? VISIBLE : GONE);
        queryText.setVisibility(iconified ? GONE : VISIBLE);
    }

    /** Iconified shows only the search icon; otherwise the query box, which takes focus. */
    public void setIconified(boolean iconify) {
        iconified = iconify;
        showIconified();
        if (iconify) {
            queryText.clearFocus();
        } else {
            queryText.requestFocus();
        }
    }

    public boolean isIconified() {
        return iconified;
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        queryText.clearFocus();
    }

    public void setMaxWidth(int maxpixels) {
        maxWidth = maxpixels;
        requestLayout();
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxWidth > 0) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            if (mode == MeasureSpec.UNSPECIFIED) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
            } else if (size > maxWidth) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Shows the query; submit hands it to the listener's onQueryTextSubmit. */
    public void setQuery(CharSequence query, boolean submit) {
        queryText.setText(query);
        queryText.setSelection(queryText.length());
        if (submit) submitQuery();
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnQueryTextFocusChangeListener(View.OnFocusChangeListener listener) {
        queryFocusListener = listener;
    }
}
