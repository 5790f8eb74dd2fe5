/*
 * Connects to another app's control service through a bound Messenger and sends it integer
 * commands, some with boolean extras in a Bundle. bind must be called, and onServiceConnected must
 * have run, before commands reach the service; until then send only logs and drops them. Every
 * outgoing message carries replyMessenger, so error replies about unknown or unsupported commands
 * come back to ReplyHandler, which logs them. The listener is told when the connection comes and
 * goes.
 */
package com.rentevio.smartclass.student.discovery;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public final class ControlServiceClient implements ServiceConnection {

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Built with the no-argument Handler constructor, so the client must be constructed on a
     * thread that has a Looper; replies are handled on that thread.
     */
    private static class ReplyHandler extends Handler {

        private ConnectionListener listener;

        ReplyHandler(ConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any other what value is ignored. Bundle.getInt gives 0 when the key is absent, so a
            // reply without the extra logs cmd=0.
            switch (msg.what) {
                case 101: // 未定义的命令
                    String undefinedMsg = "未定义的命令, cmd=";
                    final Bundle undefinedData = msg.getData();
                    if (undefinedData != null) {
                        final int cmd = undefinedData.getInt("extra.undefined.command");
                        undefinedMsg += cmd;
                    }
                    Log.e("示例管控服务", undefinedMsg);
                    break;

                case 102: // 不支持的命令
                    String unsupportedMsg = "不支持的命令, cmd=";
                    final Bundle unsupportedData = msg.getData();
                    if (unsupportedData != null) {
                        final int cmd = unsupportedData.getInt("extra.unsupported.command");
                        unsupportedMsg += cmd;
                    }
                    Log.e("示例管控服务", unsupportedMsg);
                    break;
            }
        }
    }

    private Messenger serviceMessenger;

    private Messenger replyMessenger;

    private ConnectionListener listener;

    public ControlServiceClient(ConnectionListener listener) {
        this.listener = listener;
        this.replyMessenger = new Messenger(new ReplyHandler(listener));
    }

    /**
     * Message.obtain takes a message from the shared pool; data may be null, as notifyStarted
     * passes.
     */
    private void send(int what, Bundle data) {
        final Message msg = Message.obtain();
        msg.what = what;
        msg.setData(data);
        msg.replyTo = replyMessenger;
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i("示例管控服务", "服务不可用");
        }
    }

    public void notifyStarted() {
        send(3004, null);
    }

    // 绑定管控服务
    public void bind(Application app) {
        // Skips binding while a messenger is held; after onServiceDisconnected clears it, bind can
        // bind again.
        if (serviceMessenger == null) {
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    "com.example.edcationcloud",
                    "com.example.edcationcloud.ccs.remote.RemoteConnectServerService"));
            app.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sends up to three commands in this order: 3002 with the hide flag, 3016 with the opposite
     * flag, and 3006 only when hiding. For hidden=true that is three messages carrying true, false
     * and no data.
     */
    public void setHomeButtonHidden(boolean hidden) {
        Bundle data;

        data = new Bundle();
        data.putBoolean("extra.hide.home.button", hidden);
        send(3002, data);

        data = new Bundle();
        data.putBoolean("extra.power.button.click.enable", !hidden);
        send(3016, data);

        if (hidden) {
            send(3006, null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i("示例管控服务", "已连接");
        serviceMessenger = new Messenger(service);
        if (listener != null) {
            listener.onConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i("示例管控服务", "已断开连接");
        serviceMessenger = null;
        if (listener != null) {
            listener.onDisconnected();
        }
    }
}
