/*
 * Shifts an int by a fixed 100 either way; for example, addOffset(5) is 105 and
 * subtractOffset(105) is 5.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

public class PixelOffset {

    private static int offset = 100;

    public static int addOffset(int i) {
        return i + offset;
    }

    public static int subtractOffset(int i) {
        return i - offset;
    }

}
