/*
 * Runs a phone-side remote control screen that turns touchpad, scroll wheel, button and text input
 * into mouse and key commands sent through a TcpClient. onCreateView binds the views, wires the
 * listeners, restores the saved server address and mouse speed from SharedPreferences, and may
 * schedule an automatic connect. A scanned QR code holding JSON can also fill in, save and connect
 * to a server address. The tcpClient field is the shared state: this fragment creates it itself
 * only when not hosted by MainActivity, otherwise it is set through the two onShared methods, and
 * every input handler sends only after checking that it is connected. Connection callbacks update
 * the status text and connect button, save the address on success, and drop the client on
 * disconnect, while onResume retries the saved address on every resume after the first.
 */
package com.fenvatec.remotecontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Arrays;

public class RemoteControlFragment extends Fragment implements TouchpadView.TouchpadListener,
        ScrollWheelView.ScrollWheelListener,
        TcpClient.OnConnectionStatusListener {

    private static final String TAG = "RemoteControlFragment";
    /**
     * One preferences file holds the server address, the auto-connect flag and the mouse speed;
     * loadServerConfig, saveServerConfig, toggleServer and reconnectToServer all read or write it
     * through these keys.
     */
    private static final String PREFS_NAME = "RemoteControlPrefs";
    private static final String KEY_SERVER_IP = "server_ip";
    /**
     * The port is stored as a string and only parsed to an int in connectToServer, so a saved
     * value that is not a number fails there rather than here.
     */
    private static final String KEY_SERVER_PORT = "server_port";
    private static final String KEY_AUTO_CONNECT = "auto_connect";
    private static final String KEY_MOUSE_SPEED = "mouse_speed";
    private static final int VK_BACK = 0x08;

    /**
     * Lets onResume skip its reconnect on the first resume, because loadServerConfig in
     * onCreateView has already scheduled any automatic connect for that start.
     */
    private boolean isFirstLoad = true;

    private CardView keyboardCard;
    private CardView serverCard;
    private Button keyboardToggleButton;
    private Button serverToggleButton;
    private Button closeWindowButton;
    private Button sendBackspaceButton;
    /**
     * These two flags mirror the visibility of the keyboard and server cards; any code that shows
     * or hides a card must update its flag too, or the next toggle inverts the wrong way.
     */
    private boolean isKeyboardVisible = false;
    private boolean isServerVisible = false;
    private ImageButton scanQrButton; // 扫码按钮
    private SeekBar mouseSpeedSeekBar;
    private TextView mouseSpeedValueText;
    /**
     * This default is replaced in loadServerConfig by the stored value, or by 1.5 when nothing is
     * stored, before any touchpad movement is scaled.
     */
    private float mouseSpeedFactor = 1.0f; // 默认1.0倍速

    // 虚拟键码
    private static final int VK_CONTROL = 0x11;
    /**
     * The key constants are sent unchanged, in the order given, through sendKeyCombination; each
     * two-key combination lists the modifier first.
     */
    private static final int VK_C = 0x43;
    private static final int VK_V = 0x56;
    private static final int VK_ESCAPE = 0x1B;
    private static final int VK_RETURN = 0x0D;
    private static final int VK_UP = 0x26;
    private static final int VK_DOWN = 0x28;
    private static final int VK_LEFT = 0x25;
    private static final int VK_RIGHT = 0x27;
    private static final int VK_MENU = 0x12; // Alt键
    private static final int VK_F4 = 0x73; // F4键

    private EditText serverIpEdit;
    private EditText serverPortEdit;
    private Button connectButton;
    private TextView connectionStatusText;
    private TouchpadView touchpadView;
    private ScrollWheelView scrollWheelView;
    private Button leftClickButton;
    private Button middleClickButton;
    private Button rightClickButton;

    // Keyboard related views
    private EditText keyboardInputEdit;
    private Button sendTextButton;
    private Button sendCtrlCButton;
    private Button sendCtrlVButton;
    private Button sendEscButton;
    private Button sendEnterButton;
    private Button sendUpButton;
    private Button sendDownButton;
    private Button sendLeftButton;
    private Button sendRightButton;

    private TcpClient tcpClient;

    // 扫码结果启动器
    private final ActivityResultLauncher<ScanOptions> scanContract =
            registerForActivityResult(new ScanContract(), this::onScanResult);

    // 启动扫码
    private void startQrCodeScan() {
        // On Android versions below M no runtime check is made and the scan starts at once;
        // otherwise a missing camera permission triggers a request and the scan restarts from
        // onRequestPermissionsResult.
        if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查相机权限
            if (getActivity().checkSelfPermission(android.Manifest.permission.CAMERA) !=
                    android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Request code 100 must match the value checked in onRequestPermissionsResult, or
                // a granted permission will not restart the scan.
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 100);
                return;
            }
        }

        ScanOptions options = new ScanOptions();
        // Restricts decoding to QR codes, so other barcode types in view are not returned as
        // results.
        options.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
        options.addExtra("PROMPT_MESSAGE", "扫描服务器连接二维码");  // 设置一个提示信息
        options.addExtra("SCAN_CAMERA_ID", 0);  // 使用默认摄像头
        options.addExtra("BEEP_ENABLED", true);  // 启用扫描成功时的蜂鸣音
        options.addExtra("BARCODE_IMAGE_ENABLED", true);  // 保存条码图像
        options.addExtra("SCAN_ORIENTATION_LOCKED", false);  // 允许方向变化

        // 使用自定义的扫描Activity
        options.setCaptureActivity(CustomScanActivity.class);

        scanContract.launch(options);
    }

    // 处理扫码结果的回调
    public void onScanResult(ScanIntentResult result) {
        String contents = result.getContents();
        // Null contents, as on a cancelled scan, are ignored without any message.
        if (contents != null) {
            handleScanResult(contents);
        }
    }

    /**
     * Hides the soft keyboard when a touch begins on the root view; returning false leaves the
     * event unconsumed so normal touch handling still goes on.
     */
    public boolean onRootTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return false; // 返回false让事件继续传递
    }

    /**
     * A long press on the left button sends a left click with the double-click flag set; returning
     * true reports the long press as handled.
     */
    public boolean onLeftClickLongPress(View v) {
        if (tcpClient != null && tcpClient.isConnected()) {
            tcpClient.sendMouseClick("left", true); // 双击
        } else {
            checkAndUpdateConnectionStatus();
        }
        return true;
    }

    public boolean onButtonTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return false; // 返回false让事件继续传递
    }

    /**
     * Acts only when a client exists but reports it is not connected; onDisconnected then nulls
     * tcpClient, so repeated calls after that do nothing.
     */
    private void checkAndUpdateConnectionStatus() {
        if (tcpClient != null && !tcpClient.isConnected()) {
            Log.d(TAG, "检测到连接已断开，正在更新UI状态");
            onDisconnected();
        }
    }

    /**
     * Reads the address from the two edit fields, so callers that want a particular server must
     * fill those fields first, as handleScanResult and reconnectToServer do.
     */
    private void connectToServer() {
        if (getActivity() == null) return;

        String ip = serverIpEdit.getText().toString().trim();
        String portStr = serverPortEdit.getText().toString().trim();

        // An empty IP or port returns silently, without changing the status text or the button.
        if (ip.isEmpty() || portStr.isEmpty()) {
            return;
        }

        try {
            // A non-numeric port ends in the catch below, which shows the failure with no connect
            // attempt.
            int port = Integer.parseInt(portStr);

            // Inside MainActivity the connection is handed to the activity and tcpClient is not
            // set here; only outside it does this fragment build and own its own client,
            // registering itself for status callbacks before connecting.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).connectToServer(ip, port);
            } else {
                tcpClient = new TcpClient(ip, port);
                tcpClient.setConnectionStatusListener(this);
                tcpClient.connect();
            }
            Log.d(TAG, "连接到服务器: " + ip + ":" + port);
        } catch (NumberFormatException e) {
            onConnectionFailed(e.getMessage());
        }
    }

    /**
     * Accepts only a JSON object with ip, port and a type equal to remote_control_server; anything
     * else shows the invalid-code toast. A payload that is not JSON, is not an object, or has a
     * port that cannot be read as an int throws and ends in the catch, which shows the
     * format-error toast instead.
     */
    private void handleScanResult(String jsonResult) {
        try {
            // 使用Gson解析JSON
            JsonObject jsonObject = new Gson().fromJson(jsonResult, JsonObject.class);

            // 验证必要字段
            if (jsonObject.has("ip") && jsonObject.has("port") && jsonObject.has("type") &&
                    "remote_control_server".equals(jsonObject.get("type").getAsString())) {

                String ip = jsonObject.get("ip").getAsString();
                int port = jsonObject.get("port").getAsInt();

                // 先断开现有连接（如果有）
                if (this.tcpClient != null && this.tcpClient.isConnected()) {
                    // Any open connection is closed before the new address is applied, so the
                    // later connect does not run alongside an old session.
                    this.tcpClient.disconnect();
                }

                // 自动填充服务器信息
                serverIpEdit.setText(ip);
                serverPortEdit.setText(String.valueOf(port));

                // 保存配置
                saveServerConfig();

                // 提示用户操作成功并连接到服务器
                Toast.makeText(getContext(), "扫描成功，正在连接到 " + ip + ":" + port,
                        Toast.LENGTH_SHORT).show();

                // 延迟连接
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // By the time this runs 500 ms later the fields already hold the scanned
                    // values; if the fragment has been detached by then, connectToServer returns
                    // at once.
                    connectToServer();
                }, 500);

            } else {
                Toast.makeText(getContext(), "无效的服务器连接二维码", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "解析扫描结果失败", e);
            Toast.makeText(getContext(), "扫描结果格式错误", Toast.LENGTH_SHORT).show();
        }
    }

    private void hideKeyboard() {
        if (getActivity() == null) return;

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        // Does nothing when no view in the activity has focus; otherwise it hides the soft
        // keyboard and clears focus, so the input field has to be tapped again to type.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * Must run before every other setup step, since those steps and all listeners use the view
     * fields assigned here.
     */
    private void initViews(View view) {
        serverIpEdit = view.findViewById(R.id.server_ip);
        serverPortEdit = view.findViewById(R.id.server_port);
        connectButton = view.findViewById(R.id.connect_button);
        connectionStatusText = view.findViewById(R.id.connection_status);
        touchpadView = view.findViewById(R.id.touchpad_view);
        scrollWheelView = view.findViewById(R.id.scrollwheel_view);
        leftClickButton = view.findViewById(R.id.left_click);
        middleClickButton = view.findViewById(R.id.middle_click);
        rightClickButton = view.findViewById(R.id.right_click);

        // Initialize keyboard related views
        keyboardInputEdit = view.findViewById(R.id.keyboard_input);
        sendTextButton = view.findViewById(R.id.send_text);
        sendCtrlCButton = view.findViewById(R.id.send_key_ctrl_c);
        sendCtrlVButton = view.findViewById(R.id.send_key_ctrl_v);
        sendEscButton = view.findViewById(R.id.send_key_esc);
        sendEnterButton = view.findViewById(R.id.send_key_enter);
        sendUpButton = view.findViewById(R.id.send_key_up);
        sendDownButton = view.findViewById(R.id.send_key_down);
        sendLeftButton = view.findViewById(R.id.send_key_left);
        sendRightButton = view.findViewById(R.id.send_key_right);
        closeWindowButton = view.findViewById(R.id.close_window);
        keyboardToggleButton = view.findViewById(R.id.keyboard_toggle);
        serverToggleButton = view.findViewById(R.id.server_toggle);

        // 初始化退格按钮
        sendBackspaceButton = view.findViewById(R.id.send_key_backspace);

        // 初始化卡片视图
        keyboardCard = view.findViewById(R.id.keyboard_card);
        serverCard = view.findViewById(R.id.connection_card);
        scanQrButton = view.findViewById(R.id.scan_qr_button);  // 初始化扫码按钮

        // 初始化鼠标速度控制
        mouseSpeedSeekBar = view.findViewById(R.id.mouse_speed_seekbar);
        mouseSpeedValueText = view.findViewById(R.id.mouse_speed_value);

        // Only reports a missing server card with a long toast; the calls below still use
        // serverCard.
        if (serverCard == null) {
            Toast.makeText(getContext(), "错误: 服务器设置面板未找到", Toast.LENGTH_LONG).show();
        }

        touchpadView.setTouchpadListener(this);
        scrollWheelView.setScrollWheelListener(this);

        // 初始时隐藏卡片
        keyboardCard.setVisibility(View.GONE);
        serverCard.setVisibility(View.GONE);
        isKeyboardVisible = false;
        isServerVisible = false;

        // 确保服务器卡片在最前面
        serverCard.bringToFront();

        // 设置键盘按钮宽度与右键单击按钮一致
        rightClickButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (rightClickButton.getWidth() > 0 && keyboardToggleButton != null) {
                            ViewGroup.LayoutParams params = keyboardToggleButton.getLayoutParams();
                            params.width = rightClickButton.getWidth();
                            keyboardToggleButton.setLayoutParams(params);
                            rightClickButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Runs after setupClickListeners, so the seek bar listener is already attached when its
     * progress is set below.
     */
    private void loadServerConfig() {
        if (getContext() == null) return;

        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedIp = prefs.getString(KEY_SERVER_IP, "");
        String savedPort = prefs.getString(KEY_SERVER_PORT, "");
        boolean autoConnect = prefs.getBoolean(KEY_AUTO_CONNECT, false);

        mouseSpeedFactor = prefs.getFloat(KEY_MOUSE_SPEED, 1.5f);
        // Inverts the slider mapping: the default 1.5 gives (1.3 / 2.8) * 100 = 46.4, rounded to
        // 46. If that changes the bar's progress, the listener recomputes the factor as 0.2 + 0.46
        // * 2.8 = 1.488 and saves that value.
        int progress = Math.round(((mouseSpeedFactor - 0.2f) / 2.8f) * 100);
        mouseSpeedSeekBar.setProgress(progress);
        mouseSpeedValueText.setText(String.format("%.1fx", mouseSpeedFactor));

        // Both the IP and the port must be saved for the address to be restored; if only one was
        // stored, the fields stay as the layout left them and the server card is shown.
        if (!savedIp.isEmpty() && !savedPort.isEmpty()) {
            serverIpEdit.setText(savedIp);
            serverPortEdit.setText(savedPort);

            // 隐藏连接卡片
            serverCard.setVisibility(View.GONE);
            isServerVisible = false;

            // 可选: 自动连接
            if (autoConnect) {
                // The handler is bound to the thread running onCreateView, and the connect runs
                // one second later using the values just written into the fields.
                new Handler().postDelayed(() -> connectToServer(), 1000);
            }
        } else {
            // 如果没有保存的配置，显示服务器卡片
            new Handler().post(() -> {
                serverCard.setVisibility(View.VISIBLE);
                isServerVisible = true;
            });
        }
    }

    /**
     * Called on every progress change, including changes made by code, so the stored speed always
     * follows the slider.
     */
    private void saveMouseSpeedSetting() {
        if (getContext() == null) return;

        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putFloat(KEY_MOUSE_SPEED, mouseSpeedFactor);
        editor.apply();
    }

    // 保存服务器配置
    private void saveServerConfig() {
        if (getContext() == null) return;

        String ip = serverIpEdit.getText().toString().trim();
        String port = serverPortEdit.getText().toString().trim();

        if (!ip.isEmpty() && !port.isEmpty()) {
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(KEY_SERVER_IP, ip);
            editor.putString(KEY_SERVER_PORT, port);
            editor.putBoolean(KEY_AUTO_CONNECT, true); // 标记为自动连接
            editor.apply();
        }
    }

    private void setupButtonTouchListener(Button button) {
        button.setOnTouchListener(new ButtonTouchListener(this));
    }

    private void setupClickListeners() {
        // The same button disconnects when a connected client exists and connects otherwise; its
        // label is switched by onConnected, onConnectionFailed and onDisconnected.
        connectButton.setOnClickListener(v -> {
            if (tcpClient != null && tcpClient.isConnected()) {
                tcpClient.disconnect();
            } else {
                connectToServer();
            }
        });

        keyboardToggleButton.setOnClickListener(v -> {
            toggleKeyboard();
        });

        serverToggleButton.setOnClickListener(v -> {
            toggleServer();
        });

        // 二维码扫描按钮点击事件
        scanQrButton.setOnClickListener(v -> startQrCodeScan());

        mouseSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 进度0-100映射为0.2x-3.0x
                mouseSpeedFactor = 0.2f + (progress / 100f) * 2.8f;

                mouseSpeedValueText.setText(String.format("%.1fx", mouseSpeedFactor));

                saveMouseSpeedSetting();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        leftClickButton.setOnClickListener(v -> {
            if (tcpClient != null && tcpClient.isConnected()) {
                tcpClient.sendMouseClick("left", false);
            } else {
                checkAndUpdateConnectionStatus();
            }
        });

        // 设置左键长按监听器
        leftClickButton.setOnLongClickListener(new LeftClickLongPressListener(this));

        middleClickButton.setOnClickListener(v -> {
            if (tcpClient != null && tcpClient.isConnected()) {
                tcpClient.sendMouseClick("middle", false);
            } else {
                checkAndUpdateConnectionStatus();
            }
        });

        rightClickButton.setOnClickListener(v -> {
            if (tcpClient != null && tcpClient.isConnected()) {
                tcpClient.sendMouseClick("right", false);
            } else {
                checkAndUpdateConnectionStatus();
            }
        });

        // Keyboard button click listeners
        sendTextButton.setOnClickListener(v -> {
            // Sends the whole field as one text input and clears it only after sending, so text
            // typed while disconnected is kept.
            if (tcpClient != null && tcpClient.isConnected()) {
                String text = keyboardInputEdit.getText().toString();
                if (!text.isEmpty()) {
                    tcpClient.sendKeyInput(text);
                    keyboardInputEdit.setText("");
                }
            } else {
                checkAndUpdateConnectionStatus();
            }
        });

        // Each call captures its own key array, which is sent in this order each time the button
        // is clicked.
        setupKeyCommandButton(sendCtrlCButton, new int[]{VK_CONTROL, VK_C});
        setupKeyCommandButton(sendCtrlVButton, new int[]{VK_CONTROL, VK_V});
        setupKeyCommandButton(sendEscButton, new int[]{VK_ESCAPE});
        setupKeyCommandButton(sendEnterButton, new int[]{VK_RETURN});
        setupKeyCommandButton(sendUpButton, new int[]{VK_UP});
        setupKeyCommandButton(sendDownButton, new int[]{VK_DOWN});
        setupKeyCommandButton(sendLeftButton, new int[]{VK_LEFT});
        setupKeyCommandButton(sendRightButton, new int[]{VK_RIGHT});
        setupKeyCommandButton(closeWindowButton, new int[]{VK_MENU, VK_F4}); // Alt+F4关闭窗口
        setupKeyCommandButton(sendBackspaceButton, new int[]{VK_BACK});

        // A view keeps only one click listener, so this replaces the combination listener set for
        // closeWindowButton above.
        closeWindowButton.setOnClickListener(v -> {
            // Copying the field to a local lets the background thread use the client that was
            // checked, even if onDisconnected nulls tcpClient before the thread runs.
            TcpClient client = tcpClient;
            if (client != null && client.isConnected()) {
                // 使用专用方法发送Alt+F4
                new Thread(() -> {
                    client.sendAltF4();
                }).start();
            } else {
                checkAndUpdateConnectionStatus();
            }
        });
    }

    private void setupKeyCommandButton(Button button, final int[] keyCodes) {
        button.setOnClickListener(v -> {
            if (tcpClient != null && tcpClient.isConnected()) {
                tcpClient.sendKeyCombination(keyCodes);
            } else {
                checkAndUpdateConnectionStatus();
            }
        });
    }

    /**
     * Must run after initViews, because it uses keyboardInputEdit and the button fields; it also
     * finds the touchpad card directly in the inflated layout.
     */
    private void setupTouchListener(View view) {
        CardView touchpadCard = view.findViewById(R.id.touchpad_card);

        // The root touch listener and the per-button touch listeners below hide the soft keyboard
        // when a touch begins; closeWindowButton, the connect button and the two toggles are not
        // given one.
        view.setOnTouchListener(new RootTouchListener(this));

        // 为可交互元素添加点击监听器
        touchpadCard.setOnClickListener(v -> {
            hideKeyboard();
        });

        keyboardInputEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideKeyboard();
            }
        });

        setupButtonTouchListener(leftClickButton);
        setupButtonTouchListener(middleClickButton);
        setupButtonTouchListener(rightClickButton);
        setupButtonTouchListener(sendTextButton);
        setupButtonTouchListener(sendCtrlCButton);
        setupButtonTouchListener(sendCtrlVButton);
        setupButtonTouchListener(sendEscButton);
        setupButtonTouchListener(sendEnterButton);
        setupButtonTouchListener(sendUpButton);
        setupButtonTouchListener(sendDownButton);
        setupButtonTouchListener(sendLeftButton);
        setupButtonTouchListener(sendRightButton);
        setupButtonTouchListener(sendBackspaceButton);
    }

    private void toggleKeyboard() {
        isKeyboardVisible = !isKeyboardVisible;
        keyboardCard.setVisibility(isKeyboardVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hiding the card with both fields filled turns auto-connect on but does not save the address
     * itself; only saveServerConfig stores the IP and the port.
     */
    private void toggleServer() {
        isServerVisible = !isServerVisible;
        serverCard.setVisibility(isServerVisible ? View.VISIBLE : View.GONE);

        if (isServerVisible) {
            serverCard.requestLayout();
        } else {
            serverCard.requestLayout();

            if (getContext() != null) {
                SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                String ip = serverIpEdit.getText().toString().trim();
                String port = serverPortEdit.getText().toString().trim();

                if (!ip.isEmpty() && !port.isEmpty()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(KEY_AUTO_CONNECT, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onConnected() {
        if (connectionStatusText != null) {
            connectionStatusText.setText(R.string.connected);
            connectionStatusText.setTextColor(0xFF00FF00);
        }
        if (connectButton != null) {
            connectButton.setText(R.string.disconnect);
            connectButton.setEnabled(true);
        }
        saveServerConfig();

        // The card is hidden only when the flag says it is visible, so the flag must track the
        // card's real visibility.
        if (isServerVisible) {
            serverCard.setVisibility(View.GONE);
            serverCard.requestLayout();
            isServerVisible = false;
        }
    }

    @Override
    public void onConnecting() {
        if (connectionStatusText != null) {
            connectionStatusText.setText(R.string.connecting);
            connectionStatusText.setTextColor(0xFFFFFFFF);
        }
        if (connectButton != null) {
            connectButton.setEnabled(false);
        }
    }

    @Override
    public void onConnectionFailed(String message) {
        if (connectionStatusText != null) {
            connectionStatusText.setText(R.string.connection_failed);
            connectionStatusText.setTextColor(0xFFFF0000);
        }
        if (connectButton != null) {
            connectButton.setText(R.string.connect);
            connectButton.setEnabled(true);
        }

    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, so the Fragment framework adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_remote_control, container, false);

        initViews(view);
        // Click listeners are attached before loadServerConfig so that setting the slider's
        // progress goes through the speed listener.
        setupClickListeners();
        loadServerConfig();
        setupTouchListener(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects whatever client the field holds, including one passed in through
        // onSharedConnectionAvailable.
        if (tcpClient != null) {
            tcpClient.disconnect();
        }
    }

    @Override
    public void onDisconnected() {
        if (connectionStatusText != null) {
            connectionStatusText.setText(R.string.disconnected);
            connectionStatusText.setTextColor(0xFFFF0000);
        }
        if (connectButton != null) {
            connectButton.setText(R.string.connect);
            connectButton.setEnabled(true);
        }

        if (tcpClient != null) {
            tcpClient.disconnect();
            tcpClient = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 处理相机权限请求结果
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，启动扫码
                startQrCodeScan();
            } else {
                Toast.makeText(getContext(), "需要相机权限才能扫描二维码", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 仅当不是第一次加载时尝试重连
        if (isFirstLoad) {
            isFirstLoad = false; // 第一次加载后标记为false
        } else {
            // 隐藏服务器设置卡片
            serverCard.setVisibility(View.GONE);
            isServerVisible = false;

            // 尝试重连
            new Handler(Looper.getMainLooper()).postDelayed(this::reconnectToServer, 1000);
        }
    }

    /**
     * Adopts the client given and refreshes the UI only if it is already connected; a null or
     * unconnected client leaves the status text as it is.
     */
    public void onSharedConnectionAvailable(TcpClient client) {
        this.tcpClient = client;
        if (client != null && client.isConnected()) {
            onConnected();
        }
    }

    /**
     * The client is replaced before dispatching, so a disconnected status makes onDisconnected
     * close and null the client just assigned. Status strings not listed leave the UI unchanged,
     * and a null status throws, since switch on a null String throws an exception.
     */
    public void onSharedConnectionStatusChanged(String status, TcpClient client) {
        this.tcpClient = client;

        switch (status) {
            case "connected":
                onConnected();
                break;
            case "connecting":
                onConnecting();
                break;
            case "disconnected":
                onDisconnected();
                break;
            case "failed":
                onConnectionFailed("连接失败");
                break;
        }
    }

    @Override
    public void onTouchpadClick() {
        if (tcpClient != null && tcpClient.isConnected()) {
            tcpClient.sendMouseClick("left", false);
        } else if (tcpClient != null) {
            checkAndUpdateConnectionStatus();
        }
    }

    @Override
    public void onTouchpadDoubleClick() {
        if (tcpClient != null && tcpClient.isConnected()) {
            Log.d(TAG, "触发双击事件");
            tcpClient.sendMouseClick("left", true);
        } else if (tcpClient != null) {
            checkAndUpdateConnectionStatus();
        }
    }

    @Override
    public void onTouchpadDragEnd() {
        // Pairs with onTouchpadDragStart; if the connection drops between the two, the mouse-up is
        // not sent.
        if (tcpClient != null && tcpClient.isConnected()) {
            Log.d(TAG, "结束拖拽操作");
            tcpClient.sendMouseUp("left");
        } else if (tcpClient != null) {
            checkAndUpdateConnectionStatus();
        }
    }

    @Override
    public void onTouchpadDragStart() {
        if (tcpClient != null && tcpClient.isConnected()) {
            Log.d(TAG, "开始拖拽操作");
            tcpClient.sendMouseDown("left");
        } else if (tcpClient != null) {
            checkAndUpdateConnectionStatus();
        }
    }

    @Override
    public void onTouchpadMove(float deltaX, float deltaY) {
        if (tcpClient != null && tcpClient.isConnected()) {
            // Both deltas are scaled by the speed factor, so a movement of 10 by 4 at 1.5x is sent
            // as 15 by 6.
            tcpClient.sendMouseMoveOptimized(deltaX * mouseSpeedFactor, deltaY * mouseSpeedFactor);
        } else if (tcpClient != null) {
            checkAndUpdateConnectionStatus();
        }
    }

    @Override
    public void onTouchpadRightClick() {
        if (tcpClient != null && tcpClient.isConnected()) {
            Log.d(TAG, "触发右键点击");
            tcpClient.sendMouseClick("right", false);
        } else if (tcpClient != null) {
            checkAndUpdateConnectionStatus();
        }
    }

    @Override
    public void onWheelScroll(int delta) {
        if (tcpClient != null && tcpClient.isConnected()) {
            Log.d(TAG, "滚轮滚动: " + delta);
            tcpClient.sendMouseWheel(delta);
        } else if (tcpClient != null) {
            checkAndUpdateConnectionStatus();
        }
    }

    /**
     * 重新连接到服务器
     */
    public void reconnectToServer() {
        Log.d(TAG, "尝试重新连接到服务器");

        // 检查是否已经连接
        if (tcpClient != null && tcpClient.isConnected()) {
            Log.d(TAG, "已经连接到服务器，无需重连");
            return;
        }

        // 获取服务器配置
        if (getContext() == null) return;

        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedIp = prefs.getString(KEY_SERVER_IP, "");
        String savedPort = prefs.getString(KEY_SERVER_PORT, "");
        boolean autoConnect = prefs.getBoolean(KEY_AUTO_CONNECT, false);

        if (!savedIp.isEmpty() && !savedPort.isEmpty() && autoConnect) {
            // 设置IP和端口
            serverIpEdit.setText(savedIp);
            serverPortEdit.setText(savedPort);

            // 尝试连接
            connectToServer();
        } else {
            Log.d(TAG, "未找到有效的服务器配置，无法自动重连");
        }
    }

    /**
     * 显示服务器设置卡片
     */
    public void showServerSettings() {
        if (serverCard != null) {
            serverCard.setVisibility(View.VISIBLE);
            isServerVisible = true;
        }
    }

}
