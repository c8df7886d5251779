// Stand-in for android.support.v8.renderscript.RenderScript: a context for the Java blur below (no native code).
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(final Context context) {
        return new RenderScript();
    }
}
