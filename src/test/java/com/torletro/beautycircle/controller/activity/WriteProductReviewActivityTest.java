package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class WriteProductReviewActivityTest {

    /**
     * A product's link opens its page from the server, with its picture; signed in, the user rates it on the review
     * page (tapping a star and Submit), the rating reaches the server and the product page shows it
     * beside the product's reviews. Opened again on that rating, the page writes a review (title and
     * text, no photo), submitted at once: the post, with the product's cover, is listed on the product page.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void productLinkOpensTheProductWhereTheUserRatesAndReviewsIt() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
            standIns.social.addSku(31L, "Rosa", "Velvet lipstick", picture.toByteArray(), "Rose", "Plum");
            standIns.social.addAccount("bea@example.com", "secret2", 8L, "Bea");
            standIns.social.addReview(31L, 8L, 5, "Silky and lasting");
            LauncherActivity launcher = FeedTests.launch().get();

            Activity link = Robolectric.buildActivity(DeepLinkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://product?bcSkuId=31"))).setup().get();
            Intent product = next(link, PfProductReviewActivity.class);
            PfProductReviewActivity page = Robolectric.buildActivity(PfProductReviewActivity.class, product).setup().get();
            TextView name = page.findViewById(R.id.product_review_sku_name);
            FeedTests.waitFor(() -> "Velvet lipstick".equals(name.getText().toString()));
            // above it the product's picture, from the server
            FeedTests.waitFor(() -> ((ImageView) page.findViewById(R.id.product_image)).getDrawable() instanceof BitmapDrawable);
            // below it the product's reviews: another user's review post, its name and title
            RecyclerView reviews = page.findViewById(R.id.bc_list_view);
            FeedTests.waitFor(() -> PostListActivityTest.shows(reviews, "Bea") && PostListActivityTest.shows(reviews, "Silky and lasting"));
            TextView rating = page.findViewById(R.id.my_rating_title);
            assertEquals(page.getString(R.string.bc_product_review_no_rating), rating.getText().toString());
            // to rate it, the user signs in (the Me tab)
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));

            page.findViewById(R.id.my_rating_outer).performClick();
            ShadowActivity.IntentForResult write;
            do {
                write = shadowOf(page).getNextStartedActivityForResult();
            } while (!WriteProductReviewActivity.class.getName().equals(write.intent.getComponent().getClassName()));
            assertEquals(48172, write.requestCode);
            WriteProductReviewActivity review = Robolectric.buildActivity(WriteProductReviewActivity.class, write.intent).setup().get();
            FeedTests.waitFor(() -> review.findViewById(R.id.product_rating).isShown());
            // the user taps the fourth star, then Submit
            tap(review, review.findViewById(R.id.product_rating), 0.78f);
            assertEquals(4f, ((RatingBar) review.findViewById(R.id.product_rating)).getRating(), 0f);
            tap(review, review.findViewById(R.id.bc_top_bar_btn_right), 0.5f);
            FeedTests.waitFor(review::isFinishing);
            assertEquals(Integer.valueOf(4), standIns.social.getRating(31L, 7L));

            shadowOf(page).receiveResult(write.intent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
            FeedTests.waitFor(() -> "4/5".equals(((TextView) page.findViewById(R.id.my_rating)).getText().toString()));
            assertEquals(page.getString(R.string.bc_product_review_your_rating), rating.getText().toString());

            page.findViewById(R.id.my_rating_outer).performClick();
            ShadowActivity.IntentForResult again = shadowOf(page).getNextStartedActivityForResult();
            WriteProductReviewActivity full = Robolectric.buildActivity(WriteProductReviewActivity.class, again.intent).setup().get();
            FeedTests.waitFor(() -> full.findViewById(R.id.product_full_review_btn).isShown());
            full.findViewById(R.id.product_full_review_btn).performClick();
            ((TextView) full.findViewById(R.id.write_post_title)).setText("Soft and even");
            ((TextView) full.findViewById(R.id.write_post_content)).setText("A soft rose that lasts all day.");
            FeedTests.waitFor(() -> full.findViewById(R.id.bc_top_bar_btn_right).isShown());
            tap(full, full.findViewById(R.id.bc_top_bar_btn_right), 0.5f);
            FeedTests.waitFor(() -> ShadowDialog.getLatestDialog() != null && PostListActivityTest.shows(ShadowDialog.getLatestDialog()
                    .getWindow().getDecorView(), full.getString(R.string.bc_product_review_apply_pure_title)));
            ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_buttonPositive).performClick();
            FeedTests.waitFor(full::isFinishing);
            // the product page, opened again, lists Ann's review, its cover the product's (a default cover, which the list leaves out)
            link = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://product?bcSkuId=31"))).setup().get();
            ShadowDialog.getLatestDialog().findViewById(R.id.agree_btn).performClick(); // signed in, the user agrees to the terms first
            RecyclerView listed = Robolectric.buildActivity(PfProductReviewActivity.class, next(link, PfProductReviewActivity.class))
                    .setup().get().findViewById(R.id.bc_list_view);
            FeedTests.waitFor(() -> PostListActivityTest.shows(listed, "Soft and even") && PostListActivityTest.shows(listed, "Ann"));
            assertFalse(FeedTests.rowOf(listed, "Soft and even").findViewById(R.id.post_cover).isShown());
        }
    }

    /**
     * A review with two photo parts, opened from the product page for editing, saved with new text:
     * the server keeps both parts.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anEditedReviewKeepsEachOfItsPhotoParts() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
            standIns.social.addSku(31L, "Rosa", "Velvet lipstick", picture.toByteArray(), "Rose", "Plum");
            standIns.social.addReview(31L, 7L, 4, "Soft and even");
            standIns.social.addReviewPart(31L, 7L, "The first coat, in daylight");
            standIns.social.addReviewPart(31L, 7L, "After a whole day");
            assertTrue(AppSignIn.logIn(FeedTests.launch().get(), "ann@example.com", "secret1"));

            Activity link = Robolectric.buildActivity(DeepLinkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://product?bcSkuId=31"))).setup().get();
            ShadowDialog.getLatestDialog().findViewById(R.id.agree_btn).performClick(); // signed in, the user agrees to the terms first
            PfProductReviewActivity page = Robolectric.buildActivity(PfProductReviewActivity.class, next(link, PfProductReviewActivity.class)).setup().get();
            FeedTests.waitFor(() -> "4/5".equals(((TextView) page.findViewById(R.id.my_rating)).getText().toString()));
            page.findViewById(R.id.my_rating_outer).performClick();
            WriteProductReviewActivity edit = Robolectric.buildActivity(WriteProductReviewActivity.class,
                    shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
            FeedTests.waitFor(() -> PostListActivityTest.shows(edit.findViewById(R.id.write_post_layout), "After a whole day"));
            ((TextView) edit.findViewById(R.id.write_post_content)).setText("Still soft after a week of wearing it.");
            FeedTests.waitFor(() -> edit.findViewById(R.id.bc_top_bar_btn_right).isShown());
            tap(edit, edit.findViewById(R.id.bc_top_bar_btn_right), 0.5f);
            FeedTests.waitFor(edit::isFinishing);

            assertEquals(java.util.Arrays.asList("The first coat, in daylight", "After a whole day"), standIns.social.getReviewParts(31L, 7L));
        }
    }

    /** A product that comes in no colors: from its page the user starts writing a review, which opens in full. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aProductWithoutColorsOpensItsFullReview() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addSku(31L, "Rosa", "Velvet lipstick", new byte[0]);
            assertTrue(writeReview(R.id.product_btn_review).get().findViewById(R.id.product_full_review_panel).isShown());
        }
    }

    /** A review submitted while the network is gone fails to upload its cover; once the user has read why, Submit tries again. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aReviewWhoseCoverFailedToUploadIsSubmittedAgain() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
            standIns.social.addSku(31L, "Rosa", "Velvet lipstick", picture.toByteArray(), "Rose", "Plum");
            WriteProductReviewActivity review = writeReview(R.id.product_btn_review).get();
            tap(review, review.findViewById(R.id.product_rating), 0.78f);
            ((TextView) review.findViewById(R.id.write_post_content)).setText("A soft rose that lasts all day.");
            FeedTests.waitFor(() -> review.findViewById(R.id.bc_top_bar_btn_right).isShown());

            standIns.social.stop(); // the network goes
            String failed = review.getString(R.string.bc_write_post_message_create_post_fail);
            tap(review, review.findViewById(R.id.bc_top_bar_btn_right), 0.5f);
            // the upload tries three times, 3 s apart, before it fails
            for (int i = 0; i < 750 && !PostListActivityTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_buttonPositive).performClick();
            tap(review, review.findViewById(R.id.bc_top_bar_btn_right), 0.5f);
            // posting starts again: its progress shows
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** The phone turned while the user only rates a product: the review page stays on the rating. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aRatingStaysARatingWhenThePhoneTurns() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addSku(31L, "Rosa", "Velvet lipstick", new byte[0], "Rose");
            ActivityController<WriteProductReviewActivity> review = writeReview(R.id.my_rating_outer);
            RuntimeEnvironment.setQualifiers("+land");
            review.recreate();
            assertTrue(review.get().findViewById(R.id.product_rating_only_panel).isShown());
        }
    }

    /** Signed in as Ann, the user opens the page of product 31 (Velvet lipstick) by its link and taps its button that opens the review page. */
    private static ActivityController<WriteProductReviewActivity> writeReview(int button) throws InterruptedException {
        assertTrue(AppSignIn.logIn(FeedTests.launch().get(), "ann@example.com", "secret1"));
        Activity link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://product?bcSkuId=31"))).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree_btn).performClick(); // signed in, the user agrees to the terms first
        PfProductReviewActivity page = Robolectric.buildActivity(PfProductReviewActivity.class, next(link, PfProductReviewActivity.class)).setup().get();
        FeedTests.waitFor(() -> "Velvet lipstick".equals(((TextView) page.findViewById(R.id.product_review_sku_name)).getText().toString()));
        page.findViewById(button).performClick();
        return Robolectric.buildActivity(WriteProductReviewActivity.class, next(page, WriteProductReviewActivity.class)).setup();
    }

    /** A finger's tap on the screen where the view shows, at the point a fraction (across) of its width, as the window hands it on. */
    static void tap(Activity activity, View view, float across) {
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * across;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The next screen of the class that the app started (those started before, by the sign-in, come first). */
    static Intent next(Activity activity, Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            } else if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + screen.getSimpleName() + " started");
    }
}
