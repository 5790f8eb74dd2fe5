/*
 * Callback through which the album grid reports clicks to its activity.
 */
package com.rentevio.smartclass.student.album;

import java.util.List;

public interface ImageSelectListener {

    void onItemClick(List<AlbumItem> items, int position);

}
