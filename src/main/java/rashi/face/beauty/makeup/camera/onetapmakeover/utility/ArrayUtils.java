/*
 * Concatenates two arrays: copyOf keeps a's component type, then arraycopy places b after a.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import java.util.Arrays;

public abstract class ArrayUtils {
    public static<T> T[] concat(T[] a, T[] b) {
        T[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
