/*
 * Plays a live H.264 desktop stream from the host and port given in the intent onto a full-screen
 * SurfaceView, with a transparent drawing overlay on top. Streaming starts only when a surface and
 * a host are both present and the activity has resumed. It stops on pause or when the surface is
 * destroyed. A LiveStreamPlayer worker thread connects a StreamClient, and its data callback
 * configures the decoder from MsgLiveOpen and queues MsgLiveData frames. The worker then feeds
 * those frames to the decoder. Timeouts, lost connections, nonzero error codes and decoder
 * failures stop the player and try again 3 seconds later. The overlay's save tool asks
 * StudentController for a screenshot and copies it into the drawings directory.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentevio.common.util.FileUtils;
import com.rentevio.common.util.ImageUtils;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.jqkjnet.student.R;
import com.rentevio.media.VideoDecoder;
import com.rentevio.smartclass.student.handlers.ScreenshotHandler;
import com.rentevio.smartclass.student.discovery.FileOpener;
import com.netlib.stream.DataCallback;
import com.netlib.stream.StreamClient;
import com.netlib.stream.StreamListener;
import com.netlib.stream.msg.Message;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DesktopLiveActivity extends WakeableActivity implements SurfaceHolder.Callback {
    /**
     * Error code 0 is ignored; every other status event here triggers a reconnect.
     */
    private final StreamListener streamListener = new StreamListener() {
        @Override
        public void onTimeout(String address) {
            reconnectAsync();
        }

        @Override
        public void onError(String address, int errorCode) {
            if (errorCode != 0) {
                reconnectAsync();
            }
        }

        @Override
        public void onConnectionLost() {
            reconnectAsync();
        }

        @Override
        public void onStatus(String address) {

        }
    };
    /**
     * Guarded by the activity's monitor in startStreaming and stopStreaming, since these run on
     * the main thread and on reconnect threads.
     */
    private LiveStreamPlayer streamPlayer;
    private Surface surface;
    private String host;
    private int port;
    private Handler mainHandler;
    private DrawingFragment drawingFragment;

    private void saveScreenshot() {
        // The target name is fixed before capture starts; if no controller is bound, nothing
        // happens and no toast is shown.
        final File screenshotFile = new File(FileOpener.drawingsDir, ImageUtils.generateName(null) + ".jpg");
        StudentController controller = App.getRemoteService();
        if (controller != null) {
            controller.captureScreen(new ScreenshotHandler.CaptureCallback() {
                @Override
                public void onCaptureStart() {
                    // The toolbar is hidden before capture so it is out of the captured frame;
                    // runOnUiThread works whichever thread calls back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawingFragment.setToolbarVisible(false);
                        }
                    });
                }

                @Override
                public void onCaptureDone(File screenshot) {
                    // The copy runs on the callback's thread, before any UI is touched; success
                    // needs both a non-null screenshot and a successful copy.
                    final boolean success = (screenshot != null) && FileUtils.copyFile(screenshot, screenshotFile);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawingFragment.setToolbarVisible(true);
                            Toast.makeText(DesktopLiveActivity.this,
                                    success ? R.string.drawing_screenshot_successful :
                                            R.string.drawing_screenshot_failure,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    });
                }
            });
        }
    }

    private void startStreaming() {
        synchronized (this) {
            // Called from onResume, surfaceCreated and reconnects; only the call that finds a
            // surface, a host and no player creates one.
            if (streamPlayer == null && surface != null && host != null) {
                streamPlayer = new LiveStreamPlayer(
                        this,
                        surface,
                        streamListener
                );
                streamPlayer.start(host, port);
            }
        }
    }

    private void stopStreaming() {
        synchronized (this) {
            // stop() joins the worker thread, so this blocks while holding the lock until the
            // decoder is released.
            if (streamPlayer != null) {
                streamPlayer.stop();
                streamPlayer = null;
            }
        }
    }

    private void scheduleReconnect() {
        stopStreaming();
        // The restart runs on the main looper after 3000 ms and only once the activity is resumed;
        // until then the stream stays stopped.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("StudentApp", "屏幕广播重连...");
                        startStreaming();
                    }
                });
            }
        }, 3000);
    }

    private void reconnectAsync() {
        // A new thread is used because stopStreaming joins the worker, and a join called from the
        // worker itself would never return.
        new Thread() {
            @Override
            public void run() {
                scheduleReconnect();
            }
        }.start();
    }

    private void showDecodeErrorAndReconnect() {
        // Posted to the main handler because this is reached from the worker or the data callback,
        // not the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DesktopLiveActivity.this, R.string.media_decoder_occur_errors, Toast.LENGTH_SHORT).show();
            }
        });
        reconnectAsync();
    }

    @Override
    public void onBackPressed() {
        // 让返回失效
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // 全屏 + 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();
        setContentView(R.layout.student_activity_desktop_live);
        Intent intent = getIntent();
        host = intent.getStringExtra("host");
        // port defaults to 0; a missing host leaves startStreaming idle.
        port = intent.getIntExtra("port", 0);
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);
        // 设置绘图画板
        drawingFragment = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawingFragment);
        drawingFragment.setBackgroundColorResource(android.R.color.transparent);
        drawingFragment.enableOverlayMode();
        // The save runs in a later post on the view's handler, after the current click has
        // finished.
        drawingFragment.setToolClickListener(DrawingFragment.Tool.SAVE, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        saveScreenshot();
                    }
                });
            }
        });
        getSupportFragmentManager().beginTransaction().show(drawingFragment).commit();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stored values change; a running player keeps its old address until the next
        // stop and start.
        host = intent.getStringExtra("host");
        port = intent.getIntExtra("port", 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopStreaming();
    }

    @Override
    public void onResume() {
        super.onResume();
        startStreaming();
        StudentController controller = App.getRemoteService();
        if (controller != null) {
            // Registers this screen with the controller on every resume.
            controller.setActivity(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        startStreaming();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops first because the decoder renders into this surface, and only then drops the
        // reference.
        stopStreaming();
        surface = null;
    }

    /**
     * onData runs on the stream client's thread while run() is the worker, so shared state uses
     * atomics, a synchronized list and the player's monitor. stopped is never cleared, so each
     * player serves one connection and the activity creates a new one for every start.
     */
    private static class LiveStreamPlayer implements DataCallback, Runnable {
        private final AtomicBoolean decoderReady = new AtomicBoolean(false);
        private final AtomicBoolean keyFrameReceived = new AtomicBoolean(false);
        private final AtomicBoolean stopped = new AtomicBoolean(false);
        private final List<Frame> pendingFrames = Collections.synchronizedList(new LinkedList<Frame>());
        /**
         * Weak so a running player does not keep a finished activity alive.
         */
        private WeakReference<DesktopLiveActivity> activityRef;
        private Surface outputSurface;
        private StreamListener statusListener;
        private VideoDecoder decoder;
        private Thread worker;
        private String host;
        private int port;

        LiveStreamPlayer(DesktopLiveActivity activity, Surface outputSurface, StreamListener statusListener) {
            activityRef = new WeakReference<>(activity);
            this.outputSurface = outputSurface;
            this.statusListener = statusListener;
        }

        /**
         * Only the first report acts: setting stopped ends the worker loop, and the activity then
         * shows a toast and schedules a reconnect.
         */
        private void reportError() {
            if (!stopped.get()) {
                stopped.set(true);
                DesktopLiveActivity activity = activityRef.get();
                if (activity != null) {
                    activity.showDecodeErrorAndReconnect();
                }
            }
        }

        void stop() {
            // Does nothing if the worker never started; otherwise it waits until run() has closed
            // the client and released the decoder.
            if (worker != null) {
                stopped.set(true);
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                worker = null;
            }
        }

        void start(String host, int port) {
            // A second call on a player that is already running is ignored.
            if (worker == null) {
                this.host = host;
                this.port = port;
                worker = new Thread(this);
                worker.start();
            }
        }

        @Override
        public void onData(String addr, byte[] data, int offset, int length) {
            Message message = Message.fromBytes(data, offset, length);
            // Bytes that do not parse into a message are dropped.
            if (message != null) {
                if (message instanceof MsgLiveOpen) {
                    MsgLiveOpen msg = (MsgLiveOpen) message;
                    // The decoder is created once per player; further MsgLiveOpen messages are
                    // ignored.
                    // Under the player's lock, so the worker's cleanup either sees the decoder or runs
                    // first and leaves stopped set for this check.
                    synchronized (this) {
                        if (!stopped.get() && !decoderReady.get()) {
                            MediaFormat format = MediaFormat.createVideoFormat(
                                    MediaFormat.MIMETYPE_VIDEO_AVC,
                                    msg.width,
                                    msg.height
                            );
                            format.setInteger(MediaFormat.KEY_FRAME_RATE, msg.frameRate);
                            format.setInteger(MediaFormat.KEY_BIT_RATE, msg.bitrate);
                            // The max input size is 1 MiB, raised to width × height when the frame
                            // rate is above 10; for example, 1920×1080 at 30 fps gives 2073600,
                            // while 1280×720 stays at 1048576.
                            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, msg.frameRate > 10 ? Math.max(1024 * 1024, msg.width * msg.height) : 1024 * 1024);
                            try {
                                decoder = new VideoDecoder(format, outputSurface);
                                decoder.start();
                                decoderReady.set(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                reportError();
                            }
                        }
                    }
                } else if (message instanceof MsgLiveData) {
                    MsgLiveData msg = (MsgLiveData) message;
                    // Frames that arrive before the decoder is ready are dropped, and so is every
                    // frame before the first key frame, since H.264 decoding has to begin at one.
                    if (!stopped.get() && decoderReady.get()) {
                        Frame frame = new Frame();
                        frame.data = msg.data;
                        // Only the first dataLength bytes of data are fed to the decoder.
                        frame.offset = 0;
                        frame.length = msg.dataLength;
                        // -1 is a placeholder; the worker sets the real timestamp when it dequeues
                        // the frame.
                        frame.timestampUs = -1;
                        if (keyFrameReceived.get()) {
                            // 保存帧数据
                            pendingFrames.add(frame);
                        } else if (msg.keyFrame) {
                            // 保存关键帧数据
                            pendingFrames.add(frame);
                            keyFrameReceived.set(true);
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            StreamClient client = new StreamClient(host, port);
            client.setStatusListener(statusListener);
            client.connect();
            // 正式接收帧数据
            client.setFrameListener(this);
            // 请求一个关键帧
            if (!stopped.get()) {
                // A key frame is requested so decoding can begin without waiting for the sender's
                // next one.
                client.requestKeyFrame();
            }
            // 等待客户端就绪
            while (!stopped.get()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (client.isReady()) {
                    break;
                }
            }
            // Counts frames handed to the decoder and is the basis of the timestamps.
            long frameIndex = 0;
            //主循环，等待接收
            while (!stopped.get()) {
                if (!decoderReady.get()) {
                    // 解码器尚未就绪
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (pendingFrames.size() > 0) {
                    // 有待解码的帧
                    Frame frame = pendingFrames.remove(0);
                    // 计算时间戳
                    frame.timestampUs = frameIndex * 1000 * 1000 / Math.round(decoder.getFrameRate());
                    frameIndex += 1;
                    try {
                        // Each pass also dequeues and releases one output, which frees decoder
                        // buffers so a rejected input can be accepted on a later try.
                        while (!frame.consumed) {
                            // 压入帧数据
                            switch (decoder.queueInput(frame.data, frame.offset, frame.length, frame.timestampUs)) {
                                case 0:
                                    // 返回0时帧未被接收，继续重试
                                    break;
                                default:
                                    frame.consumed = true;
                                    break;
                            }
                            // 弹出视频帧数据
                            int decodeIndex = decoder.dequeueOutput();
                            if (decodeIndex >= 0) {
                                // 立即释放数据
                                decoder.releaseOutput(decodeIndex);
                            }
                        }
                    } catch (IllegalStateException e) {
                        // A decoder in a bad state reports the error, which sets stopped and ends
                        // this loop.
                        e.printStackTrace();
                        reportError();
                    }
                } else {
                    try {
                        // 弹出视频帧数据
                        int decodeIndex = decoder.dequeueOutput();
                        if (decodeIndex >= 0) {
                            // 立即释放数据
                            decoder.releaseOutput(decodeIndex);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        reportError();
                    }
                }

            }
            // The client is closed and its listeners detached before the decoder is released, so
            // callbacks stop reaching this player.
            client.close();
            client.setFrameListener(null);
            client.setStatusListener(null);
            synchronized (this) {
                if (decoder != null) {
                    try {
                        decoder.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared under the lock so a later MsgLiveOpen cannot use a released decoder.
                    decoder = null;
                }
            }
        }

        private static class Frame {
            /**
             * consumed turns true once the decoder accepts the frame; offset and length select the
             * bytes to send.
             */
            byte[] data;
            int offset;
            int length;
            long timestampUs;
            boolean consumed;
        }
    }
}
