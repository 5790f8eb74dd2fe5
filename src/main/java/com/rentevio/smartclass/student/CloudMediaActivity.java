/*
 * Shows a list of class resources of one category, loaded from the server and displayed in an
 * AlbumFragment. Each static starter launches the same activity with a title, a category code and
 * a MIME type. onCreate reads those extras, builds the toolbar and requests the file list. The
 * list comes back through onResponse. The MIME type then decides whether a tapped item opens a
 * photo wall or a video player.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.album.AlbumFragment;
import com.rentevio.smartclass.student.album.AlbumItem;
import com.rentevio.smartclass.student.album.ImageSelectListener;
import com.rentevio.smartclass.student.discovery.FileOpener;
import com.rentevio.smartclass.student.discovery.ServerApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 点播节目
 */
public class CloudMediaActivity extends WakeableActivity implements ImageSelectListener, ServerApi.ApiCallback {
    /**
     * Tag used when the album fragment replaces the container.
     */
    private static final String ALBUM_TAG = AlbumFragment.class.getName();

    private String resourceCategory;
    private String mimeType;

    static void startMicroVideo(Activity activity) {
        // Category "1" with video/mp4, so taps play the chosen video.
        Intent intent = new Intent(activity, CloudMediaActivity.class);
        intent.putExtra("page_title", activity.getString(R.string.main_menu_micro_video));
        intent.putExtra("resource_category", "1");
        intent.putExtra("resource_mime_type", "video/mp4");
        activity.startActivity(intent);
    }

    static void startClassVideo(Activity activity) {
        // Same as startMicroVideo but with category "2" and its own title.
        Intent intent = new Intent(activity, CloudMediaActivity.class);
        intent.putExtra("page_title", activity.getString(R.string.main_menu_class_video));
        intent.putExtra("resource_category", "2");
        intent.putExtra("resource_mime_type", "video/mp4");
        activity.startActivity(intent);

    }

    static void startNote(Activity activity) {
        Intent intent = new Intent(activity, CloudMediaActivity.class);
        intent.putExtra("page_title", activity.getString(R.string.main_menu_note));
        intent.putExtra("resource_category", "3");
        intent.putExtra("resource_mime_type", "image/*");
        activity.startActivity(intent);
    }

    private void loadFiles() {
        // The result is delivered to this activity's onStart, onResponse or onError callbacks.
        ServerApi.getInstance().getClassFiles(
                1002,
                resourceCategory,
                this
        );
    }

    @Override
    public void onError(int code, String message) {

    }

    @Override
    public void onItemClick(List<AlbumItem> items, int position) {
        // mimeType comes from String.valueOf, so it is never null; a missing extra becomes "null"
        // and falls through to the video branch.
        if(mimeType.equals("image/*")) {
            // 查看照片
            String[] urls = new String[items.size()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = items.get(i).url;
            }
            FileOpener.showPhotoWall(this, urls, position);
        } else {
            // 播放视频
            FileOpener.playVideo(this, Uri.parse(items.get(position).url));
        }
    }

    @Override
    public void onResponse(int code, String response) {
        // A null response is dropped without any message.
        if (response != null) {
            ArrayList<AlbumItem> items = new ArrayList<>();
            // parseFileList fills items and returns an error text, or null on success.
            String error = ServerApi.getInstance().parseFileList(response, items);
            if (error == null) {
                // The swap goes through runWhenResumed because commit() throws if the activity
                // state has already been saved.
                runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction()
                                .replace(com.stfalcon.chatkit.R.id.container, AlbumFragment.newInstance(items), ALBUM_TAG)
                                .commit();
                    }
                });
            } else {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStart(int code) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing title extra shows as the text "null".
        setTitle(String.valueOf(intent.getStringExtra("page_title")));
        resourceCategory = intent.getStringExtra("resource_category");
        mimeType = String.valueOf(intent.getStringExtra("resource_mime_type"));
        setContentView(R.layout.student_activity_cloud_media);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar's own title is hidden, and the same text goes into the centred
            // TextView in the toolbar.
            actionBar.setDisplayShowTitleEnabled(false);
            TextView centerTitle = toolbar.findViewById(com.stfalcon.chatkit.R.id.title);
            centerTitle.setText(getTitle());
        }
        loadFiles();
    }
}
