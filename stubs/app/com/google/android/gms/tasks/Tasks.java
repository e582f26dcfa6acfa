// Stand-in for Google Play services' Tasks (com.google.android.gms.tasks), because Play services
// cannot run here. Makes tasks that are already complete.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public TResult getResult() {
                return result;
            }
        };
    }
}
