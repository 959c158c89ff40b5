/*
 * Each score field starts filled with the report's current value, and OK parses every field back
 * into that same report object before closing. The caller sees the new scores through its own
 * reference. Leaving without OK writes nothing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pf.makeupcam.camera.SkinCare;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import ui.dialogs.BaseDialog;

/**
 * The test settings' skin score input: shows a capture's report and lets the tester change its
 * scores before the result is shown; OK writes them into the report.
 */
public class SkinScoreInputDialog extends BaseDialog {
    private final SkinCare.SkinAnalysisReport report;

    public SkinScoreInputDialog(Activity activity, SkinCare.SkinAnalysisReport report) {
        super(activity, R.layout.dialog_skin_score_input);
        this.report = report;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText spot = findViewById(R.id.spotScoreInput);
        final EditText wrinkle = findViewById(R.id.wrinkleScoreInput);
        final EditText texture = findViewById(R.id.textureScoreInput);
        final EditText darkCircle = findViewById(R.id.darkCircleScoreInput);
        final EditText total = findViewById(R.id.totalScoreInput);
        final EditText skinAge = findViewById(R.id.skinAgeInput);
        // Prefilling means an untouched field parses back to the number it already held.
        spot.setText(String.valueOf(report.spot_report));
        wrinkle.setText(String.valueOf(report.wrinkle_report));
        texture.setText(String.valueOf(report.texture_report));
        darkCircle.setText(String.valueOf(report.dark_circle_report));
        total.setText(String.valueOf(report.total_score));
        skinAge.setText(String.valueOf(report.skin_age));
        findViewById(R.id.scoreInputOkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field falls back only to its own old value. For example, an empty wrinkle
                // field keeps wrinkle_report, while " 72 " in the spot field becomes 72.
                report.spot_report = read(spot, report.spot_report);
                report.wrinkle_report = read(wrinkle, report.wrinkle_report);
                report.texture_report = read(texture, report.texture_report);
                report.dark_circle_report = read(darkCircle, report.dark_circle_report);
                report.total_score = read(total, report.total_score);
                report.skin_age = read(skinAge, report.skin_age);
                // The dialog closes only after all six values are written, so a dismiss listener
                // sees the complete report.
                dismiss();
            }
        });
    }

    /** The number typed in, or the old value when the field holds none. */
    private static int read(EditText input, int oldValue) {
        try {
            // Decimals ("7.5") and numbers outside the int range also throw NumberFormatException
            // and keep the old value; negative numbers such as "-5" are accepted.
            return Integer.parseInt(input.getText().toString().trim());
        } catch (NumberFormatException e) {
            return oldValue;
        }
    }
}
