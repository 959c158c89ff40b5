package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Receives horizontal flings on the camera preview. LEFT (the finger moves left) steps to the next
 * item, RIGHT to the previous one.
 */
public interface FlingGestureListener {

    enum Direction {
        LEFT, RIGHT
    }

    void onFling(Direction direction);

    /**
     * A gesture listener that turns a mostly horizontal fling into onFling(Direction); vertical
     * flings are not passed on.
     */
    abstract class SimpleFlingListener extends GestureDetector.SimpleOnGestureListener implements FlingGestureListener {
        @Override
        public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
            if (down == null || up == null) {
                return false;
            }
            final float dx = up.getX() - down.getX();
            final float dy = up.getY() - down.getY();
            if (dx == 0 || Math.abs(dx) < Math.abs(dy)) {
                return false;
            }
            onFling(dx < 0 ? Direction.LEFT : Direction.RIGHT);
            return true;
        }
    }

    /**
     * Where a fling moves a selection in a list: next steps forward and previous back, with no
     * wrap. previous is the lowest position a fling back reaches, next the position a fling forward
     * starts at when nothing is selected.
     */
    final class FlingConfigBuilder {
        private int previous;
        private int next;

        public static FlingConfigBuilder builder() {
            return new FlingConfigBuilder();
        }

        public FlingConfigBuilder setPrevious(int previous) {
            this.previous = previous;
            return this;
        }

        public FlingConfigBuilder setNext(int next) {
            this.next = next;
            return this;
        }

        public FlingConfigBuilder build() {
            return this;
        }

        /** The position to select when nothing is selected, or -1 when the list has no such item. */
        public int initialPosition(Direction direction, int count) {
            final int position = direction == Direction.LEFT ? next : previous;
            return position < count ? position : -1;
        }

        /** The position after current, or -1 when the fling would leave the list. */
        public int nextPosition(Direction direction, int count, int current) {
            final int position = direction == Direction.LEFT ? current + 1 : current - 1;
            return position >= previous && position < count ? position : -1;
        }
    }
}
