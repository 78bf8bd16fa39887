/*
 * Scans barcodes with the camera and returns the first QR code to its caller. onCreate locks
 * portrait and requests the camera permission if missing; onResume and a granted permission result
 * both register this activity as result handler and start the camera, while onPause stops it.
 * handleResult accepts only the QR format, finishing with RESULT_OK and the text in a "qrcode"
 * extra that HybridPageActivity reads, and resumes the preview for any other format. Back finishes
 * with RESULT_CANCELED.
 */
package valderex.com.au.stages;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import valderex.com.au.services.GlobalService;

public class QRScanningActivity extends Activity implements ZXingScannerView.ResultHandler, OrientationManager.OrientationChangeListener  {
    public GlobalService global;

    public ZXingScannerView mScannerView;
    public static final String TAG = QRScanningActivity.class.getSimpleName();
    /**
     * Request code for this activity's own camera permission request, compared in no branch of its
     * result callback.
     */
    public final static Integer CAMERA = 5; // Unique code

    @Override
    public void handleResult(Result result) {
        final String text = result.getText();
        String format = result.getBarcodeFormat().toString().toLowerCase();
        // The format enum name is lowercased, so QR_CODE compares equal to "qr_code".
        if (format.equals("qr_code")) {
            // The camera stops before the result is set, so no further scans arrive while
            // finishing.
            mScannerView.stopCamera();

            Intent intent = new Intent(this, HybridPageActivity.class);
            intent.putExtra("qrcode", text);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        else {
            // The scanner view pauses after each result, so non-QR codes need the preview resumed
            // to keep scanning.
            mScannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onBackPressed() {
        mScannerView.stopCamera();
        setResult(Activity.RESULT_CANCELED, new Intent(this, HybridPageActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrscanning_page);
        mScannerView = (ZXingScannerView) findViewById(R.id.qrCodeScanner);

        // Locked to portrait here, and onOrientationChanged reasserts the same lock.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Integer permissionRequestCode = CAMERA;

        // Check for permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Both branches issue the same request; no rationale is shown before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
            } else {
                // You can directly ask for the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
            }
        }

        TextView scannerText = (TextView) findViewById(R.id.scanner_text);
        // The prompt comes from the service's language strings, so GlobalService's instance must
        // already exist here.
        scannerText.setText(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.qrscan_prompt));
    }


    @Override
    public void onOrientationChanged(int orientation) {
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // the arrays are empty when the request was cancelled
        if (permissions.length > 0 && ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            mScannerView.startCamera();          // Start camera now that the permission is granted
        } else {
            // Else, inform the user
            Toast.makeText(this, GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.feature_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        // Runs on every resume, so the camera restarts after each onPause.
        mScannerView.startCamera();          // Start camera on resume
    }
}
