/*
 * Shows one saved acne record in a dialog: three face images (0 left, 1 front, 2 right) and four
 * score bars, switched by swipe or by the arrow buttons. onCreate binds the views, fills the
 * scores for currentFace and starts three Glide loads whose callbacks fill faceBitmaps. The image
 * and the arrow buttons are set only once all three bitmaps exist. currentFace is shared by
 * updateScores, the load callback and both show*Face methods, which keep it within 0..2. Deleting
 * either saves the record marked deleted (no uid) or asks the server to delete it by uid; both
 * paths set dataChanged, which callers read through isDataChanged.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.PfCommon;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.AcneCameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.AcneDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;

import ui.dialogs.AlertDialog;
import ui.dialogs.BaseDialog;

public class AcneDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {
    private final Activity activity;
    private final ClickThrottler handle = new ClickThrottler();
    private final AcneDaily.AcneRecord record;
    /**
     * One bar per AcneDaily.Score, indexed by its ordinal; updateScores fills the GEA bar from the
     * record and the other three from the face on screen.
     */
    private final AcneDaily.AcneScoreBar[] scoreBars = new AcneDaily.AcneScoreBar[4];
    /**
     * Result images for left (0), front (1) and right (2); each entry stays null until its Glide
     * load completes.
     */
    private final Bitmap[] faceBitmaps = new Bitmap[3];
    private final ActivityLifecycleHost callback;
    private View backButton;
    private View deleteButton;
    private ImageView detailImage;
    private View previousButton;
    private View nextButton;
    private View gradeTipView;
    private TextView gradeTextSample;
    /**
     * Set by both delete paths so the caller can tell, through isDataChanged, that the stored
     * records changed.
     */
    private boolean dataChanged;
    /**
     * Face on screen: 0 left, 1 front, 2 right. The constructor overwrites this default with the
     * caller's face.
     */
    private int currentFace = 1;
    private TextView timeText;
    private GestureDetector gestureDetector;
    /**
     * Delete flow: confirm, reload the 1D records to get this record's current uid, then delete
     * locally (no uid) or on the server (uid present).
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.StyledBuilder(AcneDetailDialog.this.getActivity()).useDefaultStyle().setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                @Override
                @SuppressLint("CheckResult")
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The stored copy of this record, looked up by date, supplies the uid when
                    // present, so the branch below uses the stored value.
                    AcneDaily.fetchRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer() {
                        @Override
                        public void accept(Object result) throws Exception {
                            onRecordsLoaded((TreeMap) result);
                        }

                        public void onRecordsLoaded(TreeMap<Date, AcneDaily.AcneRecord> allRecords) throws Exception {
                            // TreeMap.get keys on the record date; with no entry it returns null
                            // and record.uid keeps its current value.
                            AcneDaily.AcneRecord oldRecord = allRecords.get(AcneDetailDialog.this.record.date);
                            if (!allRecords.isEmpty() && oldRecord != null) {
                                AcneDetailDialog.this.record.uid = oldRecord.uid;
                            }

                            // The record is saved with isDeleted set instead of being removed; the
                            // 1D list is then refreshed and uploadNextRecord is called on the
                            // updated store.
                            if (TextUtils.isEmpty(AcneDetailDialog.this.record.uid)) {
                                // Record exists only locally: remove its files and mark it deleted
                                AcneDetailDialog.this.deleteImageFiles(AcneDetailDialog.this.record);
                                AcneDetailDialog.this.record.frontFaceOriImg = "";
                                AcneDetailDialog.this.record.frontFaceThumbnail = "";
                                AcneDetailDialog.this.record.frontFaceResultImg = "";
                                AcneDetailDialog.this.record.leftFaceOriImg = "";
                                AcneDetailDialog.this.record.leftFaceThumbnail = "";
                                AcneDetailDialog.this.record.leftFaceResultImg = "";
                                AcneDetailDialog.this.record.rightFaceOriImg = "";
                                AcneDetailDialog.this.record.rightFaceThumbnail = "";
                                AcneDetailDialog.this.record.rightFaceResultImg = "";
                                AcneDetailDialog.this.record.isDeleted = true;
                                AcneDaily.saveRecord(AcneDetailDialog.this.record);
                                AcneDaily.refreshRecords(SkinCareDaily.Period.TITLE_1D, true);
                                AcneDaily.uploadNextRecord();
                                AcneDetailDialog.this.dataChanged = true;
                                AcneDetailDialog.this.dismiss();
                            } else if (!NetworkErrorUtils.isNetworkAvailable(PfCommon.getContext())) {
                                new AlertDialog.StyledBuilder(AcneDetailDialog.this.getActivity()).useDefaultStyle().setPositiveButton(R.string.dialog_Ok, null).setMessage(R.string.network_not_available).show();
                            } else {
                                // dataChanged is set at once, but dismissal waits for
                                // deleteAcneRecord to report success, so on a server error the
                                // dialog stays open.
                                AcneDetailDialog.this.deleteAcneRecord(AcneDetailDialog.this.record.uid);
                                AcneDetailDialog.this.dataChanged = true;
                            }

                        }
                    });
                }
            }).setNegativeButton(R.string.common_Cancel, null).setMessage(R.string.delete_acne_photo).show();
        }
    };

    /**
     * Only horizontal flings switch faces: a negative velocityX (swipe left) goes to the next
     * face, a positive one to the previous, and zero does nothing.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
            if (velocityX < 0.0f) {
                AcneDetailDialog.this.showNextFace();
            } else if (velocityX > 0.0f) {
                AcneDetailDialog.this.showPreviousFace();
            }

            // The fling is reported as consumed even when velocityX is zero and no face changes.
            return true;
        }
    };

    /**
     * face picks the image shown first (0 left, 1 front, 2 right). record is held by reference, so
     * the delete flow's changes reach the caller's object, which getRecord returns.
     */
    public AcneDetailDialog(Activity activity, ActivityLifecycleHost callback, AcneDaily.AcneRecord record, int face) {
        super(activity, R.layout.dialog_acne_detail);
        this.activity = activity;
        this.record = record;
        this.callback = callback;
        this.currentFace = face;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.backButton = this.findViewById(R.id.backBtn);
        this.deleteButton = this.findViewById(R.id.deleteBtn);
        this.detailImage = (ImageView)this.findViewById(R.id.detail_image);
        // Every touch on the image goes to the gesture detector, which is created later in this
        // method, before the dialog can receive touches.
        this.detailImage.setOnTouchListener((view, motionEvent) -> {
            return this.onImageTouch(view, motionEvent);
        });
        this.previousButton = this.findViewById(R.id.switchPrevious);
        this.nextButton = this.findViewById(R.id.switchNext);

        // Bar views come from AcneCameraCtrl.skinCareViewIds in array order; only the bar at index
        // 0 is built with true.
        for(int s = 0; s < this.scoreBars.length; ++s) {
            this.scoreBars[s] = new AcneDaily.AcneScoreBar(this.findViewById(AcneCameraCtrl.skinCareViewIds[s]), s == 0);
        }

        this.gradeTextSample = (TextView)this.findViewById(R.id.gradeTextSample);
        // The sample shows the longest grade text; its measured size is later copied to all bars
        // so their grade texts match.
        AcneCameraCtrl.setLongestGradeText(this.gradeTextSample);

        // Once the sample text is laid out, apply its size to every score bar
        this.gradeTextSample.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed on the first call, so the size is copied only once.
                AcneDetailDialog.this.gradeTextSample.removeOnLayoutChangeListener(this);
                float textSize = AcneDetailDialog.this.gradeTextSample.getTextSize();
                AcneDaily.AcneScoreBar[] bars = AcneDetailDialog.this.scoreBars;
                int count = bars.length;

                for(int index = 0; index < count; ++index) {
                    AcneDaily.AcneScoreBar scoreBar = bars[index];
                    scoreBar.setGradeTextSize(textSize);

                }

            }
        });
        this.backButton.setOnClickListener((view) -> {
            this.onBackClick(view);
        });
        // Throttled so that rapid taps do not open several confirm dialogs.
        this.deleteButton.setOnClickListener((this.handle).throttleClick(this.deleteClickListener));
        this.previousButton.setOnClickListener((view) -> {
            this.onPreviousClick(view);
        });
        this.nextButton.setOnClickListener((view) -> {
            this.onNextClick(view);
        });
        this.timeText = (TextView)this.findViewById(R.id.acneDetailTime);
        // Shown as the medium date, one space, then the time of the record.
        String time = DateUtils2.formatMediumDate(this.record.date) + " " + DateUtils2.formatTime(this.record.date);
        this.timeText.setText(time);
        this.gradeTipView = this.findViewById(R.id.gradeTip);
        this.gradeTipView.setOnClickListener((view) -> {
            this.showGradeTip(view);
        });
        // Scores are filled before the images arrive, so the bars show values while the loads are
        // still pending.
        this.updateScores();
        this.gestureDetector = new GestureDetector(this.activity, this.gestureListener);
        // The indexes passed here match the currentFace numbering used by updateScores and the
        // show*Face methods.
        this.loadFaceImage(0, this.record.leftFaceResultImg);
        this.loadFaceImage(1, this.record.frontFaceResultImg);
        this.loadFaceImage(2, this.record.rightFaceResultImg);
    }

    /**
     * Returns true for every event so the view keeps getting the move and up events the detector
     * needs to recognise a fling.
     */
    private boolean onImageTouch(View view, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    private void onBackClick(View view) {
        this.dismiss();
    }

    private void onPreviousClick(View view) {
        this.showPreviousFace();
    }

    private void onNextClick(View view) {
        this.showNextFace();
    }

    /**
     * Empty: the dialog does nothing extra at show time.
     */
    @Override
    public void onShow(DialogInterface dialog) {
    }

    /**
     * Places the tip bubble from the icon's window position: indicatorX is its horizontal center
     * and bubbleY its top edge. For example, an icon at x=400 with width 60 gives indicatorX 430.
     */
    private void showGradeTip(View view) {
        int[] location = new int[2];
        this.gradeTipView.getLocationInWindow(location);
        int indicatorX = location[0] + this.gradeTipView.getWidth() / 2;
        int bubbleY = location[1];
        (new AcneGeaTipBubbleDialog(this.activity, indicatorX, bubbleY)).show();
    }

    /**
     * The GEA bar shows one grade for the whole record; the other three show the current face's
     * values. A currentFace outside 0..2 matches no case and leaves those three bars unchanged.
     */
    private void updateScores() {
        this.scoreBars[AcneDaily.Score.GEA.ordinal()].setScore(this.record.geaGrade);
        switch(this.currentFace) {
            case 0:
                this.scoreBars[AcneDaily.Score.PIMPLE.ordinal()].setScore(this.record.leftFacePimple);
                this.scoreBars[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(this.record.leftFaceBlackhead);
                this.scoreBars[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(this.record.leftFacePigmentedMark);
                break;
            case 1:
                this.scoreBars[AcneDaily.Score.PIMPLE.ordinal()].setScore(this.record.frontFacePimple);
                this.scoreBars[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(this.record.frontFaceBlackhead);
                this.scoreBars[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(this.record.frontFacePigmentedMark);
                break;
            case 2:
                this.scoreBars[AcneDaily.Score.PIMPLE.ordinal()].setScore(this.record.rightFacePimple);
                this.scoreBars[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(this.record.rightFaceBlackhead);
                this.scoreBars[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(this.record.rightFacePigmentedMark);
        }

    }

    @SuppressLint("CheckResult")
    private void loadFaceImage(final int face, String path) {
        // Callbacks can arrive in any order; each stores its bitmap under its own face index, and
        // the last one to arrive triggers the display below.
        Glide.with(this.activity).asBitmap().load(path).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                AcneDetailDialog.this.faceBitmaps[face] = bitmap;
                // Show the current face only after all three images are loaded
                if (AcneDetailDialog.this.faceBitmaps[0] != null && AcneDetailDialog.this.faceBitmaps[1] != null && AcneDetailDialog.this.faceBitmaps[2] != null) {
                    AcneDetailDialog.this.detailImage.setImageBitmap(AcneDetailDialog.this.faceBitmaps[AcneDetailDialog.this.currentFace]);
                    // An arrow is hidden at each end: previous at face 0, next at face 2.
                    switch(AcneDetailDialog.this.currentFace) {
                        case 0:
                            AcneDetailDialog.this.previousButton.setVisibility(View.INVISIBLE);
                            AcneDetailDialog.this.nextButton.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            AcneDetailDialog.this.previousButton.setVisibility(View.VISIBLE);
                            AcneDetailDialog.this.nextButton.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            AcneDetailDialog.this.previousButton.setVisibility(View.VISIBLE);
                            AcneDetailDialog.this.nextButton.setVisibility(View.INVISIBLE);
                    }

                }
            }
        });
    }

    /**
     * The dialog is dismissed only on success; onError only calls the base callback, so the dialog
     * stays open.
     */
    private void deleteAcneRecord(String acneRecordRid) {
        NetworkUser.deleteUserSkinLog(AccountManager.getAccountToken(), "Acne", acneRecordRid).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                this.onSuccess((Void) result);
            }

            protected void onSuccess(Void aVoid) {
                AcneDetailDialog.this.dismiss();
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
            }
        });
    }

    /**
     * Removes the original and thumbnail files for all three faces; a null record does nothing.
     */
    private void deleteImageFiles(AcneDaily.AcneRecord record) {
        if (record != null) {
            this.deleteFile(record.frontFaceOriImg);
            this.deleteFile(record.leftFaceOriImg);
            this.deleteFile(record.rightFaceOriImg);
            this.deleteFile(record.frontFaceThumbnail);
            this.deleteFile(record.leftFaceThumbnail);
            this.deleteFile(record.rightFaceThumbnail);
        }
    }

    /**
     * exists() skips paths with no file on disk.
     */
    private void deleteFile(String file) {
        File f = new File(file);
        if (f.exists()) {
            f.delete();
        }

    }

    public boolean isDataChanged() {
        return this.dataChanged;
    }

    public AcneDaily.AcneRecord getRecord() {
        return this.record;
    }

    /**
     * Steps back one face. Going down from 0 gives -1, which is reset to 0 with no redraw. From 1
     * to 0 the scores and image update and the previous arrow is hidden.
     */
    private void showPreviousFace() {
        --this.currentFace;
        if (this.currentFace >= 0) {
            this.updateScores();
            this.nextButton.setVisibility(View.VISIBLE);
            this.detailImage.setImageBitmap(this.faceBitmaps[this.currentFace]);
        } else {
            this.currentFace = 0;
        }

        if (this.currentFace == 0) {
            this.previousButton.setVisibility(View.INVISIBLE);
        } else {
            this.previousButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Steps forward one face. From 1 to 2 the scores and image update and the next arrow is
     * hidden. From 2 the index reaches 3, updateScores matches no face case, and the index is
     * clamped back to 2.
     */
    private void showNextFace() {
        ++this.currentFace;
        this.updateScores();
        if (this.currentFace < this.faceBitmaps.length) {
            this.previousButton.setVisibility(View.VISIBLE);
            this.detailImage.setImageBitmap(this.faceBitmaps[this.currentFace]);
        } else {
            this.currentFace = this.faceBitmaps.length - 1;
        }

        if (this.currentFace == this.faceBitmaps.length - 1) {
            this.nextButton.setVisibility(View.INVISIBLE);
        } else {
            this.nextButton.setVisibility(View.VISIBLE);
        }

    }
}
