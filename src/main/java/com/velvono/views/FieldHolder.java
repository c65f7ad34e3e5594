package com.velvono.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvono.R;

import java.util.Calendar;

/**
 * Card entry widget. The card number comes first; once it is complete and passes the Luhn check it
 * collapses to its last four digits, and the expiration (MM/YY), security code and zip code fields
 * show. Input arrives as text edits (the app's keypad inserts into the focused field), so every
 * step is driven by TextWatchers. When the zip code completes and every field is valid, AllDone
 * runs.
 */
public class FieldHolder extends FrameLayout {

    /**
     * onError shows the message for an invalid field. isErrorShown dismisses a visible error and
     * says whether one was showing.
     */
    public interface ErrorCallback {
        void onError(int messageResId);

        boolean isErrorShown();
    }

    public interface AllDone {
        void doSomething();
    }

    interface CardEntryListener {
        void onZipEntryComplete();

        void onBackFromZip();
    }

    private EditText vCardNum;
    private View vExtraFields;
    private TextView vCardNumEndPlaceholder;
    private TextView vExpirationBackup;
    private EditText vExpiration;
    private EditText vSecurityCode;
    private ZipEditText vZipCode;

    private ErrorCallback mErrorCallback;
    private AllDone mAllDone;

    /**
     * Whether focus was inside the fields when the focus listener last heard of it.
     */
    private boolean mHadFocus = false;

    /**
     * True while the expiration watcher edits its own text, so the nested calls are skipped.
     */
    private boolean mFormattingExpiration = false;

    public FieldHolder(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.field_holder, this, true);
        vCardNum = (EditText) findViewById(R.id.card_num);
        vExtraFields = findViewById(R.id.extra_fields);
        vCardNumEndPlaceholder = (TextView) findViewById(R.id.card_num_end_placeholder);
        vExpirationBackup = (TextView) findViewById(R.id.expiration_backup);
        vExpiration = (EditText) findViewById(R.id.expiration);
        vSecurityCode = (EditText) findViewById(R.id.security_code);
        vZipCode = (ZipEditText) findViewById(R.id.zip_code);

        vCardNum.setOnFocusChangeListener(mChildFocusListener);
        vExpiration.setOnFocusChangeListener(mChildFocusListener);
        vSecurityCode.setOnFocusChangeListener(mChildFocusListener);
        vZipCode.setOnFocusChangeListener(mChildFocusListener);

        // Tapping the last four digits brings the whole card number back for editing.
        vCardNumEndPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandCardNumber();
            }
        });

        vCardNum.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onFieldEdited();
                String number = s.toString();
                int length = getCardNumberLength(number);
                vCardNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
                if (number.length() == length) {
                    if (isCardNumberValid(number)) {
                        collapseCardNumber(vExpiration);
                    } else {
                        showFieldError(vCardNum);
                    }
                }
            }
        });

        vExpiration.addTextChangedListener(new AfterTextChangedWatcher() {
            private boolean mDeleting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mDeleting = after < count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mFormattingExpiration) {
                    return;
                }
                onFieldEdited();
                // A first digit above 1 can only be a one-digit month, and the slash follows the
                // month. Nothing is added while deleting, so the slash can be removed.
                if (!mDeleting) {
                    mFormattingExpiration = true;
                    if (s.length() == 1 && s.charAt(0) > '1') {
                        s.insert(0, "0");
                    }
                    if (s.length() == 2) {
                        s.append('/');
                    }
                    mFormattingExpiration = false;
                }
                // The backup field behind the entry shows the part of MM/YY still to be typed.
                String guide = getContext().getString(R.string.expiration_field_backup_hint);
                vExpirationBackup.setText(s.length() == 0 || s.length() >= guide.length() ? "" : s + guide.substring(s.length()));

                if (s.length() == 5) {
                    if (isExpirationValid(s.toString())) {
                        focusAtEnd(vSecurityCode);
                    } else {
                        showFieldError(vExpiration);
                    }
                }
            }
        });

        vSecurityCode.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onFieldEdited();
                if (s.length() == getCvvLength()) {
                    focusAtEnd(vZipCode);
                }
            }
        });

        // ZipEditText calls its listener without a null check, so it is set before any input.
        vZipCode.setCardEntryListener(new CardEntryListener() {
            @Override
            public void onZipEntryComplete() {
                EditText invalidField = getFirstInvalidField();
                if (invalidField == null) {
                    if (mAllDone != null) {
                        mAllDone.doSomething();
                    }
                } else {
                    showFieldError(invalidField);
                    requestFocusOnChild();
                }
            }

            @Override
            public void onBackFromZip() {
                focusAtEnd(vSecurityCode);
            }
        });
    }

    public void setOnErrorCallback(ErrorCallback errorCallback) {
        mErrorCallback = errorCallback;
    }

    public void setAllDone(AllDone allDone) {
        mAllDone = allDone;
    }

    public EditText getChildEdit() {
        return vCardNum;
    }

    /**
     * Focuses the first field that is empty or invalid, or the zip code when all are valid.
     */
    public void requestFocusOnChild() {
        EditText invalidField = getFirstInvalidField();
        if (invalidField == vCardNum) {
            expandCardNumber();
        } else {
            collapseCardNumber(invalidField == null ? vZipCode : invalidField);
        }
    }

    public boolean isEmpty() {
        return vCardNum.length() == 0 && vExpiration.length() == 0 && vSecurityCode.length() == 0 && vZipCode.length() == 0;
    }

    /**
     * @return the error message of the first invalid field, or null when every field is valid
     */
    public String isFieldsValid() {
        EditText invalidField = getFirstInvalidField();
        return invalidField == null ? null : getContext().getString(getErrorMessageId(invalidField));
    }

    /**
     * Clears every field and shows the card number field again.
     */
    public void resetFields() {
        vCardNum.setText("");
        vExpiration.setText("");
        vSecurityCode.setText("");
        vZipCode.reset();
        expandCardNumber();
    }

    /**
     * Backspace at the start of a field: moves to the previous field, and from the expiration back
     * to the whole card number.
     */
    public void onBackPressed() {
        if (vZipCode.hasFocus()) {
            focusAtEnd(vSecurityCode);
        } else if (vSecurityCode.hasFocus()) {
            focusAtEnd(vExpiration);
        } else if (vExpiration.hasFocus()) {
            expandCardNumber();
        }
    }

    public String getCCNum() {
        return vCardNum.getText().toString();
    }

    public String getCvv() {
        return vSecurityCode.getText().toString();
    }

    /**
     * @return the month as two digits, from "MM/YY"
     */
    public String getExpMonth() {
        return vExpiration.getText().toString().substring(0, 2);
    }

    /**
     * @return the year as four digits, from "MM/YY"
     */
    public String getExpYear() {
        return "20" + vExpiration.getText().toString().substring(3, 5);
    }

    public String getZipCode() {
        return vZipCode.getText().toString();
    }

    /**
     * The holder itself never takes focus, so its focus listener hears when focus enters or leaves
     * the fields as a whole. Posted, because while focus moves the holder still counts the old field.
     */
    private final OnFocusChangeListener mChildFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            post(new Runnable() {
                @Override
                public void run() {
                    boolean holderHasFocus = hasFocus();
                    OnFocusChangeListener listener = getOnFocusChangeListener();
                    if (holderHasFocus != mHadFocus) {
                        mHadFocus = holderHasFocus;
                        if (listener != null) {
                            listener.onFocusChange(FieldHolder.this, holderHasFocus);
                        }
                    }
                }
            });
        }
    };

    private void collapseCardNumber(EditText focusField) {
        String number = getCCNum();
        vCardNumEndPlaceholder.setText(number.substring(Math.max(0, number.length() - 4)));
        vSecurityCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getCvvLength())});
        vExtraFields.setVisibility(View.VISIBLE);
        // Focus moves before the card number hides, so it never falls outside the fields.
        focusAtEnd(focusField);
        vCardNum.setVisibility(View.GONE);
    }

    private void expandCardNumber() {
        vCardNum.setVisibility(View.VISIBLE);
        focusAtEnd(vCardNum);
        vExtraFields.setVisibility(View.GONE);
    }

    private void focusAtEnd(EditText field) {
        field.requestFocus();
        field.setSelection(field.length());
    }

    private void onFieldEdited() {
        if (mErrorCallback != null) {
            mErrorCallback.isErrorShown();
        }
    }

    private void showFieldError(EditText field) {
        if (mErrorCallback != null) {
            mErrorCallback.onError(getErrorMessageId(field));
        }
        float distance = getResources().getDimension(R.dimen.shake_distance);
        ObjectAnimator.ofFloat(field, "translationX", 0, distance, -distance, distance, 0).setDuration(300).start();
    }

    private EditText getFirstInvalidField() {
        if (!isCardNumberValid(getCCNum())) {
            return vCardNum;
        }
        if (!isExpirationValid(vExpiration.getText().toString())) {
            return vExpiration;
        }
        if (vSecurityCode.length() != getCvvLength() || !TextUtils.isDigitsOnly(getCvv())) {
            return vSecurityCode;
        }
        if (vZipCode.length() != 5 || !TextUtils.isDigitsOnly(getZipCode())) {
            return vZipCode;
        }
        return null;
    }

    private int getErrorMessageId(EditText field) {
        if (field == vCardNum) {
            return R.string.error_invalid_card_no;
        } else if (field == vExpiration) {
            return R.string.error_invalid_experation;
        } else if (field == vSecurityCode) {
            return R.string.error_invalid_cvv;
        }
        return R.string.error_invalid_zip;
    }

    private static boolean isAmex(String number) {
        return number.startsWith("34") || number.startsWith("37");
    }

    /**
     * American Express numbers have 15 digits, the others 16.
     */
    private static int getCardNumberLength(String number) {
        return isAmex(number) ? 15 : 16;
    }

    private int getCvvLength() {
        return isAmex(getCCNum()) ? 4 : 3;
    }

    /**
     * Full length, digits only, and the Luhn checksum: doubling every second digit from the right
     * (less 9 when above 9), the sum of all digits is a multiple of 10.
     */
    private static boolean isCardNumberValid(String number) {
        if (number.length() != getCardNumberLength(number) || !TextUtils.isDigitsOnly(number)) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * "MM/YY" with a month from 01 to 12, not before the current month. A card is good until the
     * end of its month.
     */
    private static boolean isExpirationValid(String expiration) {
        if (expiration.length() != 5 || expiration.charAt(2) != '/'
                || !TextUtils.isDigitsOnly(expiration.substring(0, 2)) || !TextUtils.isDigitsOnly(expiration.substring(3))) {
            return false;
        }
        int month = Integer.parseInt(expiration.substring(0, 2));
        int year = 2000 + Integer.parseInt(expiration.substring(3));
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        return month >= 1 && month <= 12 && (year > currentYear || (year == currentYear && month >= currentMonth));
    }

    private abstract static class AfterTextChangedWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
