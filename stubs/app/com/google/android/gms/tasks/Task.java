// Stand-in for Google Play services' Task (com.google.android.gms.tasks), because Play services
// cannot run here. The outcome of work that may finish later; the stand-in's tasks are made
// complete, so a listener added to one is told at once.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // The listener runs at once on the caller's thread, inside this call, unlike Play
        // services, which posts it to the main thread even when the task is already complete.
        listener.onComplete(this);
        return this;
    }
}
