/*
 * A country picker for consultation mode that uses CountryDialogFragment and activates a brand
 * once a country is confirmed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import com.torletro.beautycircle.controller.fragment.CountryPickerFragment;

import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.CountryDialogFragment;

public class ConsultationCountryActivity extends CountryPickerActivity {
    @Override
    protected CountryPickerFragment createCountryFragment() {
        return new CountryDialogFragment();
    }

    @Override
    protected void onCountryConfirmed() {
        super.onCountryConfirmed();
        // Runs after the superclass step, with an empty string and zero delay.
        ConsultationModeUnit.activateBrandWithDelay(this, "", 0L);
    }
}
