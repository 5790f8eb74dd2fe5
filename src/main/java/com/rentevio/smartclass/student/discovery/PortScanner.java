/*
 * Checks which hosts in a list accept TCP connections on one port. As a Thread, it submits one
 * probe task per host to a cached thread pool in batches of 256, and waits for each batch to
 * finish before starting the next. Each probe tries to connect with a 3-second timeout, closes the
 * socket, and notifies the listener only on success. Listener calls come from pool threads, so
 * several may run at once. stop() clears the running flag, which is checked before each batch is
 * submitted.
 */
package com.rentevio.smartclass.student.discovery;

import android.os.SystemClock;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PortScanner extends Thread {

    private final List<String> hosts = new ArrayList<>();
    private final int port;
    private AtomicBoolean running = new AtomicBoolean(false);
    private ScanListener listener;

    public PortScanner(String[] hosts, int port) {
        this.hosts.addAll(Arrays.asList(hosts));
        this.port = port;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first call after start() acts; with wait=true it blocks until the current batch
     * finishes, since probes already running are not cancelled.
     */
    public void stop(boolean wait) {
        if (running.getAndSet(false)) {
            if (wait) {
                try {
                    this.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void run() {
        // start() sets running before the thread begins, so calling run() directly without start()
        // does nothing.
        if (!running.get()) return;
        scanHosts(this.hosts, this.port, listener);
    }

    @Override
    public void start() {
        this.running.set(true);
        super.start();
    }

    // 连接结果通知接口
    public interface ScanListener {
        void onResult(final HostPort hp);
    }

    public static final class HostPort {
        public String label;
        public String host;
        public int port;

        /**
         * Probe targets get the label "unknown"; both constructors are private, so only this file
         * creates HostPort.
         */
        private HostPort(String host, int port) {
            this("unknown", host, port);
        }

        private HostPort(String label, String host, int port) {
            this.label = label;
            this.host = host;
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof HostPort) {
                HostPort other = (HostPort) o;
                if (this.host.equals(other.host) && this.port == other.port) {
                    return true;
                }
            }
            return super.equals(o);
        }

    }

    // Socket 连接任务对象
    private static final class ProbeTask implements Callable<Object> {

        private HostPort address;
        private ScanListener listener;

        ProbeTask(String host, int port, ScanListener listener) {
            this.address = new HostPort(host, port);
            this.listener = listener;
        }

        @Override
        public Object call() {
            return probe();
        }

        /**
         * Returns null in every case; the result reaches the caller only through the listener.
         */
        public HostPort probe() {
            Socket socket = null;
            boolean connected = false;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(address.host, address.port), 3000);
                socket.setSoTimeout(3000);
                connected = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
                if (listener != null) {
                    // 仅连接成功时通知
                    if (connected) {
                        listener.onResult(address);
                    }
                    // Cleared after the first attempt, so each task reports at most once.
                    listener = null;
                }
            }
            return null;
        }
    }

    // 执行扫描并提交探测任务到线程池
    private void scanHosts(List<String> hosts, int port, ScanListener listener) {
        ExecutorService es = null;
        try {
            long startTime = SystemClock.uptimeMillis();
            es = Executors.newCachedThreadPool();

            // Must stay a power of two, because the check below uses a bit mask instead of a
            // modulo.
            int batchSize = 256;
            ArrayList<ProbeTask> batch = new ArrayList<>(batchSize);
            for (int i = 0, size = hosts.size(); i < size; i++) {
                batch.add(new ProbeTask(hosts.get(i), port, listener));
                // 添加够256个Task分批次提交
                if (i + 1 == size || (i + 1 & (batchSize - 1)) == 0) {
                    // A stop between batches drops the pending tasks and all later hosts.
                    if (!running.get()) break; // 已停止则结束扫描
                    // invokeAll blocks until every task in the batch has finished, so a batch of
                    // unreachable hosts takes about the 3-second connect timeout.
                    es.invokeAll(new ArrayList<Callable<Object>>(batch));
                    batch.clear();
                    System.gc();
                }
            }
            // Empties the scanner's own host list, so the scan runs only once.
            hosts.clear();
            batch.clear();
            Log.d(getClass().getSimpleName(), String.format("扫描完成,耗时%d秒!", (SystemClock.uptimeMillis() - startTime) / 1000));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "扫描服务出错!");
            e.printStackTrace();
        } finally {
            if (es != null) {
                es.shutdown();
            }
        }
    }

}
