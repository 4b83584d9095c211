package com.fenvatec.remotecontrol;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;

/**
 * Scanner screen with a custom layout, a square scan frame and a back button.
 */
public class CustomScanActivity extends Activity {
    private static final String TAG = "CustomScanActivity";
    
    private DecoratedBarcodeView barcodeView;
    private CaptureManager capture;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set our custom layout
        setContentView(R.layout.activity_custom_scan);

        // Get handle to the scanner
        barcodeView = findViewById(R.id.zxing_barcode_scanner);

        // Set up the square scan area
        // Get the smaller dimension (width or height)
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Using the smaller side keeps the frame square and on screen in either orientation.
        int smallerDimension = Math.min(screenWidth, screenHeight);
        
        // Set a square frame (half of the smaller dimension)
        int squareSize = smallerDimension / 2;
        barcodeView.getBarcodeView().setFramingRectSize(new Size(squareSize, squareSize));

        // Initialize the capture manager with the intent that started this activity
        capture = new CaptureManager(this, barcodeView);
        // On recreation, savedInstanceState holds the bundle filled in onSaveInstanceState below.
        capture.initializeFromIntent(getIntent(), savedInstanceState);

        // Start decoding a single barcode
        capture.decode();
        
        // Set our custom back button
        ImageButton backButton = findViewById(R.id.back_button);
        // The back button is optional in the layout, so a missing one is skipped.
        if (backButton != null) {
            backButton.setOnClickListener(new BackButtonListener(this));
        }
        
        // Customize other UI elements if needed
        barcodeView.setStatusText("将二维码放入框内，即可自动扫描");
        
        Log.d(TAG, "扫描活动已创建");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Make sure to clean up properly
        capture.onDestroy();
        
        Log.d(TAG, "扫描活动已销毁");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super so this key sits alongside the base class's saved state.
        capture.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first. super only sees keys it does not consume.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        capture.onPause();
        
        Log.d(TAG, "扫描活动已暂停");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        capture.onResume();
        
        Log.d(TAG, "扫描活动已恢复");
    }
}
