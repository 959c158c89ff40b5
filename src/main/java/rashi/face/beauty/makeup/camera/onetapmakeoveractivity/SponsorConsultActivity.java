package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;

import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;

/**
 * The sponsor's consultation page for a SKU ("more info" without an action link): the try-it page
 * of the URL_CONTENT link (a SkuTemplateUtils.SkuTryItUrl) in the app's web viewer.
 */
public class SponsorConsultActivity extends WebViewerExActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Serializable content = getIntent().getSerializableExtra("URL_CONTENT");
        if (content instanceof SkuTemplateUtils.SkuTryItUrl) {
            // The opener (GenericItemAction) puts the page, the item's try-it base URL, in the first
            // slot (type); the url slot carries the SKU's source type.
            String url = ((SkuTemplateUtils.SkuTryItUrl) content).type;
            if (!TextUtils.isEmpty(url)) {
                getIntent().putExtra("RedirectUrl", url);
            }
        }
        super.onCreate(savedInstanceState);
    }
}
