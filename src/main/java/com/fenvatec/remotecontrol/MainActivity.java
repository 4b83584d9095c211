/*
 * Hosts three control tabs in a pager driven by a bottom navigation bar, and owns the one TCP
 * client that all tabs share. attemptAutoConnect reads the saved server settings and schedules a
 * delayed connect plus one retry. connectToServer builds the client, registers this activity for
 * its status and response callbacks, and saves the settings with auto-connect turned on. Status
 * callbacks are fanned out to every tab, the visible one first, and clear the client on disconnect
 * or failure so a later connect can build a new one. Incoming JSON replies are routed to the media
 * or app tab by their "command" field, and reconnects are tried on page switches, navigation taps
 * and returns from the background.
 */
package com.fenvatec.remotecontrol;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements three listener interfaces, so navigation taps, connection status changes and server
 * replies from the shared client all arrive here and are passed on to the tabs.
 */
public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, 
        TcpClient.OnConnectionStatusListener, TcpClient.OnResponseListener {

    // 默认值常量
    public static final int DEFAULT_VALUE = 0;

    private static final String TAG = "MainActivity";
    /**
     * The same preferences file is read by attemptAutoConnect and written by saveServerConfig; the
     * port is stored as a string and parsed on each read.
     */
    private static final String PREFS_NAME = "RemoteControlPrefs";
    private static final String KEY_SERVER_IP = "server_ip";
    private static final String KEY_SERVER_PORT = "server_port";
    private static final String KEY_AUTO_CONNECT = "auto_connect";

    private NonSwipeableViewPager viewPager;
    private BottomNavigationView bottomNavigation;
    private RemoteControlFragment remoteControlFragment;
    private MediaControlFragment mediaControlFragment;
    private AppControlFragment appControlFragment;

    /**
     * Null means there is no client. connectToServer refuses to build a new one while this is
     * non-null, so every path that drops a client sets it back to null.
     */
    private TcpClient sharedTcpClient; // 共享的TCP客户端
    /**
     * Set to the touchpad tab at start and updated in onPageSelected; only the list_media reply
     * uses it for routing.
     */
    private Fragment currentFragment; // 当前显示的Fragment
    /**
     * Set by every onPause and cleared by the next onResume, which then runs the connection check;
     * a first launch leaves it false, so no check happens.
     */
    private boolean wasInBackground = false; // 应用后台标记

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // 设置导航栏颜色
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));
        
        setContentView(R.layout.activity_main);

        // initViews must run first because the next two calls use the views it looks up.
        // attemptAutoConnect comes after setupViewPager because its no-config branch reads
        // viewPager and remoteControlFragment.
        initViews();
        setupViewPager();
        setupNavigation();

        // 尝试自动连接并保持连接状态
        attemptAutoConnect();

        // 确保主Activity在整个生命周期中监听TcpClient响应
        if (sharedTcpClient != null) {
            sharedTcpClient.setResponseListener(this);
        }
    }

    private void initViews() {
        viewPager = findViewById(R.id.view_pager);
        bottomNavigation = findViewById(R.id.bottom_navigation);

        // 设置页面切换效果
        viewPager.setPageTransformer(false, (page, position) -> {
        });
    }

    private void setupViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        remoteControlFragment = new RemoteControlFragment();
        mediaControlFragment = new MediaControlFragment();
        appControlFragment = new AppControlFragment();
        // After a rotation or a restore the fragment manager brings back the tabs it held and the
        // pager shows those, so the fields must point at them, not at the new ones above.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof RemoteControlFragment) {
                remoteControlFragment = (RemoteControlFragment) restored;
            } else if (restored instanceof MediaControlFragment) {
                mediaControlFragment = (MediaControlFragment) restored;
            } else if (restored instanceof AppControlFragment) {
                appControlFragment = (AppControlFragment) restored;
            }
        }

        // The order of these calls fixes positions 0, 1 and 2. onPageSelected,
        // onNavigationItemSelected, notifyFragmentAfterPageSwitch and the status notifiers all
        // hard-code those positions, so reordering the tabs means updating every one of them.
        adapter.addFragment(remoteControlFragment, getString(R.string.tab_touchpad));
        adapter.addFragment(mediaControlFragment, getString(R.string.tab_media));
        adapter.addFragment(appControlFragment, getString(R.string.tab_apps));

        viewPager.setAdapter(adapter);

        // 设置初始Fragment
        currentFragment = remoteControlFragment;

        // 添加页面切换监听器
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // 更新底部导航
                MenuItem menuItem = bottomNavigation.getMenu().getItem(position);
                menuItem.setChecked(true);

                // 更新当前Fragment
                switch(position) {
                    case 0:
                        currentFragment = remoteControlFragment;
                        break;
                    case 1:
                        currentFragment = mediaControlFragment;
                        break;
                    case 2:
                        currentFragment = appControlFragment;
                        break;
                }

                // 检查连接是否有效
                boolean needsReconnect = sharedTcpClient == null || !sharedTcpClient.isConnected();
                if (needsReconnect) {
                    Log.d(TAG, "页面切换检测到连接已断开，尝试重新连接");
                    attemptAutoConnect();

                    // 延迟通知页面切换
                    final int finalPosition = position;
                    // The tab is told only if the client is connected when this delayed call runs.
                    // Otherwise notifyFragmentAfterPageSwitch just logs, and the later "connected"
                    // status reaches the tab through notifyAllFragmentsConnectionStatus.
                    new Handler(Looper.getMainLooper()).postDelayed(
                        () -> notifyFragmentAfterPageSwitch(finalPosition),
                        500
                    );
                } else {
                    // 连接正常，立即通知当前页面切换完成
                    notifyFragmentAfterPageSwitch(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupNavigation() {
        bottomNavigation.setOnNavigationItemSelectedListener(this);
    }

    // 尝试自动连接到上次的服务器
    private void attemptAutoConnect() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String ip = prefs.getString(KEY_SERVER_IP, "");
        String portStr = prefs.getString(KEY_SERVER_PORT, "");
        boolean autoConnect = prefs.getBoolean(KEY_AUTO_CONNECT, false);

        // All three settings are required. Empty strings are the defaults, meaning nothing was
        // ever saved, so for example an empty IP goes straight to the else branch.
        if (!ip.isEmpty() && !portStr.isEmpty() && autoConnect) {
            try {
                // The port is parsed before anything is torn down. A stored port such as "abc"
                // throws NumberFormatException, which is logged, and the current client is left as
                // it was.
                int port = Integer.parseInt(portStr);
                Log.d(TAG, "正在尝试自动连接到 " + ip + ":" + port);

                // 确保先断开现有连接
                if (sharedTcpClient != null) {
                    // connectToServer returns early while the field is non-null, so the old client
                    // has to be dropped before the delayed connect can build a new one.
                    sharedTcpClient.disconnect();
                    sharedTcpClient = null;
                }

                // 延迟首次连接尝试
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // 如果已有有效连接则不重复连接
                    if (sharedTcpClient == null || !sharedTcpClient.isConnected()) {
                        // Several calls to attemptAutoConnect, for example from a page switch and
                        // a navigation tap, each queue their own connect. The first to run creates
                        // the client, and the later ones return early in connectToServer.
                        connectToServer(ip, port);

                        // 首次连接失败后，3秒后重试一次
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (sharedTcpClient == null || !sharedTcpClient.isConnected()) {
                                Log.d(TAG, "首次连接尝试失败，正在进行第二次尝试...");
                                connectToServer(ip, port);
                            }
                        }, 3000);
                    }
                }, 1000); // 延迟1秒开始首次连接

            } catch (NumberFormatException e) {
                Log.e(TAG, "无效的端口号: " + portStr);
            }
        } else {
            Log.d(TAG, "没有找到有效的连接配置或未启用自动连接");

            // 如果没有自动连接，在首页显示提示
            if (viewPager.getCurrentItem() == 0) {
                if (remoteControlFragment != null) {
                    remoteControlFragment.showServerSettings();
                }
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // -1 marks an item id not mapped to a page. Returning false for it tells
        // BottomNavigationView not to show that item as selected.
        int position = -1;
        int itemId = item.getItemId();

        if (itemId == R.id.navigation_touchpad) {
            position = 0;
        } else if (itemId == R.id.navigation_media) {
            position = 1;
        } else if (itemId == R.id.navigation_apps) {
            position = 2;
        }

        if (position != -1) {
            Log.d(TAG, "导航切换到位置: " + position + ", 当前连接状态: " +
                    ((sharedTcpClient != null && sharedTcpClient.isConnected()) ? "已连接" : "未连接"));

            // 切换视图
            viewPager.setCurrentItem(position);

            // 检查连接状态
            if (sharedTcpClient == null || !sharedTcpClient.isConnected()) {
                Log.d(TAG, "导航切换检测到连接已断开，尝试重新连接");
                attemptAutoConnect();

                // 短暂延迟后通知页面切换
                final int finalPosition = position;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    notifyFragmentAfterPageSwitch(finalPosition);
                }, 800);
            }

            return true;
        }

        return false;
    }

    // 在页面切换后通知当前Fragment连接可用
    public final void notifyFragmentAfterPageSwitch(int position) {
        if (sharedTcpClient != null && sharedTcpClient.isConnected()) {
            Log.d(TAG, "通知Fragment页面" + position + "连接可用");

            switch(position) {
                case 0:
                    if (remoteControlFragment != null) {
                        remoteControlFragment.onSharedConnectionAvailable(sharedTcpClient);
                    }
                    break;
                case 1:
                    if (mediaControlFragment != null) {
                        mediaControlFragment.onSharedConnectionAvailable(sharedTcpClient);
                    }
                    break;
                case 2:
                    if (appControlFragment != null) {
                        appControlFragment.onSharedConnectionAvailable(sharedTcpClient);
                    }
                    break;
            }
        } else {
            Log.d(TAG, "页面切换后连接仍不可用");
        }
    }

    // 连接服务器方法
    public void connectToServer(String ip, int port) {
        // 如果已有连接对象，先返回避免重复连接
        if (sharedTcpClient != null || isDestroyed()) {
            // Any existing client, connected or not, blocks a new one. Callers must disconnect and
            // null it first, as attemptAutoConnect does. onDisconnected and onConnectionFailed
            // clear the field so a retry can build a fresh client. A connect delayed past
            // onDestroy is dropped, since nothing would disconnect its client.
            return;
        }

        // 创建新的客户端实例
        sharedTcpClient = new TcpClient(ip, port);

        // 由MainActivity设置监听器
        sharedTcpClient.setConnectionStatusListener(this);
        // Both listeners are attached before connect(), so callbacks raised while connecting reach
        // this activity.
        sharedTcpClient.setResponseListener(this);
        // A failed client is let go in onConnectionFailed and retried here with a new one, so it
        // must not retry on its own and report into the client that replaced it.
        sharedTcpClient.setAutoReconnect(false);

        // 连接到服务器
        sharedTcpClient.connect();

        // 保存连接信息，用于自动重连
        saveServerConfig(ip, String.valueOf(port));
    }

    // 保存服务器配置
    private void saveServerConfig(String ip, String port) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SERVER_IP, ip);
        editor.putString(KEY_SERVER_PORT, port);
        editor.putBoolean(KEY_AUTO_CONNECT, true);
        // apply() writes in the background and does not report errors, unlike commit().
        editor.apply();
    }

    // 全局断开连接方法
    public void disconnectFromServer() {
        // The field is nulled after disconnecting so that connectToServer will accept a new
        // connection afterwards.
        if (sharedTcpClient != null) {
            sharedTcpClient.disconnect();
            sharedTcpClient = null;
        }
    }

    // 获取共享的TcpClient
    public TcpClient getSharedTcpClient() {
        // May return null, or a client that is still connecting; callers check isConnected
        // themselves.
        return sharedTcpClient;
    }

    // 连接状态监听器实现
    @Override
    public void onConnecting() {
        Log.d(TAG, "连接中...");
        // The tabs receive one of four status strings: "connecting", "connected", "disconnected"
        // and "failed".
        notifyAllFragmentsConnectionStatus("connecting");
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "已连接到服务器");
        notifyAllFragmentsConnectionStatus("connected");
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "已与服务器断开连接");
        // Tabs are told before the field is cleared, so they receive the client that just ended
        // rather than null.
        notifyAllFragmentsConnectionStatus("disconnected");
        sharedTcpClient = null;
    }

    @Override
    public void onConnectionFailed(String errorMessage) {
        Log.d(TAG, "连接失败: " + errorMessage);
        // Same order as onDisconnected: notify first, then clear, so the retry in
        // attemptAutoConnect can build a fresh client.
        notifyAllFragmentsConnectionStatus("failed");
        sharedTcpClient = null;
    }

    // TCP响应处理
    @Override
    public void onResponse(String response) {
        handleTcpResponse(response);
    }

    // 通知所有Fragment连接状态变化
    private void notifyAllFragmentsConnectionStatus(String status) {
        // 先通知当前Fragment
        notifyCurrentFragmentConnectionStatus(status);

        // 再通知其他Fragment
        if (remoteControlFragment != null && viewPager.getCurrentItem() != 0) {
            remoteControlFragment.onSharedConnectionStatusChanged(status, sharedTcpClient);
        }
        if (mediaControlFragment != null && viewPager.getCurrentItem() != 1) {
            mediaControlFragment.onSharedConnectionStatusChanged(status, sharedTcpClient);
        }
        if (appControlFragment != null && viewPager.getCurrentItem() != 2) {
            appControlFragment.onSharedConnectionStatusChanged(status, sharedTcpClient);
        }
    }

    // 只通知当前显示的Fragment
    private void notifyCurrentFragmentConnectionStatus(String status) {
        // Each status reaches only the tab whose position matches the pager's current item; any
        // other position notifies nobody.
        int currentPosition = viewPager.getCurrentItem();

        switch(currentPosition) {
            case 0:
                if (remoteControlFragment != null) {
                    remoteControlFragment.onSharedConnectionStatusChanged(status, sharedTcpClient);
                }
                break;
            case 1:
                if (mediaControlFragment != null) {
                    mediaControlFragment.onSharedConnectionStatusChanged(status, sharedTcpClient);
                }
                break;
            case 2:
                if (appControlFragment != null) {
                    appControlFragment.onSharedConnectionStatusChanged(status, sharedTcpClient);
                }
                break;
        }
    }

    // 处理TCP响应
    private void handleTcpResponse(String responseStr) {
        // Any failure is caught and logged, such as text that is not a JSON object, a missing
        // "command" field (get returns null and getAsString throws) or an error inside a tab's
        // handler. One bad message therefore never escapes into the client's onResponse call.
        try {
            // 解析基本响应字段
            com.google.gson.JsonObject jsonResponse = com.google.gson.JsonParser.parseString(responseStr)
                    .getAsJsonObject();
            String command = jsonResponse.get("command").getAsString();

            // 根据命令分类处理
            switch (command) {
                case "pong":
                    // 服务器心跳响应
                    break;

                case "mediacontrol":
                    // 媒体控制响应（目前为空实现）
                    break;

                case "list_media":
                    Log.d(TAG, "收到list_media响应，当前Fragment是: " +
                            (currentFragment instanceof MediaControlFragment ? "MediaControlFragment" : "其他Fragment"));
                    // 媒体列表响应，转发给MediaControlFragment
                    if (currentFragment instanceof MediaControlFragment) {
                        ((MediaControlFragment) currentFragment).handleMediaListResponse(responseStr);
                    }
                    break;

                case "mediaexplore":
                    Log.d(TAG, "收到mediaexplore响应，当前Fragment是: " +
                            (currentFragment instanceof MediaControlFragment ? "MediaControlFragment" : "其他Fragment"));
                    // 媒体文件浏览响应，始终转发给MediaControlFragment，即使它不是当前显示的Fragment
                    if (mediaControlFragment != null) {
                        mediaControlFragment.handleMediaExploreResponse(responseStr);
                        Log.d(TAG, "已将mediaexplore响应转发给MediaControlFragment处理");
                    } else if (currentFragment instanceof MediaControlFragment) {
                        // 如果mediaControlFragment为空但currentFragment是媒体控制片段，直接使用currentFragment
                        ((MediaControlFragment) currentFragment).handleMediaExploreResponse(responseStr);
                    } else {
                        Log.e(TAG, "收到mediaexplore响应，但MediaControlFragment不可用");
                    }
                    break;

                case "media_status":
                    // 媒体状态响应，更新媒体播放信息
                    if (jsonResponse.has("media_info")) {
                        String mediaInfo = jsonResponse.get("media_info").getAsString();

                        // 转发给MediaControlFragment显示当前播放媒体
                        if (mediaControlFragment != null) {
                            mediaControlFragment.updateCurrentMediaInfo(mediaInfo);
                        }
                    }
                    break;

                case "appexplore":
                    Log.d(TAG, "收到appexplore响应，当前Fragment是: " +
                            (currentFragment instanceof AppControlFragment ? "AppControlFragment" : "其他Fragment"));
                    // 应用列表响应，始终转发给AppControlFragment
                    if (appControlFragment != null) {
                        appControlFragment.handleAppListResponse(responseStr);
                        Log.d(TAG, "已将appexplore响应转发给AppControlFragment处理");
                    } else if (currentFragment instanceof AppControlFragment) {
                        // 如果appControlFragment为空但currentFragment是应用控制片段，直接使用currentFragment
                        ((AppControlFragment) currentFragment).handleAppListResponse(responseStr);
                    } else {
                        Log.e(TAG, "收到appexplore响应，但AppControlFragment不可用");
                    }
                    break;

                default:
                    // 其他未处理的命令
                    Log.d(TAG, "收到未处理的命令类型: " + command);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "处理TCP响应错误: " + e.getMessage(), e);
        }
    }

    // ViewPager适配器
    public static class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds the tabs and titles as parallel lists, so index i of each belongs to the same
         * page.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> fragmentTitles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            // With this behaviour only the visible tab is moved to the resumed state; the others
            // stop at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            fragmentTitles.add(title);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitles.get(position);
        }
    }

    // 应用退出时断开并清理连接
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Delayed connects queued before this point are dropped by the isDestroyed check in
        // connectToServer.
        if (sharedTcpClient != null) {
            // 断开连接并清理资源
            sharedTcpClient.disconnect();
            // 将sharedTcpClient设置为null，保证不会使用已断开的连接
            sharedTcpClient = null;
        }
    }

    // 当应用回到前台时检测连接状态
    @Override
    public void onResume() {
        super.onResume();
        // Runs after any onPause, not only a real trip to the background, so partial covers of the
        // window also trigger the check.
        if (wasInBackground) {
            Log.d(TAG, "应用从后台切回前台，检查连接状态");
            wasInBackground = false;

            // 检查连接有效性，如果无效或断开则重新连接
            checkConnectionAndReconnect();
        }
    }

    // 应用进入后台时标记
    @Override
    public void onPause() {
        super.onPause();
        wasInBackground = true;
        Log.d(TAG, "应用进入后台");
    }

    // 检查连接并在需要时重新连接
    private void checkConnectionAndReconnect() {
        // 如果sharedTcpClient为null，需要重新创建连接
        if (sharedTcpClient == null) {
            Log.d(TAG, "无现有连接，尝试建立新连接");
            attemptAutoConnect();
            return;
        }

        // 检查连接是否仍然有效
        if (!sharedTcpClient.isConnected()) {
            Log.d(TAG, "连接已断开，尝试重新连接");

            // 断开现有连接
            sharedTcpClient.disconnect();
            sharedTcpClient = null;

            // 重新连接
            attemptAutoConnect();

            // 检查连接是否成功建立
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Checked 1.5 s later, after the connect queued for 1 s has started. If it is
                // still not connected, attemptAutoConnect runs again, which disconnects and
                // discards that client before scheduling its own.
                if (sharedTcpClient == null || !sharedTcpClient.isConnected()) {
                    Log.d(TAG, "连接恢复失败，再次尝试");
                    attemptAutoConnect();
                } else {
                    Log.d(TAG, "连接已成功恢复");
                    notifyFragmentAfterPageSwitch(viewPager.getCurrentItem());
                }
            }, 1500);
        } else {
            // 连接存在，但验证有效性
            Log.d(TAG, "连接状态检查: 正在验证连接有效性");

            // Kept in a local so the probe tests the client that existed when it started, even if
            // the field is replaced while the thread sleeps.
            final TcpClient client = sharedTcpClient;
            // The send and the 500 ms wait run on a worker thread to keep the main thread free.
            // The verdict is then posted back with runOnUiThread, because the field and the tabs
            // are used from the UI thread.
            new Thread(() -> {
                boolean connectionValid = false;
                try {
                    // 发送心跳包验证连接
                    com.google.gson.JsonObject jsonCommand = new com.google.gson.JsonObject();
                    jsonCommand.addProperty("command", "heartbeat");
                    jsonCommand.addProperty("timestamp", System.currentTimeMillis());
                    client.sendCommand(jsonCommand);

                    // 短暂等待，检查连接状态
                    Thread.sleep(500);

                    // 再次检查连接状态
                    connectionValid = client.isConnected();
                } catch (Exception e) {
                    Log.e(TAG, "心跳检查异常: " + e.getMessage());
                }

                final boolean isValid = connectionValid;
                runOnUiThread(() -> {
                    if (isValid) {
                        Log.d(TAG, "心跳检查通过，连接有效");
                        // 正常通知当前Fragment连接状态
                        notifyFragmentAfterPageSwitch(viewPager.getCurrentItem());
                    } else {
                        Log.d(TAG, "心跳检查失败，尝试重新连接");
                        // 重置连接并重新尝试
                        if (sharedTcpClient == client) {
                            sharedTcpClient.disconnect();
                            sharedTcpClient = null;
                        }
                        attemptAutoConnect();
                    }
                });
            }).start();
        }
    }
}
