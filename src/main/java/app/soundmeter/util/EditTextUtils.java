/*
 * Helpers around an EditText: a clear button whose visibility follows the text, focusing the field
 * and raising the soft keyboard, and hiding the keyboard for a view's window.
 * requestFocusWithKeyboard makes the field focusable and focused first, then asks for the keyboard
 * a moment later.
 */
package app.soundmeter.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextUtils {

    public static void bindClearButton(EditText editText, View clearButton) {
        // Initial visibility tests the untrimmed text, so whitespace-only text shows the button
        // until the first edit, when the trimmed test in afterTextChanged hides it.
        if (TextUtils.isEmpty(editText.getText().toString())) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }

        clearButton.setOnClickListener(v -> clearText(editText, v));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including the one made by clearText, so clearing the
                // field also hides the button.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    if (clearButton.getVisibility() == View.GONE)
                        clearButton.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    private static void clearText(EditText editText, View view) {
        editText.setText("");
        editText.requestFocusFromTouch();
    }

    private static void showKeyboard(Context context, EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(editText, 0);
        }
    }

    public static void requestFocusWithKeyboard(EditText editText, Context context) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        // The 100 ms delay lets the focus request settle before the keyboard is requested;
        // showKeyboard does nothing if no input method manager is returned.
        editText.postDelayed(() -> showKeyboard(context, editText), 100);
    }

    public static void hideKeyboard(View view) {
        Context context = view.getContext();
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context
                .INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
