/*
 * Renders a circular magnifier that shows a zoomed crop of the loaded image around one image
 * point, with face feature markers on top, and floats it near a touch point. updateBirdView
 * redraws an offscreen buffer in a fixed order: computeSourceRects picks the image crop and its
 * placement, drawImage clips to the circle and paints the crop, drawFeatureMarkers adds marker
 * icons, and drawZoomFrame lifts the clip and draws the frame icon. onDraw then copies that buffer
 * onto the view beside centerPoint. setTouchedPoint and clearTouchedPoint swap which marker icon a
 * feature point uses, and hasContent gates whether anything is shown.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.birdview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.pf.common.utility.Bitmaps;
import com.pf.makeupcam.utility.BitmapUtils;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.featurepoints.FeaturePointsDef;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;

public class MovableBirdView extends View {
  /**
   * Extra magnification over the viewer zoom: the buffer shows image content at max(zoomLevel, 1)
   * times this, e.g. 2 × 1.2 = 2.4 buffer pixels per image pixel.
   */
  private static final float HIGHLIGHT_RATIO = 1.2F;
  /**
   * Icon drawn for each feature point; filled for every point in init and rewritten by
   * setTouchedPoint and clearTouchedPoint.
   */
  private Map<FeaturePointsDef.FeaturePoints, Bitmap> pointBitmaps;
  private float verticalOffset;
  private int viewHeight;
  private int viewWidth;
  private Bitmap pointBlueBitmap;
  private Bitmap pointRedBitmap;
  /**
   * Offscreen square of viewWidth by viewHeight that updateBirdView redraws through bufferCanvas
   * and onDraw copies to the screen.
   */
  private Bitmap buffer;
  private Bitmap focusBitmap;
  private Bitmap focusBlueBitmap;
  private Rect sourceRect;
  private RectF destRect;
  private Paint bitmapPaint;
  private float circleRadius;
  private Canvas bufferCanvas;
  private Paint iconPaint;
  private Rect bounds;
  private Bitmap zoomBitmap;
  /**
   * Points whose markers use the blue icon set instead of the plain or red ones.
   */
  private List<FeaturePointsDef.FeaturePoints> highlightedPoints;
  private FeaturePointsDef.FeaturePoints touchedPoint;
  private PointF centerPoint;
  /**
   * False until updateBirdView draws a loaded image and again after clearTouchedPoint; onDraw
   * shows nothing while it is false.
   */
  private boolean hasContent;
  /**
   * Pixels at the bottom of the view that onDraw keeps the magnifier out of.
   */
  private int bottomMargin;
  /**
   * Circle of circleRadius centred in the buffer; drawImage clips to it so the crop and markers
   * appear round.
   */
  private Path circlePath;

  /**
   * Reused by drawCenteredBitmap so no RectF is allocated per marker.
   */
  private RectF drawRect;

  public MovableBirdView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public MovableBirdView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }


  /**
   * Sizes everything from the display width relative to a 1080-pixel reference: on a 1080-wide
   * screen the buffer is 380 px square, the circle radius 160 px and the gap to the touch 50 px;
   * at 720 px the scale is 0.667, giving 253, 106.7 and 33.3. In the layout editor it returns at
   * once, and onDraw returns early there too.
   */
  public final void init(Context context) {
    if (isInEditMode())
      return;

    centerPoint = new PointF();
    hasContent = false;

    zoomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom);

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    Objects.requireNonNull(wm).getDefaultDisplay().getMetrics(metrics);
    float scale = metrics.widthPixels / 1080f;
    int viewSize = (int) (scale * 380);
    viewWidth = viewSize;
    viewHeight = viewSize;
    circleRadius = scale * 160;   //circle radius
    verticalOffset = scale * 50; //gap between touch point and bird view

    buffer = Bitmaps.create(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
    bufferCanvas = new Canvas(buffer);

    circlePath = new Path();
    circlePath.addCircle(viewWidth / 2f, viewHeight / 2f, circleRadius, Path.Direction.CCW);

    bitmapPaint = new Paint();
    bitmapPaint.setColor(Color.WHITE);
    bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    // Filtering starts off for sharp pixels; drawImage turns it on once magnification exceeds 1
    // and clearTouchedPoint turns it off again.
    bitmapPaint.setAntiAlias(false);

    iconPaint = new Paint();
    iconPaint.setAntiAlias(true);
    iconPaint.setFilterBitmap(true);
    bounds = new Rect(0, 0, viewWidth, viewHeight);

    drawRect = new RectF();

    sourceRect = new Rect();
    destRect = new RectF();

    focusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_face);
    focusBlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_face_blue);
    pointRedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point_red_s);
    pointBlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.point_blue_s);

    List<FeaturePointsDef.FeaturePoints> allPoints = FeaturePointsDef.getAllPoints();
    highlightedPoints = new ArrayList<>();
    highlightedPoints.add(FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER);
    highlightedPoints.add(FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER);
    highlightedPoints.add(FeaturePointsDef.FeaturePoints.MOUTH_TOP_LIP_2);
    highlightedPoints.add(FeaturePointsDef.FeaturePoints.MOUTH_BOTTOM_LIP_1);
    highlightedPoints.add(FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_RIGHT);
    highlightedPoints.add(FeaturePointsDef.FeaturePoints.MOUTH_INTERP_INNER_LEFT);

    // Every point starts with a focus icon: blue for highlighted points, plain for the rest.
    pointBitmaps = new EnumMap<>(FeaturePointsDef.FeaturePoints.class);
    for (FeaturePointsDef.FeaturePoints point : allPoints) {
      Bitmap bitmap = highlightedPoints.contains(point) ? focusBlueBitmap : focusBitmap;
      pointBitmaps.put(point, bitmap);
    }
  }

  /**
   * Hides the magnifier and restores the touched point's focus icon; touchedPoint keeps its value,
   * so a later call restores that same point again.
   */
  public void clearTouchedPoint() {
    hasContent = false;
    bitmapPaint.setFilterBitmap(false);
    if (touchedPoint != null) {
      pointBitmaps.put(touchedPoint, highlightedPoints.contains(touchedPoint) ? focusBlueBitmap : focusBitmap);
    }
    invalidate();
  }

  /**
   * Gives the touched point a small dot icon, blue if it is highlighted and red otherwise. It does
   * not invalidate, so the new icon appears when updateBirdView next redraws the buffer.
   */
  public void setTouchedPoint(FeaturePointsDef.FeaturePoints point) {
    touchedPoint = point;
    for (Map.Entry<FeaturePointsDef.FeaturePoints, Bitmap> entry : pointBitmaps.entrySet()) {
      if (entry.getKey() == touchedPoint) {
        entry.setValue(highlightedPoints.contains(touchedPoint) ? pointBlueBitmap : pointRedBitmap);
      }
    }
  }

  /**
   * Redraws the buffer for image coordinates imageX, imageY and remembers viewPoint as the screen
   * position to float beside. With no load result or bitmap it returns with the old buffer and
   * hasContent unchanged. The draw calls must keep this order because drawImage saves the canvas
   * and applies the circular clip, which drawZoomFrame restores.
   */
  public void updateBirdView(PointF viewPoint, int imageX, int imageY, ImageLoader.LoadResult loaded, float zoomLevel, Map<FeaturePointsDef.FeaturePoints, List<PointF>> imagePoints) {
    if (loaded == null) {
      return;
    }

    if (loaded.bitmap == null) {
      return;
    }

    hasContent = true;

    centerPoint.set(viewPoint);
    // Clears the previous frame to transparent so the area outside the circle shows through.
    buffer.eraseColor(0);

    computeSourceRects(loaded, imageX, imageY, zoomLevel, sourceRect, destRect);
    drawImage(bufferCanvas, loaded, zoomLevel, sourceRect, destRect);
    drawFeatureMarkers(bufferCanvas, imageX, imageY, sourceRect, destRect, imagePoints);
    drawZoomFrame(bufferCanvas);

    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (isInEditMode())
      return;

    super.onDraw(canvas);

    if (!BitmapUtils.isUsable(buffer)) {
      return;
    }

    if (!hasContent)
      return;

    // Centres the buffer horizontally on the touch and puts its bottom verticalOffset above it.
    float x = centerPoint.x - viewWidth / 2f;
    float y = centerPoint.y - viewHeight - verticalOffset;

    float right = x + viewWidth;
    float bottom = centerPoint.y - verticalOffset;

    if (x < 0) {
      x = 0;
    } else if (right > getWidth()) {
      x = getWidth() - viewWidth;
    }

    // With no room above, it moves below the touch: a 380 px buffer with a 50 px gap and a touch
    // at y = 300 gives y = -130, so it is drawn from y = 350 instead.
    if (y < 0) {
      y = centerPoint.y + verticalOffset;
      if (y < 0) {
        y = 0;
      }
    } else if (bottom > getHeight() - bottomMargin) {
      y = getHeight() - viewHeight - bottomMargin;
    }

    canvas.drawBitmap(buffer, x, y, null);
  }

  /**
   * Fills src with the image pixels to show and dst with where they land in the buffer. The
   * visible span is the buffer size divided by max(zoomLevel, 1) × 1.2: a 380 px buffer at zoom 2
   * shows 380 × 0.5 / 1.2 ≈ 158.3 image pixels over 380 buffer pixels, a 2.4× scale that the edge
   * cases below keep.
   */
  private void computeSourceRects(ImageLoader.LoadResult loaded, int imageX, int imageY, float zoomLevel, Rect src, RectF dst) {
    int viewSize = viewWidth;

    float baseZoom = 1.0f;
    if (zoomLevel > 1f) {
      baseZoom = 1.0f / zoomLevel;
    }

    float visibleWidth = viewSize * baseZoom / HIGHLIGHT_RATIO;
    float visibleHeight = viewHeight * baseZoom / HIGHLIGHT_RATIO;

    float left = imageX - (visibleWidth / 2);
    float top = imageY - (visibleHeight / 2);

    float destLeft = 0;
    float destTop = 0;

    // At the left or top image edge the crop starts at 0 and the destination shifts by the missing
    // part, scaled up: imageX = 50 gives left ≈ -29.17 and destLeft ≈ 29.17 / 0.5 × 1.2 = 70, so
    // the image edge sits 70 px into the buffer.
    if (left < 0) {
      destLeft = 0 - (left / baseZoom) * HIGHLIGHT_RATIO;
      left = 0;
    }

    if (top < 0) {
      destTop = 0 - (top / baseZoom) * HIGHLIGHT_RATIO;
      top = 0;
    }

    float widthBudget = viewSize;
    float heightBudget = viewHeight;

    // Past the right or bottom edge the crop and destination both shrink by the overflow, keeping
    // the scale: a 1000 px wide image with imageX = 980 overflows by about 59.17, so the crop
    // narrows to about 99.2 px and the destination to 380 − 142 = 238 px.
    if ((left + visibleWidth) > loaded.bitmap.getWidth()) {
      widthBudget = viewSize - (Math.abs(left + visibleWidth - loaded.bitmap.getWidth()) * HIGHLIGHT_RATIO / baseZoom);
      visibleWidth = visibleWidth - Math.abs((left + visibleWidth) - loaded.bitmap.getWidth());
    }

    if ((top + visibleHeight) > loaded.bitmap.getHeight()) {
      heightBudget = viewHeight - (Math.abs(top + visibleHeight - loaded.bitmap.getHeight()) * HIGHLIGHT_RATIO / baseZoom);
      visibleHeight = visibleHeight - Math.abs(top + visibleHeight - loaded.bitmap.getHeight());
    }

    src.left = (int) left;
    src.top = (int) top;
    src.right = (int) (left + visibleWidth);
    src.bottom = (int) (top + visibleHeight);

    dst.left = destLeft;
    dst.top = destTop;
    dst.right = destLeft + widthBudget;
    dst.bottom = destTop + heightBudget;
  }

  /**
   * Receives the viewer zoom as baseZoom and enables filtering when overall magnification exceeds
   * 1, i.e. for zoom above about 0.834. The circle is filled black first so areas beyond the image
   * show black, and the clip stays active for drawFeatureMarkers until drawZoomFrame restores the
   * canvas.
   */
  private void drawImage(Canvas canvas, ImageLoader.LoadResult loaded, float baseZoom, Rect src, RectF dst) {
    if (baseZoom * HIGHLIGHT_RATIO > 1.0001F) {
      bitmapPaint.setFilterBitmap(true);
    }
    canvas.save();
    canvas.clipPath(circlePath, Region.Op.INTERSECT);
    canvas.drawColor(Color.BLACK);
    if (BitmapUtils.isUsable(loaded.bitmap)) {
      canvas.drawBitmap(loaded.bitmap, src, dst, bitmapPaint);
    }
  }

  /**
   * Maps each image point into buffer coordinates as (point − offset) × ratio, where ratio is the
   * dst-to-src width scale (2.4 in the example above) and offset is the crop origin.
   */
  private void drawFeatureMarkers(Canvas canvas, int imageX, int imageY, Rect srcRect, RectF dstRect, Map<FeaturePointsDef.FeaturePoints, List<PointF>> imagePoints) {
    float offsetX = srcRect.left;
    float offsetY = srcRect.top;

    // When the crop was clamped at the image edge, the origin turns negative so points shift with
    // dst: destLeft = 70 at ratio 2.4 gives offsetX ≈ -29.17. The y offset uses the width ratio,
    // as both axes share one scale.
    if (offsetX == 0f) {
      offsetX = -dstRect.left * (srcRect.right - srcRect.left) / (dstRect.right - dstRect.left);
    }

    if (offsetY == 0f) {
      offsetY = -dstRect.top * (srcRect.right - srcRect.left) / (dstRect.right - dstRect.left);
    }

    float sourceWidth = srcRect.right - srcRect.left;

    float ratio = (dstRect.right - dstRect.left) / sourceWidth;
    FeaturePointsDef.FeaturePoints[] eyeCenters = new FeaturePointsDef.FeaturePoints[]
            {FeaturePointsDef.FeaturePoints.LEFT_EYE_CENTER, FeaturePointsDef.FeaturePoints.RIGHT_EYE_CENTER};

    // In eye-contact mode each eye centre gets a filled circle, radius the stylist's eye-contact
    // radius scaled by ratio, drawn beneath the markers.
    if (StatusManager.getInstance().getBeautyMode() == BeautyMode.EYE_CONTACT) {
      for (FeaturePointsDef.FeaturePoints pointsDef : eyeCenters) {
        List<PointF> pointList = imagePoints.get(pointsDef);
        if (pointList != null) {
          PointF pointToDraw = pointList.get(0);
          if (pointToDraw != null) {
            float localX = (pointToDraw.x - offsetX) * ratio;
            float localY = (pointToDraw.y - offsetY) * ratio;
            drawOverlayCircle(canvas, localX, localY, Stylist.getInstance().getEyeContactRadius() * ratio);
          }
        }
      }
    }

    // Only the first position in each point's list is drawn; points without a usable icon are
    // skipped.
    for (Map.Entry<FeaturePointsDef.FeaturePoints, List<PointF>> entry : imagePoints.entrySet()) {
      PointF pointToDraw = entry.getValue().get(0);
      Bitmap bitmap = pointBitmaps.get(entry.getKey());

      if (!BitmapUtils.isUsable(bitmap)) {
        continue;
      }
      float localX = (pointToDraw.x - offsetX) * ratio;
      float localY = (pointToDraw.y - offsetY) * ratio;
      drawCenteredBitmap(canvas, bitmapPaint, localX, localY, bitmap);
    }
  }

  /**
   * Draws the bitmap at its own pixel size centred on x, y.
   */
  private void drawCenteredBitmap(Canvas canvas, Paint paint, float x, float y, Bitmap bitmap) {
    float width = bitmap.getWidth();
    float height = bitmap.getHeight();

    float left = x - width / 2f;
    float top = y - height / 2f;

    drawRect.left = left;
    drawRect.top = top;
    drawRect.right = left + width;
    drawRect.bottom = top + height;

    canvas.drawBitmap(bitmap, null, drawRect, paint);
  }

  /**
   * The colour comes from ImageViewer.EYE_CONTACT_COLOR read in alpha, red, green, blue order.
   */
  private static void drawOverlayCircle(Canvas canvas, float x, float y, float radius) {
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);

    paint.setColor(Color.argb(ImageViewer.EYE_CONTACT_COLOR[0], ImageViewer.EYE_CONTACT_COLOR[1], ImageViewer.EYE_CONTACT_COLOR[2], ImageViewer.EYE_CONTACT_COLOR[3]));

    canvas.drawCircle(x, y, radius, paint);
  }

  /**
   * Restores the canvas saved in drawImage, lifting the circular clip, then stretches the frame
   * icon over the whole buffer.
   */
  private void drawZoomFrame(Canvas canvas) {
    canvas.restore();
    if (BitmapUtils.isUsable(zoomBitmap)) {
      canvas.drawBitmap(zoomBitmap, null, bounds, iconPaint);
    }
  }
}
