/*
 * Shows the applications a remote server reports as a clickable grid and sends commands for them
 * over a shared TcpClient. Clicking an item sends an "appopen" command, and the refresh button or
 * the first connection sends an "appexplore" request. The reply to that request arrives as a
 * string through handleAppListResponse, which parses it off the UI thread and posts the list swap
 * and view updates to the main looper. Connection-state callbacks drive the empty-state text and
 * progress bar, and isFirstLoad makes the list be requested once per connection.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets connection events either as a TcpClient listener or through
 * onSharedConnectionStatusChanged, which maps state strings onto the same four callbacks.
 */
public class AppControlFragment extends Fragment implements TcpClient.OnConnectionStatusListener {
    private static final String TAG = "AppControlFragment";

    // UI components
    private GridView appGrid;
    private TextView emptyStateTextView;
    private ProgressBar progressBar;
    private ImageButton refreshButton;
    
    // App grid data
    private List<AppItem> appItems = new ArrayList<>();
    /**
     * Holds the same list instance as appItems, so the list must only be changed in place
     * (clear/addAll) and then followed by notifyDataSetChanged; assigning a new list to appItems
     * would leave the grid showing the old one.
     */
    private AppGridAdapter appGridAdapter;
    
    // TCP client for socket communication
    private TcpClient tcpClient;
    
    // Track if this is the first load
    private boolean isFirstLoad = true;
    
    /**
     * App item class to represent an application
     */
    public static class AppItem {
        public String name;
        public String path;
        public String args;
        public String workdir;
        
        /**
         * args and workdir go unchanged into the appopen params; entries parsed from a response
         * use empty strings when the server omits them.
         */
        public AppItem(String name, String path, String args, String workdir) {
            this.name = name;
            this.path = path;
            this.args = args;
            this.workdir = workdir;
        }
    }
    
    /**
     * Fragment initialization
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_app_control, container, false);
        
        // Initialize UI components
        appGrid = view.findViewById(R.id.app_grid_view);
        emptyStateTextView = view.findViewById(R.id.empty_state_text);
        progressBar = view.findViewById(R.id.progress_bar);
        refreshButton = view.findViewById(R.id.refresh_button);
        
        // Set initial UI state
        emptyStateTextView.setVisibility(View.VISIBLE);
        // This text stays until a connection callback or a list response replaces it.
        emptyStateTextView.setText(R.string.no_apps_available);
        progressBar.setVisibility(View.GONE);
        
        // Set up grid adapter
        appGridAdapter = new AppGridAdapter(getContext(), appItems);
        // The adapter gets the appItems reference itself, not a copy, which is why later updates
        // mutate that list.
        appGrid.setAdapter(appGridAdapter);
        
        // Set up refresh button
        refreshButton.setOnClickListener(v -> requestAppList());
        
        // Set up grid click listener to launch apps
        appGrid.setOnItemClickListener((parent, view1, position, id) -> {
            // Guards against a click arriving for a position that no longer exists after the list
            // was cleared.
            if (position >= 0 && position < appItems.size()) {
                AppItem app = appItems.get(position);
                launchApp(app);
            }
        });
        
        // Get shared TCP client from MainActivity
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            TcpClient sharedClient = mainActivity.getSharedTcpClient();
            
            // Adopts an already-connected client at once; otherwise tcpClient stays null until
            // onSharedConnectionAvailable or onSharedConnectionStatusChanged supplies one. This
            // must run after the views are looked up, because it can call requestAppList, which
            // touches them.
            if (sharedClient != null && sharedClient.isConnected()) {
                onSharedConnectionAvailable(sharedClient);
            }
        }
        
        return view;
    }
    
    /**
     * Launch an application
     */
    private void launchApp(AppItem app) {
        // Without a live connection the click only shows a toast and nothing is sent.
        if (tcpClient == null || !tcpClient.isConnected()) {
            if (getContext() != null) {
                Toast.makeText(getContext(), "未连接到服务器", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        // Create command JSON
        JsonObject command = new JsonObject();
        // Builds {"command":"appopen","params":{"path":...,"args":...,"workdir":...}} from the
        // clicked item.
        command.addProperty("command", "appopen");
        
        JsonObject params = new JsonObject();
        params.addProperty("path", app.path);
        params.addProperty("args", app.args);
        params.addProperty("workdir", app.workdir);
        
        command.add("params", params);
        
        // Send command
        tcpClient.sendCommand(command);
        Log.d(TAG, "正在打开应用: " + app.name);
    }
    
    /**
     * Request app list from server
     */
    private void requestAppList() {
        // When disconnected only the message changes; the progress bar is left as it was.
        if (tcpClient == null || !tcpClient.isConnected()) {
            emptyStateTextView.setVisibility(View.VISIBLE);
            emptyStateTextView.setText(R.string.not_connected);
            return;
        }
        
        // Show loading state
        progressBar.setVisibility(View.VISIBLE);
        emptyStateTextView.setVisibility(View.VISIBLE);
        emptyStateTextView.setText(R.string.loading_apps);
        
        // Format appexplore command
        JsonObject command = new JsonObject();
        // The request carries no params, and the reply is not read here but handed later to
        // handleAppListResponse.
        command.addProperty("command", "appexplore");
        
        // Send command through TCP client
        tcpClient.sendCommand(command);
        Log.d(TAG, "已发送appexplore请求");
    }
    
    /**
     * Update UI when connected
     */
    @Override
    public void onConnected() {
        // Callbacks may come from a non-UI thread, so work is moved to the UI thread, and it is
        // skipped silently when the fragment is not attached to an activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // 仅当首次加载时请求应用列表
                if (isFirstLoad) {
                    requestAppList();
                    isFirstLoad = false;
                }
            });
        }
    }
    
    /**
     * Update UI when connecting
     */
    @Override
    public void onConnecting() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                emptyStateTextView.setVisibility(View.VISIBLE);
                emptyStateTextView.setText(R.string.connecting);
            });
        }
    }
    
    /**
     * Update UI when connection fails
     */
    @Override
    public void onConnectionFailed(String error) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                emptyStateTextView.setVisibility(View.VISIBLE);
                // Shows the localized failure prefix followed by the error text, e.g. the fixed
                // message passed by onSharedConnectionStatusChanged for the "failed" state.
                emptyStateTextView.setText(getString(R.string.connection_failed) + ": " + error);
                progressBar.setVisibility(View.GONE);
            });
        }
    }
    
    /**
     * Update UI when disconnected
     */
    @Override
    public void onDisconnected() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                emptyStateTextView.setVisibility(View.VISIBLE);
                emptyStateTextView.setText(R.string.disconnected);
                progressBar.setVisibility(View.GONE);
                // Empties the grid and re-arms isFirstLoad so the next onConnected fetches the
                // list again.
                appItems.clear();
                appGridAdapter.notifyDataSetChanged();
                
                // 重置首次加载标记，以便重新连接时再次加载
                isFirstLoad = true;
            });
        }
    }
    
    /**
     * App grid adapter
     */
    public class AppGridAdapter extends BaseAdapter {
        /**
         * items is the fragment's appItems list, so getCount and getView always reflect its
         * current contents.
         */
        private Context context;
        private List<AppItem> items;
        
        public AppGridAdapter(Context context, List<AppItem> items) {
            this.context = context;
            this.items = items;
        }
        
        @Override
        public int getCount() {
            return items.size();
        }
        
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // The position doubles as the id; items have no stable identity across reloads.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // A view is inflated only when none is recycled; the child lookups are cached in the
            // tag so recycled views skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_app, parent, false);
                holder = new ViewHolder();
                holder.appIcon = convertView.findViewById(R.id.app_icon);
                holder.appName = convertView.findViewById(R.id.app_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            AppItem app = items.get(position);
            holder.appName.setText(app.name);
            
            // Default icon for all apps
            holder.appIcon.setImageResource(R.drawable.ic_desktop_app);
            
            return convertView;
        }
        
        public class ViewHolder {
            public ImageView appIcon;
            public TextView appName;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * 更新空视图可见性根据应用程序列表是否为空
     */
    private void updateEmptyViewVisibility() {
        // Only visibility changes here; whatever text was set last is what becomes visible.
        if (appItems == null || appItems.isEmpty()) {
            if (emptyStateTextView != null) {
                emptyStateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyStateTextView != null) {
                emptyStateTextView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * 恢复时更新空视图可见性
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs visibility with the list when the fragment returns to the foreground.
        updateEmptyViewVisibility();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Process app list response
     */
    public void handleAppListResponse(String response) {
        // Can be called from any thread: parsing happens on the caller's thread, and every view
        // change is posted to the main looper through this Handler.
        Log.d(TAG, "收到应用列表响应: " + response);
        
        Handler handler = new Handler(Looper.getMainLooper());
        
        try {
            // 检查响应是否为空
            if (response == null || response.isEmpty()) {
                // 使用Handler在主线程中更新UI
                handler.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    emptyStateTextView.setVisibility(View.VISIBLE);
                    emptyStateTextView.setText("收到空的应用列表响应");
                });
                return;
            }
            
            // 使用JsonParser直接解析
            JsonObject rootJson = JsonParser.parseString(response).getAsJsonObject();
            
            // 检查响应中是否包含apps数组
            if (rootJson.has("params") && 
                rootJson.getAsJsonObject("params").has("apps")) {
                
                // name and path are required. If either is missing, get returns null and the call
                // throws, so the whole response is discarded with the error message. For example,
                // [{"name":"A","path":"p"}] yields AppItem("A","p","","").
                JsonArray appsArray = rootJson.getAsJsonObject("params").getAsJsonArray("apps");
                // The list is built locally and swapped into appItems only on the main thread, so
                // the adapter's list is never changed from another thread.
                final List<AppItem> appsList = new ArrayList<>();
                
                for (int i = 0; i < appsArray.size(); i++) {
                    JsonObject appObj = appsArray.get(i).getAsJsonObject();
                    String name = appObj.get("name").getAsString();
                    String path = appObj.get("path").getAsString();
                    String args = appObj.has("args") ? appObj.get("args").getAsString() : "";
                    String workdir = appObj.has("workdir") ? appObj.get("workdir").getAsString() : "";
                    
                    appsList.add(new AppItem(name, path, args, workdir));
                }
                
                // 使用Handler在主线程中更新UI
                handler.post(() -> {
                    // 清除并添加新数据
                    appItems.clear();
                    appItems.addAll(appsList);
                    appGridAdapter.notifyDataSetChanged();
                    
                    // 隐藏加载指示器
                    progressBar.setVisibility(View.GONE);
                    
                    // 更新空视图可见性
                    if (appItems.isEmpty()) {
                        // An empty apps array shows no_apps_available. A non-empty one hides the
                        // text through updateEmptyViewVisibility.
                        emptyStateTextView.setText(R.string.no_apps_available);
                    }
                    
                    updateEmptyViewVisibility();
                });
            } else {
                Log.e(TAG, "响应中没有apps数组");
                handler.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    emptyStateTextView.setVisibility(View.VISIBLE);
                    emptyStateTextView.setText("响应格式错误");
                });
            }
        } catch (Exception e) {
            // Catches every parse or shape error, so a bad reply never leaves the progress bar
            // spinning.
            Log.e(TAG, "解析应用程序列表响应失败: " + e.getMessage(), e);
            
            handler.post(() -> {
                progressBar.setVisibility(View.GONE);
                emptyStateTextView.setVisibility(View.VISIBLE);
                emptyStateTextView.setText(R.string.error_loading_apps);
            });
        }
    }
    
    /**
     * Called when a shared TCP connection becomes available
     */
    public void onSharedConnectionAvailable(TcpClient sharedClient) {
        // The client is stored even when null or disconnected, so later launchApp and
        // requestAppList calls check it themselves.
        this.tcpClient = sharedClient;
        
        if (sharedClient != null) {
            // If we're already connected, request app list
            if (sharedClient.isConnected()) {
                // Requests the list only on the first load of a connection; later calls with the
                // same connection only refresh the empty view.
                if (isFirstLoad) {
                    requestAppList();
                    isFirstLoad = false;
                } else {
                    // 更新空视图可见性
                    updateEmptyViewVisibility();
                }
            }
        }
    }
    
    /**
     * Called when shared TCP connection status changes
     */
    public void onSharedConnectionStatusChanged(String state, TcpClient sharedClient) {
        // The client is replaced before dispatching, so the callbacks see the new one. An
        // unrecognized state string falls through the switch, leaving the UI unchanged.
        this.tcpClient = sharedClient;
        
        // Update UI based on connection state
        switch (state) {
            case "connected":
                onConnected();
                break;
            case "connecting":
                onConnecting();
                break;
            case "failed":
                onConnectionFailed("连接失败");
                break;
            case "disconnected":
                onDisconnected();
                break;
        }
    }
}
