/*
 * Stand-in for the toast helper of an outside library that no registry serves: hands on to
 * android.widget.Toast.
 */
package o;

import android.content.Context;
import android.widget.Toast;

public class c_2 {

    public static Toast a(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
