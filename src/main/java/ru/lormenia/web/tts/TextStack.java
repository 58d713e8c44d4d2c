/*
 * Splits text on blank lines into sections and hands them out in order through hasNext and next,
 * resetting the cursor on every parse.
 */
package ru.lormenia.web.tts;

import android.text.TextUtils;

public class TextStack {

    private static final String REG_EXP_SEPARATOR = "\\n\\n";
    private static final String NULL_STRING = "null";
    private static final int INVALID_POSITION = -1;

    private String[] mSections;
    private int mPosition = INVALID_POSITION;

    /**
     * Null, empty or the literal string "null" leaves no sections; split drops trailing empty
     * strings, so "a\n\nb\n\n" gives two sections.
     */
    public void parseText(final String text) {
        if (isValid(text)) {
            mSections = text.split(REG_EXP_SEPARATOR);
        } else {
            mSections = null;
        }
        mPosition = INVALID_POSITION;
    }

    public String next() {
        // Callers must check hasNext first; the cursor starts at -1, so the first call returns
        // section 0.
        return mSections[++mPosition];
    }

    public boolean hasNext() {
        return hasContent() && mPosition < mSections.length - 1;
    }

    public boolean hasContent() {
        return (mSections != null) && (mSections.length != 0);
    }

    @Override
    public String toString() {
        return (hasContent() ? super.toString() + " sections: " + mSections.length + ", position: " + mPosition :  super.toString() + " is empty");
    }

    private boolean isValid(final String text) {
        return !TextUtils.isEmpty(text) && !NULL_STRING.equals(text);
    }

}
