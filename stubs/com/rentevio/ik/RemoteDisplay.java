/*
 * Stand-in for the classroom client library's cast client (not served by any registry). Started
 * with a "host" extra it connects to the teacher's screen receiver at host:DISPLAY_PORT on a
 * background thread; started without a host it closes the connection and finishes.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RemoteDisplay extends Activity {

    private Socket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final String host = intent.getStringExtra("host");
        close();
        if (host == null) {
            finish();
            return;
        }
        final Socket s = new Socket();
        synchronized (this) {
            socket = s;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    s.connect(new InetSocketAddress(host, ClientContext.DISPLAY_PORT), 5000);
                    Log.i("RemoteDisplay", "casting to " + host + ":" + ClientContext.DISPLAY_PORT);
                } catch (IOException e) {
                    Log.e("RemoteDisplay", "cannot reach " + host + ":" + ClientContext.DISPLAY_PORT, e);
                }
            }
        }).start();
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    @Override
    protected void onDestroy() {
        close();
        super.onDestroy();
    }
}
