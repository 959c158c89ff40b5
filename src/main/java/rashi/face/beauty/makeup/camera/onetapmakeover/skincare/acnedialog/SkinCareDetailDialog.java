/*
 * Shows one saved skin-care record as a full-screen dialog: its photo with a skin-analysis
 * overlay, the stored scores, and a way to delete the record. When the dialog shows, Glide loads
 * the record's photo. A background task then detects the face, runs the skin analysis and draws
 * the overlay, and stores the source bitmap in makeupResult and the overlay in processedBitmap.
 * Only after that are the category rows wired so that tapping one redraws the overlay from
 * makeupResult with other layers. VenusHelper is prepared in onCreate and released in dismiss,
 * which also recycles processedBitmap. A BusySession is opened before each background job and
 * closed on the UI thread when its result or error arrives.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.NativeFaceRect;

import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.ymk.engine.MakeupFaceData;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.SkincarePreviewEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;

import ui.dialogs.AlertDialog;
import ui.dialogs.BaseDialog;

/**
 * Also acts as its own show listener, so image loading starts only once the dialog is actually
 * visible rather than during onCreate.
 */
public class SkinCareDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {
    private static final String TAG = "SkinCareDetailDialog";
    private ImageView detailImage;

    private View backButton;
    private TextView totalScoreText;
    private TextView skinHealthText;
    /**
     * Set true only after the record is removed, either locally or by the server call, so the
     * caller can read isDeleted after dismissal to tell a deletion from a plain close.
     */
    private boolean deleted;
    /**
     * One throttler wraps both the delete button and every category row, so rapid repeated taps on
     * those views are filtered by the same instance.
     */
    private final ClickThrottler helper = new ClickThrottler();
    /**
     * Supplies the BusySession shown while an image loads or the overlay is rendered; each session
     * opened here must be closed by the matching result or error path.
     */
    private final ActivityLifecycleHost dialogFactory;
    View skinHealthView;

    /**
     * Indexed by SkinCareDaily.Score ordinal everywhere below; initViews fills slot i from
     * skinCareTabIds[i], so the ordinal lookups hold only while that id array lists its views in
     * Score order.
     */
    final ScoreRow[] scoreRows = new ScoreRow[5];

    /**
     * Attached only after runSkinAnalysis succeeds, because it reads makeupResult, which is
     * assigned by that analysis.
     */
    private final View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the row that is already selected does nothing, so the overlay is not redrawn
            // for an unchanged choice.
            if (view.isSelected()) {
                return;
            }
            // Rows and the back button stay unclickable until showImage re-enables them at the end
            // of analyzeImage, so a second redraw cannot start while one is running.
            setButtonsEnabled(false);
            SkinCare.SkinAnalysisParameters params;
            String entrySource;
            // Rows are matched by identity of their root views; the ALL row and skinHealthView
            // match none of the four checks and fall through to the branch that draws every layer.
            if (view == scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].getRootView()) {
                // updateRows is true here so the row selection changes at once, before the slower
                // redraw finishes.
                params = buildParameters(true, false, false, false, true);
                entrySource = "wrinkle";
            } else if (view == scoreRows[SkinCareDaily.Score.SPOT.ordinal()].getRootView()) {
                params = buildParameters(false, true, false, false, true);
                entrySource = "spot";
            } else if (view == scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].getRootView()) {
                params = buildParameters(false, false, true, false, true);
                entrySource = "texture";
            } else if (view == scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getRootView()) {
                params = buildParameters(false, false, false, true, true);
                entrySource = "dark_circle";
            } else {
                params = buildParameters(true, true, true, true, true);
                entrySource = "all";
            }

            // Redraws from the stored capture rather than decoding the photo again; the face
            // analysis from runSkinAnalysis is not repeated.
            analyzeImage(params, makeupResult);
            SkincarePreviewEvent.operation(entrySource).withPage("diary_preview").send();

        }
    };

    /**
     * Long press temporarily swaps in the unprocessed source bitmap so the user can compare it
     * with the overlay.
     */
    private View.OnLongClickListener showOriginalListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            detailImage.setImageBitmap(makeupResult.bitmap);
            SkincarePreviewEvent.operation("view_original").withPage("diary_preview").send();
            // Returning false leaves the event unconsumed, so the touch listener below still
            // receives the following ACTION_UP.
            return false;
        }
    };

    /**
     * Partner of the long-press listener: lifting the finger puts processedBitmap back. Returning
     * false keeps normal click and long-click detection working.
     */
    private View.OnTouchListener restoreTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            final int action = motionEvent.getAction();
            if (MotionEvent.ACTION_UP == action) {
                detailImage.setImageBitmap(processedBitmap);
            }
            return false;
        }
    };

    private View scoreRegion;
    private View scorePanel;
    private View deleteButton;

    /**
     * Null until generateSkinImage assigns it on the worker thread; it holds the Glide bitmap, the
     * detected faces and the report built from the record, and is the input for every later
     * redraw.
     */
    LiveMakeupCtrl.CaptureResult makeupResult;
    /**
     * Latest overlay rendering; replaced by each redraw and recycled in dismiss.
     */
    Bitmap processedBitmap;
    /**
     * Mutated by the delete flow: its uid may be refreshed from storage, and on local deletion its
     * URLs are blanked and isDeleted is set.
     */
    private final SkinCareDaily.SkinRecord record;
    /**
     * Category chosen by the caller; decides which overlay layers the first render draws and which
     * row showReport marks selected.
     */
    private final SkinCareDaily.Score score;

    public SkinCareDetailDialog(Activity activity, SkinCareDaily.SkinRecord record, ActivityLifecycleHost dialogFactory, SkinCareDaily.Score score) {
        super(activity, R.layout.dialog_new_skin_care_detail);
        this.record = record;
        this.dialogFactory = dialogFactory;
        this.score = score;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any VenusHelper analysis or render call below; dismiss holds the
        // matching release.
        VenusHelper.getInstance().prepare(true);
        initViews();
        setOnShowListener(this);
        SkincarePreviewEvent.operation("show").withPage("diary_preview").send();
    }

    /**
     * Confirms first, then re-reads today's stored records to learn the server uid, because the
     * record passed in may have been created before an upload assigned one.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SkincarePreviewEvent.operation("delete").withPage("diary_preview").send();
            new AlertDialog.StyledBuilder(getActivity())
                    .useNoTitleStyle()
                    .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The subscriber reads records.get by this record's date; a stored
                            // record with the same date key supplies the uid.
                            SkinCareDaily.fetchRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                                @Override
                                public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> records) throws Exception {
                                    SkinCareDaily.SkinRecord record = records.get(SkinCareDetailDialog.this.record.date);
                                    // When no stored record matches, the existing uid is kept, so
                                    // a record that already had a uid still takes the server path.
                                    if (!records.isEmpty() && null != record) {
                                        SkinCareDetailDialog.this.record.uid = record.uid;
                                    }
                                    // A null uid means the record was never uploaded, so deletion
                                    // is purely local: remove the files, blank the URLs, flag the
                                    // record and push the change through the upload queue.
                                    if (SkinCareDetailDialog.this.record.uid == null) {
                                        deleteRecordFiles(SkinCareDetailDialog.this.record);

                                        SkinCareDetailDialog.this.record.avatarUrl = Uri.parse("");
                                        SkinCareDetailDialog.this.record.originalUrl = Uri.parse("");
                                        SkinCareDetailDialog.this.record.isDeleted = true;

                                        SkinCareDaily.updateUploadRecord(SkinCareDetailDialog.this.record);
                                        SkinCareDaily.promoteUploadRecords();
                                        // Set before dismiss so isDeleted already reports true
                                        // when the dismissal is observed.
                                        SkinCareDetailDialog.this.deleted = true;
                                        dismiss();
                                        return;
                                    }

                                    // Post delete to community.
                                    if (!NetworkErrorUtils.isNetworkAvailable(PfCommon.getContext())) {
                                          new AlertDialog.StyledBuilder(getActivity())
                                                .useNoTitleStyle()
                                                .setPositiveButton(R.string.dialog_Ok,null)
                                                .setTitleRes(R.string.network_not_available)
                                                .show();
                                        return;
                                    }
                                    postToCommunity(SkinCareDetailDialog.this.record.uid);
                                }
                            });
                        }
                    }).setNegativeButton(R.string.common_Cancel, null)
                    .setTitleRes(R.string.skin_care_delete_photo_dialog_title)
                    .show();
        }
    };

    /**
     * Looks up the views once; the score panel starts invisible and becomes visible only when
     * showReport has values to show.
     */
    private void initViews() {
        scoreRegion = findViewById(R.id.skinScoreRegion);
        backButton = findViewById(R.id.skinCareDetailBackButton);
        detailImage = (ImageView) findViewById(R.id.detail_image);
        scorePanel = findViewById(R.id.scorePanel);
        deleteButton = findViewById(R.id.skinCareDetailDeleteButton);
        totalScoreText = (TextView) findViewById(R.id.totalScore);
        skinHealthText = (TextView) findViewById(R.id.skinHealthText);
        skinHealthView = findViewById(R.id.skinHealth);
        scorePanel.setVisibility(View.INVISIBLE);
        // Views of score rows.
        for (int i = 0; i < scoreRows.length; i++) scoreRows[i] = new ScoreRow(findViewById(SkinCareDaily.skinCareTabIds[i]));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Only the delete button is wired here; category rows are wired after analysis succeeds.
        deleteButton.setOnClickListener(helper.throttleClick(deleteClickListener));
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Load original image
        loadDetailImage();

    }

    /**
     * Closing for any reason frees the overlay bitmap and the VenusHelper preparation from
     * onCreate; processedBitmap is nulled so a later call does not recycle it twice.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (processedBitmap != null) {
            processedBitmap.recycle();
            processedBitmap = null;
        }
        VenusHelper.getInstance().release();

    }

    /**
     * A null originalUrl cannot be loaded, so the user gets an alert and the dialog closes when it
     * is acknowledged.
     */
    private void loadDetailImage() {
        if (record.originalUrl == null) {

             new AlertDialog.StyledBuilder(getActivity())
                    .useNoTitleStyle()
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismiss();
                        }
                    })
                    .setTitleRes(R.string.network_not_available)
                    .show();
            return;
        }

        // This session stays open across the Glide load and is closed by the failure branch below
        // or by runSkinAnalysis once its result or error is handled.
        final BusySession busySession = dialogFactory.openSession(500, 0);
        // submit() loads the bitmap with no view target, so the listener is the only consumer of
        // the result and does its UI work through runOnMainThread.
        Glide.with(getActivity())
                .asBitmap()
                .load(record.originalUrl)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        PfCommon.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                busySession.close();
                                if (NetworkErrorUtils.isNetworkAvailable(PfCommon.getContext())) {
                                    new AlertDialog.StyledBuilder(getActivity())
                                            .useNoTitleStyle()
                                            .setPositiveButton(R.string.more_retry, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    loadDetailImage();
                                                }
                                            })
                                            .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dismiss();
                                                }
                                            })
                                            .setTitleRes(R.string.network_not_available)
                                            .show();

                                } else {
                                    new AlertDialog.StyledBuilder(getActivity())
                                            .useNoTitleStyle()
                                            .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dismiss();
                                                }
                                            })
                                            .setTitleRes(R.string.network_not_available)
                                            .show();
                                }
                            }
                        });

                        // Returning false lets Glide continue its normal failure handling after
                        // the listener.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // The raw photo is shown right away so something is visible while the
                        // analysis runs in the background.
                        PfCommon.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (detailImage != null) {
                                    if(bitmap.isRecycled())
                                    {
                                         Log.d("FABRIC_CANT_DRAW_TAG", "SkinCareDetailDialog Glide load onResourceReady - resource isRecycled");
                                    }
                                    detailImage.setImageBitmap(bitmap);
                                }
                            }
                        });
                        // Picks the overlay layers from the initial score; updateRows is false
                        // because showReport sets the row selection later, once the scores are
                        // filled in.
                        SkinCare.SkinAnalysisParameters params;
                        switch (score) {
                            case SPOT:
                                params = buildParameters(false, true, false, false, false);
                                break;
                            case WRINKLE:
                                params = buildParameters(true, false, false, false, false);
                                break;
                            case TEXTURE:
                                params = buildParameters(false, false, true, false, false);
                                break;
                            case DARK_CIRCLE:
                                params = buildParameters(false, false, false, true, false);
                                break;
                            default:
                                params = buildParameters(true, true, true, true, false);
                                break;
                        }
                        // The report shown to the user is filled from the record's stored scores;
                        // the analysis run later does not overwrite these values.
                        SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
                        report.spot_report = SkinCareDetailDialog.this.record.spot;
                        report.texture_report = SkinCareDetailDialog.this.record.texture;
                        report.wrinkle_report = SkinCareDetailDialog.this.record.wrinkle;
                        report.dark_circle_report = SkinCareDetailDialog.this.record.darkCircle;
                        report.total_score = SkinCareDetailDialog.this.record.totalScore;


                        report.skin_age = SkinCareDetailDialog.this.record.skinAge;
                        // Hands the same busy session over, so the spinner stays up until analysis
                        // and rendering finish.
                        runSkinAnalysis(busySession, bitmap, params, report, score);
                        return false;
                    }
                })
                .submit();
    }

    /**
     * A null report shows "- -" for total score and skin age and zeros in the rows; the date line
     * is empty when there is no record.
     */
    private void showReport(SkinCare.SkinAnalysisReport report, SkinCareDaily.Score score) {
        totalScoreText.setText(report != null ? String.valueOf(report.total_score) : "- -");
        ((TextView) findViewById(R.id.skinAge)).setText(report != null ? String.valueOf(report.skin_age) : "- -");

        ((TextView) findViewById(R.id.skinDetailTime))
                .setText(record != null ? DateUtils2.formatMediumDate(record.date) + " " + DateUtils2.formatTime(record.date) : "");
        if (scorePanel != null) scorePanel.setVisibility(View.VISIBLE);
        if (report != null) {
            updateScoreRows(true,
                    report.total_score, report.spot_report, report.wrinkle_report,
                    report.texture_report, report.dark_circle_report);
        } else {
            updateScoreRows(true, 0, 0, 0, 0, 0);
        }

        // Update selected state
        switch (score) {

            case SPOT:
                updateScoreRowStates(false, true, false, false);
                break;
            case WRINKLE:
                updateScoreRowStates(true, false, false, false);
                break;
            case TEXTURE:
                updateScoreRowStates(false, false, true, false);
                break;
            case DARK_CIRCLE:
                updateScoreRowStates(false, false, false, true);
                break;
            default:
                updateScoreRowStates(true, true, true, true);
                break;
        }

    }

    /**
     * The ALL row is always activated; each other row is activated only for a non-zero score. For
     * example, spotScore 0 leaves the spot row deactivated while the others with scores stay
     * active.
     */
    private void updateScoreRows(boolean animation, int totalScore, int spotScore, int wrinkleScore, int textureScore, int darkCircleScore) {
        scoreRows[SkinCareDaily.Score.ALL.ordinal()].setScore(totalScore, animation);
        scoreRows[SkinCareDaily.Score.ALL.ordinal()].setActivatedState(true);
        scoreRows[SkinCareDaily.Score.SPOT.ordinal()].setScore(spotScore, animation);
        scoreRows[SkinCareDaily.Score.SPOT.ordinal()].setActivatedState(spotScore != 0);
        scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(wrinkleScore, animation);
        scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].setActivatedState(wrinkleScore != 0);
        scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(textureScore, animation);
        scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].setActivatedState(textureScore != 0);
        scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(darkCircleScore, animation);
        scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setActivatedState(darkCircleScore != 0);
    }

    /**
     * Null views are skipped; each view gets its own throttled wrapper around the shared category
     * listener.
     */
    private void bindClickListeners(View... views) {
        for (View view : views) {
            if (view == null) {
                continue;
            }
            view.setOnClickListener(helper.throttleClick(categoryClickListener));
        }
    }

    /**
     * Clearing the pressed state when disabling keeps a row from staying highlighted while it
     * cannot be clicked. The delete button is not part of this chain and stays clickable.
     */
    private void setButtonsEnabled(boolean enabled) {
        final ViewChain viewChain = ViewChain.of(backButton, skinHealthView,
                scoreRows[SkinCareDaily.Score.ALL.ordinal()].getRootView(),
                scoreRows[SkinCareDaily.Score.SPOT.ordinal()].getRootView(),
                scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].getRootView(),
                scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].getRootView(),
                scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getRootView());
        if (!enabled) viewChain.setPressed(false);
        viewChain.setClickable(enabled);
    }

    /**
     * Live mode is turned off because the input is a still photo; when updateRows is true the row
     * highlight is changed before the parameters are returned.
     */
    private SkinCare.SkinAnalysisParameters buildParameters(final boolean enableWrinkle,
                                                            final boolean enableSpot,
                                                            final boolean enableTexture,
                                                            final boolean enableDarkCircle,
                                                            final boolean updateRows) {
        if (updateRows) updateScoreRowStates(enableWrinkle, enableSpot, enableTexture, enableDarkCircle);
        return SkinCare.SkinAnalysisParameters.createDefault()
                .setLiveMode(false)
                .setShowWrinkle(enableWrinkle)
                .setShowSpot(enableSpot)
                .setShowTexture(enableTexture)
                .setShowDarkCircle(enableDarkCircle);
    }

    /**
     * When all four layers are on, the four single rows are deselected and only the ALL row is
     * selected. For example, (true, false, false, false) selects just the wrinkle row, leaves ALL
     * unselected and adds the text shadows.
     */
    private void updateScoreRowStates(boolean enableWrinkle, boolean enableSpot, boolean enableTexture, boolean enableDarkCircle) {
        final boolean selectedAll = enableWrinkle && enableSpot && enableTexture && enableDarkCircle;
        scoreRows[SkinCareDaily.Score.SPOT.ordinal()].setSelectedAnimated(enableSpot && !selectedAll , true);
        scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].setSelectedAnimated(enableWrinkle && !selectedAll , true);
        scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].setSelectedAnimated(enableTexture && !selectedAll , true);
        scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelectedAnimated(enableDarkCircle && !selectedAll , true);
        scoreRows[SkinCareDaily.Score.ALL.ordinal()].setSelectedAnimated(selectedAll, true);

        skinHealthView.setSelected(selectedAll);

        // The shadow on the health and total texts is removed when the ALL view is selected and
        // added back otherwise.
        if (selectedAll) {
            skinHealthText.setShadowLayer(0,0,0,0);
            totalScoreText.setShadowLayer(0,0,0,0);
        }else {
            skinHealthText.setShadowLayer(2,1,1, Color.BLACK);
            totalScoreText.setShadowLayer(2, 1, 1, Color.BLACK);
        }
    }

    /**
     * Redraws the overlay off the UI thread from the stored capture; the parameter makeupResult
     * shadows the field, while the fallbacks read the field through SkinCareDetailDialog.this.
     */
    private void analyzeImage(final SkinCare.SkinAnalysisParameters parameters, final LiveMakeupCtrl.CaptureResult makeupResult) {
        final BusySession busySession = dialogFactory.openSession(500, 0);
        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void param) throws TaskError {
                return renderLiveImage(param);
            }

            @Override
            protected void deliverResult(Bitmap resultBitmap) {
                applyResult(resultBitmap);
            }

            protected Bitmap renderLiveImage(Void param) throws TaskError {
                // Missing parameters, capture, faces or bitmap yield null instead of an error, and
                // applyResult then falls back to the original bitmap.
                if (null == parameters || null == makeupResult ||
                        CollectionUtils.isEmpty(makeupResult.faces) ||
                        null == makeupResult.bitmap) {
                    return null;
                }

                final int width = makeupResult.bitmap.getWidth();
                final int height = makeupResult.bitmap.getHeight();
                // One int per ARGB pixel; for example a 1000 by 800 bitmap needs 800000 ints. The
                // array is drawn on in place by renderSkinImage.
                final int[] pixelsIn = new int[width * height];
                makeupResult.bitmap.getPixels(pixelsIn, 0, width, 0, 0, width, height);

                return renderSkinImage(width, height, parameters, pixelsIn);
            }

            // Stores even a null result in processedBitmap; the display falls back to the
            // unprocessed bitmap in that case.
            protected void applyResult(Bitmap resultBitmap) {
                processedBitmap = resultBitmap;
                showOnUi(resultBitmap == null ? SkinCareDetailDialog.this.makeupResult.bitmap : resultBitmap);
            }

            // Both error overloads show the unprocessed bitmap, so the busy session is still
            // closed and the buttons are re-enabled through showImage.
            @Override
            protected void onError(int status) {
                super.onError(status);
                Log.e(TAG, "Switch image fail : " + String.valueOf(status));
                showOnUi(SkinCareDetailDialog.this.makeupResult.bitmap);
            }

            @Override
            protected void onError(TaskError error) {
                super.onError(error);
                showOnUi(SkinCareDetailDialog.this.makeupResult.bitmap);
            }

            // Closing the session and showing the image happen together on the UI thread; nothing
            // runs when the activity is already gone.
            private void showOnUi(final Bitmap bitmap) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            busySession.close();
                            showImage(bitmap);
                        }
                    });
                }
            }
        }.execute(null);
    }

    /**
     * A null bitmap leaves the current image and its touch handling unchanged, but the score
     * region is still shown and the buttons are re-enabled in every case.
     */
    private void showImage(Bitmap bitmap) {
        if (null != bitmap) {
            detailImage.setImageBitmap(bitmap);
            detailImage.setOnLongClickListener(showOriginalListener);
            detailImage.setOnTouchListener(restoreTouchListener);
        }

        scoreRegion.setVisibility(View.VISIBLE);
        setButtonsEnabled(true);
    }

    /**
     * Runs the full first analysis on a worker: face detection, skin analysis on the first face,
     * overlay rendering, and then storing makeupResult for later redraws.
     */
    private void runSkinAnalysis(final BusySession busySession, final Bitmap bitmap, final SkinCare.SkinAnalysisParameters parameters, final SkinCare.SkinAnalysisReport report, final SkinCareDaily.Score score) {
        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void param) throws TaskError {
                return generateSkinImage(param);
            }

            @Override
            protected void deliverResult(Bitmap resultBitmap) {
                onResult(resultBitmap);
            }

            protected Bitmap generateSkinImage(Void param) throws TaskError {
                // A null bitmap raises ILLEGAL_PARAMETER, which onError handles through its
                // non-face branch (toast plus the stored report).
                if (null == bitmap) {
                    throw new TaskError().setErrorCode(NetTask.ErrorCode.ILLEGAL_PARAMETER.getCode());
                }

                // Detection runs on the unrotated bitmap; error code -1000 is used both for no
                // face found and for a failed skin analysis, and both lead to the "no face
                // detected" alert.
                List<MakeupFaceData> faces = VenusHelper.getFaceDetector().detect(new BitmapInput(bitmap), UIImageOrientation.ImageRotate0);
                if (CollectionUtils.isEmpty(faces)) {
                    throw new TaskError().setErrorCode(-1000);
                }


                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                final int[] pixelsIn = new int[width * height];
                bitmap.getPixels(pixelsIn, 0, width, 0, 0, width, height);

                // Only the first detected face is analysed, even when several are found.
                NativeFaceRect faceRect = faces.get(0).faceRect;
                NativeFaceResult faceResult = faces.get(0).makeupData;

                final Rect rectFace = new Rect(faceRect.getLeft(), faceRect.getTop(), faceRect.getRight(), faceRect.getBottom());
                // Its boolean result is not used; the analysis step that follows decides success.
                canDetectFaces();
                if (!analyzeFaceRegion(width, height, pixelsIn, rectFace, faceResult)) {
                    throw new TaskError().setErrorCode(-1000);
                }
                final Bitmap resultBitmap = renderSkinImage(width, height, parameters, pixelsIn);

                // Assigned after rendering succeeds, so category redraws use the same bitmap and
                // faces; the report is the one built from the record, not one computed here.
                makeupResult = new LiveMakeupCtrl.CaptureResult(bitmap, null, null, faces, report, true);

                return resultBitmap;
            }

            // Category rows become clickable only when an overlay was produced; with a null result
            // the report is still shown but the rows stay unwired.
            protected synchronized void onResult(Bitmap resultBitmap) {
                super.deliverResult(resultBitmap);
                processedBitmap = resultBitmap;
                if (resultBitmap != null) {
                    bindClickListeners(skinHealthView, scoreRows[SkinCareDaily.Score.ALL.ordinal()].getRootView(),
                            scoreRows[SkinCareDaily.Score.SPOT.ordinal()].getRootView(),
                            scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].getRootView(),
                            scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].getRootView(),
                            scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getRootView()
                    );
                }
                showResult(resultBitmap, makeupResult.report);
            }

            @Override
            protected void onError(final int status) {
                super.onError(status);
                Log.e(TAG, "Generate image fail : " + String.valueOf(status));
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // -1000 closes the session and shows a "no face" alert whose OK closes
                            // the dialog; any other status shows a toast and the stored report
                            // over the raw photo, since showImage ignores a null bitmap.
                            if (-1000 == status) {
                                busySession.close();

                                new AlertDialog.StyledBuilder(getActivity())
                                        .useNoTitleStyle()
                                        .setPositiveButton(R.string.dialog_Ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dismiss();
                                                    }
                                                }
                                        )
                                        .setTitleRes(R.string.selfie_no_face_detected)
                                        .show();
                            } else {
                                Toasts.showResource(R.string.more_error);
                                showResult(null, report);
                            }
                        }
                    });
                }
            }

            // Runs on the UI thread: scores are filled in first, then the image and buttons, and
            // the busy session is closed last.
            private void showResult(final Bitmap bitmap, final SkinCare.SkinAnalysisReport report) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReport(report, score);
                            showImage(bitmap);
                            busySession.close();
                        }
                    });
                }
            }
        }.execute(null);
    }

    /**
     * Asks VenusHelper.detectFaces with the argument 50 and returns its result; runSkinAnalysis
     * calls it right before the skin analysis.
     */
    final boolean canDetectFaces() {
        return VenusHelper.getInstance().detectFaces(50);
    }

    /**
     * Any zero size, empty pixel array or null input fails early with a log entry instead of
     * reaching the native call.
     */
    private boolean analyzeFaceRegion(int width, int height, int[] pixels, Rect rectFace, NativeFaceResult faceResult) {
        if (0 == width || 0 == height || null == pixels || 0 == pixels.length || null == rectFace || null == faceResult) {
            Log.e(TAG, "[getSkinAnalysisReport] The input parameter is wrong");
            return false;
        }

        // This report is local and thrown away; callers learn only whether analyzeSkin succeeded.
        SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();

        // The stride is width * 4 bytes per row, one 4-byte int per pixel; for example width 1000
        // gives 4000.
        boolean isSuccess = VenusHelper.getInstance().analyzeSkin(pixels, width, height, width * 4, rectFace, false, report, faceResult);
        if (!isSuccess) {
            return false;
        }

        return true;
    }

    /**
     * Draws the chosen layers into pixelsIn in place, then copies the pixels into a new ARGB_8888
     * bitmap; a zero dimension returns null, which callers treat as "show the original".
     */
    private Bitmap renderSkinImage(int width, int height, SkinCare.SkinAnalysisParameters parameters, int[] pixelsIn) {
        if (0 == width || 0 == height) {
            Log.e(TAG, "[getSkinCareDetailImage] The input parameter is wrong");
            return null;
        }

        VenusHelper.getInstance().renderSkinAnalysis(pixelsIn, width, height, width * 4, parameters);
        Bitmap bitmapOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapOut.setPixels(pixelsIn, 0, width, 0, 0, width, height);
        return bitmapOut;
    }

    /**
     * Deletes the uploaded skin log for this uid with the current account token; success marks the
     * record deleted and closes the dialog, while failure shows a toast and leaves both unchanged.
     */
    private void postToCommunity(String photoId) {
        NetworkUser.deleteUserSkinLog(AccountManager.getAccountToken(), "SkinCare", photoId).then(new PromisedTask.ResultCallback<Void>() {
            @Override
            protected void onDone(Void aVoid) {
                onPosted(aVoid);
            }

            protected void onPosted(Void aVoid) {
                SkinCareDetailDialog.this.deleted = true;
                SkinCareDetailDialog.this.dismiss();
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                Toasts.showResource(R.string.more_error);
            }
        });
    }


    /**
     * Used only for records without a uid; each Uri's string form is treated as a file path, files
     * that do not exist are skipped, and the result of delete is ignored.
     */
    private void deleteRecordFiles(SkinCareDaily.SkinRecord record)
    {
        if(record == null)
            return;

        File originalFile = new File(record.originalUrl.toString());
        if(originalFile.exists())
            originalFile.delete();

        File avatarFile = new File(record.avatarUrl.toString());
        if(avatarFile.exists())
            avatarFile.delete();

    }


    /**
     * Read after dismissal to tell whether the record was removed during the dialog.
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Row wrapper that shows presence rather than amount and changes selection without animation.
     */
    class ScoreRow extends SkinCareDaily.SkinDetailViews{
            ScoreRow(View root) {
                super(root);
            }

            @Override
            public void updateProgress(int newProgress, boolean smoothly ) {
                // The bar is either full or empty: any positive score sets it to 102 and zero or
                // negative sets 0, so a score of 37 shows the same bar as 90; smoothly is ignored.
                if(newProgress > 0)
                    progress.setProgress(102);
                else
                    progress.setProgress(0);
            }

            @Override
            public void setSelectedAnimated(boolean selected, boolean animated) {
                // A row whose root view was not found does nothing.
                if (sRootView == null) {
                    return;
                }
                final boolean reallySelected = selected;
                // The animated flag is ignored; selection is changed directly and only when it
                // actually differs.
                if (reallySelected != sRootView.isSelected()) {
                    sRootView.setSelected(reallySelected);
                }
            }
}

};
