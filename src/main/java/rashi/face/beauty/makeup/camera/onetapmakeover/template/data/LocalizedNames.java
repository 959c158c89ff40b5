/*
 * Keeps a template item's display names as one list of strings per language code, plus a default
 * list, and turns them into a JSON object with one entry per locale. Every list starts as an
 * immutable empty list, and the private constructor sets nothing else. extractNamesToJson walks
 * every TemplateConsts.LocaleEnum constant, reads the matching list and writes only non-blank
 * first entries. A locale with no usable name is simply absent from the result.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template.data;

import android.text.TextUtils;

import com.pf.common.json.TypeMarker;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

// Localized name information of a template item, one list per language.
@TypeMarker
public class LocalizedNames
{
    // Default name list
    public final List<String> def = Collections.emptyList();

    // English
    public final List<String> enu = Collections.emptyList();

    // Traditional Chinese
    public final List<String> cht = Collections.emptyList();

    // Simplified Chinese
    public final List<String> chs = Collections.emptyList();

    // Japanese
    public final List<String> jpn = Collections.emptyList();

    // Korean
    public final List<String> kor = Collections.emptyList();

    // German
    public final List<String> deu = Collections.emptyList();

    // Spanish
    public final List<String> esp = Collections.emptyList();

    // French
    public final List<String> fra = Collections.emptyList();

    // Italian
    public final List<String> ita = Collections.emptyList();

    // Polish
    public final List<String> plk = Collections.emptyList();

    // Portuguese
    public final List<String> ptb = Collections.emptyList();

    // Portuguese
    public final List<String> ptg = Collections.emptyList();

    // Portuguese
    public final List<String> prt = Collections.emptyList();

    // Russian
    public final List<String> rus = Collections.emptyList();

    // Dutch
    public final List<String> nld = Collections.emptyList();

    // Indonesian
    public final List<String> idn = Collections.emptyList();

    // Malay
    public final List<String> mys = Collections.emptyList();

    // Thai
    public final List<String> tha = Collections.emptyList();

    // Turkish
    public final List<String> tur = Collections.emptyList();

    // Persian
    public final List<String> fas = Collections.emptyList();


    /**
     * Private and empty, so code outside the class cannot construct it with new, and the fields
     * keep their inline empty lists.
     */
    private LocalizedNames() {
    }

    // Puts the first non-empty name of each locale into a JSON object keyed by the locale name.
    public static JSONObject extractNamesToJson(final LocalizedNames names)
    {
        // The loop is driven by the enum, not by the fields. A list with no matching constant is
        // never read, and a constant with no matching case below falls to the default branch.
        TemplateConsts.LocaleEnum[] localeArray = TemplateConsts.LocaleEnum.values();
        // The result starts from the JSON of a fresh LegacyXmlTemplate. Keys it already holds stay
        // in the output unless a locale of the same name overwrites them, since JSONObject.put
        // replaces an existing value.
        JSONObject json = new PanelDataCenter.LegacyXmlTemplate().toJson();
        String name;
        for (final TemplateConsts.LocaleEnum locale : localeArray) {
            // The try wraps each locale separately. If reading one list or writing one key throws,
            // the error is logged and the loop goes on with the next locale.
            try {
                switch (locale) {
                    case enu:
                        // Only the first entry counts, and it is trimmed. For example, enu = ["
                        // Rose  ", "Pink"] yields "Rose", while an empty list yields "".
                        name = CollectionUtils.isEmpty(names.enu) ? "" : names.enu.get(0).trim();
                        break;
                    case cht:
                        name = CollectionUtils.isEmpty(names.cht) ? "" : names.cht.get(0).trim();
                        break;
                    case chs:
                        name = CollectionUtils.isEmpty(names.chs) ? "" : names.chs.get(0).trim();
                        break;
                    case jpn:
                        name = CollectionUtils.isEmpty(names.jpn) ? "" : names.jpn.get(0).trim();
                        break;
                    case kor:
                        name = CollectionUtils.isEmpty(names.kor) ? "" : names.kor.get(0).trim();
                        break;
                    case deu:
                        name = CollectionUtils.isEmpty(names.deu) ? "" : names.deu.get(0).trim();
                        break;
                    case esp:
                        name = CollectionUtils.isEmpty(names.esp) ? "" : names.esp.get(0).trim();
                        break;
                    case fra:
                        name = CollectionUtils.isEmpty(names.fra) ? "" : names.fra.get(0).trim();
                        break;
                    case ita:
                        name = CollectionUtils.isEmpty(names.ita) ? "" : names.ita.get(0).trim();
                        break;
                    case plk:
                        name = CollectionUtils.isEmpty(names.plk) ? "" : names.plk.get(0).trim();
                        break;
                    // ptb, ptg and prt are read separately, and each is written under its own key.
                    case ptb:
                        name = CollectionUtils.isEmpty(names.ptb) ? "" : names.ptb.get(0).trim();
                        break;
                    case ptg:
                        name = CollectionUtils.isEmpty(names.ptg) ? "" : names.ptg.get(0).trim();
                        break;
                    case prt:
                        name = CollectionUtils.isEmpty(names.prt) ? "" : names.prt.get(0).trim();
                        break;
                    case rus:
                        name = CollectionUtils.isEmpty(names.rus) ? "" : names.rus.get(0).trim();
                        break;
                    case nld:
                        name = CollectionUtils.isEmpty(names.nld) ? "" : names.nld.get(0).trim();
                        break;
                    case idn:
                        name = CollectionUtils.isEmpty(names.idn) ? "" : names.idn.get(0).trim();
                        break;
                    case mys:
                        name = CollectionUtils.isEmpty(names.mys) ? "" : names.mys.get(0).trim();
                        break;
                    case tha:
                        name = CollectionUtils.isEmpty(names.tha) ? "" : names.tha.get(0).trim();
                        break;
                    case tur:
                        name = CollectionUtils.isEmpty(names.tur) ? "" : names.tur.get(0).trim();
                        break;
                    case fas:
                        name = CollectionUtils.isEmpty(names.fas) ? "" : names.fas.get(0).trim();
                        break;
                    // Any locale constant without its own case takes its name from the def list.
                    default:
                        name = CollectionUtils.isEmpty(names.def) ? "" : names.def.get(0).trim();
                }

                // TextUtils.isEmpty is true for null or "". A list whose first entry is blank,
                // such as ["   "], trims to "" and adds no key.
                if (TextUtils.isEmpty(name)) {
                    // do nothing
                } else {
                    // The key is the enum constant's name, for example "enu", and the value is the
                    // trimmed name.
                    json.put(locale.name(), name);
                }
            } catch (final Throwable t) {
                // Throwable is caught here. A null entry in a list (a NullPointerException on
                // trim) or a JSONException from put only drops that one locale.
                Log.e("IDC-" + "Name", "[extractLookNameToJSON] error occur on assign a name to JSON from a field: " + locale.name() + ", exception: " + t.getMessage(), t);
            }
        }
        // The object is returned even when every locale failed or was blank.
        return json;
    }
}
