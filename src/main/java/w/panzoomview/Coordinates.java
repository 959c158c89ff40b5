/*
 * Two mutable float x/y holders, one for a translation, one for a position.
 */
package w.panzoomview;

public interface Coordinates
{
    class Translation
    {
        public float x;
        public float y;
    }

    class Position
    {
        public float x;
        public float y;
    }
}
