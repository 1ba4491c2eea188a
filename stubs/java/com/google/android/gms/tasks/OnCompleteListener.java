// Stands in for com.google.android.gms.tasks.OnCompleteListener (Google Play services Tasks API):
// told once when a Task has finished, successfully or not.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
