/*
 * Sets up the student process and owns its single binding to RemoteControlService, whose binder is
 * cast straight to StudentController. Callers either register a listener or call attachListener;
 * the listener fires at once if the controller is already bound, or from onServiceConnected after
 * a bind. onCreate configures ClientContext ports, logging and the upload library, then briefly
 * binds an external system service. The device id is cached in a static field: loadDeviceId reads
 * or creates it, and persistDeviceId writes it back to the same file.
 */
package com.rentevio.smartclass.student;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;

import com.rentevio.common.util.FileUtils;
import com.rentevio.common.util.LogManager;
import com.rentevio.ik.ClientContext;
import com.rentevio.smartclass.student.discovery.FileOpener;

import java.io.File;
import java.util.UUID;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.okhttp.OkHttpStack;

public class App extends Application {

    /**
     * Static so every caller shares one binding and one cached controller reference.
     */
    private static final RemoteServiceConnection connection = new RemoteServiceConnection();
    /**
     * Ends the process once the controller is released.
     */
    static final Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            App.unbindRemoteService();
            Process.killProcess(Process.myPid());
        }
    };
    private static String deviceId;
    private FloatingAvatarWindow avatarWindow;

    public static App getInstance() {
        return (App) ClientContext.getApplication();
    }

    /**
     * Only one ready listener is kept; each call replaces the previous one.
     */
    public static void setListener(RemoteServiceListener listener) {
        connection.readyListener = listener;
    }

    public static File getClientDataDir() {
        return ClientContext.getDataDir();
    }

    /**
     * 临时设置一个监听器，以便获取StudentController的实例
     *
     * @param listener 监听器实例
     */
    static void attachListener(RemoteServiceListener listener) {
        // The pending listener stays set after use, so it is notified again on every later
        // connection until it is replaced.
        connection.pendingListener = listener;
        StudentController controller = getRemoteService();
        if (controller != null) {
            listener.onRemoteServiceReady(controller);
        } else {
            // 如果尚未启动，则启动RemoteControlService
            bindRemoteService();
        }
    }

    public static Handler getHandler() {
        return ClientContext.getHandler();
    }

    public static SharedPreferences getPreferences() {
        return ClientContext.getPreferences();
    }

    public static boolean isFeatureEnabled() {
        return ClientContext.isFeatureEnabled();
    }

    /**
     * UUID.fromString rejects missing or malformed file text; in that case a random id is
     * generated and kept only in memory until persistDeviceId runs. Valid text is normalised, so
     * uppercase hex in the file comes back lowercase.
     */
    public static String loadDeviceId() {
        if (deviceId == null) {
            String uuid = FileUtils.readText(FileOpener.uuidFile);
            try {
                deviceId = UUID.fromString(uuid).toString();
            } catch (Exception e) {
                e.printStackTrace();
                deviceId = UUID.randomUUID().toString();
            }
        }
        return deviceId;
    }

    public static void persistDeviceId() {
        // Does nothing until loadDeviceId has filled the cache, and ObtainUserInfo starts only
        // when the write succeeds.
        if (deviceId != null) {
            if (FileUtils.writeBytes(FileOpener.uuidFile, deviceId.getBytes())) {
                ObtainUserInfo.start(getInstance());
            }
        }
    }

    public static StudentController getRemoteService() {
        return connection.remoteService;
    }

    public static void bindRemoteService() {
        // A non-null controller means a live connection, so no second bind is made;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (getRemoteService() == null) {
            Context context = getInstance();
            Intent intent = new Intent(context, RemoteControlService.class);
            context.bindService(intent, connection, BIND_AUTO_CREATE);
        }
    }

    static void unbindRemoteService() {
        StudentController controller = getRemoteService();
        // Unbinds only while connected; after onServiceDisconnected the controller is null and
        // this call does nothing.
        if (controller != null) {
            getInstance().unbindService(connection);
        }
    }

    public void showFloatingAvatar() {
        // The window is created on first use and reused afterwards; hiding keeps the instance.
        if (avatarWindow == null) {
            avatarWindow = new FloatingAvatarWindow(this);
        }
        avatarWindow.show();
    }

    public void hideFloatingAvatar() {
        if (avatarWindow != null) {
            avatarWindow.hide();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ClientContext.init(this, "Student", false);
        // 设置特定端口
        ClientContext.port = 37372;
        ClientContext.filePort = 37373;
        // 设置兼容模式
        if ("G13C".equals(Build.MODEL)) {
            ClientContext.compatMode = true;
        }
        // 初始化日志管理器
        LogManager logManager = LogManager.getInstance();
        logManager.init(this);
        logManager.setLogDir(new File(getClientDataDir(), "Logs"));
        // 上传调用库(upload-lib) 全局初始化
        UploadService.NAMESPACE = getPackageName();
        // 设置Http处理器为OkHttp
        UploadService.HTTP_STACK = new OkHttpStack();
        // 绑定系统控制服务
        Intent intent = new Intent();
        intent.setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
        // BIND_AUTO_CREATE brings the system control service up, and the binding is dropped as
        // soon as it connects, so nothing stays bound.
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unbindService(connection);
    }

    private static class RemoteServiceConnection implements ServiceConnection {
        private StudentController remoteService;
        private RemoteServiceListener readyListener;
        private RemoteServiceListener pendingListener;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only when RemoteControlService returns a StudentController binder in
            // this process.
            remoteService = (StudentController) service;
            // The ready listener is notified before the pending one.
            if (readyListener != null) {
                readyListener.onRemoteServiceReady(remoteService);
            }
            if (pendingListener != null) {
                pendingListener.onRemoteServiceReady(remoteService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes getRemoteService return null, so the next
            // bindRemoteService call binds again.
            remoteService = null;
        }
    }

    interface RemoteServiceListener {
        void onRemoteServiceReady(StudentController controller);
    }
}
