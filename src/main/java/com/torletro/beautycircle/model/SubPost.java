/*
 * Reports a sub-post's timestamp as subPostId inherited from PostBase.
 */
package com.torletro.beautycircle.model;

public class SubPost extends PostBase {
    @Override
    public Long getTimestamp() {
        return subPostId;
    }
}
