// Stand-in for SnappyDB (com.snappydb:snappydb-lib, a key/value store on a native LevelDB that
// cannot load on the JVM): the error every store call declares.
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
