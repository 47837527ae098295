/* Stand-in for the TastyToast library (com.sdsmdg.tastytoast), which no registry serves: a plain Toast whose
 * background colour tells its type (success green, warning orange, error red, info blue). */
package com.sdsmdg.tastytoast;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Shows a coloured Toast.
 */
public class TastyToast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;

    private static final int[] COLORS = {0xFF43A047, 0xFFFB8C00, 0xFFE53935, 0xFF1E88E5};

    /** Makes, colours by type and shows the toast. */
    public static Toast makeText(Context context, String msg, int length, int type) {
        Toast toast = Toast.makeText(context, msg, length);
        View view = toast.getView();
        if (view != null) {
            view.setBackgroundColor(COLORS[type - 1]);
        }
        toast.show();
        return toast;
    }
}
