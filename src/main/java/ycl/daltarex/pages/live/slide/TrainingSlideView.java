/*
 * A FrameLayout that hosts the inflated training_slide layout, with an image and a leave-message
 * text, and loads the slide image by URL. loadSlide returns an Observable that emits the view's
 * visibility once the image is ready. It remembers the last requested URL so that asking again for
 * the same slide reports right away instead of reloading, and a failed load forgets that URL.
 * freezeFlag lets a measure pass adopt the incoming specs as the size without measuring the
 * children, and loadSlide and applyHeight both clear it.
 */
package ycl.daltarex.pages.live.slide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.pf.common.utility.DisplayUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import w.PfImageView;

import daltarex.R;

public class TrainingSlideView extends FrameLayout {
    private PfImageView imageView;
    private TextView leaveMsgView;
    private String url;
    private boolean freezeFlag;

    public TrainingSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TrainingSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        // With a null root the layout's own root layout_ attributes are dropped, and addView then
        // gives the content FrameLayout's default MATCH_PARENT size.
        View contentView = LayoutInflater.from(context).inflate(R.layout.training_slide, null);
        imageView = contentView.findViewById(R.id.slide);
        leaveMsgView = contentView.findViewById(R.id.slide_leave_msg);
        addView(contentView);
    }

    public void setFreezeFlag(boolean freezeFlag) {
        this.freezeFlag = freezeFlag;
    }

    @Override
    protected void onMeasure(int measureWidth, int measureHeight) {
        // While frozen, the incoming measure specs are taken as the size as they are
        if (freezeFlag) {
            // super.onMeasure is skipped, so the children are not re-measured and keep their last
            // sizes.
            setMeasuredDimension(measureWidth, measureHeight);
        } else {
            super.onMeasure(measureWidth, measureHeight);
        }
    }

    public Observable<Integer> loadSlide(final String slideUrl) {
        if (slideUrl == null) {
            // -1 is not one of View's visibility constants, so callers can tell that no URL was
            // given; freezeFlag is left unchanged in this case.
            return Observable.just(-1);
        }
        // Cleared at call time rather than at subscription, so the next layout pass measures
        // normally.
        freezeFlag = false;

        // The work is deferred until subscription and re-runs for each subscriber. Each run emits
        // one visibility value then completes, or errors, with results observed on the main
        // thread.
        return Observable.create(new ObservableOnSubscribe<Integer>() {

            @Override
            public void subscribe(final ObservableEmitter<Integer> emitter) throws Exception {
                // url holds the last URL handed to loadImage that has not failed, so repeating it
                // reports the current visibility without loading again.
                if (slideUrl.equals(url)) {
                    emitter.onNext(getVisibility());
                    emitter.onComplete();
                } else {

                    // The listener is replaced on every load, so only the most recent
                    // subscription's emitter hears about it.
                    imageView.setImageLoadingListener(new PfImageView.LoadingListener() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Forgetting the URL makes a retry with the same URL reload the image
                            // instead of taking the cached branch.
                            url = null;
                            emitter.onError(new Throwable("Can't fetch data"));
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            emitter.onNext(getVisibility());
                            emitter.onComplete();
                            return false;
                        }
                    });
                    // Set before loading finishes, so a second subscription for the same URL
                    // reports visibility at once even while the first load is still pending.
                    url = slideUrl;
                    imageView.loadImage(Uri.parse(slideUrl), null, DisplayUtils.getDimensionPixelSize(R.dimen.f202dp));
                }
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unfreezes measuring so that the new height takes effect. Peeking gives a fixed f202dp
     * height, otherwise the view fills its parent. The view must already have layout params.
     */
    public void applyHeight(boolean isPeekAtChat) {
        setFreezeFlag(false);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = isPeekAtChat ? DisplayUtils.getDimensionPixelSize(R.dimen.f202dp)
                : ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(layoutParams);
    }

    public void setImageViewOnTouchEvent(View.OnTouchListener onTouchListener) {
        imageView.setOnTouchListener(onTouchListener);
    }

    public void setImageViewOnClick(View.OnClickListener onClickListener) {
        imageView.setOnClickListener(onClickListener);
    }

    public void showLeaveMsg() {
        leaveMsgView.setVisibility(View.VISIBLE);
    }
    public void hideLeaveMsg() {
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        leaveMsgView.setVisibility(View.INVISIBLE);
    }
}
