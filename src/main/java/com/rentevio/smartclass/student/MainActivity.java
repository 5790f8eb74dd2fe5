/*
 * The launcher screen, when created, shows the floating avatar, loads and stores the device id,
 * shows the upgrade fragment, and runs the APK extractor if the app carries an APK asset. All of
 * its menu buttons go through a single onClick that compares view ids: three open cloud media
 * lists, two open server web pages in the in-app browser, and one opens the drawing board.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.discovery.ApkExtractor;
import com.rentevio.smartclass.student.discovery.ServerApi;

/**
 * Launcher screen: starts the floating avatar and offers the menu of the student's resources.
 */
public class MainActivity extends WakeableActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_main);
        App.getInstance().showFloatingAvatar();
        App.loadDeviceId();
        App.persistDeviceId();
        UpgradeFragment.show(this);
        // The extractor is only launched when hasApkAsset reports an APK packaged with the app.
        if (ApkExtractor.hasApkAsset(this)) {
            ApkExtractor.launch(this);
        }
        findViewById(R.id.menuMicroVideo).setOnClickListener(this);
        findViewById(R.id.menuClassVideo).setOnClickListener(this);
        findViewById(R.id.menuNote).setOnClickListener(this);
        findViewById(R.id.menuHomework).setOnClickListener(this);
        findViewById(R.id.menuWrongQuestions).setOnClickListener(this);
        findViewById(R.id.menuDrawingBoard).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.menuMicroVideo) {
            CloudMediaActivity.startMicroVideo(this);
        } else if (id == R.id.menuClassVideo) {
            CloudMediaActivity.startClassVideo(this);
        } else if (id == R.id.menuNote) {
            CloudMediaActivity.startNote(this);
        } else if (id == R.id.menuHomework) {
            // The homework and wrong-question pages get their URLs from ServerApi and their titles
            // from string resources.
            WebBrowser.start(this, ServerApi.getInstance().getWorkListUrl(), getString(R.string.main_menu_homework));
        } else if (id == R.id.menuWrongQuestions) {
            WebBrowser.start(this, ServerApi.getInstance().getWrongListUrl(), getString(R.string.main_menu_wrong_questions));
        } else if (id == R.id.menuDrawingBoard) {
            startActivity(new Intent(this, DrawingActivity.class));
        }
    }
}
