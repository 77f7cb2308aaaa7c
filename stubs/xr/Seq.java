// Stand-in for the gomobile runtime class of the xray core binding; see README "stubs/".
package xr;

import android.content.Context;

public final class Seq {
    private static Context context;

    private Seq() {
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
