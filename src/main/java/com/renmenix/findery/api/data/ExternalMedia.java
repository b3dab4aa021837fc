/*
 * Wraps an embedded media item: its HTML snippet, sizes, source URLs, thumbnail and provider. The
 * "mediaType" string is mapped onto the int constants at the end of the class so that callers can
 * switch on it.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

public class ExternalMedia extends PrimaryData {
    public ExternalMedia(JSONObject object) {
        super(object);
    }

    public String getHtml () {
        return this.getString("html");
    }

  /**
   * Called to get the type of media uploaded.
   * @return the {@link ExternalMedia#PHOTO_MEDIA_TYPE},
   * {@link ExternalMedia#RICH_MEDIA_TYPE},
   * {@link ExternalMedia#VIDEO_MEDIA_TYPE},
   * or {@link ExternalMedia#UNKNOWN_MEDIA_TYPE}
   */
    public int getMediaType () {
        // Starts at -1, which equals UNKNOWN_MEDIA_TYPE, so a missing, null or unrecognised type
        // falls through to unknown.
        int retVal = -1;
        String mediaType = this.getString("mediaType");
        // The comparisons are exact and case-sensitive: "photo" maps to 0, but "Photo" stays -1.
        // Calling equals on the constant avoids a NullPointerException when the field is missing.
        if (PHOTO_MEDIA_TYPE_VALUE.equals(mediaType)) retVal = PHOTO_MEDIA_TYPE;
        else if (RICH_MEDIA_TYPE_VALUE.equals(mediaType)) retVal = RICH_MEDIA_TYPE;
        else if (VIDEO_MEDIA_TYPE_VALUE.equals(mediaType)) retVal = VIDEO_MEDIA_TYPE;

        return retVal;
    }

    /**
     * Height, width and the thumbnail sizes come back as 0 when missing.
     */
    public int getHeight () {
        return this.getInt("height");
    }

    public int getWidth () {
        return this.getInt("width");
    }

    public String getRequestUrl () {
        return this.getString("requestUrl");
    }

    public String getThumbnailUrl () {
        return this.getString("thumbnailUrl");
    }

    public int getThumbnailHeight () {
        return this.getInt("thumbnailHeight");
    }

    public int getThumbnailWidth () {
        return this.getInt("thumbnailWidth");
    }

    public String getProviderName () {
        return this.getString("providerName");
    }

    public String getProviderIcon () {
        return this.getString("providerIcon");
    }

    public String getUrl () {
        return this.getString("url");
    }

    /**
     * The public ints are the values getMediaType returns; the private strings are the wire values
     * matched to them.
     */
    public static final int UNKNOWN_MEDIA_TYPE = -1;
    public static final int PHOTO_MEDIA_TYPE = 0;
    private static final String PHOTO_MEDIA_TYPE_VALUE = "photo";
    public static final int RICH_MEDIA_TYPE = 1;
    private static final String RICH_MEDIA_TYPE_VALUE = "rich";
    public static final int VIDEO_MEDIA_TYPE = 2;
    private static final String VIDEO_MEDIA_TYPE_VALUE = "video";
}
