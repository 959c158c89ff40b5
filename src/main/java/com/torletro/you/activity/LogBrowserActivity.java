/*
 * Lists the files of one log directory and lets a tapped file be exported and opened. The intent's
 * type extra picks a LogType, which selects both the directory listed and the export directory
 * used on a tap; XMPP applies when no type is given. A tap copies the file into the export
 * directory, registers the copy with the media scanner and opens it with ACTION_VIEW as plain
 * text. Any failure along the way is shown as a toast.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.utility.StringUtils2;
import com.torletro.you.utility.ULogUtility;
import com.torletro.you.utility.ULogUtility.LogType;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class LogBrowserActivity extends BaseActivity {
    
    /**
     * Stays XMPP when the intent carries no extras or no type extra.
     */
    ULogUtility.LogType logType = LogType.XMPP;
    String logDirectory = null;        
    
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_log_browser);
        findViewById(R.id.LogBrowserBackBtn).setOnClickListener(backClickListener);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String type = b.getString("type");
            if (type != null) {
                // valueOf needs the exact enum constant name; any other string throws
                // IllegalArgumentException. The same raw string becomes the title.
                logType = LogType.valueOf(type);
                TextView title = (TextView) findViewById(R.id.LogBrowserTopBarTitle);
                title.setText(type);
            }
        }
        loadLogFiles();
    }       
    
    private void loadLogFiles() {               
        // Each LogType maps to its own directory and any type not listed gets the default one;
        // this chain must stay in step with the export chain in the click handler.
        if (logType == LogType.XMPP) {
            logDirectory = ULogUtility.getXmppLogDir();
        } else if (logType == LogType.GCM) {
            logDirectory = ULogUtility.getGcmLogDir();
        } else if (logType == LogType.SendPhoto) {
            logDirectory = ULogUtility.getSendPhotoLogDir();
        } else if (logType == LogType.Heartbeat) {
            logDirectory = ULogUtility.getHeartbeatLogDir();
        } else if (logType == LogType.Notification) {
            logDirectory = ULogUtility.getNotificationLogDir();
        } else if (logType == LogType.DB) {
            logDirectory = ULogUtility.getDbLogDir();
        } else if (logType == LogType.VoiceCall) {
            logDirectory = ULogUtility.getVoiceCallLogDir();
        } else if (logType == LogType.UnreadCnt) {
            logDirectory = ULogUtility.getUnreadCntLogDir();
        } else if (logType == LogType.Umodule) {
            logDirectory = ULogUtility.getUmoduleLogDir();
        } else {
            logDirectory = ULogUtility.getDefaultLogDir();
        }
        File f = new File(logDirectory);
        File[] files = f.listFiles();
        // The log directory may not exist yet
        if (files == null) {
            files = new File[0];
        }

        // File ordering compares pathnames, so within one directory this lists the names in
        // descending lexicographic order.
        Arrays.sort(files, Collections.reverseOrder());

        ListView list = (ListView) findViewById(R.id.LogBrowserFileListView);
        list.setAdapter(new ArrayAdapter<File>(getActivity(), android.R.layout.simple_list_item_1, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView;
                // Recycles rows: on first inflation the TextView is stored as the row's tag and
                // given its color, and reused rows keep both.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
                    textView = (TextView) convertView.findViewById(android.R.id.text1);
                    textView.setTextColor(getActivity().getResources().getColor(R.color.you_color_normal));
                    convertView.setTag(textView);
                } else {
                    textView = (TextView) convertView.getTag();
                }
                File file = getItem(position);
                if (file != null) {
                    textView.setText(file.getName());
                }
                return convertView;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);                    
                    File source = (File)parent.getItemAtPosition(position);
                    
                    // Same LogType mapping as loadLogFiles, but to export directories.
                    String destPath = "";
                    if (logType == LogType.XMPP) {
                        destPath = ULogUtility.getXmppExportDir(false);
                    } else if (logType == LogType.GCM) {
                        destPath = ULogUtility.getGcmExportDir(false);                        
                    } else if (logType == LogType.SendPhoto) {
                        destPath = ULogUtility.getSendPhotoExportDir(false);
                    } else if (logType == LogType.Heartbeat) {
                        destPath = ULogUtility.getHeartbeatExportDir(false);
                    } else if (logType == LogType.Notification) {
                        destPath = ULogUtility.getNotificationExportDir(false);
                    } else if (logType == LogType.DB) {
                        destPath = ULogUtility.getDbExportDir(false);
                    } else if (logType == LogType.VoiceCall) {
                        destPath = ULogUtility.getVoiceCallExportDir(false);
                    } else if (logType == LogType.UnreadCnt) {
                        destPath = ULogUtility.getUnreadCntExportDir(false);
                    } else if (logType == LogType.Umodule) {
                        destPath = ULogUtility.getUmoduleExportDir(false);
                    } else {
                        destPath = ULogUtility.getDefaultExportDir(false);
                    }
                    
                    // The copy keeps the source file's name inside the export directory.
                    File dest = new File(destPath, source.getName());
                    StringUtils2.copyFile(source.toString(), dest.toString());
                    
                    String[] file = new String[1];
                    file[0] = dest.toString();
                    // The scan registers the copy with the media store; the view intent then opens
                    // it through a file uri as text/plain.
                    MediaScannerConnection.scanFile(getActivity(), file, null, null);
                    intent.setDataAndType(Uri.fromFile(dest), "text/plain");
                    startActivity(intent);
                } catch (Exception e) {
                    StringUtils2.showToast(getActivity(), e.toString());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Lets the anonymous classes above reach the activity, where this would mean the inner
     * instance.
     */
    public Activity getActivity() {
        return this;
    }    
}
