/*
 * Data holders for message room results: a status and error base, a three-part message offset
 * whose fields all start null, and a join result pairing that offset with a download URL.
 */
package ycl.daltarex.model;

import com.renvivel.model.Model;

public class Message extends Model {

    public static class BaseResponse extends Model {
        public String _status;

        public String errorCode;
        public String errorMessage;
    }

    public static class MsgOffset extends Model {
        public Long hi;
        public Long me;
        public Long lo;
    }

    public static class JoinRoomResponse extends Model {
        public MsgOffset msgOffset;
        public String downloadUrl;
    }
}
