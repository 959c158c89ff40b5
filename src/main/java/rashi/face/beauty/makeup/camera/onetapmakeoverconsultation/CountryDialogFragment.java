/*
 * A country picker whose list adapter is filled with the full region list and given the country
 * code stored in the arguments under the pre-activated key.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import com.torletro.beautycircle.controller.adapter.CountryListAdapter;
import com.torletro.beautycircle.controller.fragment.CountryPickerFragment;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.utility.Log;

import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public class CountryDialogFragment extends CountryPickerFragment {

    @Override
    protected void createAdapter() {
        // Without arguments, no adapter is created.
        if (getArguments() != null) {
            String cc = getArguments().getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE");
            try {
                // getUninterruptibly blocks the calling thread until the region list future
                // finishes, ignoring interrupts. If the future fails, the error is only logged and
                // no adapter is assigned.
                adapter = new CountryListAdapter(getActivity(), Uninterruptibles.getUninterruptibly(RegionUtils.getRegionList()), cc);
            } catch (ExecutionException e) {
                Log.d("CountryDialogFragment", "", e);
            }
        }
    }
}
