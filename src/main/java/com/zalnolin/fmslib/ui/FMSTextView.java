/*
 * Keeps a text view's content description in step with its text. On a NORMAL setText, the
 * description becomes the new text when there is none or when it still equals the old text, so a
 * description set separately is kept. The constructor prints a stack trace for an unexpected
 * context but still finishes.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalnolin.fmslib.FMSLog;

public class FMSTextView extends AppCompatTextView {
    public FMSTextView(Context context) {
        this(context, null);
    }

    public FMSTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!(context instanceof Activity)
            && !(context instanceof ContextThemeWrapper)) {

            // The exception is thrown and caught at once, only so its printed stack trace shows
            // where the view was built.
            try {
                throw new Exception("FMSTextView initialized with something other than an Activity or ContextThemeWrapper. This is probably a bug.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void setText(CharSequence text, BufferType type) {
        // With old text "OK" and description "OK", setText("Done") sets the description to "Done";
        // if the description were "Confirm", it would stay.
        if (type == BufferType.NORMAL) {
            CharSequence oldText = getText();
            CharSequence contentDescription = getContentDescription();

            // When the old text is null and a description exists, the description is left alone.
            boolean shouldUpdateContentDescription = contentDescription == null
                    || (oldText != null
                    && contentDescription.toString().equals(oldText.toString()));

            if (shouldUpdateContentDescription) {
                setContentDescription(text);
            }
        } else {
            FMSLog.v("FMSTextView.setText : Didn't update the content description because bufferType was not normal");
        }

        super.setText(text, type);
    }
}
