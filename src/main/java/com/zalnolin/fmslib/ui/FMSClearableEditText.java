/*
 * Edit text with a clear icon on the right, shown only while the field is focused and holds text,
 * and an optional tappable left icon. It registers itself as its own touch and focus listener and
 * stores the listeners that callers set. Touches on either icon are handled here; other touches,
 * and every focus change, are passed on to those stored listeners.
 */
package com.zalnolin.fmslib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.R;

public class FMSClearableEditText extends FMSEditText implements View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Called after a tap on the clear icon has emptied the text.
     */
    public interface ListenerRightButtonClick {
        public abstract void didClearText ();
    }

    public interface ListenerLeftButtonClick {
        public abstract void onClick (View v);
    }

    private Drawable clearDrawable;
    private OnTouchListener touchListener;
    private ListenerRightButtonClick listenerRight;
    private ListenerLeftButtonClick listenerLeft;
    private OnFocusChangeListener focusListener;

    public FMSClearableEditText(Context context) {
        super(context);
        init();
    }

    public FMSClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FMSClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setListenerRight(ListenerRightButtonClick l) {
        this.listenerRight = l;
    }

    public void setListenerLeft(ListenerLeftButtonClick l) {
        this.listenerLeft = l;
    }

    private void init() {
        // Index 2 of the compound drawables is the right one; a drawable set there in the layout
        // becomes the clear icon, otherwise the default cancel icon is used.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.ic_cancel_black_24dp);
        }

        // setCompoundDrawables uses the drawable's own bounds, so they are set here to its
        // intrinsic size or the icon would not draw.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());

        setClearIconVisible(false);

        // Calling the super setters registers this view itself; the overrides below only store a
        // caller's listener, so the icon handling cannot be replaced.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isFocused()) {
                    setClearIconVisible(isNotNullOrEmpty (getText()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        focusListener = f;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((getCompoundDrawables()[2] != null)) {
            float x = event.getX();
            // The hit zone is the strip holding the icon: with width 300, right padding 16 and a
            // 24-pixel icon, it is any x above 260. Every event there is consumed, but only
            // ACTION_UP clears the text, and while focused the text watcher then hides the icon.
            if (x > (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth())) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (listenerRight != null) {
                        listenerRight.didClearText();
                    }
                }
                return true;
            }
        }
        if ((getCompoundDrawables()[0] != null)) {
            float x = event.getX();
            // The left zone is measured from the view's left edge without padding, so a 24-pixel
            // icon covers any x below 24.
            if (x < (getCompoundDrawables()[0].getIntrinsicWidth())) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    FMSDevice.hideVirtualKeyboard(this);
                    if (listenerLeft != null) {
                        listenerLeft.onClick(this);
                    }
                }
                return true;
            }
        }
        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(isNotNullOrEmpty (getText()));
        } else {
            setClearIconVisible(false);
        }
        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    private boolean isNotNullOrEmpty(Editable editable) {
        return editable != null && editable.length() > 0;
    }

    /**
     * Only the right slot changes; the other three drawables are passed back unchanged.
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearDrawable : null;
        Drawable[] compoundDrawables = getCompoundDrawables();
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], right, compoundDrawables[3]);
    }
}
