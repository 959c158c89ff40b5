/*
 * Caption picker panel. It reads speech-caption JSON from the ARG_SPEECH_CAPTION argument and
 * builds one radio button per language, led by a "no captions" button. It then checks the default
 * and reports choices to the listener given through setCaptionListener. applyCaptions runs once
 * from onActivityCreated, after the view exists, and reports the default selection straight away;
 * the close button calls onCaptionClose. When captions are present, the listener must be set
 * before onActivityCreated, because selectLanguage calls it directly.
 */
package daltarex.pages.live.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renvivel.model.Model;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.LocaleNames;
import com.pf.common.utility.Toasts;

import java.util.List;

import daltarex.R;
import ycl.daltarex.model.Live;

public class CaptionFragment extends Fragment {

    /**
     * Sentinel placed at the front of the language list. It is also the default when the caption
     * data names none, and choosing it reports onNoCaptionSelected.
     */
    private final String defaultCaption = "NO_CAPTION";
    private CaptionListener captionListener;
    private Live.SpeechCaption.Lang selectedLang;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daltarex_fragment_caption, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        if (view == null) {
            return;
        }
        if (getArguments() != null) {
            applyCaptions(getArguments(), view);
        }
        view.findViewById(R.id.caption_close)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (captionListener != null) {
                        captionListener.onCaptionClose();
                    }
                }
            });
    }

    private void applyCaptions(Bundle arguments, View view) {
        final String jsonStr = arguments.getString("ARG_SPEECH_CAPTION");
        if (!TextUtils.isEmpty(jsonStr)) {
            Live.SpeechCaption speechCaption = Model.fromJson(Live.SpeechCaption.class, jsonStr);
            // Only the lang part is kept. It stays null when the string is empty or parsing yields
            // nothing, and then no buttons are built.
            selectedLang = speechCaption != null && speechCaption.lang != null ? speechCaption.lang : null;
        }
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.caption_list);
        if (radioGroup == null) {
            return;
        }

        final List<String> langs = selectedLang != null && selectedLang.langs != null ? selectedLang.langs : null;
        final String defaultLang = selectedLang != null && selectedLang.def != null ? selectedLang.def : defaultCaption;
        // With no language list the group stays empty and no selection is reported at all, not
        // even the default.
        if (CollectionUtils.isEmpty(langs)) {
            return;
        }
        //insert no-caption
        langs.add(0, defaultCaption);
        final RadioButton[] rbs = new RadioButton[langs.size()];
        for (int i = 0; i < langs.size(); i++) {
            final String lang = langs.get(i);
            rbs[i] = (RadioButton) getLayoutInflater().inflate(R.layout.daltarex_radio_btn_pink, null);
            if (i == 0) {
                rbs[i].setText(ResourceUtils.getString(R.string.daltarex_no_captions));
            } else {
                rbs[i].setText(LocaleNames.getDisplayName(lang));
            }
            // The button is added before it can be checked, because RadioGroup gives an id to a
            // child without one when it is added, and check works by id.
            radioGroup.addView(rbs[i]);
            // For example, a def of "ja" checks the third button in [NO_CAPTION, en, ja]; if def
            // is not in the list, no button is checked.
            if (lang.equals(defaultLang)) {
                radioGroup.check(rbs[i].getId());
            }
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Falls back to the default when the checked id matches none of the buttons built
                // here.
                String chooseLang = defaultLang;
                for (int i = 0; i < langs.size(); i++) {
                    if (checkedId == rbs[i].getId()) {
                        chooseLang = langs.get(i);
                        Toasts.showDebug("click lang: " + chooseLang);
                        break;
                    }
                }
                selectLanguage(chooseLang);
            }
        });
        // The change listener is attached after the initial check, so that check reports nothing;
        // this call reports the default once, even when no button matched it.
        selectLanguage(defaultLang);
    }

    /**
     * Sends the sentinel to onNoCaptionSelected and any other language code to onLanguageSelected;
     * a null language is ignored.
     */
    private void selectLanguage(String lang) {
        if (lang == null) {
            return;
        }
        if (defaultCaption.equals(lang)) {
            captionListener.onNoCaptionSelected();
        } else {
            captionListener.onLanguageSelected(lang);
        }
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public interface CaptionListener {
        void onLanguageSelected(String lang);

        void onNoCaptionSelected();

        void onCaptionClose();
    }
}
