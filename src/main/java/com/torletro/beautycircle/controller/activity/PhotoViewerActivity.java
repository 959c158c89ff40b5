/*
 * Full-screen photo viewer. It loads photo items (by default a single URI from the launching
 * intent) and shows each as a page of a non-swipable view pager. The touched photo can be zoomed
 * and panned. Each page's touch listener records the touched image as currentView, then sends
 * single-pointer events to a gesture detector (tap toggles the top bar, double tap zooms, scroll
 * and fling pan) and multi-pointer events to a scale detector for pinch zoom. Zoom, pan and fling
 * state live in shared fields, and the pager's touch interception and enabled flag are switched so
 * paging can resume once an image edge is back on screen. onCreate must run loadPhotoList before
 * initViews so the adapter already has items when it is attached.
 */
package com.torletro.beautycircle.controller.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.view.widgetpool.common.NonSwipableViewPager;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.UUID;

import w.PfImageView;

public class PhotoViewerActivity extends BaseFbActivity implements ValueAnimator.AnimatorUpdateListener {
    /**
     * One page's data: the image URI and a caption. A page whose uri is null is still inflated but
     * shows no image.
     */
    protected class PhotoItem {
        PhotoItem() {
        }

        PhotoItem(Uri _uri, String _caption) {
            uri = _uri;
            caption = _caption;
        }

        Uri     uri;
        String  caption;
    }

    /**
     * Created once when the class loads, so every instance in the process shares the same value.
     */
    public static final UUID SESSION_ID = UUID.randomUUID();

    /**
     * Filled by loadPhotoList before the adapter is attached; the adapter's page count is its
     * size.
     */
    protected final ArrayList<PhotoItem> photoItems = new ArrayList<>();
    /**
     * Page shown first. The entry transition runs only for the page at this index, and the index
     * is reset to 0 once that transition starts.
     */
    protected int currentIndex = 0;
    /**
     * Read from the "TransitionRect" extra. Elements 0 and 1 are used as the starting x and y and
     * elements 2 and 3 as the starting width and height of the photo; null means no entry
     * animation.
     */
    private int[] transitionRect = null;
    /**
     * Set when the entry animation starts, so later size callbacks from rebound pages do not
     * replay it.
     */
    private boolean transitionDone;
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;

    protected NonSwipableViewPager viewPager = null;
    protected View topView = null;

    /**
     * Previous fling animator values, so each animation frame pans only by the change since the
     * last frame.
     */
    private float lastTranslateX = 0f;
    private float lastTranslateY = 0f;

    private float focusOffsetX = 0;  // The offset of focus point on the live view
    private float focusOffsetY = 0;  // The offset of focus point on the live view
    /**
     * translationX captured when a pinch begins. Zero selects the focus-anchored formula in
     * onScale; any other value selects the incremental one.
     */
    private float startTranslationX = 0f;
    /**
     * Scale applied at the previous pinch step, used to compute how much the scale changed in this
     * step.
     */
    private float currentScale = 0f;

    protected PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns null for positions past the end of the list or for null items, so no page
            // view is created for them.
            if (position >= photoItems.size())
                return null;

            PhotoItem photoItem = photoItems.get(position);
            if (photoItem == null)
                return null;

            onPhotoBound(position);

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final RelativeLayout photoView = (RelativeLayout)inflater.inflate(R.layout.bc_view_item_photo_viewer_photo, container, false);
            // Every page container shares one listener, which looks up the image inside the
            // touched page and makes it currentView.
            photoView.setOnTouchListener(touchListener);
            final PfImageView photo = (PfImageView)photoView.findViewById(R.id.photo_view_photo);

            if (photoItem.uri != null) {
                photo.setImageURI(photoItem.uri);

                // The position tag lets the page-change listener find neighbouring images with
                // findViewWithTag.
                photo.setTag(position);
                photo.setOnSizeSetListener(new PfImageView.SizeSetListener() {
                    @Override
                    public void onSizeSet(int originalWidth, int originalHeight) {
                        // A zero dimension would make the fit ratios infinite, so sizing waits for
                        // real dimensions.
                        if (originalWidth == 0 || originalHeight == 0)
                            return;

                        photo.setOnBitmapSetListener(null);

                        // Calculate scaled size.
                        final int viewWidth = photoView.getWidth();
                        final int viewHeight = photoView.getHeight();
                        float widthRatio = (float)viewWidth / originalWidth;
                        float heightRatio = (float)viewHeight / originalHeight;
                        // Fit-center: the smaller ratio keeps the whole image visible. Example: a
                        // 1080x1920 page with a 2000x1000 image gives ratios 0.54 and 1.92, so
                        // scale is 0.54, the size is 1080x540, xOffset is 0 and yOffset is
                        // (1920-540)/2 = 690.
                        float scale = Math.min(widthRatio, heightRatio);
                        int xOffset = (int)((viewWidth - originalWidth * scale) / 2);
                        int yOffset = (int)((viewHeight - originalHeight * scale) / 2);
                        int scaledWidth = (int)(originalWidth * scale);
                        int scaledHeight = (int)(originalHeight * scale);

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)photo.getLayoutParams();
                        lp.width = scaledWidth;
                        lp.height = scaledHeight;
                        photo.setLayoutParams(lp);

                        // Runs only for the start page, only once, and only when the caller
                        // supplied a rect. The photo is first posed at the rect's position and
                        // size, then animated to the fitted pose.
                        if (currentIndex == position && transitionRect != null && !transitionDone) {
                            final float tx = (float)(transitionRect[0] - xOffset);
                            final float ty = (float)(transitionRect[1] - yOffset);
                            // Example: a 270-pixel-wide rect and a 1080-pixel fitted width give a
                            // starting scaleX of 0.25.
                            final float sx = (float)transitionRect[2] / scaledWidth;
                            final float sy = (float)transitionRect[3] / scaledHeight;

                            photo.setTranslationX(tx);
                            photo.setTranslationY(ty);
                            photo.setScaleX(sx);
                            photo.setScaleY(sy);

                            // Animates to translation 0 and scale 1, which is the fitted layout.
                            animateTransform(photo, 0, 0, 1f, 1f);

                            currentIndex = 0;
                            transitionDone = true;
                        }
                    }
                });
            }

            container.addView(photoView);

            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The pager is the container this adapter is attached to, so the page view is removed
            // from it directly.
            viewPager.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page key returned by instantiateItem is the inflated view itself.
            return view.equals(o);
        }

        @Override
        public int getCount() {
            return photoItems.size();
        }
    };
    
    /**
     * Default loader: one item from the "PhotoUri" string extra with an empty caption. Subclasses
     * override it; returning false makes onCreate stop before views and detectors are set up.
     */
    protected boolean loadPhotoList() {
        String uri = getIntent().getStringExtra("PhotoUri");
        photoItems.add(new PhotoItem(Uri.parse(uri), ""));
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_photo_viewer);

        // Read before the pages are bound, because the first size callback checks it.
        transitionRect = getIntent().getIntArrayExtra("TransitionRect");
        if (!loadPhotoList())
            return;

        initViews();
        initGestureDetectors();

        initFacebook(savedInstanceState, false);
    }

    protected void initViews() {
        topView = findViewById(R.id.photo_view_top);

        findViewById(R.id.photo_view_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        viewPager = (NonSwipableViewPager)findViewById(R.id.photo_view_pager);
        if (viewPager != null) {
            // Leaves a 20-pixel gap between adjacent pages.
            viewPager.setPageMargin(20);
            viewPager.setAdapter(pagerAdapter);

            if (currentIndex >= 0) {
                viewPager.setCurrentItem(currentIndex, false);
            }

            // When scrolling stops, reset the transform of the previous/next page.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    // When paging settles, neighbours are reset so a page swiped back into view
                    // shows at fit size. For page 0 the tag -1 finds no view, and
                    // resetViewTransform ignores null.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        final int curr = viewPager.getCurrentItem();
                        resetViewTransform(viewPager.findViewWithTag(curr - 1));
                        resetViewTransform(viewPager.findViewWithTag(curr + 1));
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    // Forwards to the subclass hook.
                    onPageChanged(position);
                }

                private void resetViewTransform(View view) {
                    if (view == null)
                        return;

                    view.setTranslationX(0);
                    view.setTranslationY(0);
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                }
            });
        }
    }

    protected void initGestureDetectors() {
        gestureDetector = new GestureDetector(this, gestureListener);
        // The same listener also receives double-tap callbacks, which is what makes
        // onSingleTapConfirmed and onDoubleTap fire.
        gestureDetector.setOnDoubleTapListener(gestureListener);
        scaleDetector = new ScaleGestureDetector(this, scaleListener);
    }

    protected void onPageChanged(int page) {}

    protected void onPhotoBound(int index) {}

    @Override
    public void onDestroy() {
        Log.threadTag();
        // releaseResources runs before super.onDestroy, so subclass cleanup happens while the
        // activity is still intact.
        releaseResources();
        super.onDestroy();
    }

    protected void releaseResources() {}

    protected void toggleTopView(MotionEvent evt) {
        // Uses INVISIBLE rather than GONE, so the bar keeps its layout space while hidden.
        topView.setVisibility(topView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    private void zoomAt(PfImageView currentView, float x, float y) {
        if (currentView == null) {
            return;
        }

        final float[] destXY = {0, 0};
        float sx = 1f;
        float sy = 1f;
        // Tapped point relative to the view's current left and top, which already include its
        // translation.
        float dx = x - currentView.getX();
        float dy = y - currentView.getY();

        // A scaleX of exactly 1 means fit size and triggers zoom-in; any other scale takes the
        // reset branch.
        if (currentView.getScaleX() == 1f) {
            // The view is at fit size: zoom in by six times the bitmap-to-view width ratio,
            // keeping the tapped point in place.
            float scale = currentView.getBitmapWidth() * 6f / currentView.getWidth();

            // Example: a 1000-pixel-wide bitmap in a 1000-pixel-wide view gives scale 6 and factor
            // -5, so a tap 100 pixels from the left sets the target translationX to -500.
            final float factor = 1 - scale;
            destXY[0] = dx * factor;
            destXY[1] = dy * factor;

            getZoomLevel(currentView, scale, destXY);
            sx = scale;
            sy = scale;

            // Disable any sliding while the view is in zooming mode
            viewPager.requestDisallowInterceptTouchEvent(true);

        } else {
            // Double tap to restore the image to Fit_Center mode.
            viewPager.requestDisallowInterceptTouchEvent(false);
        }

        // In the reset branch destXY stays at 0 and the scales stay at 1, so the photo animates
        // back to fit size.
        animateTransform(currentView, destXY[0], destXY[1], sx, sy);
    }

    private int getZoomLevel(PfImageView view, float scale, float[] destXY) {
        // Zoom levels are not supported; always returns 0.
        return 0;
    }

    /**
     * sx and sy follow onScroll's distance convention, so a positive value means the finger moved
     * left or up. Translation is decreased by the amount applied.
     */
    private void panImage(PfImageView currentView, float sx, float sy) {
        if (currentView == null) {
            return;
        }

        // Tells the touch listener to re-check the pager's enabled state on ACTION_UP.
        isPanning = true;

        float currX = currentView.getX();
        float currY = currentView.getY();

        float w = currentView.getHeight();

        if (sx > 0) {
            // How far the scaled right edge reaches past the pager's right edge. Example: x -500,
            // width 1000, scaleX 2 and pager width 1000 give 500, so a request of 800 is clamped
            // to 500.
            float diffRight = currentView.getX() + (currentView.getWidth() * currentView.getScaleX()) - viewPager.getWidth();
            if (diffRight <= 0) {   // Cases: No more panning once the right edge is on screen
                sx = 0;
                viewPager.requestDisallowInterceptTouchEvent(false);
            } else if (diffRight < sx) {    // Cases: Panning only up to the right edge
                sx = diffRight;
                viewPager.requestDisallowInterceptTouchEvent(true);
            } else {    // Cases: Panning sx
                viewPager.requestDisallowInterceptTouchEvent(true);
            }
        } else if (sx < 0) {
            if (currX >= 0) {   // Cases: No more panning once the left edge is on screen
                sx = 0;
                viewPager.requestDisallowInterceptTouchEvent(false);
            } else if (currX - sx > 0) {
                sx = currX;
                viewPager.requestDisallowInterceptTouchEvent(true);
            } else {    // Cases: Panning sx
                viewPager.requestDisallowInterceptTouchEvent(true);
            }
        } else {
            // With no horizontal movement the pager is disabled; updatePagerEnabled re-enables it
            // on release.
            viewPager.setEnabled(false);
        }

        float newTransX = currentView.getTranslationX() - sx;
        currentView.setTranslationX(newTransX);

        float scale = currentView.getScaleY();
        // w holds the view's height, so diffTop is how far the scaled bottom reaches below the
        // pager.
        float diffTop = w * scale + currY - viewPager.getHeight();

        // Adjust vertical position
        if (scale != 1f) {
            if (sy > 0) {
                // ===== Panning up (show the bottom region)
                if (currY <= 0) {
                    if (diffTop < 0) {
                        diffTop = 0;
                    } else if (!(diffTop < sy)) {
                        diffTop = sy;
                    }
                } else if (diffTop > 0) {
                    if (!(Math.abs(diffTop) > Math.abs(currY))) {
                        diffTop = currY;
                    }
                    if (!(diffTop < sy)) {
                        diffTop = sy;
                    }
                } else if (!(currY < sy)) {
                    diffTop = sy;
                } else {
                    diffTop = currY;
                }
            } else if (!(sy < 0)) {
                diffTop = sy;
            } else if (!(currY <= 0)) {
                // ===== Panning down (show the top region)
                if (diffTop >= 0) {
                    diffTop = 0;
                } else if (!(Math.abs(diffTop) < Math.abs(sy))) {
                    diffTop = sy;
                }
            } else if (diffTop < 0) {
                if (!(Math.abs(diffTop) > Math.abs(currY))) {
                    diffTop = currY;
                }
                if (!(diffTop > sy)) {
                    diffTop = sy;
                }
            } else if (currY > sy) {
                diffTop = currY;
            } else {
                diffTop = sy;
            }

            float newTransY = currentView.getTranslationY() - diffTop;
            currentView.setTranslationY(newTransY);
        }
    }

    boolean isPanning = false;
    /**
     * Only ever enables the pager, using a 10-pixel tolerance. Example: translationX -50, width
     * 1000 and scaleX 1 give 940, which is under 1000, so paging is re-enabled.
     */
    private void updatePagerEnabled(PfImageView currentView) {
        isPanning = false;
        if (currentView == null) {
            return;
        }
        float diffRight = currentView.getTranslationX() + (currentView.getWidth() * currentView.getScaleX()) - 10;
        if (diffRight < currentView.getWidth()) {
            viewPager.setEnabled(true);
        } else if (currentView.getX() + 10 > 0) {
            viewPager.setEnabled(true);
        }
    }

    /**
     * Animates from the view's current values to these absolute targets over 300 ms.
     */
    private void animateTransform(View view, float x, float y, float sx, float sy) {
        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofFloat("translationX", x);
        PropertyValuesHolder pvhTranslateY = PropertyValuesHolder.ofFloat("translationY", y);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", sx);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", sy);
        ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX, pvhTranslateY, pvhScaleX, pvhScaleY);
        objAnim.setDuration(300);
        objAnim.start();
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleTopView(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomAt((PfImageView) currentView, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            panImage((PfImageView) currentView, distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling pans by a tenth of the velocity. When the drag direction and the velocity
            // agree, the sign is flipped to match scroll distances. Example: moving left with
            // velocityX -2000 gives -200, which is flipped to 200, meaning 200 pixels of
            // leftward-finger panning.
            float h = 0.2f;
            float vx = h * velocityX / 2;
            float vy = h * velocityY / 2;
            if ((e1.getX() - e2.getX()) * velocityX < 0) {
                vx = -1f * vx;
            }
            if ((e1.getY() - e2.getY()) * velocityY < 0) {
                vy = -1f * vy;
            }
            animateFling(vx, vy);
            return true;
        }
    };

    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            PfImageView currentView = (PfImageView)PhotoViewerActivity.this.currentView;
            // Same upper limit as double-tap zoom: six times the bitmap-to-view width ratio. The
            // lower bound is 1 (fit size).
            float scaleLimit = currentView.getBitmapWidth() * 6f / currentView.getWidth();
            final float scaleFactor = detector.getScaleFactor();
            float scaleTo = Math.max(1.0f, Math.min(PhotoViewerActivity.this.currentView.getScaleX() * scaleFactor, scaleLimit));
            currentScale = scaleTo;
            float currX = currentView.getX();
            float currY = currentView.getY();
            float currTrans = currentView.getTranslationX();
            float focusX = detector.getFocusX() - currX;
            float focusY = detector.getFocusY() - currY;
            focusOffsetX = focusX;
            focusOffsetY = focusY;
            // The focus point is stored in unscaled view units. Example: a focus 400 pixels from
            // the view's left with scaleTo 2 gives focusOffsetX 200.
            focusX = focusOffsetX / scaleTo;
            focusY = focusOffsetY / scaleTo;
            focusOffsetX = focusX;
            focusOffsetY = focusY;
            startTranslationX = currTrans;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            PfImageView currentView = (PfImageView)PhotoViewerActivity.this.currentView;
            if (currentView == null) {
                return true;
            }

            float scaleLimit = currentView.getBitmapWidth() * 6f / currentView.getWidth();
            final float scaleFactor = detector.getScaleFactor();
            float scaleTo = Math.max(1.0f, Math.min(currentView.getScaleX() * scaleFactor, scaleLimit));

            float defaultTop = 0;
            // Upper cap for translationY: the view's top relative to a default of 0.
            float diffTop = currentView.getTop() - defaultTop;

            float newTransX = 0;
            float newTransY = 0;

            float absFocusX = focusOffsetX * scaleTo;
            float absFocusY = focusOffsetY * scaleTo;

            float distFocusX = Math.abs(focusOffsetX - absFocusX);
            float distFocusY = Math.abs(focusOffsetY - absFocusY);

            currentView.setScaleX(scaleTo);
            currentView.setScaleY(scaleTo);

            // When the pinch starts from an unpanned view, translation is focusOffset times (1 -
            // scale). Example: focusOffsetX 200 at scale 2 gives -200.
            if (startTranslationX == 0) {
                newTransX = focusOffsetX - absFocusX;
                newTransY = focusOffsetY - absFocusY;
            } else {
                // Otherwise translation moves by focusOffset times this step's scale change. It
                // moves one way when growing and the other way when shrinking, and snaps to 0 once
                // fully zoomed out.
                float rateX = focusOffsetX * Math.abs(currentScale - scaleTo);
                float rateY = focusOffsetY * Math.abs(currentScale - scaleTo);

                if (scaleFactor > 1.0f) {
                    newTransX = currentView.getTranslationX() - rateX;
                    newTransY = currentView.getTranslationY() - rateY;
                } else {
                    newTransX = currentView.getTranslationX() + rateX;
                    newTransY = currentView.getTranslationY() + rateY;
                }

                if (scaleTo == 1.0f) {
                    newTransX = 0;
                    newTransY = 0;
                }
            }
            // Caps the translations so the image is not pushed right of its origin or below its
            // top.
            if (newTransX > 0) {
                newTransX = 0;
            }
            if (newTransY > diffTop) {
                newTransY = diffTop;
            }
            // Stored so the next onScale step measures its scale change from here.
            currentScale = scaleTo;

            currentView.setTranslationX(newTransX);
            currentView.setTranslationY(newTransY);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) { }
    };

    /**
     * Image of the last touched page, set on every touch before the detectors run, so each gesture
     * acts on it. It is null until the first touch.
     */
    private View currentView = null;
    private Runnable pendingRunnable = null;
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Remember the last touched photo view
            currentView = v.findViewById(R.id.photo_view_photo);

            // On release after panning, the pager's enabled state is re-evaluated. On a new touch
            // down, any runnable still queued on the pager is removed.
            if (event.getAction() == MotionEvent.ACTION_UP && isPanning) {
                updatePagerEnabled((PfImageView) currentView);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN && pendingRunnable != null) {
                viewPager.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }

            // When touch begins on the photo-view, the viewPager should not intercept any touch event.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Stops the pager from taking the gesture at touch-down, so the gesture detectors
                // receive it.
                viewPager.requestDisallowInterceptTouchEvent(true);
            }

            if (event.getPointerCount() > 1) {
                // Scaling is handled only with two or more fingers.
                return scaleDetector.onTouchEvent(event);
            } else {
                return gestureDetector.onTouchEvent(event);
            }
        }
    };

    /**
     * Animates two named values from 0 to vx and vy over 200 ms with deceleration. The names are
     * only keys that onAnimationUpdate reads back.
     */
    private void animateFling(float vx, float vy) {
        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofFloat("translateX", vx);
        PropertyValuesHolder pvhTranslateY = PropertyValuesHolder.ofFloat("translateY", vy);
        ValueAnimator objAnim = ValueAnimator.ofPropertyValuesHolder(pvhTranslateX, pvhTranslateY);
        objAnim.addUpdateListener(this);
        objAnim.setInterpolator(new DecelerateInterpolator());
        // Reset so the first frame's delta is measured from 0.
        lastTranslateX = 0f;
        lastTranslateY = 0f;
        objAnim.setDuration(200);
        objAnim.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float vx = Float.valueOf(animation.getAnimatedValue("translateX").toString()).floatValue();
        float vy = Float.valueOf(animation.getAnimatedValue("translateY").toString()).floatValue();
        // Per-frame deltas sum to the full fling distance. Example: frames at 80, 150 and 200 give
        // deltas of 80, 70 and 50, each passed to panImage as a scroll distance.
        float dx = vx - lastTranslateX;
        float dy = vy - lastTranslateY;
        lastTranslateX = vx;
        lastTranslateY = vy;

        if (dx != 0 || dy != 0) {
            panImage((PfImageView) currentView, dx, dy);
        }
    }
}
