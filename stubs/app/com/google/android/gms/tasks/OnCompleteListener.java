// Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks), because
// Play services cannot run here. Told when a task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
