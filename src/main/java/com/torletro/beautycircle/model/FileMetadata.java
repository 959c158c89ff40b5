package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

/**
 * The metadata of a file attached to a post, as JSON in the attachment's metadata field: where the
 * original is, and the link to open instead of it when useRedirect is set.
 */
public class FileMetadata extends Model {
    public Uri originalUrl;
    public Uri redirectUrl;
    public Integer useRedirect;
    public Integer isDefaultCover;
    public Integer width;
    public Integer height;
    public String dominantedColor;
    public String domainName;
}
