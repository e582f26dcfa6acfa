/*
 * An edit text that turns off the full-screen extract editing UI and copies its hint into the
 * content description while that description is unset or still equal to the previous hint.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

@SuppressWarnings({"unused", "WeakerAccess", "RedundantSuppression"})
public class FMSEditText extends AppCompatEditText {
    public FMSEditText(Context context) {
        super(context);
        init();
    }

    public FMSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FMSEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // OR-ing keeps any IME options already set from XML.
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Re-applying the inflated hint copies it into the content description when none was set.
        setHint(getHint(), false);
    }


    public void setHint(final int hintResourceId, boolean updateExistingContentDescription) {
        setHint(getContext().getResources().getText(hintResourceId), updateExistingContentDescription);
    }

    public void setHint(CharSequence hint, boolean updateExistingContentDescription) {
        CharSequence currentHint = getHint();
        CharSequence currentContentDescription = getContentDescription();
        // && binds tighter than ||, so this is true when there is no description, or when a hint
        // exists whose text equals it. A custom description that differs from the hint is left
        // alone.
        boolean contentDescriptionMatchesHint = currentContentDescription == null || currentHint != null
                && currentContentDescription.toString().equals(currentHint.toString());

        if (contentDescriptionMatchesHint) {
            setContentDescription(hint);
        }

        super.setHint(hint);
    }

}
