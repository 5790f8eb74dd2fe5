/*
 * Plays the intent's data Uri in the layout's player_video VideoView, with a MediaController
 * attached for playback controls. Playback starts at once in onCreate, with no wait for
 * preparation or user action.
 */
package com.rentevio.smartclass.student.player;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.WakeableActivity;

/**
 * Plays the video Uri the intent carries.
 */
public class PlayerActivity extends WakeableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_player);
        VideoView video = findViewById(R.id.player_video);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(getIntent().getData());
        video.start();
    }
}
