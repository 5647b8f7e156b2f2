/*
 * Stand-in for the badge library that the app's code names d.b.a (no registry serves it): a.a
 * makes a badge, b.d sets its size in dp, b.a shows it as a dot on a view and b.j removes it.
 */
package d.b.a;

import android.content.Context;

public class a {

    public static b a(Context context) {
        return new b(context);
    }
}
