package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import org.json.JSONArray;

import java.util.Collection;

/**
 * Lists of ids and names as the content server's form fields take them: a JSON array text.
 */
public final class JsonListUtil {

    private JsonListUtil() {
    }

    /** The elements as a JSON array text, e.g. {@code ["a","b"]}; null gives {@code []}. */
    public static String toJsonArrayString(Collection<?> values) {
        return values == null ? "[]" : new JSONArray(values).toString();
    }
}
