package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * The hidden test settings page (five quick taps on the About page): one row per information page.
 */
public class TestSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);
        LinearLayout list = (LinearLayout) findViewById(R.id.list_test_setting);
        list.addView(new PreferenceRow(this).title(R.string.test_setting_content_version_info)
                .clickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(TestSettingActivity.this, ContentVersionInfoActivity.class));
                    }
                }).build());
        setTopBarTitle(R.string.test_setting_title);
    }

    /** Builds one row of a test settings list: a title, its value and an optional click. */
    public static final class PreferenceRow {
        private final Context context;
        private CharSequence title = "";
        private CharSequence value = "";
        private View.OnClickListener clickListener;

        public PreferenceRow(Context context) {
            this.context = context;
        }

        public PreferenceRow title(int titleResId) {
            return title(context.getString(titleResId));
        }

        public PreferenceRow title(CharSequence title) {
            this.title = title;
            return this;
        }

        public PreferenceRow value(CharSequence value) {
            this.value = value;
            return this;
        }

        public PreferenceRow clickListener(View.OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        public View build() {
            View row = LayoutInflater.from(context).inflate(R.layout.test_setting_preference_row, null, false);
            ((TextView) row.findViewById(R.id.test_setting_row_title)).setText(title);
            TextView valueView = (TextView) row.findViewById(R.id.test_setting_row_value);
            valueView.setText(value);
            valueView.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
            if (clickListener != null) {
                row.setOnClickListener(clickListener);
            }
            return row;
        }
    }
}
