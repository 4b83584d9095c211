/*
 * Keeps one TCP connection to a remote-control server and sends it input commands as
 * newline-terminated JSON objects. connect() starts a ConnectTask, which opens the socket off the
 * main thread and then, on success, schedules a repeating connection check and starts a reader
 * thread. Each command method builds a JsonObject and hands it to sendCommand, which queues the
 * write on a single shared sender thread. Write, read and check failures post disconnect to the
 * main thread; when the reader loses the link and autoReconnect is on, reconnect retries up to
 * three times, one second apart. Mouse movement can also be batched through a 12 ms window before
 * it is sent.
 */
package com.fenvatec.remotecontrol;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listener callbacks from ConnectTask's main-thread steps and from handler posts reach the caller
 * on the main thread. The connection fields are read and written from the main thread, the reader
 * thread, the sender executor and the heartbeat threads.
 */
public class TcpClient {
    private static final String TAG = "TcpClient";
    /**
     * Milliseconds that socket.connect waits. A timeout throws SocketTimeoutException, an
     * IOException, which ConnectTask reports as a failed connection.
     */
    private static final int CONNECTION_TIMEOUT = 5000; // 连接超时时间
    /**
     * Read timeout in milliseconds. A readLine that waits longer throws SocketTimeoutException,
     * and startListening then starts a fresh reader thread.
     */
    private static final int SOCKET_TIMEOUT = 3000; // Socket操作超时时间
    /**
     * The first check runs this many milliseconds after a successful connect. The check then
     * reposts itself at the same interval while isRunning stays set.
     */
    private static final int CONNECTION_CHECK_INTERVAL = 2000; // 连接检查间隔
    /**
     * connect() and every successful connection reset the counter. This allows at most three
     * automatic retries between successes.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 3; // 最大重连次数
    // 鼠标移动延迟（毫秒）
    private static final long MOUSE_MOVE_DELAY = 12;
    // One sender thread, so commands reach the server in the order they were sent.
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
    private String serverIp;
    private int serverPort;
    private Socket socket;
    private PrintWriter writer;
    private BufferedReader reader;
    /**
     * Set true only in ConnectTask.onPostExecute after a successful connect. It is cleared by the
     * failure path there and by the closing thread in disconnect.
     */
    private boolean isConnected = false;
    /**
     * Set by connect() and cleared by disconnect(). The reader loop, the checker's repost and the
     * delayed reconnect all stop once it is false.
     */
    private boolean isRunning = false;
    private OnConnectionStatusListener listener;
    private boolean autoReconnect = true;
    private OnResponseListener responseListener;
    /**
     * Counts retries made by reconnect since the last reset. It is compared against
     * MAX_RECONNECT_ATTEMPTS before each new try.
     */
    private int reconnectAttempts = 0;
    
    // 连接检查Handler
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built in the constructor because its body refers to instance members. It is posted on the
     * main handler, so removeCallbacks in disconnect can cancel it.
     */
    private Runnable connectionChecker;
    
    // 鼠标移动节流
    private float accumulatedDx = 0;
    /**
     * With accumulatedDx, holds movement not yet sent. After a flush, each axis keeps only what
     * lies beyond its whole pixels.
     */
    private float accumulatedDy = 0;
    private final Handler moveHandler = new Handler(Looper.getMainLooper());
    /**
     * Ensures at most one moveRunnable is pending at a time. It is read and written only while
     * holding the TcpClient monitor.
     */
    private boolean isMoveScheduled = false;
    private final Runnable moveRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses the same monitor as the synchronized sendMouseMoveOptimized, so a flush and an
            // accumulation never interleave.
            synchronized (TcpClient.this) {
                // When both totals are below one pixel, nothing is sent. The fractions stay
                // stored, and the next move schedules another flush.
                if (Math.abs(accumulatedDx) >= 1 || Math.abs(accumulatedDy) >= 1) {
                    // The (int) cast truncates toward zero, so a total of 3.7 sends 3 and -3.7
                    // sends -3. The remainder is carried into the next window, so slow moves
                    // still add up to whole pixels.
                    sendMouseMove((int)accumulatedDx, (int)accumulatedDy);
                    accumulatedDx -= (int)accumulatedDx;
                    accumulatedDy -= (int)accumulatedDy;
                }
                // Clearing the flag lets the next sendMouseMoveOptimized call post a new flush.
                isMoveScheduled = false;
            }
        }
    };

    /**
     * onConnecting comes from onPreExecute, and onConnected and onConnectionFailed come from
     * onPostExecute. onDisconnected is posted once per disconnect closing thread.
     */
    public interface OnConnectionStatusListener {
        void onConnected();
        void onDisconnected();
        void onConnectionFailed(String message);
        void onConnecting();
    }
    
    /**
     * Receives each non-empty line the server sends, delivered through the main handler.
     */
    public interface OnResponseListener {
        void onResponse(String response);
    }

    /**
     * Only stores the endpoint and builds the checker; no socket is opened until connect().
     */
    public TcpClient(String serverIp, int serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        
        // 初始化连接检查器
        connectionChecker = new Runnable() {
            @Override
            public void run() {
                // When the client is no longer connected, the checker returns without reposting,
                // which ends the chain.
                if (isConnected && socket != null) {
                    // 检查Socket状态
                    if (!isSocketConnected()) {
                        Log.d(TAG, "连接检查: 检测到连接已断开");
                        // disconnect removes pending checks, and the return skips the repost.
                        disconnect();
                        return;
                    }
                    
                    // 发送心跳检测
                    checkConnection();
                    
                    // 调度下一次检查
                    if (isRunning) {
                        // The check keeps running by reposting itself at the end of each run.
                        handler.postDelayed(this, CONNECTION_CHECK_INTERVAL);
                    }
                }
            }
        };
    }

    public void setConnectionStatusListener(OnConnectionStatusListener listener) {
        this.listener = listener;
    }
    
    public void setResponseListener(OnResponseListener listener) {
        this.responseListener = listener;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * Combines the flag with local socket state. A peer that closes its end is found by the reader
     * thread reaching end of stream, not here.
     */
    public boolean isConnected() {
        if (!isConnected || socket == null) {
            return false;
        }
        
        try {
            // 基本检查Socket状态
            boolean connected = socket.isConnected() && !socket.isClosed()
                    && !socket.isInputShutdown() && !socket.isOutputShutdown();
            if (!connected) {
                Log.d(TAG, "isConnected基本检查失败，连接已断开");
                // 连接已断开但标志状态未更新，执行断开操作
                if (isConnected) {
                    // The disconnect is posted and runs later on the main thread, while this call
                    // returns false at once.
                    handler.post(this::disconnect);
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "连接状态检查异常: " + e.getMessage());
            // Any exception from the status calls is treated as a lost connection.
            handler.post(this::disconnect);
            return false;
        }
    }
    
    /**
     * Called only by the connection checker. Each call also turns on keep-alive and resets the
     * read timeout, and a SocketException from either step yields false.
     */
    private boolean isSocketConnected() {
        if (socket == null) return false;
        try {
            // 设置Socket为保活并设置超时时间
            socket.setKeepAlive(true);
            
            try {
                // A failure here is only logged, so the state checks below still decide the
                // result.
                socket.setSoTimeout(SOCKET_TIMEOUT);
            } catch (SocketException e) {
                Log.e(TAG, "设置Socket超时异常: " + e.getMessage());
                // 不要在这里返回false，继续检查连接状态
            }
            
            if (!socket.isConnected()) {
                return false;
            }
            
            // 检查Socket是否已关闭
            if (socket.isClosed()) {
                return false;
            }
            
            // 检查Socket流状态
            try {
                if (socket.isInputShutdown() || socket.isOutputShutdown()) {
                    Log.d(TAG, "Socket已关闭：输入关闭=" + socket.isInputShutdown() + "，输出关闭=" + socket.isOutputShutdown());
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Socket深入检查失败: " + e.getMessage());
                return false;
            }
            
            return true;
        } catch (SocketException e) {
            Log.e(TAG, "Socket连接检查异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * Does nothing while an open connected socket exists. isRunning is set before the task starts,
     * so a failed attempt can enter the reconnect path in onPostExecute.
     */
    public void connect() {
        if (isConnected && socket != null && !socket.isClosed()) {
            return;
        }
        // A manual connect starts a fresh retry budget.
        reconnectAttempts = 0;
        isRunning = true;
        new ConnectTask().execute();
    }

    /**
     * The early return applies only after a previous closing thread has cleared both isConnected
     * and socket.
     */
    public void disconnect() {
        // 如果既没有连接也没有socket对象，无需执行断开操作
        if (!isConnected && socket == null) {
            return;
        }
        
        // Clearing isRunning ends the reader loop and checker reposts. It also cancels any pending
        // delayed reconnect at its next test.
        isRunning = false;
        handler.removeCallbacks(connectionChecker);

        // 使用一个后台线程来关闭连接
        new Thread(() -> {
            // Closing runs on a new thread. A close error is logged, and the fields are still
            // reset in finally.
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing connection", e);
            } finally {
                // The fields are reset whether or not closing threw, so a later connect() opens a
                // new socket.
                isConnected = false;
                writer = null;
                reader = null;
                socket = null;
                
                // 确保在主线程中调用回调
                handler.post(() -> {
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                });
            }
        }).start();
    }

    /**
     * A command sent while not connected is dropped rather than queued, and disconnect is
     * triggered instead. For example, sendMouseWheel(-3) writes
     * {"command":"mousewheel","params":{"amount":-3}} followed by a newline.
     */
    public void sendCommand(JsonObject command) {
        // 验证连接
        if (!isConnected() || writer == null) {
            Log.d(TAG, "尝试发送命令但未连接，触发断开连接");
            // When the client is already torn down, disconnect returns at once, so this adds no
            // extra callback.
            disconnect(); // 确保状态正确
            return;
        }

        // 在后台线程发送命令
        SENDER.execute(() -> {
            try {
                // One JSON object per line; the newline marks where each message ends.
                String msg = command.toString() + "\n";
                // writer is read when the task runs, not when it is queued. If a disconnect nulled
                // it in between, the resulting exception lands in the catch below.
                writer.write(msg);
                // PrintWriter does not throw on failed writes; it sets an error flag. checkError
                // reads that flag, so the catch alone would miss a broken stream.
                writer.flush();
                
                // 检查PrintWriter是否有错误
                if (writer.checkError()) {
                    Log.e(TAG, "发送命令时检测到PrintWriter错误");
                    // The disconnect is posted because this runs on the sender thread.
                    handler.post(this::disconnect);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error sending command: " + e.getMessage());
                // 在主线程中调用disconnect
                handler.post(this::disconnect);
            }
        });
    }
    
    /**
     * Sends every code in one keyinput command, for example {17, 67} as "keycodes":[17,67] with
     * empty text. An empty array sends an empty list.
     */
    public void sendKeyCombination(int[] keyCodes) {
        JsonObject command = new JsonObject();
        command.addProperty("command", "keyinput");
        JsonObject params = new JsonObject();
        params.addProperty("text", "");
        
        // 将所有键码添加到数组中
        JsonArray keysArray = new JsonArray();
        for (int keyCode : keyCodes) {
            keysArray.add(keyCode);
        }
        params.add("keycodes", keysArray);
        
        command.add("params", params);
        sendCommand(command);
    }

    public void sendKeyInput(String text) {
        JsonObject command = new JsonObject();
        command.addProperty("command", "keyinput");
        JsonObject params = new JsonObject();
        // Typed text goes in the text field with an empty keycodes list, the reverse of a
        // combination.
        params.addProperty("text", text);
        params.add("keycodes", new JsonArray());
        command.add("params", params);
        sendCommand(command);
    }

    private void sendKeyDown(int keyCode) {
        JsonObject command = new JsonObject();
        command.addProperty("command", "keyevent");
        JsonObject params = new JsonObject();
        params.addProperty("keycode", keyCode);
        params.addProperty("type", "down");
        command.add("params", params);
        sendCommand(command);
    }

    private void sendKeyUp(int keyCode) {
        JsonObject command = new JsonObject();
        command.addProperty("command", "keyevent");
        JsonObject params = new JsonObject();
        params.addProperty("keycode", keyCode);
        params.addProperty("type", "up");
        command.add("params", params);
        sendCommand(command);
    }

    /**
     * Sends a closewindow command with no params object. Send failures happen on the sender
     * thread, so this catch only sees errors raised while the command is built or queued.
     */
    public void sendAltF4() {
        try {
            // 发送关闭窗口命令
            JsonObject command = new JsonObject();
            command.addProperty("command", "closewindow");
            
            // 记录日志
            Log.d(TAG, "发送关闭窗口命令");
            
            // 发送命令
            sendCommand(command);
        } catch (Exception e) {
            Log.e(TAG, "发送关闭窗口命令时出错: " + e.getMessage());
        }
    }

    /**
     * The timestamp is milliseconds since the epoch and is taken once, so the log and the message
     * carry the same value.
     */
    public void sendMouseClick(String button, boolean isDoubleClick) {
        JsonObject command = new JsonObject();
        command.addProperty("command", "mouseclick");
        JsonObject params = new JsonObject();
        params.addProperty("button", button);
        params.addProperty("double", isDoubleClick);
        
        // 添加时间戳
        long timestamp = System.currentTimeMillis();
        Log.d(TAG, isDoubleClick ? "发送双击命令: " + button + ", 发送时间: " + timestamp : "发送单击命令: " + button + ", 发送时间: " + timestamp);
        params.addProperty("timestamp", timestamp);
        
        command.add("params", params);
        sendCommand(command);
    }

    /**
     * A press sent alone; the matching sendMouseUp with the same button string releases it.
     */
    public void sendMouseDown(String button) {
        JsonObject command = new JsonObject();
        command.addProperty("command", "mousedown");
        JsonObject params = new JsonObject();
        params.addProperty("button", button);
        Log.d(TAG, "发送鼠标按下命令: " + button + ", 时间: " + System.currentTimeMillis());
        command.add("params", params);
        sendCommand(command);
    }

    public void sendMouseUp(String button) {
        JsonObject command = new JsonObject();
        command.addProperty("command", "mouseup");
        JsonObject params = new JsonObject();
        params.addProperty("button", button);
        Log.d(TAG, "发送鼠标松开命令: " + button + ", 时间: " + System.currentTimeMillis());
        command.add("params", params);
        sendCommand(command);
    }

    /**
     * The amount goes out unchanged; its sign and units are left to the server.
     */
    public void sendMouseWheel(int amount) {
        JsonObject command = new JsonObject();
        command.addProperty("command", "mousewheel");
        JsonObject params = new JsonObject();
        params.addProperty("amount", amount);
        Log.d(TAG, "发送鼠标滚轮事件: " + amount);
        command.add("params", params);
        sendCommand(command);
    }

    /**
     * Sends one command per call with no batching. The throttled path also ends here with
     * whole-pixel values.
     */
    public void sendMouseMove(int dx, int dy) {
        JsonObject command = new JsonObject();
        command.addProperty("command", "mousemove");
        JsonObject params = new JsonObject();
        params.addProperty("dx", dx);
        params.addProperty("dy", dy);
        // 使用相对位移模式，不使用绝对坐标
        params.addProperty("absolute", false);
        command.add("params", params);
        sendCommand(command);
    }
    
    // 优化的鼠标移动方法，使用节流控制发送频率
    public synchronized void sendMouseMoveOptimized(float dx, float dy) {
        // 累积移动量
        accumulatedDx += dx;
        accumulatedDy += dy;
        
        // 如果没有计划发送移动命令，则安排一个
        if (!isMoveScheduled) {
            // Only the first call in a window posts the flush, and later calls within 12 ms only
            // add to the totals. For example, 0.4 three times gives 1.2, which sends 1 and keeps
            // about 0.2.
            isMoveScheduled = true;
            // moveHandler runs on the main looper, so the flush and its sendCommand call happen on
            // the main thread.
            moveHandler.postDelayed(moveRunnable, MOUSE_MOVE_DELAY);
        }
    }

    /**
     * Each call starts a new thread. The thread reads lines until isRunning is cleared, reader
     * becomes null, readLine returns null at end of stream, or an exception is thrown.
     */
    private void startListening() {
        new Thread(() -> {
            try {
                String message;
                // readLine blocks for up to SOCKET_TIMEOUT before throwing SocketTimeoutException.
                while (isRunning && reader != null && (message = reader.readLine()) != null) {
                    Log.d(TAG, "收到服务器消息: " + message);
                    // 使用响应监听器处理消息
                    String finalMessage = message;
                    // Lines are handed to the main thread, and empty lines are filtered out there.
                    handler.post(() -> {
                        if (finalMessage != null && !finalMessage.isEmpty()) {
                            // 直接传递消息给监听器
                            processResponse(finalMessage);
                        }
                    });
                }
                
                // 如果读取循环结束但仍然认为已连接，说明连接可能已断开
                if (isRunning && isConnected) {
                    // End of stream while the flags still show a live connection means the server
                    // closed the socket.
                    Log.d(TAG, "读取线程退出，连接可能已断开");
                    // 使用标准的自动重连逻辑
                    if (autoReconnect) {
                        // disconnect and reconnect share one posted task, so they run in this
                        // order on the main thread. disconnect clears isRunning, which is set
                        // again so the delayed reconnect goes ahead.
                        handler.post(() -> {
                            disconnect();
                            isRunning = true;
                            reconnect();
                        });
                    } else {
                        // Without auto reconnect, the link is only torn down and onDisconnected is
                        // reported.
                        handler.post(this::disconnect);
                    }
                }
            } catch (SocketTimeoutException e) {
                // 超时但连接可能仍然有效，重新开始监听
                if (isRunning) {
                    // An idle server triggers this every 3000 ms. The old thread ends and a new
                    // one takes over reading.
                    startListening();
                }
            } catch (IOException e) {
                Log.e(TAG, "读取服务器消息异常: " + e.getMessage());
                // Only IOExceptions that arrive while the client still counts as connected lead to
                // a disconnect. Other errors end the thread with no action.
                if (isRunning && isConnected) {
                    // 使用标准的自动重连逻辑
                    if (autoReconnect) {
                        // Same disconnect-then-reconnect sequence as the end-of-stream case above.
                        handler.post(() -> {
                            disconnect();
                            isRunning = true;
                            reconnect();
                        });
                    } else {
                        handler.post(this::disconnect);
                    }
                }
            }
        }).start();
    }
    
    /**
     * Runs on the main thread. Without a response listener, lines are logged by the reader and
     * then discarded.
     */
    private void processResponse(String response) {
        if (responseListener != null) {
            responseListener.onResponse(response);
        }
    }
    
    /**
     * The heartbeat has a top-level timestamp and no params object. It is written on its own
     * thread, directly to the writer.
     */
    private void checkConnection() {
        if (socket == null || writer == null) return;

        // 使用后台线程进行心跳检测，避免阻塞主线程
        new Thread(() -> {
            try {
                // 检查Socket基本状态
                boolean basicCheck = !socket.isClosed() && socket.isConnected() 
                        && !socket.isInputShutdown() && !socket.isOutputShutdown();
                
                // An invalid socket skips the heartbeat and goes straight to disconnect.
                if (!basicCheck) {
                    // Socket已关闭或未连接，直接断开连接
                    Log.d(TAG, "连接检查: Socket状态无效");
                    handler.post(this::disconnect);
                    return;
                }
                
                // 发送心跳
                try {
                    JsonObject heartbeat = new JsonObject();
                    heartbeat.addProperty("command", "heartbeat");
                    heartbeat.addProperty("timestamp", System.currentTimeMillis());
                    
                    String heartbeatMsg = heartbeat.toString() + "\n";
                    writer.write(heartbeatMsg);
                    writer.flush();
                    
                    // As in sendCommand, write failures only show up through the PrintWriter error
                    // flag.
                    if (writer.checkError()) {
                        Log.e(TAG, "心跳检测失败: PrintWriter错误");
                        handler.post(this::disconnect);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "心跳检测异常: " + e.getMessage());
                    handler.post(this::disconnect);
                }
            } catch (Exception e) {
                Log.e(TAG, "连接检查异常: " + e.getMessage());
                handler.post(this::disconnect);
            }
        }).start();
    }

    /**
     * The private constructor means only TcpClient creates tasks. An AsyncTask runs only once, so
     * each attempt needs a new instance.
     */
    public class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the exception message for onConnectionFailed, which may be null.
         */
        private String errorMessage = "";

        private ConnectTask() {}
        
        @Override
        public void onPreExecute() {
            if (listener != null) {
                listener.onConnecting();
            }
        }

        /**
         * Assigns socket, writer and reader from the background thread. On failure, the partly
         * created socket stays in the field until cleanup closes it.
         */
        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                // 创建Socket
                socket = new Socket();
                
                // A port outside 0 to 65535 makes this constructor throw IllegalArgumentException,
                // which the catch turns into a failed connection.
                InetSocketAddress socketAddress = new InetSocketAddress(serverIp, serverPort);
                
                // 连接到服务器
                socket.connect(socketAddress, CONNECTION_TIMEOUT);
                
                // 立即设置Socket选项
                socket.setSoTimeout(SOCKET_TIMEOUT);
                
                // Autoflush applies only to println, printf and format, so the write calls
                // elsewhere flush explicitly.
                writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                // Both streams use the platform default charset.
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                return true;
            } catch (IOException | IllegalArgumentException e) {
                errorMessage = e.getMessage();
                Log.e(TAG, "Connection failed: " + errorMessage);
                return false;
            }
        }

        /**
         * Runs on the main thread, so the listener and handler work here stay on that thread.
         */
        @Override
        public void onPostExecute(Boolean success) {
            if (success) {
                isConnected = true;
                reconnectAttempts = 0; // 重置重连尝试次数
                
                // 立即通知UI连接成功
                if (listener != null) {
                    // The listener is told first, then the checker and the reader start.
                    listener.onConnected();
                }
                
                // 启动异步连接检查
                handler.postDelayed(connectionChecker, CONNECTION_CHECK_INTERVAL);
                
                // 启动异步消息监听
                startListening();
            } else {
                isConnected = false;
                if (listener != null) {
                    listener.onConnectionFailed(errorMessage);
                }
                
                // A retry happens only if disconnect has not cleared isRunning since the attempt
                // began.
                if (isRunning && autoReconnect) {
                    reconnect();
                }
            }
        }
    }

    /**
     * After three attempts it stops with only a log line; no listener callback reports that it
     * gave up.
     */
    private void reconnect() {
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.d(TAG, "已达到最大重连次数(" + MAX_RECONNECT_ATTEMPTS + ")，不再尝试重连");
            return;
        }
        
        // The counter is raised before cleanup and the delayed attempt, so the log shows attempt
        // numbers 1 to 3.
        reconnectAttempts++;
        Log.d(TAG, "尝试重连 (第" + reconnectAttempts + "次)");
        
        // 清理当前资源
        cleanup();
        
        // 延迟后重连
        handler.postDelayed(() -> {
            // The flags are checked again because a disconnect or another connection can happen
            // during the one-second wait.
            if (isRunning && !isConnected) {
                new ConnectTask().execute();
            }
        }, 1000); // 1秒后重连
    }
    
    /**
     * Closes resources on the calling thread and nulls each one after closing it. Unlike
     * disconnect, it leaves isConnected alone and fires no callback.
     */
    private void cleanup() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "清理连接资源异常: " + e.getMessage());
        }
    }
}
