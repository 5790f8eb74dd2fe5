/*
 * Shows the controller's download tasks in a list that is rebuilt every 500 ms while the screen is
 * in the foreground. The refresher reposts itself on the app handler from onResume and is removed
 * in onPause, so no polling runs while the screen is paused. Each refresh copies the tasks from
 * the controller, sorts them and redraws the list; clicking a complete task opens its file.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.discovery.DownloadTask;
import com.rentevio.smartclass.student.discovery.FileOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the files the teacher handed out with their progress; a finished one opens on click.
 */
public class FileDownloadActivity extends WakeableActivity {

    /**
     * Milliseconds between refreshes, so the progress bars update twice a second.
     */
    private static final long REFRESH_INTERVAL = 500;

    private final List<DownloadTask> tasks = new ArrayList<>();
    private BaseAdapter adapter;

    /**
     * Runs refresh and then schedules itself again; removeCallbacks in onPause is what stops this
     * loop.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            App.getHandler().postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_file_download);
        ListView list = findViewById(R.id.download_list);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return tasks.size();
            }

            @Override
            public Object getItem(int position) {
                return tasks.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.student_item_download, parent, false);
                }
                DownloadTask task = tasks.get(position);
                ((TextView) view.findViewById(R.id.download_name)).setText(task.getFileName());
                ((ProgressBar) view.findViewById(R.id.download_progress)).setProgress(task.getProgress());
                TextView state = view.findViewById(R.id.download_state);
                // Failed takes precedence over cancelled; otherwise the percentage from
                // getProgress is shown beside the bar.
                if (task.isFailed()) {
                    state.setText(R.string.download_failed);
                } else if (task.isCancelled()) {
                    state.setText(R.string.download_cancelled);
                } else {
                    state.setText(task.getProgress() + "%");
                }
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DownloadTask task = tasks.get(position);
                // Clicks on tasks that are not complete do nothing.
                if (task.isComplete()) {
                    FileOpener.openFile(FileDownloadActivity.this, task.getTargetFile());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the first refresh at once instead of after one interval; it then keeps rescheduling
        // itself.
        refresher.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getHandler().removeCallbacks(refresher);
    }

    @SuppressWarnings("unchecked")
    private void refresh() {
        // The list is cleared even when no controller is bound, so the screen stays empty until
        // the service is available.
        tasks.clear();
        StudentController controller = App.getRemoteService();
        if (controller != null) {
            tasks.addAll(controller.getDownloadTasks());
            // Sorting goes through a raw List, so the order is the natural ordering of
            // DownloadTask.
            Collections.sort((List) tasks);
        }
        adapter.notifyDataSetChanged();
    }
}
