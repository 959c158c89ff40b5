/*
 * Loads images from a Uri into an ImageView through Glide and, depending on the bc_resize_mode
 * attribute, sets the view's measured size from the loaded image. A load builds Glide request
 * options (placeholder, disk cache, override size, crop rectangle or proportion, circle or rounded
 * corners), clears the stored bitmap and size, then starts a GIF request when auto play is on and
 * the Uri ends in .gif, or a bitmap request otherwise. The request listeners record the decoded
 * bitmap, its size and a failure flag, and pass the result on to the size, bitmap and loading
 * listeners. onMeasure then sizes the view from that bitmap or from the override size through
 * adjustMeasure. setImageBitmap can first set a matrix that fills the view and shifts a tall image
 * vertically, and image or background changes are reported to an image change listener.
 */
package w;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.pf.common.glide.transformation.RectFTransformation;
import com.pf.common.glide.transformation.RectTransformation;
import com.pf.common.image.R;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;

import java.util.Locale;

/**
 * ImageView that loads its images through Glide and can adjust its own measured size
 * to the loaded bitmap according to <code>bc_resize_mode</code>.
 */
public class PfImageView extends ImageView {
    /**
     * Placeholder resource used when the layout gives no bc_default_image.
     */
    private static final int transparentBackgroundRes = R.color.transparent_background;

    // value of bc_resize_mode; 0 leaves measuring to ImageView
    private int resizeMode;
    /**
     * Set only when at least one bc_crop_* side is positive; buildRequestOptions uses it in
     * preference to cropProportion.
     */
    private Rect cropRect;
    /**
     * Fractional crop from bc_crop_proportion_*, used only when cropRect is null.
     */
    private RectF cropProportion;
    private int defaultImageRes = transparentBackgroundRes;
    /**
     * When both flags are set, the circle crop wins over the rounded corners.
     */
    private boolean circleBitmap;
    private boolean squircleBitmap;
    /**
     * Corner radius in pixels for the rounded corners, 5dp when not given.
     */
    private int squircleRadius;
    /**
     * Cross-fade length in milliseconds; it is applied only to the bitmap request, because the GIF
     * request sets no transition.
     */
    private int fadeDuration = 300;
    /**
     * Chooses DiskCacheStrategy.ALL when true and NONE when false.
     */
    private boolean cacheOnDisk = true;
    /**
     * When true, a Uri ending in .gif is loaded as an animated GifDrawable instead of a still
     * bitmap.
     */
    private boolean autoPlay;
    protected SizeSetListener sizeSetListener;
    /**
     * bitmap 的原始尺寸（即真正的解码出来的图片尺寸，不受挤占尺寸影响）
     */
    private int bitmapWidth;
    /**
     * Both sizes are reset to 0 when each load starts, so they read 0 until the new resource is
     * ready or if the load fails.
     */
    private int bitmapHeight;
    /**
     * Width and height passed to the last loadImage call, 0 for null; adjustMeasure prefers them
     * over the bitmap only when both are non-zero.
     */
    private int overrideWidth;
    private int overrideHeight;
    /**
     * Last decoded bitmap or first GIF frame. It is null from the start of a load until its
     * resource arrives, and placeholderDrawable reads it to decide whether to show a placeholder.
     */
    private Bitmap bitmap;

    protected BitmapSetListener bitmapSetListener;


    /**
     * When false and an image is already held, a new load sets no placeholder.
     */
    private boolean drawDefaultWhenChangingImage = true;
    /**
     * Enables the matrix set by applyCenterCrop each time setImageBitmap runs.
     */
    private boolean adjudgePortraitCenterCrop;

    // scales the vertical offset of the portrait center crop and of resize mode 4, 1 by default
    private float adjudgePortraitScale = 1;

    private ImageChangeListener imageChangeListener;

    private boolean animationEnabled;

    private LoadingListener loadingListener;
    /**
     * When true, loading the same Uri again always starts a new request.
     */
    private boolean notIgnoreSameUri;
    /**
     * Uri of the last request that was started; loadImage compares against it to skip repeats.
     */
    private Uri uri;
    /**
     * Set by the request listeners; while true, a repeated Uri is loaded again instead of skipped.
     */
    private boolean loadFailed;


    public void setImageChangeListener(final ImageChangeListener imageChangeListener) {
        this.imageChangeListener = imageChangeListener;
    }

    public void setNotIgnoreSameUri(boolean notIgnoreSameUri) {
        this.notIgnoreSameUri = notIgnoreSameUri;
    }


    public PfImageView(Context context) {
        this(context, null);
    }

    public PfImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Attributes are read only outside the layout editor. The touch listener returns false, so it
     * never consumes an event.
     */
    public PfImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            readAttributes(context, attrs, defStyle);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
    }

    /**
     * Copies the bc_* attributes into fields; defStyle is passed as the default style attribute.
     */
    private void readAttributes(final Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PfImageView, defStyle, 0);

        resizeMode = attributes.getInteger(R.styleable.PfImageView_bc_resize_mode, 0);
        defaultImageRes = attributes.getResourceId(R.styleable.PfImageView_bc_default_image, transparentBackgroundRes);
        circleBitmap = attributes.getBoolean(R.styleable.PfImageView_bc_circle_bitmap, false);
        squircleBitmap = attributes.getBoolean(R.styleable.PfImageView_bc_squircle_bitmap, false);
        squircleRadius = attributes.getDimensionPixelOffset(R.styleable.PfImageView_bc_squircle_radius, DisplayUtils.dpToPx(5));
        animationEnabled = attributes.getBoolean(R.styleable.PfImageView_bc_fade_In_displayer, false);
        fadeDuration = attributes.getInteger(R.styleable.PfImageView_bc_fade_In_duration, 300);
        notIgnoreSameUri = attributes.getBoolean(R.styleable.PfImageView_bc_not_ignore_same_uri, false);
        adjudgePortraitCenterCrop = attributes.getBoolean(R.styleable.PfImageView_bc_adjudge_portrait_center_crop, false);
        adjudgePortraitScale = attributes.getFloat(R.styleable.PfImageView_bc_adjudge_portrait_center_crop_scale, 1);

        final Rect cropRectResult = new Rect();
        cropRectResult.top = attributes.getDimensionPixelSize(R.styleable.PfImageView_bc_crop_top, 0);
        cropRectResult.bottom = attributes.getDimensionPixelSize(R.styleable.PfImageView_bc_crop_bottom, 0);
        cropRectResult.left = attributes.getDimensionPixelSize(R.styleable.PfImageView_bc_crop_left, 0);
        cropRectResult.right = attributes.getDimensionPixelSize(R.styleable.PfImageView_bc_crop_right, 0);
        // A rectangle whose sides are all zero is dropped, so no crop transformation is added.
        if(0 < cropRectResult.top || 0 < cropRectResult.bottom || 0 < cropRectResult.left || 0 < cropRectResult.right) {
            cropRect = cropRectResult;
        }

        final RectF cropProportionResult = new RectF();
        cropProportionResult.top = attributes.getFloat(R.styleable.PfImageView_bc_crop_proportion_top, 0);
        cropProportionResult.bottom = attributes.getFloat(R.styleable.PfImageView_bc_crop_proportion_bottom, 0);
        cropProportionResult.left = attributes.getFloat(R.styleable.PfImageView_bc_crop_proportion_left, 0);
        cropProportionResult.right = attributes.getFloat(R.styleable.PfImageView_bc_crop_proportion_right, 0);
        // Same rule as the pixel crop: all-zero proportions leave cropProportion null.
        if(0 < cropProportionResult.top || 0 < cropProportionResult.bottom || 0 < cropProportionResult.left || 0 < cropProportionResult.right) {
            cropProportion = cropProportionResult;
        }


        cacheOnDisk = attributes.getBoolean(R.styleable.PfImageView_bc_cache_on_disk, true);
        autoPlay = attributes.getBoolean(R.styleable.PfImageView_bc_auto_play, false);

        // The TypedArray must be recycled once every value has been read.
        attributes.recycle();
    }

    @Override
    public void setImageURI(Uri uri) {
        // Sends the plain ImageView call through Glide with no override size and the default
        // placeholder.
        loadImage(uri, null, null, null);
    }

    public void loadImage(Uri uri, Integer width, Integer height) {
        loadImage(uri, width, height, null);
    }

    public void setAnimationEnabled(final boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    /**
     * A cross-fade of fadeDuration when animation is enabled, otherwise an explicit no-transition.
     */
    private TransitionOptions<?, Bitmap> getTransitionOptions() {
        if (animationEnabled) {
            return BitmapTransitionOptions.withCrossFade(fadeDuration);
        } else {
            return new BitmapTransitionOptions().dontTransition();
        }
    }

    /**
     * Returns the default image, or a ColorDrawable from placeholderColor, whenever a placeholder
     * is drawn. Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    private Drawable placeholderDrawable(final String placeholderColor) {
        if (drawDefaultWhenChangingImage || bitmap == null) {
            if (placeholderColor == null) {
                return DisplayUtils.getDrawable(defaultImageRes);
            } else {
                return new ColorDrawable(Color.parseColor(placeholderColor));
            }
        } else {
            return null;
        }
    }

    /**
     * Explicit width or height wins, with a missing side sent as 1; for example (200, null) gives
     * override(200, 1). With neither, mode 1 overrides (screen width, 1), mode 2 (1, screen
     * height), and other modes use the laid-out view size, then positive layout params. In both of
     * those cases a zero side falls back to the screen size. MATCH_PARENT and WRAP_CONTENT are
     * negative, so they count as unset; if nothing is positive, no override is added.
     */
    private RequestOptions buildRequestOptions(final String placeholderColor, final Integer width, final Integer height) {
        RequestOptions options = new RequestOptions().placeholder(placeholderDrawable(placeholderColor))
                .diskCacheStrategy(cacheOnDisk ? DiskCacheStrategy.ALL : DiskCacheStrategy.NONE);
        if (resizeMode != 0 || width != null || height != null) {
            if (width == null && height == null) {
                if (resizeMode == 1) {
                    options = options.override(
                            getContext().getResources().getDisplayMetrics().widthPixels, 1);//宽
                } else if (resizeMode == 2) {
                    options = options.override(
                            1, getContext().getResources().getDisplayMetrics().heightPixels);//高
                } else if (getWidth() > 0 || getHeight() > 0) {
                    //width or height is not wrap_content
                    options = options.override(
                            getWidth() > 0 ? getWidth() : getContext().getResources().getDisplayMetrics().widthPixels,
                            getHeight() > 0 ? getHeight() : getContext().getResources().getDisplayMetrics().heightPixels
                    );
                } else if (getLayoutParams().width > 0 || getLayoutParams().height > 0) {
                    options = options.override(
                            getLayoutParams().width > 0 ? getLayoutParams().width : getContext().getResources().getDisplayMetrics().widthPixels,
                            getLayoutParams().height > 0 ? getLayoutParams().height : getContext().getResources().getDisplayMetrics().heightPixels
                    );
                }
            } else {
                options = options.override(width != null ? width : 1, height != null ? height : 1);
            }
        }
        // Only one crop transformation is added: the pixel rectangle is checked first.
        if (cropRect != null) {
            options = options.transform(new RectTransformation(cropRect));
        } else if (cropProportion != null) {
            options = options.transform(new RectFTransformation(cropProportion));
        }
        if (circleBitmap) {
            options = options.circleCrop();
        } else if (squircleBitmap) {
            options = options.transform(new RoundedCorners(squircleRadius));
        }
        return options;
    }

    /**
     * Starts an asynchronous Glide load into this view. The override sizes, placeholder color and
     * flags decide the request, and the listeners below fill bitmap, bitmapWidth and bitmapHeight
     * when it completes.
     */
    public void loadImage(final Uri uri, final Integer width, final Integer height, final String placeholderColor) {
        // A non-null Uri equal to the last one is skipped, unless reloading is forced or the
        // previous load failed.
        if (!notIgnoreSameUri && !loadFailed) {
            if (uri != null && uri.equals(this.uri)) {
                return;
            }
        }
        RequestManager glide;
        try {
            // Below Lollipop the request manager is scoped to the Context instead of the view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && getContext() != null) {
                glide = Glide.with(getContext());
            } else {
                glide = Glide.with(this);
            }
        } catch (Throwable e) {
            // If no request manager can be obtained, the load is abandoned before uri, sizes or
            // bitmap are touched.
            Log.wtf("PfImageView", e);
            return;
        }
        // Recorded before the request completes, so a second call with the same Uri returns early
        // even while the first is still loading.
        this.uri = uri;
        // Built before bitmap is cleared, so placeholderDrawable still sees the previous load's
        // bitmap.
        final RequestOptions requestOptions = buildRequestOptions(placeholderColor, width, height);
        bitmapWidth = 0;
        bitmapHeight = 0;
        bitmap = null;
        // Lower-casing with Locale.US makes "a.GIF" match, while "a.gif?x=1" does not end in .gif
        // and takes the bitmap path.
        if (autoPlay && uri != null && uri.toString().toLowerCase(Locale.US).endsWith(".gif")) {
            //gif
            glide.asGif().load(uri).apply(requestOptions)
                    .listener(new RequestListener<GifDrawable>() {
                        @Override
                        public boolean onLoadFailed(
                                final GlideException e,
                                final Object model,
                                final Target<GifDrawable> target,
                                final boolean isFirstResource) {
                            loadFailed = true;
                            // The loading listener is typed for bitmaps, so the GIF path passes a
                            // null target here and a null resource on success; returning true
                            // tells Glide the failure was handled.
                            return loadingListener != null && loadingListener.onLoadFailed(e, model, null, isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(final GifDrawable resource, final Object model,
                                         final Target<GifDrawable> target, final DataSource dataSource, final boolean isFirstResource) {
                            loadFailed = false;

                            // The first frame can be null, in which case the drawable's intrinsic
                            // size is used and bitmap stays null.
                            bitmap = resource.getFirstFrame();
                            if (bitmap != null) {
                                bitmapWidth = bitmap.getWidth();
                                bitmapHeight = bitmap.getHeight();
                            } else {
                                bitmapWidth = resource.getIntrinsicWidth();
                                bitmapHeight = resource.getIntrinsicHeight();
                            }
                            if (sizeSetListener != null) {
                                sizeSetListener.onSizeSet(bitmapWidth, bitmapHeight);
                            }
                            if (bitmapSetListener != null) {
                                bitmapSetListener.onBitmapSet(bitmap);
                            }
                            return loadingListener != null && loadingListener.onResourceReady(null, model, null, dataSource, isFirstResource);
                        }
                    })
                    .into(this);
        } else {
            //common
            glide.asBitmap().load(uri)
                    .transition(getTransitionOptions())
                    .apply(requestOptions)
                    .listener(new LoadingListener() {
                        @Override
                        public boolean onLoadFailed(final GlideException e, final Object model, final Target<Bitmap> target, final boolean isFirstResource) {
                            loadFailed = true;
                            return loadingListener != null && loadingListener.onLoadFailed(e, model, target, isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(final Bitmap resource, final Object model, final Target<Bitmap> target, final DataSource dataSource, final boolean isFirstResource) {
                            loadFailed = false;

                            bitmap = resource;
                            if (bitmap != null) {
                                bitmapWidth = bitmap.getWidth();
                                bitmapHeight = bitmap.getHeight();
                            }
                            if (sizeSetListener != null) {
                                sizeSetListener.onSizeSet(bitmapWidth, bitmapHeight);
                            }
                            if (bitmapSetListener != null) {
                                bitmapSetListener.onBitmapSet(resource);
                            }
                            return loadingListener != null && loadingListener.onResourceReady(resource, model, target, dataSource, isFirstResource);
                        }
                    })
                    .into(new BitmapImageViewTarget(this));
        }
        // The override size is updated after the request starts, and a layout pass is requested
        // only when it changed; for example, going from (0,0) to (300,200) relayouts, and
        // repeating (300,200) does not.
        int originOverrideWidth = overrideWidth;
        int originOverrideHeight = overrideHeight;
        overrideWidth = width != null ? width : 0;
        overrideHeight = height != null ? height : 0;
        if (originOverrideWidth != overrideWidth || originOverrideHeight != overrideHeight) {
            requestLayout();
        }
    }

    /**
     * Bitmap request listener; return true from onLoadFailed or onResourceReady to mark the event
     * handled for Glide.
     */
    public interface LoadingListener extends RequestListener<Bitmap> {
    }

    /**
     * Sets the measured size according to the resize mode and the size of the image.
     * Returns false when nothing was measured here.
     */
    private boolean adjustMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Modes 5 and 6 return before the image size is checked, so they apply even with no image.
        // The side comes from the measure spec's size.
        if(resizeMode == 5) {// square
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, width);
            return true;
        }
        if(resizeMode == 6) {// square, height fixed
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(height, height);
            return true;
        }

        int bitmapW;
        int bitmapH;
        // An override size wins only when both sides are set; with one side 0, the decoded bitmap
        // is used instead.
        if(overrideWidth != 0 && overrideHeight != 0) {
            bitmapW = overrideWidth;
            bitmapH = overrideHeight;
        } else if(bitmap != null) {
            bitmapW = bitmap.getWidth();
            bitmapH = bitmap.getHeight();
        } else {
            // With no stored bitmap, a BitmapDrawable set on the view directly still gives a size.
            final Drawable d = getDrawable();
            if (d instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                bitmapW = bitmap != null ? bitmap.getWidth() : 0;
                bitmapH = bitmap != null ? bitmap.getHeight() : 0;
            } else {
                bitmapW = 0;
                bitmapH = 0;
            }
        }
        // Without a usable image size, onMeasure falls back to the normal ImageView measuring.
        if(bitmapW == 0 || bitmapH == 0) {
            return false;
        }

        // Example for mode 1: a width of 1080 and a 800x600 bitmap give ceil(1080*600/800) = 810.
        if(resizeMode == 1) {// fixed width
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = (int) Math.ceil(1.0f * width * bitmapH / bitmapW);//注意顺序:先*,再/,否则结果取整后会不准确
            setMeasuredDimension(width, height);
            return true;
        } else if(resizeMode == 2) {// fixed height
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            // Example for mode 2: a height of 500 and a 800x600 bitmap give ceil(500*800/600) =
            // 667.
            final int width = (int) Math.ceil(1.0f * height * bitmapW / bitmapH);
            setMeasuredDimension(width, height);
            return true;
        } else if(resizeMode == 3) {
            // scale to the measured width, anchored at the top left
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            setScaleType(ScaleType.MATRIX);
            final Matrix matrix = getImageMatrix();
            // The same factor is used on both axes, so the image keeps its ratio. For example, a
            // width of 1080 and a bitmap 540 wide scale by 2, and anything below the measured
            // height is clipped.
            matrix.setScale(1.0f * width / bitmapW, 1.0f * width / bitmapW, 0, 0);
            setImageMatrix(matrix);
            return true;
        } else if(resizeMode == 4) {
            // A ratio of exactly 3:4, such as 600x800, takes the center crop branch with a height
            // of width*800/600.
            if(bitmapW / (float)bitmapH >= 3 / 4.f) {
                // wide enough: keep the image's ratio and center crop
                setScaleType(ScaleType.CENTER_CROP);
                final int width = MeasureSpec.getSize(widthMeasureSpec);
                final int height = (int) Math.ceil(width * (float) bitmapH / bitmapW);
                setMeasuredDimension(width, height);
            } else {
                // taller than 3:4: height is 4/3 of the width, the image is placed by matrix
                final int width = MeasureSpec.getSize(widthMeasureSpec);
                final int height = (int) Math.ceil(width * 4 / 3.f);
                setMeasuredDimension(width, height);
                setScaleType(ScaleType.MATRIX);
                final Matrix matrix = getImageMatrix();
                // sh is the image width once its height fills the view. The condition below
                // compares sh with ny, which is 9/16 of the height. For example, with width 900
                // and a 600x900 bitmap, the height is 1200 and sh is 800, which is at least 675.
                // So the scale is 800/600 and the image is shifted right by (900-800)/2 = 50.
                final int sh = (int) Math.ceil(height * (bitmapW / (float) bitmapH));
                final int ny = (int) (height * 9 / 16.f);
                if (bitmapW * (sh / (float) bitmapW) >= ny) {
                    matrix.setScale(sh / (float) bitmapW, sh / (float) bitmapW);
                    matrix.postTranslate((width - sh) / 2, 0);
                }else {
                    // Narrower images are scaled to width ny and shifted up by half their overflow
                    // times adjudgePortraitScale. For example, with width 900 and a 300x600
                    // bitmap, ny is 675 and the scale is 2.25, giving a 675x1350 image. The x
                    // shift is (900-675)/2 = 112 in integer division, and the y shift is -75 at
                    // scale 1.
                    matrix.setScale(ny / (float) bitmapW, ny / (float) bitmapW);
                    matrix.postTranslate((width - ny) / 2, -(bitmapH * (ny / (float) bitmapW) - height) / 2 * adjudgePortraitScale);
                }
                setImageMatrix(matrix);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Mode 0 never looks at the image size. Other modes, including unknown values, use
        // ImageView measuring only when adjustMeasure returns false.
        if(resizeMode == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if(adjustMeasure(widthMeasureSpec, heightMeasureSpec)) {
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Adjudge portrait center crop
        applyCenterCrop(bitmap);

        super.setImageBitmap(bitmap);
        // The listener is called after the new image is set, so it sees the new drawable.
        if(imageChangeListener != null) {
            imageChangeListener.onImageChanged(this);
        }
    }

    /**
     * Scales the bitmap to cover the padded view area, centering it horizontally, or vertically
     * with the offset multiplied by adjudgePortraitScale. For example, in a 1000x1000 view, a
     * 500x1000 image gets scale 2 and dy = -500 at scale 1, or 0 at scale 0. A 2000x1000 image
     * gets scale 1 and dx = -500.
     */
    private void applyCenterCrop(Bitmap bitmap) {
        if(bitmap != null && adjudgePortraitCenterCrop) {
            final int imgWidth = bitmap.getWidth();
            final int imgHeight = bitmap.getHeight();
            final Matrix matrix = getImageMatrix();
            final float scale;
            float dx = 0.f;
            float dy = 0.f;
            final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // Cross-multiplying compares the two aspect ratios without dividing.
            if (imgWidth * viewHeight > viewWidth * imgHeight) {
                // 图片比例更大,以高为准
                scale = (float) viewHeight / (float) imgHeight;
                dx = (viewWidth - imgWidth * scale) * 0.5f;
            } else {
                // 图片比例更小,以宽为准
                scale = (float) viewWidth / (float) imgWidth;
                dy = (viewHeight - imgHeight * scale) * 0.5f * adjudgePortraitScale;
            }
            matrix.setScale(scale, scale);
            // Offsets are turned into whole pixels by adding 0.5 and casting, which truncates
            // toward zero; -500 becomes -499.
            matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
            setImageMatrix(matrix);
        }
    }

    public void setOnBitmapSetListener(final BitmapSetListener bitmapSetListener) {
        this.bitmapSetListener = bitmapSetListener;
    }

    public void setOnSizeSetListener(final SizeSetListener sizeSetListener) {
        this.sizeSetListener = sizeSetListener;
    }

    /**
     * Width and height are 0 while a load is in progress and after a failed load.
     */
    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    /**
     * False from the start of each load until a resource arrives, and after a failure.
     */
    public boolean hasBitmap() {
        return bitmap != null;
    }

    public void setImageLoadingListener(final LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    public void setDrawDefaultWhenChangingImage(final boolean drawDefaultWhenChangingImage) {
        this.drawDefaultWhenChangingImage = drawDefaultWhenChangingImage;
    }

    /**
     * Called from both request paths on success, before the bitmap listener.
     */
    public interface SizeSetListener {
        /**
         * 实际尺寸回调（不受挤占影响）.
         */
        void onSizeSet(int bitmapWidth, int bitmapHeight);
    }

    public interface BitmapSetListener {
        void onBitmapSet(Bitmap bitmap);
    }

    /**
     * Fired by setImageBitmap, setBackgroundResource and setBackgroundDrawable.
     */
    public interface ImageChangeListener {
        void onImageChanged(ImageView pfImageView);
    }

    @Override
    public void setBackgroundResource(final int resId) {
        super.setBackgroundResource(resId);
        if(imageChangeListener != null) {
            imageChangeListener.onImageChanged(this);
        }
    }

    @Override
    public void setBackgroundDrawable(final Drawable background) {
        super.setBackgroundDrawable(background);
        if(imageChangeListener != null) {
            imageChangeListener.onImageChanged(this);
        }
    }
}
