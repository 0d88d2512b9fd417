/*
 * Tells whether the parts of two views visible on screen intersect, by comparing their global
 * visible rectangles.
 */
package est.taxi.android.log;

import android.graphics.Rect;
import android.view.View;

public class ViewOverlapChecker {

    public static boolean areOverlapping(View view1, View view2) {
        Rect rect1 = new Rect();
        Rect rect2 = new Rect();

        view1.getGlobalVisibleRect(rect1);
        view2.getGlobalVisibleRect(rect2);

        // Rect.intersect shrinks rect1 to the overlap when it returns true. The reversed call runs
        // only after a false result and gives the same answer.
        if( rect1.intersect(rect2) || rect2.intersect(rect1) )
            return true;
        else
            return false;

    }

}
