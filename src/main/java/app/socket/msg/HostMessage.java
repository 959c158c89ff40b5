/*
 * A host control message, tagged "host", holding an action string and an Info block. The Info
 * block describes the current product, look, file download and chat switch, plus a list of makeup
 * entries.
 */
package app.socket.msg;

import com.renvivel.model.Model;
import com.pf.common.json.TypeMarker;

import java.util.ArrayList;

public final class HostMessage extends BaseMessage {
    public static final String TYPE = "host";
    public String action;
    public Info info;

    /**
     * Nothing outside this class can call this empty constructor. Instances therefore come from
     * reflection, such as Gson parsing, and their fields start null until filled.
     */
    private HostMessage() {
    }

    /**
     * It is a Model subclass with a TypeMarker annotation, and it has a makeups list of the Makeup
     * entries declared below.
     */
    @TypeMarker
    public static class Info extends Model {
        public String productId;
        public String lookGUID;
        public String currentType;
        public Long fileId;
        public String downloadUrl;
        public boolean enableChat;
        public ArrayList<Makeup> makeups;
        public String skuGUID;
    }

    /**
     * A single makeup entry, named by its SKU, SKU item, pattern and palette GUIDs plus a type and
     * subtype.
     */
    @TypeMarker
    public static class Makeup extends Model {
        public String skuGuid;
        public String skuItemGuid;
        public String type;
        public String patternGuid;
        public String subtype;
        public String subPalette;
    }
}
