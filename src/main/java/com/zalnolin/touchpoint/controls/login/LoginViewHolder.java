/*
 * Adds a logout button and two more text views to the base login view holder; the base lookups run
 * first, then these three.
 */
package com.zalnolin.touchpoint.controls.login;

import android.content.Context;
import android.view.View;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;

public class LoginViewHolder extends BaseViewHolder {
    public LoginViewHolder(View v) {
        super(v);
        mLogout = v.findViewById(R.id.lancher_login_btn_logout);
        textViewVersion =  (FMSTextView) v.findViewById(R.id.TextViewVersion);
        textViewLastUpdate =  (FMSTextView) v.findViewById(R.id.TextViewLastUpdate);

    }

    /**
     * Same result as the base version: the context comes from the title view.
     */
    @Override
    public Context getContext() {
        return title.getContext();
    }

    public final View mLogout;

    public final FMSTextView textViewVersion;
    public final FMSTextView textViewLastUpdate;

}
