/*
 * Looks up the views of a login form and a change-password form inside one root view, once, and
 * keeps them in public final fields, so other code can read and toggle them without searching the
 * view tree again. The constructor does every lookup, so all fields are set as soon as the object
 * exists. An id that is not in the tree leaves its field null, and a cast fails if an id resolves
 * to a view of another type. accountScreenMode is the only field that can change after
 * construction, and it starts at LOGIN.
 */
package com.zalnolin.touchpoint.controls.login;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;

public class BaseViewHolder {
    public BaseViewHolder(View v) {
        mLoginFormLayout = v.findViewById(R.id.lancher_login_form);
        mBtnSignIn = v.findViewById(R.id.lancher_login_btn_SingIn);
        mBtnCancel = v.findViewById(R.id.lancher_login_btn_cancel);

        mChangePasswordLayout = v.findViewById(R.id.login_change_password_layout);
        mEmail = (FMSEditText) v.findViewById(R.id.lancher_login_mail);
        mPswd = (FMSEditText) v.findViewById(R.id.lancher_login_pswd);
        mLastName = (FMSEditText) v.findViewById(R.id.lancher_login_editt_lastname);
        mFirstName = (FMSEditText) v.findViewById(R.id.lancher_login_editt_firstname);
        mLastLayout =  (LinearLayout) v.findViewById(R.id.lancher_login_last_layout);
        mFirstLayout =  (LinearLayout) v.findViewById(R.id.lancher_login_first_layout);
        mPswdLayout =  (LinearLayout) v.findViewById(R.id.lancher_login_pswd_layout);

        title =  (FMSTextView) v.findViewById(R.id.TextViewTitle);
        passwordTitle = (FMSTextView) v.findViewById(R.id.lancher_login_textview_pswd);

        mBtnUpdatePswd = v.findViewById(R.id.lancher_login_btn_update_pswd);
        mBtnCancelPswd = v.findViewById(R.id.lancher_login_btn_cancel_changing);
        mCurrentPassword = (FMSEditText) v.findViewById(R.id.lancher_login_current_pswd);
        mNewPassword = (FMSEditText) v.findViewById(R.id.lancher_login_new_pswd);
        mConfirmNewPassword = (FMSEditText) v.findViewById(R.id.lancher_login_confirm_pswd);
    }

    /**
     * Takes the context from the title view, so the root view passed to the constructor must
     * contain R.id.TextViewTitle, or title is null and this call throws.
     */
    public Context getContext() {
        return title.getContext();
    }

    /**
     * Codes meant for accountScreenMode; within this class only the fact that they differ matters.
     */
    public static final int LOGIN = 3, UPDATE = 5, CREATE = 7;

    /**
     * Public and not final, so any holder of the object can switch the mode, and nothing here
     * limits it to the three codes above.
     */
    public int accountScreenMode = LOGIN;

    public final View mLoginFormLayout;
    public final View mBtnSignIn;
    public final View mBtnCancel;

    public final View mChangePasswordLayout;
                public final FMSEditText mEmail;
                public final FMSEditText mPswd;
                public final FMSEditText mLastName;
                public final FMSEditText mFirstName;
                public final LinearLayout mLastLayout, mFirstLayout, mPswdLayout;
                public final FMSTextView title, passwordTitle;
    public final View mBtnUpdatePswd;
    public final View mBtnCancelPswd;
    public final FMSEditText mCurrentPassword;
    public final FMSEditText mNewPassword;
    public final FMSEditText mConfirmNewPassword;
}
