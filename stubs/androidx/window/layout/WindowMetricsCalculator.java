// Stand-in for androidx.window.layout.WindowMetricsCalculator, written for this project (not the
// library's code). Gives the platform's current window metrics of an activity.
package androidx.window.layout;

import android.app.Activity;
import android.view.WindowMetrics;

public final class WindowMetricsCalculator {
    private static final WindowMetricsCalculator INSTANCE = new WindowMetricsCalculator();

    private WindowMetricsCalculator() {
    }

    public static WindowMetricsCalculator getOrCreate() {
        return INSTANCE;
    }

    /** The platform WindowMetrics; getBounds() is the window's area in pixels. */
    public WindowMetrics computeCurrentWindowMetrics(Activity activity) {
        return activity.getWindowManager().getCurrentWindowMetrics();
    }
}
