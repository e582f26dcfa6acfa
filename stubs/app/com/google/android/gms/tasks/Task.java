// Stand-in for Google Play services' Task (com.google.android.gms.tasks), because Play services
// cannot run here. The outcome of work that may finish later.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();
}
