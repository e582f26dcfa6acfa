/*
 * Declares, as RxJava 1 observables, the login form's user events, such as input changes and
 * button clicks, and two requests: one that yields a TPUser according to the current account mode
 * and one that yields an integer result for a password update.
 */
package com.zalnolin.touchpoint.controls.login;

import com.zalnolin.touchpoint.authsession.TPUser;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public interface ILoginModel {

    Observable<Void> smthInputChanged();

    Observable<Object> signInButtonClicked();

    Observable<Void> cancelButtonClicked();

    Observable<Void> updatePasswordButtonClick();

    Observable<Object> changePasswordButtonClicked();

    Observable<Void> cancelChangePasswordButtonClick();

    Observable<Void> logOutButtonClicked();

    Observable<TPUser> doWithAccountDataRequestAccordingToMode(final BehaviorSubject subject);

    Observable<Integer> doUpdatePasswordRequest(final BehaviorSubject subject);
}
