/*
 * Applies device restrictions while the student session runs, and carries out shutdown, release
 * and forced-logout commands. One object acts as the message handler, as a ServiceConnection to a
 * system control service in another package, and as a receiver that rebinds that service when its
 * package is installed or replaced. start either sets system disable flags or binds the service
 * and registers the receiver, and then hides the home button. stop undoes the same branch and
 * shows the button again. Home and recent key state is pushed both through ControlServiceClient
 * and through several broadcasts.
 */
package com.rentevio.smartclass.student.handlers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.rentevio.common.util.SystemUtils;
import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.msg.MsgCommon;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.MainActivity;
import com.rentevio.smartclass.student.StudentController;
import com.rentevio.smartclass.student.discovery.ControlServiceClient;
import com.rentevio.smartclass.student.discovery.ServerApi;
import com.rentevio.system.control.ISystemControlService;
import com.msg.core.MessageSession;
import com.msg.core.message.Message2;

/**
 * 系统控制依赖, 如关机, 关闭HOME键
 */
public class SystemControlHandler extends BroadcastReceiver implements ServiceConnection, LifecycleHandler {
    /**
     * Set in onServiceConnected and cleared on disconnect or stop. While it is null, shutdown
     * falls back to the utility call and broadcasts.
     */
    private ISystemControlService service;
    private final ControlServiceClient homeKeyHelper = new ControlServiceClient(new ControlServiceClient.ConnectionListener() {
        @Override
        public void onConnected() {
            StudentController controller = App.getRemoteService();
            // When the client connects, the home button is hidden only if a controller exists and
            // reports a connection. Otherwise it is shown.
            homeKeyHelper.setHomeButtonHidden(controller != null && controller.isConnected());
        }

        @Override
        public void onDisconnected() {

        }
    });

    public SystemControlHandler() {
        // Bound here at construction and again on every applyHomeButtonState call.
        homeKeyHelper.bind(App.getInstance());
    }

    /**
     * 关机
     */
    private void shutdown(Context context) {
        if (service != null) {
            try {
                // With the service bound, shutdown goes only through it. A RemoteException is
                // printed and no fallback is tried.
                service.shutdown();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Without the service, the utility shutdown is attempted and two shutdown broadcasts
            // are sent as well.
            SystemUtils.shutdown(context);

            context.sendBroadcast(new Intent("com.linspirer.edu.shutdown"));
            context.sendBroadcast(new Intent("com.hat.remote.command.DEVICE_SHUTDOWN"));
        }
        // Runs on both paths, after the shutdown request.
        homeKeyHelper.notifyStarted();
    }

    public ISystemControlService getService() {
        return service;
    }

    @Override
    public void start(Context context) {
        if (App.isFeatureEnabled()) {
            // The flag value is passed as is, and stop clears it with 0.
            SystemUtils.setDisableFlags(context, 52494336);
        } else {
            Intent intent = new Intent();
            // Binding names an explicit class in another package, and BIND_AUTO_CREATE creates the
            // service if it is not running.
            intent.setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);

            IntentFilter filter = new IntentFilter();
            // Package added and replaced broadcasts carry a package: URI. onReceive reads it to
            // rebind once the service's package is installed or updated.
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            context.registerReceiver(this, filter);
        }
        // Runs on both branches, so the home button is hidden whenever the handler starts.
        applyHomeButtonState(context, true);
    }


    /**
     * 是否隐藏HOME按钮
     */
    public void applyHomeButtonState(Context context, boolean hide) {
        homeKeyHelper.bind(App.getInstance());

        // The helper is bound again first. The state is then set directly and also sent as
        // broadcasts, each with a different action.
        homeKeyHelper.setHomeButtonHidden(hide);

        Intent intent = new Intent("com.hat.remote.command.HIDE_HOME_BUTTON");
        intent.putExtra("hide.home.button", hide);
        context.sendBroadcast(intent);

        Intent recentIntent;
        if (hide) {
            context.sendBroadcast(new Intent("com.linspirer.edu.disablehome"));
            recentIntent = new Intent("com.linspirer.edu.disablerecent");
        } else {
            context.sendBroadcast(new Intent("com.linspirer.edu.enablehome"));
            recentIntent = new Intent("com.linspirer.edu.enablerecent");
        }

        context.sendBroadcast(recentIntent);
        String appPackage = context.getPackageName();

        // Only these two application ids also send the home and recent key broadcast.
        if (appPackage.equals("com.rentevio.googni.student") || appPackage.equals("com.rentevio.huayinghealth.student")) {
            context.sendBroadcast(hide ? new Intent("android.app.action.HOME_RECENT_KEY_DISABLE") : new Intent("android.app.action.HOME_RECENT_KEY_ENABLE"));
        }
    }

    @Override
    public boolean handleMessage(final MessageSession session, String who, Message2 msg) {
        if (msg instanceof MsgCommon) {
            // The action is read before posting, so the runnable captures only the int.
            final int action = ((MsgCommon) msg).action;
            session.post(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        // 0 releases the controller, 1 shuts down, and -1 handles a repeated
                        // login. Other values are ignored.
                        case 0:
                            StudentController controller = App.getRemoteService();
                            if (controller != null) {
                                controller.release();
                            }
                            break;
                        case 1:
                            shutdown(session.getContext());
                            break;
                        case -1:
                            ServerApi.getInstance().clearSession();
                            Context context = session.getContext();
                            Intent intent = new Intent(context, MainActivity.class);
                            // NEW_TASK with CLEAR_TASK replaces the whole task with a fresh
                            // MainActivity once the server session is cleared.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                            Toast.makeText(context, R.string.toast_repeat_login, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void stop(Context context) {
        // stop must take the same branch as start. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, so calling stop
        // without a matching start fails, and so does a change in isFeatureEnabled between the
        // two.
        if (App.isFeatureEnabled()) {
            SystemUtils.setDisableFlags(context, 0);
        } else {
            context.unregisterReceiver(this);
            context.unbindService(this);
            service = null;
        }
        applyHomeButtonState(context, false);
        // 关闭所有通知
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Cancels every notification this app has posted.
            nm.cancelAll();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getSchemeSpecificPart of a package: URI is the package name, so only the system control
        // package triggers a rebind.
        if (intent.getData() != null && "com.rentevio.core.system".equals(intent.getData().getSchemeSpecificPart())) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
            context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Stub.asInterface wraps the binder, and the service is sent setEnabled(false) at once. A
        // RemoteException there is only printed, and the reference is kept.
        this.service = ISystemControlService.Stub.asInterface(service);

        try {
            this.service.setEnabled(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

}
