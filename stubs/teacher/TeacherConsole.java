/*
 * Stand-in for the teacher's console program (the classroom system's teacher side, not served by
 * any registry). A plain Java main: it listens for the student app's session on --port, sends one
 * command for each line typed on its standard input and prints each message the student sends.
 * It uses the app's message classes and codec; no Android class is used at run time.
 */
package teacher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.msg.core.message.Message2;
import com.netlib.stream.msg.Message;
import com.rentevio.smartclass.msg.MsgCommon;
import com.rentevio.smartclass.msg.MsgFiles;
import com.rentevio.smartclass.msg.MsgHDDemon;
import com.rentevio.smartclass.msg.MsgHDDesktopLive;
import com.rentevio.smartclass.msg.MsgHDLock;
import com.rentevio.smartclass.msg.MsgHDServerInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class TeacherConsole {

    static final int SESSION_PORT = 37372;
    static final int FILE_PORT = 37373;
    static final int ANNOUNCE_PORT = 39127;

    private static final Gson GSON = new Gson();

    private final ServerSocket server;
    private final String announceHost;
    private volatile DataOutputStream output;

    TeacherConsole(int port, String announceHost) throws IOException {
        this.server = new ServerSocket(port);
        this.announceHost = announceHost;
    }

    public static void main(String[] args) throws Exception {
        int port = SESSION_PORT;
        String announceHost = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[++i]);
                    break;
                case "--announce":
                    announceHost = args[++i];
                    break;
                case "--live":
                    String[] size = args[i + 3].split("x");
                    new LiveStreamServer(Integer.parseInt(args[i + 1]), new File(args[i + 2]),
                            Integer.parseInt(size[0]), Integer.parseInt(size[1])).start();
                    System.out.println("live stream on port " + args[i + 1] + " from " + args[i + 2]);
                    i += 3;
                    break;
                case "--files":
                    new FileServer(FILE_PORT, new File(args[++i])).start();
                    System.out.println("files of " + args[i] + " on port " + FILE_PORT);
                    break;
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        TeacherConsole console = new TeacherConsole(port, announceHost);
        console.acceptInBackground();
        System.out.println("listening on port " + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("quit")) {
                break;
            }
            try {
                console.command(line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
        System.exit(0);
    }

    private void acceptInBackground() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket s = server.accept();
                        System.out.println("student connected from " + s.getInetAddress().getHostAddress());
                        output = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                read(s);
                            }
                        });
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                Message msg = Message.fromBytes(data, 0, data.length);
                if (msg != null) {
                    System.out.println("received " + msg.getClass().getSimpleName() + " " + GSON.toJson(msg));
                } else {
                    System.out.println("received unreadable " + new String(data, "UTF-8"));
                }
            }
        } catch (IOException e) {
            System.out.println("student disconnected");
        }
    }

    void command(String[] w) {
        switch (w[0]) {
            case "lock":
            case "unlock": {
                MsgHDLock m = new MsgHDLock();
                m.lock = w[0].equals("lock");
                send(m);
                break;
            }
            case "demo":
            case "demo-scan":
            case "live":
            case "live-scan": {
                // both messages have the same fields: action, host, port, hosts
                JsonObject m = new JsonObject();
                if (!w[1].equals("stop")) {
                    m.addProperty("action", 1);
                    if (w[0].endsWith("-scan")) {
                        m.addProperty("port", Integer.parseInt(w[1]));
                        m.add("hosts", GSON.toJsonTree(w[2].split(",")));
                    } else {
                        m.addProperty("host", w[1]);
                        m.addProperty("port", Integer.parseInt(w[2]));
                    }
                }
                send(GSON.fromJson(m, w[0].startsWith("demo") ? MsgHDDemon.class : MsgHDDesktopLive.class));
                break;
            }
            case "release":
            case "shutdown":
            case "logged-out": {
                MsgCommon m = new MsgCommon();
                m.action = w[0].equals("release") ? 0 : w[0].equals("shutdown") ? 1 : -1;
                send(m);
                break;
            }
            case "files": {
                MsgFiles m = new MsgFiles();
                String op = w[1];
                if (op.equals("cancel") || op.equals("progress") || op.equals("open")) {
                    m.action = op.equals("cancel") ? 0 : op.equals("progress") ? 3 : 4;
                    m.urls = Arrays.copyOfRange(w, 2, op.equals("open") ? 3 : w.length);
                } else {
                    m.action = 1;
                    m.subDir = op;
                    m.urls = Arrays.copyOfRange(w, 2, w.length);
                }
                send(m);
                break;
            }
            case "announce": {
                MsgHDServerInfo m = new MsgHDServerInfo();
                m.classId = w[1];
                m.className = w[1];
                m.teacherName = "TeacherConsole";
                m.webUrl = w.length > 2 ? w[2] : null;
                announce(m);
                break;
            }
            default:
                System.out.println("unknown command " + w[0]);
        }
    }

    private void send(Message2 msg) {
        DataOutputStream out = output;
        if (out == null) {
            System.out.println("no student connected");
            return;
        }
        byte[] data = msg.toBytes();
        try {
            synchronized (this) {
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
            System.out.println("sent " + msg.getClass().getSimpleName() + " " + GSON.toJson(msg));
        } catch (IOException e) {
            System.out.println("send failed: " + e);
        }
    }

    private void announce(MsgHDServerInfo msg) {
        if (announceHost == null) {
            System.out.println("announce needs --announce HOST");
            return;
        }
        byte[] data = msg.toBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(announceHost), ANNOUNCE_PORT));
            System.out.println("sent " + msg.getClass().getSimpleName() + " " + GSON.toJson(msg)
                    + " to " + announceHost + ":" + ANNOUNCE_PORT);
        } catch (IOException e) {
            System.out.println("announce failed: " + e);
        }
    }
}
