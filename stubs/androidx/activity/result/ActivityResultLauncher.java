// Stand-in for androidx.activity.result.ActivityResultLauncher, written for this project
// (not the library's code). launch() starts the activity that the contract describes.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
