/*
 * Shows a remote server's media folders as a list and sends playback, file-open and key-press
 * commands to that server over a TcpClient connection. The fragment borrows the connection from
 * MainActivity, either in onCreateView or later through onSharedConnectionAvailable and
 * onSharedConnectionStatusChanged. exploreMediaFolder sends a "mediaexplore" JSON request, and the
 * reply is passed in from outside through handleMediaExploreResponse. That reply is parsed into
 * MediaItem objects and copied into the list behind MediaAdapter on the main thread. Navigation
 * state is shared through currentPath and the pathHistory stack: tapping a folder pushes the
 * current path, and the back button pops it. The disconnect callback resets that state so the next
 * connection starts again from the root.
 */
package com.fenvatec.remotecontrol;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Implements the connection-status listener, so the same UI updates run whether status arrives
 * directly or is forwarded by onSharedConnectionStatusChanged.
 */
public class MediaControlFragment extends Fragment implements TcpClient.OnConnectionStatusListener {
    
    private static final String TAG = "MediaControlFragment";
    
    // 虚拟键码常量
    private static final int VK_CONTROL = 0x11; // Ctrl键
    /**
     * These codes go as-is into the int arrays passed to sendKeyCombination; for Ctrl+Q the array
     * lists Ctrl first and Q second.
     */
    private static final int VK_Q = 0x51;      // Q键
    private static final int VK_B = 0x42;      // B键
    
    /**
     * Not created here: it is taken from the activity's shared client or from a status callback,
     * so it can be null until one of those runs, and every sender checks it first.
     */
    private TcpClient tcpClient;
    /**
     * The same list instance is handed to MediaAdapter, so it is changed in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old one.
     */
    private List<MediaItem> mediaItems = new ArrayList<>();
    private MediaAdapter mediaAdapter;
    
    // UI Components
    private ListView mediaListView;
    private TextView emptyStateTextView;
    private ProgressBar progressBar;
    private ImageButton playPauseButton;
    private ImageButton stopButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton volumeUpButton;
    private ImageButton volumeDownButton;
    private ImageButton refreshButton;
    private ImageButton soundControlButton;
    private TextView currentMediaInfoText;
    
    // 路径导航组件
    private ImageButton backButton; // 返回按钮
    /**
     * Shows currentPath with backslashes, or a fixed root label when currentPath is "/".
     */
    private TextView currentPathText; // 当前路径显示
    private TextView mediaTitleText; // 媒体播放标题文本视图
    
    // 当前路径和路径历史
    private String currentPath = "/";
    /**
     * Holds the paths the back button returns to; when it is empty the back button is disabled.
     */
    private Stack<String> pathHistory = new Stack<>();
    
    // 标记是否首次加载
    private boolean isFirstLoad = true;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment system attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_media_control, container, false);
        
        // 初始化UI组件
        mediaListView = view.findViewById(R.id.media_files_list);
        emptyStateTextView = view.findViewById(R.id.empty_state_text);
        progressBar = view.findViewById(R.id.progress_bar);
        
        // 播放控制按钮
        playPauseButton = view.findViewById(R.id.play_pause_button);
        stopButton = view.findViewById(R.id.stop_button);
        previousButton = view.findViewById(R.id.previous_button);
        nextButton = view.findViewById(R.id.next_button);
        volumeUpButton = view.findViewById(R.id.volume_up_button);
        volumeDownButton = view.findViewById(R.id.volume_down_button);
        refreshButton = view.findViewById(R.id.refresh_button);
        soundControlButton = view.findViewById(R.id.sound_control_button);
        currentMediaInfoText = view.findViewById(R.id.current_media_info);
        
        // 初始化路径导航组件
        backButton = view.findViewById(R.id.back_button);
        currentPathText = view.findViewById(R.id.current_path_text);
        mediaTitleText = view.findViewById(R.id.media_title_text);
        
        // 初始化媒体列表适配器
        mediaAdapter = new MediaAdapter(getContext(), mediaItems);
        mediaListView.setAdapter(mediaAdapter);
        // The empty-state view doubles as the status line: connecting, loading, error and "no
        // media" messages are all written to it, and it is visible whenever the list has no rows.
        mediaListView.setEmptyView(emptyStateTextView);
        
        // 设置点击监听器
        setupClickListeners();
        
        // 尝试使用MainActivity中的共享TCP客户端
        if (getActivity() instanceof MainActivity) {
            // If the activity already holds a connected client, it is adopted now, which requests
            // the root on first load; otherwise tcpClient stays null until a status callback
            // supplies one.
            MainActivity activity = (MainActivity) getActivity();
            TcpClient sharedClient = activity.getSharedTcpClient();
            // 如果有共享的TCP客户端且已连接，使用它
            if (sharedClient != null && sharedClient.isConnected()) {
                // 使用共享连接
                onSharedConnectionAvailable(sharedClient);
                return view; // 已使用共享连接，直接返回
            }
        }
        
        return view;
    }
    
    /**
     * 设置点击监听器
     */
    private void setupClickListeners() {
        // 刷新按钮
        refreshButton.setOnClickListener(v -> {
            // 重新请求当前目录
            exploreMediaFolder(currentPath);
        });
        
        // 声音控制按钮
        soundControlButton.setOnClickListener(v -> {
            // 发送B键按键指令
            if (tcpClient != null && tcpClient.isConnected()) {
                // Sends a single B key press; unlike the title tap, a tap while disconnected shows
                // a toast.
                tcpClient.sendKeyCombination(new int[]{VK_B});
            } else {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "未连接到服务器", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // 媒体播放标题点击事件，发送Ctrl+Q快捷键
        mediaTitleText.setOnClickListener(v -> {
            // 发送Ctrl+Q快捷键组合
            if (tcpClient != null && tcpClient.isConnected()) {
                // 将Ctrl和Q作为一个组合键发送
                tcpClient.sendKeyCombination(new int[]{VK_CONTROL, VK_Q});
            } else {
                // 未连接时不做提示
            }
        });
            
        // 列表项点击事件 - 处理文件夹进入和媒体打开
        mediaListView.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes mediaItems directly, because the adapter shows that list in the
            // same order.
            MediaItem item = mediaItems.get(position);
            if (item.getType() == MediaItem.Type.FOLDER) {
                // 如果是文件夹，推入路径历史并探索该文件夹
                pathHistory.push(currentPath);
                exploreMediaFolder(item.getPath());
            } else {
                // 如果是文件，发送打开媒体指令到服务器
                openMedia(item.getPath());
            }
        });
        
        // 列表项长按事件 - 播放/打开选项
        mediaListView.setOnItemLongClickListener((parent, view, position, id) -> {
            MediaItem item = mediaItems.get(position);
            // Only file rows open the action menu; for folders the handler returns false, so the
            // long press is not consumed.
            if (item.getType() == MediaItem.Type.FILE) {
                if (getContext() != null) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setTitle("选择操作");
                    String[] options = {"播放媒体", "打开文件"};
                    builder.setItems(options, (dialog, which) -> {
                        // The option index follows the options array: 0 sends play_media, and
                        // anything else sends mediaopen.
                        if (which == 0) {
                            // 播放媒体
                            playMedia(item.getPath());
                        } else {
                            // 打开文件
                            openMedia(item.getPath());
                        }
                    });
                    builder.show();
                }
                // Returning true consumes the long press, so the row's normal click handling is
                // not run for it.
                return true;
            }
            return false;
        });
        
        // 返回按钮
        backButton.setOnClickListener(v -> {
            navigateBack();
        });
        // Each transport button sends a "mediacontrol" command whose action string names the
        // operation, for example "volumeup".
        playPauseButton.setOnClickListener(v -> sendMediaCommand("playpause"));
        stopButton.setOnClickListener(v -> sendMediaCommand("stop"));
        previousButton.setOnClickListener(v -> sendMediaCommand("previous"));
        nextButton.setOnClickListener(v -> sendMediaCommand("next"));
        volumeUpButton.setOnClickListener(v -> sendMediaCommand("volumeup"));
        volumeDownButton.setOnClickListener(v -> sendMediaCommand("volumedown"));
    }
    
    
    
    /**
     * 发送媒体控制命令
     * @param action 动作名称
     */
    private void sendMediaCommand(String action) {
        // 只使用TCP发送媒体控制命令
        if (tcpClient != null && tcpClient.isConnected()) {
            // Message shape is {"command":"mediacontrol","params":{"action":action}}; nothing is
            // sent and nothing is shown when the client is missing or disconnected.
            JsonObject command = new JsonObject();
            command.addProperty("command", "mediacontrol");
            
            JsonObject params = new JsonObject();
            params.addProperty("action", action);
            
            command.add("params", params);
            tcpClient.sendCommand(command);
        } else {
            // 未连接时不做提示
        }
    }
    
    /**
     * 更新当前媒体信息显示
     * @param info 媒体信息
     */
    public void updateCurrentMediaInfo(String info) {
        // Public and safe to call from a non-UI thread, because the update is posted with
        // runOnUiThread; it is dropped when the fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> currentMediaInfoText.setText(info));
        }
    }
    
    /**
     * 探索媒体文件夹，请求指定路径下的内容
     * @param path 文件夹路径
     */
    private void exploreMediaFolder(String path) {
        // When disconnected, only the status text changes: currentPath, the history and the list
        // keep their current values.
        if (tcpClient == null || !tcpClient.isConnected()) {
            emptyStateTextView.setText(R.string.not_connected);
            return;
        }
        
        // 显示加载中状态
        Log.d(TAG, "正在请求媒体文件夹内容: " + path);
        progressBar.setVisibility(View.VISIBLE);
        emptyStateTextView.setText(R.string.loading_media);
        
        // 更新当前路径
        currentPath = path;
        // currentPath is set to the requested path before any reply arrives;
        // handleMediaExploreResponse later overwrites it with the path the server reports.
        updatePathDisplay();
        
        // 构建mediaexplore请求
        JsonObject command = new JsonObject();
        // Request shape is {"command":"mediaexplore","params":{"path":path}}; the progress bar
        // stays visible until a response handler or a connection callback hides it.
        command.addProperty("command", "mediaexplore");
        
        // 添加params参数
        JsonObject params = new JsonObject();
        params.addProperty("path", path);
        command.add("params", params);
        
        // 发送命令
        tcpClient.sendCommand(command);
        Log.d(TAG, "已发送mediaexplore请求: " + command.toString());
    }
    
    /**
     * 播放指定路径的媒体文件
     * @param path 媒体文件路径
     */
    public final void playMedia(String path) {
        if (tcpClient != null && tcpClient.isConnected()) {
            JsonObject command = new JsonObject();
            // Unlike mediaopen, the path sits at the top level rather than inside params, for
            // example {"command":"play_media","path":"/Music/a.mp3"}.
            command.addProperty("command", "play_media");
            command.addProperty("path", path);
            tcpClient.sendCommand(command);
        }
    }
    
    /**
     * 打开指定路径的媒体文件
     * @param path 媒体文件路径
     */
    public final void openMedia(String path) {
        if (tcpClient != null && tcpClient.isConnected()) {
            JsonObject command = new JsonObject();
            // Request shape is {"command":"mediaopen","params":{"path":path}}, the same nesting
            // that mediaexplore uses.
            command.addProperty("command", "mediaopen");
            
            // 创建params对象并添加path
            JsonObject params = new JsonObject();
            params.addProperty("path", path);
            command.add("params", params);
            
            tcpClient.sendCommand(command);
        }
    }
    
    /**
     * 返回上一级目录
     */
    private void navigateBack() {
        // An empty history does nothing. Each back step pops one entry and does not push the
        // folder being left, so the history shrinks by one per step.
        if (!pathHistory.isEmpty()) {
            // The popped path is then requested like any other folder, so the list and the path
            // label update only once the server replies.
            String previousPath = pathHistory.pop();
            exploreMediaFolder(previousPath);
        }
    }
    
    /**
     * 更新路径显示
     */
    private void updatePathDisplay() {
        // 更新路径文本视图，在现有样式中显示反斜杠格式
        if ("/".equals(currentPath)) {
            currentPathText.setText("根目录");
        } else {
            // The stored path keeps forward slashes; only the label converts them, for example
            // "/Music/Live" is shown as "\Music\Live".
            String displayPath = currentPath.replace('/', '\\');
            currentPathText.setText(displayPath);
        }
        
        // 根据路径历史是否为空，更新返回按钮的状态
        if (pathHistory.isEmpty()) {
            // 在当前ImageButton样式下，我们使用禁用状态来表示不可用
            backButton.setEnabled(false);
            // Disabled state is also shown through half opacity, since the button's style does not
            // visibly change when it is disabled.
            backButton.setAlpha(0.5f); // 设置透明度为半透明，提示禁用状态
        } else {
            backButton.setEnabled(true);
            backButton.setAlpha(1.0f); // 恢复完全不透明
        }
    }
    
    /**
     * 处理mediaexplore响应并更新媒体列表
     * @param response 服务器响应字符串
     */
    public void handleMediaExploreResponse(String response) {
        // Logs at most the first 100 characters; the ellipsis is appended even when the response
        // is shorter than that.
        Log.d(TAG, "收到媒体文件夹浏览响应: " + (response != null ? response.substring(0, Math.min(100, response.length())) + "..." : "null"));
        
        // Any structural mismatch throws and ends in the catch below, which hides the spinner and
        // shows the loading-error text. This covers a missing packet or path, a field of the wrong
        // type, or JSON that is not an object.
        try {
            // A null or empty response is only logged, and the spinner is left as it is.
            if (response == null || response.isEmpty()) {
                Log.e(TAG, "收到空的媒体文件夹浏览响应");
                return;
            }
            
            // 解析JSON响应
            JsonObject jsonResponse = JsonParser.parseString(response).getAsJsonObject();
            
            // 检查响应是否包含params字段
            if (jsonResponse.has("params")) {
                // A response without params skips all parsing and is only logged, so the current
                // list stays on screen.
                JsonObject params = jsonResponse.getAsJsonObject("params");
                
                // 获取packet对象
                JsonObject packet = params.getAsJsonObject("packet");
                
                // 确定是根目录还是子目录
                final boolean isRoot = params.has("root") && params.get("root").getAsBoolean();
                
                // 获取当前路径
                final String packetPath = packet.get("path").getAsString();
                // The root flag selects the format of dirs: objects that carry their own path at
                // the root, or plain names elsewhere.
                Log.d(TAG, "解析响应: 路径=" + packetPath + ", 是根目录=" + isRoot);
                
                // 更新当前路径
                currentPath = packetPath;
                
                // 准备新的媒体项列表
                final List<MediaItem> newMediaItems = new ArrayList<>();
                
                // 首先处理文件夹（dirs字段）
                if (packet.has("dirs")) {
                    // The list is built folders first and files second, in the order the server
                    // sends them.
                    JsonElement dirsElement = packet.get("dirs");
                    
                    // Root entries supply their own path, which is used as-is; the other branch
                    // builds paths from packetPath instead.
                    if (isRoot) {
                        // 根目录下，dirs是数组格式，每个元素是{name:"xxx", path:"xxx"}
                        JsonArray dirsArray = dirsElement.getAsJsonArray();
                        Log.d(TAG, "根目录文件夹数量: " + dirsArray.size());
                        
                        for (int i = 0; i < dirsArray.size(); i++) {
                            JsonObject dirObj = dirsArray.get(i).getAsJsonObject();
                            String name = dirObj.get("name").getAsString();
                            String path = dirObj.get("path").getAsString();
                            
                            // 添加文件夹类型的媒体项
                            newMediaItems.add(new MediaItem(name, path, MediaItem.Type.FOLDER));
                        }
                    } else {
                        // 子目录下，dirs是字符串数组，直接是文件夹的名称
                        JsonArray dirsArray = dirsElement.getAsJsonArray();
                        Log.d(TAG, "子目录文件夹数量: " + dirsArray.size());
                        
                        for (int i = 0; i < dirsArray.size(); i++) {
                            // Each name is joined to the server path with "/", for example
                            // packetPath "/Music" and name "Live" give "/Music/Live".
                            String dirName = dirsArray.get(i).getAsString();
                            // 构建文件夹的完整路径
                            String fullPath = packetPath + "/" + dirName;
                            
                            // 添加文件夹类型的媒体项
                            newMediaItems.add(new MediaItem(dirName, fullPath, MediaItem.Type.FOLDER));
                        }
                    }
                } else {
                    Log.d(TAG, "响应中没有dirs字段");
                }
                
                // 处理文件（files字段）
                if (packet.has("files")) {
                    // Every file entry must have name, ext, lm and size fields; if any one is
                    // missing, the getAsString or getAsLong call throws and the whole response is
                    // rejected.
                    JsonArray filesArray = packet.getAsJsonArray("files");
                    Log.d(TAG, "文件数量: " + filesArray.size());
                    
                    for (int i = 0; i < filesArray.size(); i++) {
                        JsonObject fileObj = filesArray.get(i).getAsJsonObject();
                        
                        // 解析文件信息
                        String name = fileObj.get("name").getAsString();
                        String ext = fileObj.get("ext").getAsString();
                        String lastModified = fileObj.get("lm").getAsString();
                        // The size is read as a long, in bytes, and the adapter later formats it
                        // through formatFileSize.
                        long size = fileObj.get("size").getAsLong();
                        
                        // 构建文件的完整路径
                        String fullPath = packetPath + "/" + name;
                        
                        // 创建媒体项，设置所有文件信息
                        MediaItem mediaItem = new MediaItem(name, fullPath, MediaItem.Type.FILE, ext, lastModified, size);
                        
                        // 添加到列表
                        newMediaItems.add(mediaItem);
                    }
                } else {
                    Log.d(TAG, "响应中没有files字段");
                }
                
                // Parsing up to this point runs on the calling thread; only the swap into the
                // shared list and the view updates are posted to the main looper below.
                Log.d(TAG, "最终媒体列表项数量: " + newMediaItems.size());
                
                // 在UI线程上更新列表和路径显示
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Errors inside the posted block are caught and logged here, because the outer
                    // catch has already finished by the time this runs.
                    try {
                        // 清空并更新数据
                        mediaItems.clear();
                        // clear followed by addAll keeps the same list instance that the adapter
                        // holds; the new contents replace the old ones completely.
                        mediaItems.addAll(newMediaItems);
                        
                        // 更新路径显示
                        updatePathDisplay();
                        
                        // 通知适配器数据已更新
                        if (mediaAdapter != null) {
                            mediaAdapter.notifyDataSetChanged();
                            
                            // 确保进度条隐藏
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            
                            // 确保空状态文本正确显示
                            if (emptyStateTextView != null) {
                                // A non-empty list needs no text change, because the empty view is
                                // hidden whenever the adapter has rows.
                                if (mediaItems.isEmpty()) {
                                    emptyStateTextView.setText(R.string.no_media_found);
                                    Log.d(TAG, "媒体列表为空，显示空状态");
                                } else {
                                    Log.d(TAG, "媒体列表更新完成，显示内容");
                                }
                            }
                        } else {
                            Log.e(TAG, "mediaAdapter为空，无法更新UI");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "更新UI时发生错误: " + e.getMessage(), e);
                    }
                });
            } else {
                Log.e(TAG, "响应中没有params字段");
            }
        } catch (Exception e) {
            Log.e(TAG, "解析媒体浏览响应失败: " + e.getMessage(), e);
            
            // The error UI is posted only while the fragment is attached; a detached fragment just
            // logs the failure.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (emptyStateTextView != null) {
                        emptyStateTextView.setText(R.string.error_loading_media);
                    }
                });
            }
        }
    }
    
    /**
     * 处理服务器返回的媒体列表数据
     * @param response 服务器响应字符串
     */
    public void handleMediaListResponse(String response) {
        // The response is ignored when the fragment is detached, because the UI update needs
        // getActivity().runOnUiThread.
        if (getActivity() == null) return;
        
        try {
            // Parsing failures fall into the catch below, which shows the loading-error text.
            JsonObject jsonObject = JsonParser.parseString(response).getAsJsonObject();
            
            // Expects a media_files array of {name, path} objects; a response without that key
            // changes nothing on screen.
            if (jsonObject.has("media_files")) {
                JsonArray mediaFilesArray = jsonObject.getAsJsonArray("media_files");
                
                // 收集文件名和路径
                final List<String> fileNames = new ArrayList<>();
                final List<String> filePaths = new ArrayList<>();
                
                for (int i = 0; i < mediaFilesArray.size(); i++) {
                    JsonObject fileObject = mediaFilesArray.get(i).getAsJsonObject();
                    String fileName = fileObject.get("name").getAsString();
                    String filePath = fileObject.get("path").getAsString();
                    
                    fileNames.add(fileName);
                    filePaths.add(filePath);
                }
                
                // 在UI线程更新列表
                getActivity().runOnUiThread(() -> {
                    // Replaces the whole list with FILE items built from the two parallel lists;
                    // currentPath and the history are left unchanged.
                    mediaItems.clear();
                    for (int i = 0; i < fileNames.size(); i++) {
                        mediaItems.add(new MediaItem(fileNames.get(i), filePaths.get(i), MediaItem.Type.FILE));
                    }
                    mediaAdapter.notifyDataSetChanged();
                    
                    progressBar.setVisibility(View.GONE);
                    
                    if (mediaItems.isEmpty()) {
                        emptyStateTextView.setText(R.string.no_media_found);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "解析媒体列表响应失败: " + e.getMessage());
            getActivity().runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                emptyStateTextView.setText(R.string.error_loading_media);
            });
        }
    }
    
    /**
     * 处理共享连接状态变化
     */
    public void onSharedConnectionStatusChanged(String status, TcpClient client) {
        // 更新引用
        this.tcpClient = client;
        
        // 根据连接状态更新UI
        switch (status) {
            // Status strings map onto the listener callbacks; an unrecognised string only updates
            // the stored client reference.
            case "connected":
                onConnected();
                break;
            case "connecting":
                onConnecting();
                break;
            // The "failed" status carries no error text, so a fixed message is passed on.
            case "failed":
                // 使用通用的连接失败消息
                onConnectionFailed("连接失败");
                break;
            case "disconnected":
                onDisconnected();
                break;
        }
    }
    
    /**
     * Uses the same first-load rule as onConnected but runs synchronously on the caller's thread;
     * a null or disconnected client is stored, and nothing is requested.
     */
    public void onSharedConnectionAvailable(TcpClient client) {
        // 更新引用
        this.tcpClient = client;
        
        // 记录调试信息
        Log.d(TAG, "共享连接可用，isFirstLoad=" + isFirstLoad + ", 连接状态=" + (tcpClient != null && tcpClient.isConnected() ? "已连接" : "未连接"));
        
        // 只有当连接可用时，才设置UI和标记
        if (client != null && client.isConnected()) {
            // 仅在首次加载时请求根目录
            if (isFirstLoad) {
                Log.d(TAG, "首次加载媒体列表，请求根目录");
                // 首次加载时发送请求获取根目录
                exploreMediaFolder("/");
                // The flag is cleared after the root request, so a later hand-over of the
                // connection keeps the folder the user was browsing instead of jumping back to the
                // root.
                isFirstLoad = false;
            } else {
                Log.d(TAG, "非首次加载，保持当前目录: " + currentPath);
                // 保持当前路径显示
                updatePathDisplay();
            }
        }
        // 如果不可用，等待连接恢复时再设置
    }
    
    @Override
    public void onConnecting() {
        // Only the status text changes; the list, the path and the spinner are left as they are.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                emptyStateTextView.setText(R.string.connecting);
            });
        }
    }
    
    @Override
    public void onConnected() {
        // The first-load check and the root request run on the UI thread, so they share that
        // thread with the click handlers that also read currentPath and the history.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // 仅在首次加载时请求根目录
                if (isFirstLoad) {
                    Log.d(TAG, "连接成功，首次加载媒体列表，请求根目录");
                    // 连接成功后发送请求获取根目录
                    exploreMediaFolder("/");
                    isFirstLoad = false;
                } else {
                    Log.d(TAG, "连接成功，非首次加载，保持当前目录: " + currentPath);
                    // 保持当前路径显示
                    updatePathDisplay();
                }
            });
        }
    }
    
    @Override
    public void onConnectionFailed(String error) {
        // The status text becomes the localized failure label followed by ": " and the error, and
        // the spinner is hidden.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // 使用通用的连接失败消息
                emptyStateTextView.setText(getString(R.string.connection_failed) + ": " + error);
                progressBar.setVisibility(View.GONE);
            });
        }
    }
    
    @Override
    public void onDisconnected() {
        // Clears the list and all navigation state so that the next connection starts again from
        // the root.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                emptyStateTextView.setText(R.string.disconnected);
                progressBar.setVisibility(View.GONE);
                mediaItems.clear();
                mediaAdapter.notifyDataSetChanged();
                // 重置路径相关状态
                pathHistory.clear();
                // Resetting to "/" together with an empty history makes updatePathDisplay show the
                // root label and disable the back button.
                currentPath = "/";
                updatePathDisplay();
                // 清空当前媒体信息
                currentMediaInfoText.setText("");
                // 重置首次加载标志
                isFirstLoad = true;
            });
        }
    }
    
    
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * 媒体项类
     */
    public static class MediaItem {
        /**
         * FOLDER rows navigate when tapped; FILE rows open media when tapped and offer play or
         * open on a long press.
         */
        public enum Type {
            FOLDER,
            FILE
        }
        
        /**
         * There are no setters, so an item is unchanged after construction; updates replace items
         * instead of editing them.
         */
        private String name;
        private String path;
        private Type type;
        /**
         * Stays null for items made with the three-argument constructor; the adapter tests this
         * field to choose what the detail line shows.
         */
        private String ext;          // 文件扩展名
        private String lastModified; // 最后修改时间
        private long size;           // 文件大小（字节）
        
        /**
         * Used for folders and for media_files entries; ext and lastModified stay null and size
         * stays 0.
         */
        public MediaItem(String name, String path, Type type) {
            this.name = name;
            this.path = path;
            this.type = type;
        }
        
        /**
         * Used for explore results only, where every file field comes from the server's file
         * entry.
         */
        public MediaItem(String name, String path, Type type, String ext, String lastModified, long size) {
            this.name = name;
            this.path = path;
            this.type = type;
            this.ext = ext;
            this.lastModified = lastModified;
            this.size = size;
        }
        
        public String getName() {
            return name;
        }
        
        public String getPath() {
            return path;
        }
        
        public Type getType() {
            return type;
        }
        
        public String getExt() {
            return ext;
        }
        
        public String getLastModified() {
            return lastModified;
        }
        
        public long getSize() {
            return size;
        }
    }
    
    /**
     * 媒体适配器类
     */
    public class MediaAdapter extends ArrayAdapter<MediaItem> {
        
        /**
         * The layout resource is 0 because getView inflates its own row layout instead of relying
         * on ArrayAdapter's default.
         */
        public MediaAdapter(Context context, List<MediaItem> items) {
            super(context, 0, items);
        }
        
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as-is; every field is set again below, so no value from its
            // previous item remains.
            View itemView = convertView;
            
            if (itemView == null) {
                // 使用安卓内置的两行列表项布局作为基础
                itemView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            
            // 获取媒体项
            MediaItem item = getItem(position);
            
            // 设置名称
            TextView nameTextView = itemView.findViewById(android.R.id.text1);
            // text1 holds the name with an icon, and text2 holds either the "folder" label or the
            // file details.
            TextView detailTextView = itemView.findViewById(android.R.id.text2);
            
            nameTextView.setText(item.getName());
            
            // 根据媒体类型设置不同的图标和详细信息
            if (item.getType() == MediaItem.Type.FOLDER) {
                // 文件夹图标（系统内置图标）
                nameTextView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_agenda, 0, 0, 0);
                detailTextView.setText("文件夹");
            } else {
                // 文件图标（系统内置图标）
                nameTextView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_slideshow, 0, 0, 0);
                // 设置文件详细信息，包括类型、大小和修改时间
                String filePath = item.getPath();
                // Converts to the same backslash form that the path label uses, for example
                // "/Music/a.mp3" becomes "\Music\a.mp3".
                String displayPath = filePath.replace('/', '\\');
                // A list_media entry has no extension, so its row shows the path instead.
                detailTextView.setText(item.getExt() == null ? displayPath : item.getExt().toUpperCase() + " | " + 
                                      formatFileSize(item.getSize()) + " | " +
                                      item.getLastModified());
            }
            
            return itemView;
        }
        
        /**
         * 格式化文件大小
         * @param size 文件大小（字节）
         * @return 格式化后的文件大小字符串
         */
        private String formatFileSize(long size) {
            // Sizes always start in KB, so small files show as fractions, for example 512 bytes
            // gives "0.50 KB" and 1536 bytes gives "1.50 KB"; String.format uses the default
            // locale, which may print a comma as the decimal mark.
            float sizeInKB = size / 1024.0f;
            if (sizeInKB < 1024) {
                return String.format("%.2f KB", sizeInKB);
            }
            
            float sizeInMB = sizeInKB / 1024.0f;
            // For example, 5242880 bytes is 5120 KB, which is at least 1024, so it is divided
            // again and shown as "5.00 MB".
            if (sizeInMB < 1024) {
                return String.format("%.2f MB", sizeInMB);
            }
            
            float sizeInGB = sizeInMB / 1024.0f;
            // GB is the largest unit, so very large sizes show as values of 1024 GB and above
            // rather than moving to a bigger unit.
            return String.format("%.2f GB", sizeInGB);
        }
    }
}
