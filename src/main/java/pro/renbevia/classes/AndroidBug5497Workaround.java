/*
 * Keeps the content view's height matched to the visible window area. A global-layout listener
 * checks the height on every layout pass and acts only when it changed. The only state is the last
 * visible height seen.
 */
package pro.renbevia.classes;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * In a full-screen activity the window does not resize for the soft keyboard (Android issue 5497).
 * This shrinks the content to the visible area whenever that area changes.
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        // The instance is not returned; the listener lambda captures it, so the view tree observer
        // keeps it reachable.
        new AndroidBug5497Workaround(activity);
    }

    private final View childOfContent;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = childOfContent.getRootView().getHeight();
            // A keyboard is assumed when more than a quarter of the root is hidden. With a
            // 1920-pixel root, a visible 1100 hides 820 > 480, so the child shrinks to 1100. A
            // visible 1800 hides only 120, so the height goes back to 1920.
            if (usableHeightSansKeyboard - usableHeightNow > usableHeightSansKeyboard / 4) {
                childOfContent.getLayoutParams().height = usableHeightNow;
            } else {
                childOfContent.getLayoutParams().height = usableHeightSansKeyboard;
            }
            childOfContent.requestLayout();
            // Storing the height makes the layout pass caused by requestLayout a no-op instead of
            // another resize.
            usableHeightPrevious = usableHeightNow;
        }
    }
}
