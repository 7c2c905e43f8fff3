// Stand-in for androidx.activity.result.ActivityResultCallback, written for this project
// (not the library's code). Receives the parsed result of a launched activity.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
