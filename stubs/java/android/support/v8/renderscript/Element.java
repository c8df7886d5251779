// Stand-in for android.support.v8.renderscript.Element (only RGBA 8888 is used).
package android.support.v8.renderscript;

public class Element {
    private Element() {
    }

    public static Element U8_4(final RenderScript rs) {
        return new Element();
    }
}
