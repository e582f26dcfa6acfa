/*
 * Button that keeps its content description in step with its text until the description is set to
 * something else.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.zalnolin.fmslib.FMSLog;

public class FMSButton extends AppCompatButton {

    public FMSButton (Context context) {
        super (context);
    }

    public FMSButton (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public FMSButton (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }

    @Override
    public final void setText (CharSequence text, TextView.BufferType type) {
        if (type == TextView.BufferType.NORMAL) {
            // Update the content description if it is unset or the same as the current button text
            CharSequence txt = getText();
            CharSequence contentDescription = getContentDescription();
            // For example, text "OK" with description "OK" and setText("Save") moves the
            // description to "Save"; with description "Confirm" it stays, and it also stays when
            // the current text is null but a description exists.
            boolean setDescription = contentDescription == null || txt != null && contentDescription.toString().equals(txt.toString());
            if (setDescription) {
                setContentDescription(text);
            }
        } else {
            FMSLog.v("FMSButton.setText : Didn't update the content description because bufferType was not normal");
        }
        // The description is updated before the text changes, because the comparison needs the old
        // text.
        super.setText(text, type);
    }
}
