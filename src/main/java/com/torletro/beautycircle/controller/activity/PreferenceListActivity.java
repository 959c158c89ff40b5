/*
 * Lists the app's shared preference files by name with each file's size on disk, and opens the
 * detail screen for a file when its row is tapped. onCreate collects the file names, without
 * extension, into a sorted set before the base onCreate runs. fillFixedList shows an optional hot
 * list passed in the "PrefHotList" extra, and fillFilteredList shows the collected names that
 * contain the filter text. Each row's size is read from "<directory>/<name>.xml" when the row is
 * built.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.pf.common.android.AndroidHelper;
import com.pf.common.utility.CapacityUnit;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import w.PreferenceView;

/**
 * This activity is for showing the list of preference names and providing ability to go to one specified preference.
 */
public class PreferenceListActivity extends BaseInfoActivity {
    /**
     * Absolute path of the shared preferences directory, or null when AndroidHelper returns no
     * directory.
     */
    private String prefDirectory;
    /**
     * TreeSet keeps names in alphabetical order and stores a repeated name only once.
     */
    private final Set<String> prefNames = new TreeSet<>();

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String prefName = (String) view.getTag();
            Intents.openPreferenceInfo(PreferenceListActivity.this, prefName);
        }
    };

    /**
     * File.length returns 0 for a file that does not exist, so a name with no matching file shows
     * a size of 0.
     */
    private long getFileSize(String prefName) {
        String prefPath = prefDirectory + "/" + prefName + ".xml";
        File file = new File(prefPath);
        return file.length();
    }

    /**
     * Locale.US fixes the decimal point and digit grouping; for example, 1536 bytes gives "1.50 KB
     * (1,536 Bytes)", and sizes above CapacityUnit.KBS.toBytes(10L) are shown in red.
     */
    private CharSequence formatSize(long size) {
        String result = String.format(Locale.US, "%.2f KB (%,d Bytes)", size / 1024.0f, size);
        if (size > CapacityUnit.KBS.toBytes(10L)) {
            return Html.fromHtml("<font color=\"#ff0000\">" + result + "</font>");
        }
        return result;
    }

    @Override
    protected void fillFixedList() {
        // Hot list names are not checked against the files found on disk.
        List<String> hotList = getIntent().getStringArrayListExtra("PrefHotList");
        if (hotList == null || hotList.isEmpty()) {
            return;
        }
        findViewById(R.id.fixed_title).setVisibility(View.VISIBLE);
        fixedList.setVisibility(View.VISIBLE);

        for (String prefName : hotList) {
            if (prefName == null) {
                continue;
            }

            long size = getFileSize(prefName);

            PreferenceItemView item = new PreferenceItemView(this);
            View preferenceViewInstance = item
                    .title(prefName)
                    .clickListener(itemClickListener)
                    .value(formatSize(size))
                    .build();
            preferenceViewInstance.setTag(prefName);
            fixedList.addView(preferenceViewInstance);
        }
    }

    @Override
    protected void fillFilteredList(String filter) {
        // Only names that contain the filter text, ignoring case, get a row; an empty filter lists
        // all of them.
        for (String prefName : prefNames) {
            if (prefName == null) {
                continue;
            }
            if (StringUtils.containsIgnoreCase(prefName, filter)) {
                long size = getFileSize(prefName);

                PreferenceItemView item = new PreferenceItemView(this);
                View preferenceViewInstance = item
                        .title(highlightText(prefName, filter))
                        .clickListener(itemClickListener)
                        .value(formatSize(size))
                        .build();
                preferenceViewInstance.setTag(prefName);
                filteredList.addView(preferenceViewInstance);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        File prefDirectoryFile = AndroidHelper.getSharedPrefsDir();
        prefDirectory = (prefDirectoryFile == null) ? null : prefDirectoryFile.getAbsolutePath();

        // A null result leaves prefNames empty; a file named "settings.xml" is listed as
        // "settings".
        File[] prefFiles = AndroidHelper.listSharedPrefsFiles();
        if (prefFiles != null) {
            for (final File prefFile : prefFiles) {
                String nameWithoutExtension = FilenameUtils.removeExtension(prefFile.getName());
                prefNames.add(nameWithoutExtension);
            }
        }

        // prefNames is filled before the base onCreate runs.
        super.onCreate(savedInstanceState);
        setTopBarTitle("All Preferences");
        if (prefDirectory != null) {
            ((TextView) findViewById(R.id.filtered_title)).setText(prefDirectory);
        }
    }

    /**
     * Row builder that uses the pf_preference_long_view layout for each entry.
     */
    public static class PreferenceItemView extends PreferenceView.Builder {
        public PreferenceItemView(Context context) {
            super(context);
            layoutResId(R.layout.pf_preference_long_view);
        }
    }
}
