/*
 * Lets the user pick a cutoff date, shows how many photos SqlHelper returns for it and their total
 * size, and opens the preview screen for that date. mOldTime is the shared state:
 * DatePickerFragment is seeded with it, onDateSet replaces it, updateTextView queries with it, and
 * it goes to MediaPreviewActivity as the OLD_TIME extra. Storage access is checked in onResume and
 * on the Preview button. A granted result arrives in onRequestPermissionsResult, which refreshes
 * the counts. A denied one sets mPermissionDenied.
 */
package delete.photo.old.com.free2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import delete.photo.old.com.old_photo_deleter2.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    static final String TAG = "MainActivity";
    Button mButtonPickDate;
    Button mButtonPreview;
    TextView mTextViewFileCount;
    TextView mTextViewFileSize;
    /**
     * Starts at the moment the activity is created, so the picker first opens on today and the
     * first count uses the current time.
     */
    long mOldTime = System.currentTimeMillis();
    /**
     * Set when a permission request comes back denied, so onResume does not ask again each time
     * the prompt closes. The Preview button still asks.
     */
    boolean mPermissionDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTextViewFileCount = findViewById(R.id.tv_photo_count_value);
        mTextViewFileSize = findViewById(R.id.tv_total_size_value);
        mButtonPickDate = findViewById(R.id.btn_date_picker);
        mButtonPreview = findViewById(R.id.btn_preview);

        // set the label to the current chosen date
        updateDateString();

        mButtonPickDate.setOnClickListener(getDatePickerListener());
        mButtonPreview.setOnClickListener(getPhotoPreviewListener());
        loadAd();
    }

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static final String WRITE_SDCARD = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String READ_SDCARD = "android.permission.READ_EXTERNAL_STORAGE";

    private boolean canReadWriteSDcard() {
        // Both READ and WRITE must be granted; if either is missing, this returns false and a
        // request is made for both together.
        return ContextCompat.checkSelfPermission(this, WRITE_SDCARD) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, READ_SDCARD) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // The first denied entry is enough; later entries are not looked at. Nothing shown
                // here resets the flag, so onResume stops asking for the rest of this activity
                // instance.
                mPermissionDenied = true;
                return;
            }
        }
        updateTextView();
    }

    private void loadAd() {
        //Initialize the Mobile Ads SDK.
        String id = getString(R.string.ad_main_activity);
        Log.d(TAG, "main ad id: " + id);
        // The SDK is initialized with the app id before the banner's request is built below.
        MobileAds.initialize(this, id);

        AdView mAdView = findViewById(R.id.adViewMainActivity);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @NonNull
    private View.OnClickListener getPhotoPreviewListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mount state is checked before permissions, so an unmounted card shows the
                // warning even if permission is missing.
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    showWarning("Please make sure SD card is mounted and writable!");
                } else if (!canReadWriteSDcard()) {
                    final String[] permissions = new String[]{READ_SDCARD, WRITE_SDCARD};
                    // The answer comes back through onRequestPermissionsResult, which only
                    // refreshes the counts; the user has to press Preview again to open the
                    // preview.
                    ActivityCompat.requestPermissions(MainActivity.this, permissions, REQUEST_EXTERNAL_STORAGE);
                } else
                    // We can read and write the media
                    startPhotoPreviewActivity();
            }

            private void startPhotoPreviewActivity() {
                Intent i = new Intent(getApplicationContext(), MediaPreviewActivity.class);
                // MediaPreviewActivity reads this with a default of 0 if the extra is absent.
                i.putExtra(MoreInfoDialog.OLD_TIME, mOldTime);
                startActivity(i);
            }

            private void showWarning(String message) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .show();
            }
        };
    }

    @NonNull
    private View.OnClickListener getDatePickerListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new fragment is made on each click and given this activity as its listener, so
                // the chosen date lands in onDateSet.
                DatePickerFragment dialog = new DatePickerFragment();
                dialog.setCallBack(MainActivity.this);
                dialog.setTime(mOldTime);
                dialog.show(getFragmentManager(), ""); // second parameter is "tag"
            }
        };
    }

    @Override
    protected void onResume() {
        // onResume also runs when returning from the preview after a deletion, so the counts shown
        // here are re-queried each time the screen comes back.
        if (!canReadWriteSDcard()) {
            final String[] permissions = new String[]{READ_SDCARD, WRITE_SDCARD};
            if (!mPermissionDenied)
                ActivityCompat.requestPermissions(MainActivity.this, permissions, REQUEST_EXTERNAL_STORAGE);
        } else
            updateTextView();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_info) {
            // The dialog shows the lifetime totals that DeleteDialog's task saves in shared
            // preferences.
            MoreInfoDialog more = new MoreInfoDialog();
            more.show(getFragmentManager(), "Dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //********************************************************
    // Functions related to date picker
    //********************************************************
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Calendar.getInstance holds the current clock time, and set(year, month, day) changes
        // only the date fields. mOldTime is therefore the chosen day at the current hour, minute
        // and second, not at midnight. month is zero-based as the DatePicker delivers it and is
        // passed through unchanged.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        mOldTime = c.getTimeInMillis();
        // This formatted string is used only in the log line; the button text is set by
        // updateDateString.
        String date = DateFormat.getDateInstance().format(mOldTime);
        Log.i(TAG, "Old time set: " + mOldTime + "\t" + date);
        updateDateString();
        updateTextView();
    }

    void updateDateString() {
        String date = DateFormat.getDateInstance().format(mOldTime);
        mButtonPickDate.setText(date);
    }

    //********************************************************
    // Functions related to text view update
    //********************************************************
    void updateTextView() {
        int count = 0;
        long size = 0;
        // The query runs on the main thread on every call.
        List<Bean> list = new SqlHelper(getContentResolver()).getBeanList(mOldTime);
        for (Bean o : list) {
            size += o.size;
            ++count;
        }
        mTextViewFileCount.setText(count + "");
        // Bytes are turned into megabytes by dividing by 1024 twice in float; for example,
        // 5,242,880 bytes shows as 5.0 under the resource's number format.
        mTextViewFileSize.setText(String.format(getString(R.string.label_number_format_mb), size / 1024f / 1024f));
    }
}
