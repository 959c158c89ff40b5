/*
 * Checks the remote settings for a changed html pack URL and fetches the collage templates listed
 * in preferences. checkPreferenceChange runs the plain section request on the io scheduler. When
 * the returned URL differs from the stored one, it invalidates the quick launch state, stores the
 * new URL and collages, and emits true; otherwise it emits false and stores nothing.
 * collageTemplates reads whatever collages checkPreferenceChange last saved.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.io.File;
import java.util.List;

import io.reactivex.functions.Function;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuStyle;

public class ContentUpdateRequest
{
    public static io.reactivex.Single<Boolean> checkPreferenceChange()
    {
        return RequestBuilderHelper.fetchPlainSection().buildRx(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io()).map(new Function<IbonSettingResponse, Boolean>()
        {
            @Override
            public Boolean apply(IbonSettingResponse response) throws Exception
            {
                // equals is called on the stored URL, so that value must be non-null. A null URL
                // in the response counts as a change.
                if (!PreferenceHelper.getHtmlPackUrl().equals(response.getHtmlPackUrl()))
                {
                    QuickLaunchPreferenceHelper.QuickLaunchState.invalidate();
                    PreferenceHelper.setHtmlPackUrl(response.getHtmlPackUrl());
                    PreferenceHelper.setCollages(response.getCollages());
                    return true;
                }
                return false;
            }
        });
    }

    public static io.reactivex.Single<List<File>> collageTemplates()
    {
        // Uses the default sku id, empty strings and null for the other filters, with the stored
        // collages.
        return CollageTemplateRequest.fetchTemplates(SkuStyle.DEFAULT.getId(), "", "", null, PreferenceHelper.getCollages());
    }
}
