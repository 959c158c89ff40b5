/*
 * Holds caption text with its video time under the type "caption". It also nests a Model-based
 * transformer that can turn its pending text into a one-entry caption list.
 */
package app.socket.msg;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class CaptionMessage extends BaseMessage {
    public static final String TYPE = "caption";
    public String text;
    public Integer videoTime;

    /**
     * The text and videoTime fields act as a pending caption until flushCaption moves them into
     * the caption list.
     */
    public static class CaptionTransformer extends Model {
        public String text;
        public boolean isfinal;
        public ArrayList<CaptionDownloadResponse> caption;
        public long timestamp;
        public Integer videoTime;

        /**
         * Runs on every call, but the list is only rebuilt when text is set. For example, text
         * "hi" at videoTime 5 becomes caption [{hi, 5}], and text becomes null. A second call then
         * leaves that list as it is and returns the same string.
         */
        public String flushCaption() {
            if(this.text != null) {
                CaptionDownloadResponse capDR = new CaptionDownloadResponse();
                capDR.text = this.text;
                capDR.videoTime = this.videoTime;
                // A new list replaces any earlier one, so captions flushed before are dropped
                // rather than appended.
                caption = new ArrayList<>();
                caption.add(capDR);
                text = null;
            }
            return this.toString();
        }

        public static class CaptionDownloadResponse extends Model {
            public String text;
            public Integer videoTime;
        }
    }
}
