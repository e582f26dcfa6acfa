/*
 * Lifecycle contract for a login presenter: it is set up in onCreate with its activity and
 * released in onDestroy.
 */
package com.zalnolin.touchpoint.controls.login;

import android.app.Activity;
import android.os.Bundle;

public interface ILoginPresenter {
    void onCreate(Activity aActivity,
                  Bundle savedInstanceState, boolean firsRunForCurrentUser);

    void onDestroy();
}
