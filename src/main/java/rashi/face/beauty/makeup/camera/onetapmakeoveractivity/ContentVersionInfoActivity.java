/*
 * Shows a read-only list of content format versions. onCreate sets the layout, fills the list, and
 * then sets the title. Only the makeup version comes from code, and the other three rows are fixed
 * strings.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;

import w.PreferenceView;

public class ContentVersionInfoActivity extends BaseActivity {

    /**
     * Appends one PreferenceView row per version, so the layout must already be set, and calling
     * this twice adds the rows twice.
     */
    public void populateVersionInfo() {
        LinearLayout list = (LinearLayout) findViewById(R.id.list_content_version_info);
        list.addView(
                new PreferenceView.Builder(this).title(R.string.test_setting_makeup_version)
                        .value("" + TemplateUtils.MAKEUP_VERSION).build());
        list.addView(
                new PreferenceView.Builder(this).title(R.string.test_setting_sku_format_version)
                        .value( "4.0").build());
        list.addView(
                new PreferenceView.Builder(this).title(R.string.test_setting_makeup_collection_version)
                        .value( "4.0").build());
        list.addView(
                new PreferenceView.Builder(this).title(R.string.test_setting_sku_set_version)
                        .value("2.0").build());
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_content_version_info);
        populateVersionInfo();
        setTopBarTitle(R.string.test_setting_content_version_info);
    }

}
