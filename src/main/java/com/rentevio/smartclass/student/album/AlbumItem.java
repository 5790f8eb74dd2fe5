/*
 * Immutable record of one file's display and access strings; it is Serializable so a list of them
 * can travel through a fragment's Bundle.
 */
package com.rentevio.smartclass.student.album;

import java.io.Serializable;

/**
 * One class file of the platform, as ServerApi.parseFileList reads it.
 */
public class AlbumItem implements Serializable {

    public final String name;
    public final String mimeType;
    public final String url;
    public final String thumbnailUrl;
    public final String dateTime;
    public final String duration;

    public AlbumItem(String name, String mimeType, String url, String thumbnailUrl, String dateTime, String duration) {
        this.name = name;
        this.mimeType = mimeType;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.dateTime = dateTime;
        this.duration = duration;
    }
}
