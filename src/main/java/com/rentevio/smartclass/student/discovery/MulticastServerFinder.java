/*
 * Listens for server announcements on UDP port 39127 and reports matching teacher servers to a
 * listener. The background thread first polls once a second until App.getRemoteService() gives a
 * controller with a non-empty address, and only then opens the socket. It then decodes each
 * datagram as a Message2 and handles only MsgHDServerInfo. The sender's IP goes to the listener
 * when the announced class ID matches the current class or equals the all-F ID. Any web URL in the
 * message is merged into the shared ServerApi.servers list. stop() closes the socket to unblock
 * receive() and then joins the thread.
 */
package com.rentevio.smartclass.student.discovery;

import android.text.TextUtils;
import android.util.Log;

import com.rentevio.smartclass.msg.MsgHDServerInfo;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.StudentController;
import com.msg.core.message.Message2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MulticastServerFinder implements Runnable {

    private Thread thread;
    private DatagramSocket socket;
    /**
     * One-way flag: once set, start() no longer creates a thread and both loops in run() exit.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private FoundListener listener;

    public interface FoundListener {
        void onFound(String ip);
    }

    public void start() {
        // Calling start() again while a thread exists does nothing, and after stop() it never
        // restarts.
        if (!stopped.get() && thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void setListener(FoundListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is set before the socket is closed, so run() sees stopped when its blocked
     * receive() fails and exits instead of looping.
     */
    public void stop() {
        stopped.set(true);
        if (thread != null) {
            // The same lock guards socket creation in run(), so a socket can't be opened after
            // stop() has already closed and cleared it.
            synchronized (this) {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    /**
     * The description is only logged; the listener receives just the IP, on the discovery thread.
     */
    private void notifyFound(String ip, String description) {
        Log.i(getClass().getSimpleName(), String.format("发现服务：%s(%s)", description, ip));
        if (listener != null) {
            listener.onFound(ip);
        }
    }

    @Override
    public void run() {
        // 初始化 UDP 客户端接受组播消息
        while (!stopped.get()) {
            // Stays false when there is no controller, its address is empty, or the bind fails,
            // which triggers the one-second retry below.
            boolean opened = false;
            // 确认连接服务器 才监听组播
            StudentController controller = App.getRemoteService();
            String serverAddress = controller != null ? controller.getAddress() : null;
            if (!TextUtils.isEmpty(serverAddress)) {
                synchronized (this) {
                    // Checked inside the lock so a stop() racing with this loop can't leave a
                    // freshly bound socket open.
                    if (stopped.get()) break;
                    try {
                        this.socket = new DatagramSocket(39127);
                        opened = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (this.socket != null) {
                            this.socket.close();
                            this.socket = null;
                        }
                    }
                }
            }
            if (!opened) {
                Log.e(getClass().getSimpleName(), "Init client multicast socket fail!");
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }

        // Reached either with a bound socket or because stopped was set, in which case the receive
        // loop below is skipped.
        ServerApi api = ServerApi.getInstance();
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!stopped.get()) {
            // 收来自老师机服务器的消息
            Log.i(getClass().getSimpleName(), "Wait info from server...");
            // receive() shrinks the packet length to the last datagram's size, so it is reset to
            // the full 4096 bytes each pass; otherwise later, larger datagrams would be truncated.
            packet.setData(buffer, 0, buffer.length);
            try {
                this.socket.receive(packet);
            } catch (Exception e) {
                // ignore
            }
            // A receive() that failed because stop() closed the socket lands here and ends the
            // loop.
            if (stopped.get()) {
                break;
            }
            int length = packet.getLength();
            if (length > 0) {
                Message2 msg = Message2.fromBytes(packet.getData(), 0, length);
                if (msg != null && msg instanceof MsgHDServerInfo) {
                    MsgHDServerInfo serverInfo = (MsgHDServerInfo) msg;
                    String classId = serverInfo.classId;

                    Log.i(getClass().getSimpleName(), serverInfo.toString());
                    // 组播的班级ID与当前班级ID相同，或为广播ID时，通知发现服务
                    if (classId != null && api.hasClassInfo()) {
                        if (classId.equals(api.getClassId())) {
                            notifyFound(packet.getAddress().getHostAddress(), serverInfo.className + " - " + serverInfo.teacherName);
                        } else if (classId.equals("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")) {
                            notifyFound(packet.getAddress().getHostAddress(), serverInfo.className + " - " + serverInfo.teacherName);
                        }
                    }

                    // 记录组播中带的Web服务地址
                    if (serverInfo.webUrl != null && serverInfo.className != null) {
                        // Entries are matched by URL: a known URL keeps its entry but gets the new
                        // class name and a fresh timestamp, and an unknown URL is appended.
                        List<WebEntry> servers = ServerApi.servers;
                        boolean known = false;
                        for (WebEntry web : servers) {
                            if (web.getWebUrl().equals(serverInfo.webUrl)) {
                                known = true;
                                web.setClassName(serverInfo.className); // 更新名称和更新时间
                                break;
                            }
                        }
                        if (!known) {
                            servers.add(new WebEntry(serverInfo.className, serverInfo.webUrl));
                        }
                        // The default is set only while none exists, so it stays on the first
                        // entry recorded, e.g. the first web URL heard after startup.
                        if(servers.size() > 0 && ServerApi.getDefaultServer() == null) {
                            ServerApi.setDefaultServer(servers.get(0));    // 将第一个作为默认HTTP地址
                        }
                    }
                }
            }
        }
        Log.i(getClass().getSimpleName(), "Exit...");
    }
}
