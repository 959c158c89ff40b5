/*
 * Checks that a LocalizedNames parsed from JSON by Gson is flattened by extractNamesToJson into
 * one JSON object that has a key for every locale, where each language holds its first name
 * trimmed.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template.data;

import static org.junit.Assert.assertEquals;

import com.pf.common.json.JsonUtils;
import com.pf.ymk.template.TemplateConsts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizedNamesTest {

    @Test
    public void eachLanguageGetsItsFirstNameTrimmedAndTheOthersAnEmptyOne() throws Exception {
        // The input gives "enu" two names, gives "jpn" only a blank one, and does not mention
        // "cht" at all.
        LocalizedNames names = JsonUtils.GSON.fromJson(
                "{\"enu\":[\" Rose \",\"Rosa\"],\"jpn\":[\"  \"],\"def\":[\"Default\"]}", LocalizedNames.class);

        JSONObject json = LocalizedNames.extractNamesToJson(names);

        assertEquals("Rose", json.getString("enu"));
        assertEquals("a blank name leaves the language empty", "", json.getString("jpn"));
        // "cht" appears nowhere in the input but still gets an empty string.
        assertEquals("", json.getString("cht"));
        assertEquals("every language has its key", TemplateConsts.LocaleEnum.values().length, json.length());
    }
}
