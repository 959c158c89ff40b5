/*
 * Keeps the on-screen edit state of one accessory: its box position, size and rotation, the
 * selection frame and corner handles, and hit tests that undo the rotation before checking a
 * point. onTouch turns a one-finger drag on the body, a drag on the bottom-right handle, or a
 * two-finger pinch into offset, scale and rotation values written to the accessory returned by
 * AccessoryDrawingCtrl.getAccessory for this type, and marks the Stylist as modified. Each setter
 * that changes geometry calls updateMatrices, which rebuilds the rectangles and matrices that draw
 * and the hit tests read. The static drawAccessory renders an accessory bitmap into a target
 * bitmap from a stored placement.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.PaintUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.AccessoryEditData.AccessoryPlacement;

public final class AccessoryEditView {
    private static final Matrix rotateMatrix = new Matrix();
    private static final Matrix translateMatrix = new Matrix();
    private static final Matrix scaleMatrix = new Matrix();
    private static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Read from app resources during class initialization, so Globals must already return an
     * instance when this class is first loaded.
     */
    private static final int halfHandleSize = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.accessory_controller_half_size);
    private static final int handleSize = halfHandleSize * 2;
    private static final int bodyWidth = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.accessory_body_min_width);
    private static final int bodyHeight = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.accessory_body_min_height);
    private static final int earringWidth = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.accessory_earring_min_width);
    private static final int earringHeight = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.accessory_earring_min_height);
    private static final int boundMargin = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.accessory_bound_margin);
    /**
     * Drawn as the bottom-left and top-left handles. mainBitmap is drawn as the bottom-right
     * handle.
     */
    private final Bitmap secondBitmap;
    private final Bitmap thirdBitmap;
    private final Paint borderPaint;
    private final Paint innerBorderPaint;
    private final Paint handlePaint;
    private final Paint guidePaint;
    private final Paint dimPaint;
    /**
     * contentRect is the unrotated box from posX/posY/width/height. boundsRect is the frame drawn
     * around it, which fitBounds may enlarge and scale.
     */
    private final RectF contentRect = new RectF();
    private final RectF boundsRect = new RectF();
    private final RectF innerBorderRect = new RectF();
    private final RectF outerBorderRect = new RectF();
    private final RectF bottomRightHandleRect = new RectF();
    private final RectF bottomLeftHandleRect = new RectF();
    private final RectF topLeftHandleRect = new RectF();
    /**
     * Rotation by the current angle about the content center, and the opposite rotation about the
     * same point. Hit tests map touches through inverseMatrix into unrotated space.
     */
    private final Matrix transformMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
    private boolean selected;
    /**
     * Gesture mode chosen on ACTION_DOWN or on a second pointer. transformChanged records that a
     * resize or pinch wrote a new scale.
     */
    private boolean dragging;
    private boolean resizing;
    private boolean twoFingerGesture;
    private boolean transformChanged;
    private float downX;
    private float downY;
    private float centerX;
    private float centerY;
    private float startRotation;
    private float startLeft;
    private float startTop;
    private float startWidth;
    private float startHeight;
    /**
     * Half the diagonal of the box at touch start. A handle drag measures the finger's distance
     * from the center against it.
     */
    private double diagonalLength;
    private float startAngle;
    private float finger1StartX;
    private float finger1StartY;
    private float finger2StartX;
    private float finger2StartY;
    private double startSpan;
    /**
     * Accessory offset and scale captured at touch start, so each move event is applied relative
     * to them rather than accumulated.
     */
    private float offsetX;
    private float offsetY;
    private float pinchScale = 1.0f;
    private Bitmap mainBitmap;
    private final AccessoryDrawingCtrl.AccessoryType accessoryType;
    /**
     * Smallest box allowed: the type's minimum dimension plus boundMargin on both sides.
     */
    private final float minWidth;
    private final float minHeight;
    private final float scale;
    private float posX;
    private float posY;
    private float width;
    private float height;
    /**
     * Width-to-height ratio used when a size is clamped to the minimum. It is set by setBaseSize.
     */
    private float aspectWidth;
    private float aspectHeight;
    private float rotation;
    /**
     * Subtracted from the view rotation before the angle is stored on the accessory.
     */
    private float extraRotation;
    /**
     * Converts drag distance in view pixels into accessory offset units.
     */
    private float zoom = 1.0f;
    /**
     * Set by fitBounds when the box was raised to the minimum size. Resizing then rescales the
     * drag ratio to the enlarged frame.
     */
    private boolean minSizeClamped;

    AccessoryEditView(Bitmap mainBitmap, Bitmap secondBitmap, Bitmap thirdBitmap, AccessoryDrawingCtrl.AccessoryType accessoryType, float scale) {
        this.mainBitmap = mainBitmap;
        this.secondBitmap = secondBitmap;
        this.thirdBitmap = thirdBitmap;
        borderPaint = PaintUtils.newPaint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4.0F);
        borderPaint.setColor(Color.WHITE);
        innerBorderPaint = PaintUtils.newPaint();
        innerBorderPaint.setStyle(Paint.Style.STROKE);
        innerBorderPaint.setStrokeWidth(1.0F);
        innerBorderPaint.setColor(Color.BLACK);
        handlePaint = PaintUtils.newPaint();
        guidePaint = PaintUtils.newPaint();
        guidePaint.setStrokeWidth(2.0F);
        guidePaint.setColor(Color.WHITE);
        dimPaint = PaintUtils.newPaint();
        dimPaint.setColor(Color.GRAY);
        dimPaint.setAlpha(128);
        this.accessoryType = accessoryType;
        // Earrings use the earring minimum dimensions. Every other type uses the body minimum
        // dimensions.
        int baseSize = (accessoryType != AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING && accessoryType != AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING)
                ? bodyWidth : earringWidth;
        minWidth = baseSize + (boundMargin * 2);
        baseSize = (accessoryType != AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING && accessoryType != AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING)
                ? bodyHeight : earringHeight;
        minHeight = baseSize + (boundMargin * 2);
        this.scale = scale;
        // setBaseSize does not rebuild the bounds. The later setRotation call runs updateMatrices
        // again after the aspect values are set.
        setPosition(0.0F, 0.0F);
        setSize(320.0F, 320.0F);
        setBaseSize(320.0F, 320.0F);
        setRotation(0.0F);
        setExtraRotation(0.0F);
    }

    /**
     * With scale at or above 1 the frame equals the rect. Otherwise the rect is first raised to
     * the minimum size keeping the aspect ratio, then shrunk by scale about the rect's center.
     */
    private void fitBounds(RectF rectF) {
        float centerX;
        float centerY;
        if (scale >= 1.0F) {
            boundsRect.set(rectF);
        } else {
            centerX = (rectF.left + rectF.right) / 2.0F;
            centerY = (rectF.top + rectF.bottom) / 2.0F;
            float rectWidth = rectF.width();
            float rectHeight = rectF.height();
            // Example: minimums 150x150, aspect 320x320, rect 100x80 and scale 0.5. Width rises to
            // 150, height follows to 150, and the frame becomes 75x75 around the same center.
            if (rectWidth < minWidth || rectHeight < minHeight) {
                minSizeClamped = true;
                if (rectWidth < minWidth) {
                    rectWidth = minWidth;
                    rectHeight = rectWidth / aspectWidth * aspectHeight;
                }
                if (rectHeight < minHeight) {
                    rectHeight = minHeight;
                    rectWidth = rectHeight / aspectHeight * aspectWidth;
                }
            } else {
                minSizeClamped = false;
            }
            boundsRect.set(centerX - (rectWidth * scale) / 2.0F, centerY - (rectHeight * scale) / 2.0F,
                    centerX + (rectWidth * scale) / 2.0F, centerY + (rectHeight * scale) / 2.0F);
        }
    }

    private void updateMatrices() {
        float left = posX;
        float top = posY;
        float right = left + width;
        float bottom = top + height;
        contentRect.set(left, top, right, bottom);
        fitBounds(contentRect);
        // White 4px frame on boundsRect, outlined by thin black rects 3px inside and 3px outside
        // it.
        innerBorderRect.set(boundsRect.left + 3.0F, boundsRect.top + 3.0F, boundsRect.right - 3.0F, boundsRect.bottom - 3.0F);
        outerBorderRect.set(boundsRect.left - 3.0F, boundsRect.top - 3.0F, boundsRect.right + 3.0F, boundsRect.bottom + 3.0F);
        // Each handle is a handleSize square centered on a corner of the frame.
        float rightHandleLeft = boundsRect.right - halfHandleSize;
        float rightHandleTop = boundsRect.bottom - halfHandleSize;
        bottomRightHandleRect.set(rightHandleLeft, rightHandleTop, rightHandleLeft + handleSize, rightHandleTop + handleSize);
        float leftHandleLeft = boundsRect.left - halfHandleSize;
        float leftHandleTop = boundsRect.bottom - halfHandleSize;
        bottomLeftHandleRect.set(leftHandleLeft, leftHandleTop, leftHandleLeft + handleSize, leftHandleTop + handleSize);
        float topLeftHandleLeft = boundsRect.left - halfHandleSize;
        float topLeftHandleTop = boundsRect.top - halfHandleSize;
        topLeftHandleRect.set(topLeftHandleLeft, topLeftHandleTop, topLeftHandleLeft + handleSize, topLeftHandleTop + handleSize);
        float halfWidth = width / 2.0F;
        float halfHeight = height / 2.0F;
        float pivotX = posX + halfWidth;
        float pivotY = posY + halfHeight;
        // Built as translate-to-origin, rotate, translate-back, so the box turns about its own
        // center.
        transformMatrix.reset();
        transformMatrix.postTranslate(-pivotX, -pivotY);
        transformMatrix.postRotate(rotation);
        transformMatrix.postTranslate(pivotX, pivotY);
        inverseMatrix.reset();
        inverseMatrix.postTranslate(-pivotX, -pivotY);
        inverseMatrix.postRotate(-rotation);
        inverseMatrix.postTranslate(pivotX, pivotY);
    }

    public void setPosition(float left, float top) {
        posX = left;
        posY = top;
        updateMatrices();
    }

    void setSize(float rectWidth, float rectHeight) {
        width = rectWidth;
        height = rectHeight;
        updateMatrices();
    }

    /**
     * Stores only the aspect ratio. The bounds stay stale until the next position, size or
     * rotation setter runs.
     */
    void setBaseSize(float baseWidth, float baseHeight) {
        aspectWidth = baseWidth;
        aspectHeight = baseHeight;
    }

    void setRotation(float angle) {
        // The angle is kept in [0, 360) degrees.
        rotation = normalizeAngle(angle);
        updateMatrices();
    }

    void setExtraRotation(float angle) {
        extraRotation = normalizeAngle(angle);
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Drops the reference, so draw skips the bottom-right handle afterwards.
     */
    public void release() {
        mainBitmap = null;
    }

    /**
     * Draws only the selection frame and handles, rotated with the box. The accessory image itself
     * is not drawn here. Nothing is drawn when the view is not selected.
     */
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(transformMatrix);
        if (selected) {
            canvas.drawRect(innerBorderRect, innerBorderPaint);
            canvas.drawRect(outerBorderRect, innerBorderPaint);
            canvas.drawRect(boundsRect, borderPaint);
            if (Bitmaps.isUsable(mainBitmap)) {
                canvas.drawBitmap(mainBitmap, null, bottomRightHandleRect, handlePaint);
            }
            if (Bitmaps.isUsable(secondBitmap)) {
                canvas.drawBitmap(secondBitmap, null, bottomLeftHandleRect, handlePaint);
            }
            if (Bitmaps.isUsable(thirdBitmap)) {
                canvas.drawBitmap(thirdBitmap, null, topLeftHandleRect, handlePaint);
            }
        }
        canvas.restore();
    }

    /**
     * The point is rotated back into box space, so the test works at any angle. It checks the
     * content rect, not the possibly larger frame.
     */
    boolean containsBody(float x, float y) {
        float[] point = new float[]{x, y};
        inverseMatrix.mapPoints(point);
        return contentRect.contains(point[0], point[1]);
    }

    private boolean containsBottomRightHandle(float x, float y) {
        float[] point = new float[]{x, y};
        inverseMatrix.mapPoints(point);
        return bottomRightHandleRect.contains(point[0], point[1]);
    }

    boolean containsBottomLeftHandle(float x, float y) {
        // With no bitmap for this corner, its handle never receives touches.
        if (secondBitmap == null) {
            return false;
        }
        float[] point = new float[]{x, y};
        inverseMatrix.mapPoints(point);
        return bottomLeftHandleRect.contains(point[0], point[1]);
    }

    boolean containsTopLeftHandle(float x, float y) {
        float[] point = new float[]{x, y};
        inverseMatrix.mapPoints(point);
        return topLeftHandleRect.contains(point[0], point[1]);
    }

    void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Clears everything captured for the current gesture. It is called on ACTION_UP and
     * ACTION_CANCEL.
     */
    private void resetTouchState() {
        dragging = false;
        resizing = false;
        twoFingerGesture = false;
        transformChanged = false;
        downX = 0.0F;
        downY = 0.0F;
        centerX = 0.0F;
        centerY = 0.0F;
        startRotation = 0.0F;
        startLeft = 0.0F;
        startTop = 0.0F;
        startWidth = 0.0F;
        startHeight = 0.0F;
        diagonalLength = 0.0D;
        startAngle = 0.0F;
        offsetX = 0.0F;
        offsetY = 0.0F;
        pinchScale = 1.0F;
    }

    /**
     * Ends only the pinch part of a gesture. Drag and resize flags are left as they are.
     */
    private void resetGesture() {
        twoFingerGesture = false;
        finger1StartX = 0.0F;
        finger1StartY = 0.0F;
        finger2StartX = 0.0F;
        finger2StartY = 0.0F;
        startSpan = 0.0D;
    }

    /**
     * Snapshots geometry and accessory values at the start of a gesture. Later move events compute
     * against these snapshots.
     */
    private void saveTouchStart(float x, float y) {
        downX = x;
        downY = y;
        startLeft = posX;
        startTop = posY;
        startRotation = rotation;
        startWidth = width;
        startHeight = height;
        float halfWidth = startWidth / 2.0F;
        float halfHeight = startHeight / 2.0F;
        centerX = startLeft + halfWidth;
        centerY = startTop + halfHeight;
        // Example: a 200x100 box gives sqrt(100*100 + 50*50), which is about 111.8.
        diagonalLength = Math.sqrt((halfWidth * halfWidth) + (halfHeight * halfHeight));
        offsetX = AccessoryDrawingCtrl.getAccessory(accessoryType).getOffsetX();
        offsetY = AccessoryDrawingCtrl.getAccessory(accessoryType).getOffsetY();
        pinchScale = AccessoryDrawingCtrl.getAccessory(accessoryType).getScale();
        // PointMapper inverts the matrix it is given. Passing inverseMatrix therefore maps the
        // unrotated bottom-right corner through the forward rotation to its on-screen position.
        PointF pointF = new PointF(startLeft + startWidth, startTop + startHeight);
        PointMapper.mapPoint(inverseMatrix, pointF);
        startAngle = angleBetween(pointF.x, pointF.y, x, y, centerX, centerY);
    }

    /**
     * Coordinates are shifted by originX/originY into view space. rectF limits where a drag point
     * may go.
     */
    public void onTouch(View view, MotionEvent motionEvent, float originX, float originY, RectF rectF) {
        int action = motionEvent.getActionMasked();
        float x = motionEvent.getX() - originX;
        float y = motionEvent.getY() - originY;
        // A handle hit wins over a body hit. A touch on neither still records start values, but no
        // move mode is set.
        if (action == MotionEvent.ACTION_DOWN) {
            if (containsBottomRightHandle(x, y)) {
                resizing = true;
            } else if (containsBody(x, y)) {
                dragging = true;
            }
            saveTouchStart(x, y);
            return;
        }
        // A second finger starts a pinch unless a handle resize is running. The drag is cancelled.
        if (action == MotionEvent.ACTION_POINTER_DOWN && motionEvent.getPointerCount() == 2 && !resizing) {
            saveTouchStart(x, y);
            twoFingerGesture = true;
            dragging = false;
            // Raw pointer coordinates are used without the origin shift. Only angles between the
            // fingers and distances are taken from them, and those do not change with a shift.
            motionEvent.getPointerCoords(0, pointerCoords);
            finger1StartX = pointerCoords.x;
            finger1StartY = pointerCoords.y;
            motionEvent.getPointerCoords(1, pointerCoords);
            finger2StartX = pointerCoords.x;
            finger2StartY = pointerCoords.y;
            double deltaX = finger2StartX - finger1StartX;
            double deltaY = finger2StartY - finger1StartY;
            startSpan = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
            return;
        }
        // Lifting a finger ends the pinch. Dragging was already cleared, so moves are ignored
        // until ACTION_UP.
        if (action == MotionEvent.ACTION_POINTER_UP && motionEvent.getPointerCount() <= 2) {
            resetGesture();
            return;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (twoFingerGesture || resizing) {
                float newRotation;
                if (twoFingerGesture && motionEvent.getPointerCount() >= 2) {
                    motionEvent.getPointerCoords(0, pointerCoords);
                    float pointerX = pointerCoords.x;
                    float pointerY = pointerCoords.y;
                    motionEvent.getPointerCoords(1, pointerCoords);
                    // second finger shifted as if the first finger had stayed at its start position
                    float angle = angleBetween(pointerCoords.x + (finger1StartX - pointerX), pointerCoords.y + (finger1StartY - pointerY),
                            finger2StartX, finger2StartY, finger1StartX, finger1StartY);
                    // The pinch angle is subtracted from the starting rotation.
                    newRotation = normalizeAngle(startRotation - angle);
                    if (angle != 0.0F) {
                        Stylist.getInstance().setModified(true);
                    }
                } else {
                    // A handle drag adds the angle swept about the box center from the down point,
                    // plus startAngle from saveTouchStart.
                    float angle = angleBetween(downX, downY, x, y, centerX, centerY);
                    newRotation = normalizeAngle((startRotation + angle) + startAngle);
                    if (angle != 0.0F) {
                        Stylist.getInstance().setModified(true);
                    }
                }
                // The ratio is 1 when the finger is as far from the center as the scaled half
                // diagonal, which is where the handle sits when no clamp applied.
                double deltaX = centerX - x;
                double deltaY = centerY - y;
                double ratio = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)) / (diagonalLength * scale);
                if (twoFingerGesture && motionEvent.getPointerCount() >= 2) {
                    motionEvent.getPointerCoords(0, pointerCoords);
                    float pointerX = pointerCoords.x;
                    float pointerY = pointerCoords.y;
                    motionEvent.getPointerCoords(1, pointerCoords);
                    float pointer2X = pointerCoords.x;
                    float pointer2Y = pointerCoords.y;
                    double spanX = pointer2X - pointerX;
                    double spanY = pointer2Y - pointerY;
                    // For a pinch, size follows the finger span. Example: a 100px start span that
                    // grows to 150px gives ratio 1.5.
                    ratio = Math.sqrt((spanX * spanX) + (spanY * spanY)) / startSpan;
                    if (pointerX - finger1StartX != 0.0F || pointerY - finger1StartY != 0.0F
                            || pointer2X - finger2StartX != 0.0F || pointer2Y - finger2StartY != 0.0F) {
                        Stylist.getInstance().setModified(true);
                    }
                } else if (minSizeClamped && contentRect.width() != 0.0F) {
                    // The clamped frame is clampedWidth*scale wide, so the divisor equals
                    // clampedWidth/contentWidth. Example: content 100, clamped 150, scale 0.5
                    // gives 75/100/0.5 = 1.5. The width check avoids dividing by zero.
                    ratio /= boundsRect.width() / contentRect.width() / scale;
                }
                float newWidth = (float) (startWidth * ratio);
                float newHeight = (float) (startHeight * ratio);
                // When both sides fall below the minimum, the larger side is set to its minimum
                // and the other follows from the aspect ratio.
                if (newWidth < minWidth && newHeight < minHeight) {
                    if (newWidth >= newHeight) {
                        newHeight = aspectHeight * (minWidth / aspectWidth);
                        newWidth = minWidth;
                    } else {
                        newWidth = minHeight / aspectHeight * aspectWidth;
                        newHeight = minHeight;
                    }
                }
                // Rotation is written to the accessory on every move, not to this view's rotation
                // field.
                AccessoryDrawingCtrl.getAccessory(accessoryType).setRotation(normalizeAngle(newRotation - extraRotation));
                if (newWidth >= minWidth || newHeight >= minHeight) {
                    transformChanged = true;
                    // The scale is the mean of the two size ratios times the scale at touch start.
                    // Example: 200x100 growing to 300x150 with pinchScale 0.8 gives 1.5 * 0.8 =
                    // 1.2.
                    float newScale = (((newWidth / startWidth) + (newHeight / startHeight)) / 2.0F) * pinchScale;
                    AccessoryDrawingCtrl.getAccessory(accessoryType).setScale(newScale);
                }
                view.invalidate();
                return;
            }
            if (dragging) {
                // keep the drag point within the allowed area
                if (!rectF.contains(x, y)) {
                    // If the drag began inside rectF, the point is simply clamped to its edges.
                    if (rectF.contains(downX, downY)) {
                        if (x < rectF.left) {
                            x = rectF.left;
                        }
                        if (x > rectF.right) {
                            x = rectF.right;
                        }
                        if (y < rectF.top) {
                            y = rectF.top;
                        }
                        if (y > rectF.bottom) {
                            y = rectF.bottom;
                        }
                    } else {
                        // If the drag began outside rectF, on each axis where the start was
                        // outside, the point may not move farther out than the start. On axes
                        // where the start was inside, the point is clamped to the edge.
                        if (downX < rectF.left) {
                            if (x < downX) {
                                x = downX;
                            }
                        } else if (x < rectF.left) {
                            x = rectF.left;
                        }
                        if (downX > rectF.right) {
                            if (x > downX) {
                                x = downX;
                            }
                        } else if (x > rectF.right) {
                            x = rectF.right;
                        }
                        if (downY < rectF.top) {
                            if (y < downY) {
                                y = downY;
                            }
                        } else if (y < rectF.top) {
                            y = rectF.top;
                        }
                        if (downY > rectF.bottom) {
                            if (y > downY) {
                                y = downY;
                            }
                        } else if (y > rectF.bottom) {
                            y = rectF.bottom;
                        }
                    }
                }
                // The move is measured from the down point, so repeated events do not accumulate.
                float moveX = x - downX;
                float moveY = y - downY;
                float left = startLeft + moveX;
                float top = startTop + moveY;
                // A zero move returns before the Stylist is marked modified.
                if (moveX == 0.0F && moveY == 0.0F) {
                    return;
                }
                // Example: zoom 2 and a 40px move add 20 to the starting offset.
                AccessoryDrawingCtrl.getAccessory(accessoryType).setOffset(moveX / zoom + offsetX, moveY / zoom + offsetY);
                setPosition(left, top);
                view.invalidate();
                Stylist.getInstance().setModified(true);
                return;
            }
        }
        // On lift or cancel the matrices are rebuilt if a resize or pinch changed the transform,
        // then all gesture state is cleared.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (transformChanged) {
                updateMatrices();
            }
            resetTouchState();
            resetGesture();
            view.invalidate();
        }
    }

    AccessoryDrawingCtrl.AccessoryType getAccessoryType() {
        return accessoryType;
    }

    // Signed angle in degrees at the pivot from the first point to the second one.
    private static float angleBetween(float x1, float y1, float x2, float y2, float pivotX, float pivotY) {
        // Law of cosines on the triangle pivot, p1, p2 gives the unsigned angle.
        double dx2 = x2 - pivotX;
        double dy2 = y2 - pivotY;
        double distSq2 = dx2 * dx2 + dy2 * dy2;
        double dx1 = x1 - pivotX;
        double dy1 = y1 - pivotY;
        double distSq1 = dx1 * dx1 + dy1 * dy1;
        float chordX = x2 - x1;
        float chordY = y2 - y1;
        double chordSq = (double) chordX * chordX + (double) chordY * chordY;
        // If either point coincides with the pivot, the angle is 0.
        double denominator = Math.sqrt(distSq2 * distSq1) * 2.0;
        if (denominator == 0.0) {
            return 0.0F;
        }
        // The cosine is clamped to [-1, 1], so rounding cannot make acos return NaN.
        double cosine = Math.max(-1.0, Math.min(1.0, (distSq2 + distSq1 - chordSq) / denominator));
        double degrees = Math.toDegrees(Math.acos(cosine));
        // The sign comes from a cross product. Example: pivot (0,0), p1 (1,0), p2 (0,1) gives +90,
        // a clockwise turn on screen with y pointing down.
        if ((pivotY - y1) * chordX - chordY * (pivotX - x1) > 0.0F) {
            return (float) degrees;
        }
        return (float) -degrees;
    }

    /**
     * Returns without drawing if either bitmap is unusable or the placement or its transform is
     * null. Canvas requires the target bitmap to be mutable.
     */
    public static void drawAccessory(Bitmap target, Bitmap accessoryBitmap, AccessoryPlacement accessoryPlacement) {
        if (!Bitmaps.isUsable(target)) {
            return;
        }
        if (!Bitmaps.isUsable(accessoryBitmap)) {
            return;
        }
        if (accessoryPlacement == null || accessoryPlacement.transform == null) {
            return;
        }
        Canvas canvas = new Canvas(target);
        canvas.save();
        // Concatenated in the order rotate, scale, translate, so a bitmap point p lands at R(S(p +
        // center)). The angle is converted from radians, and the rotation is about the target's
        // origin.
        rotateMatrix.reset();
        rotateMatrix.postRotate((float) Math.toDegrees(accessoryPlacement.transform.getAngle()));
        canvas.concat(rotateMatrix);
        canvas.save();
        scaleMatrix.reset();
        scaleMatrix.postScale(accessoryPlacement.transform.getScale(), accessoryPlacement.transform.getScale());
        canvas.concat(scaleMatrix);
        canvas.save();
        translateMatrix.reset();
        translateMatrix.postTranslate(accessoryPlacement.transform.getCenterX(), accessoryPlacement.transform.getCenterY());
        canvas.concat(translateMatrix);
        Matrix matrix = new Matrix();
        // Source and destination rects are the same, so this matrix maps the bitmap at its own
        // size.
        matrix.setRectToRect(new RectF(0.0F, 0.0F, accessoryBitmap.getWidth(), accessoryBitmap.getHeight()),
                new RectF(0.0F, 0.0F, accessoryBitmap.getWidth(), accessoryBitmap.getHeight()), Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(accessoryBitmap, matrix, bitmapPaint);
        canvas.restore();
        canvas.restore();
        canvas.restore();
    }

    /**
     * Examples: -30 becomes 330, and 725 becomes 5.
     */
    private static float normalizeAngle(float angle) {
        while (angle < 0.0F) {
            angle += 360.0F;
        }
        while (angle >= 360.0F) {
            angle -= 360.0F;
        }
        return angle;
    }

    /**
     * Uses shared static scratch storage.
     */
    private static class PointMapper {
        private static final float[] tmpPoints = new float[8];
        private static final Matrix inverseMatrix = new Matrix();

        // Maps the point in place by the inverse of the given matrix.
        static void mapPoint(Matrix matrix, PointF pointF) {
            // If the matrix cannot be inverted, the point is left unchanged.
            if (matrix.invert(inverseMatrix)) {
                tmpPoints[0] = pointF.x;
                tmpPoints[1] = pointF.y;
                inverseMatrix.mapPoints(tmpPoints, 0, tmpPoints, 0, 1);
                pointF.x = tmpPoints[0];
                pointF.y = tmpPoints[1];
            }
        }
    }
}
