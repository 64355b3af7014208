package delete.photo.old.com.free2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import delete.photo.old.com.old_photo_deleter2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Confirms and runs deletion of the given photos. The Delete button stays disabled until the
 * checkbox is ticked. Any dismissal stops the task and finishes the host activity.
 */
public class DeleteDialog extends DialogFragment {

    final static String TAG = "DeleteDialog";

    private List<Bean> mDeletePaths; // list of photos to be deleted.
    private DeleteTask mTask = new DeleteTask();
    private CheckBox mCheckbox;
    private ProgressBar mProgressBar;
    private Button mCancel;
    private Button mDelete;

    //empty way to instantiate a dialog.
    public DeleteDialog() {
    }

    /**
     * This is the only constructor that sets mDeletePaths, and onCreateDialog sizes the progress
     * bar from it, so the list must be non-null.
     */
    @SuppressLint("ValidFragment")
    DeleteDialog(List<Bean> mDeletePaths) {
        this.mDeletePaths = mDeletePaths;
        // Kept across a rotation, which would otherwise recreate it through the empty constructor
        // without the list; a running task carries on in the new dialog.
        setRetainInstance(true);
    }

    private void loadAd(View dialogView) {
        // Load the ad for delete dialog
        Log.d(TAG, "delete dialog ad id: " + getString(R.string.ad_delete_dialog));
        AdView mAdView = dialogView.findViewById(R.id.adDeleteDialog);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.delete_dialog, null);

        loadAd(dialogView);

        mProgressBar = dialogView.findViewById(R.id.progressBar);
        mProgressBar.setMax(mDeletePaths.size());
        mCheckbox = dialogView.findViewById(R.id.checkBox);
        mCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDeleteButton();
            }
        });
        mCancel = dialogView.findViewById(R.id.btn_cancel);
        mDelete = dialogView.findViewById(R.id.btn_delete);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTask.stopNow();
                dismiss();
            }
        });
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onPreExecute disables this button, so a second click during the run cannot reach
                // execute on the same task again.
                mTask.execute();
            }
        });
        updateDeleteButton();
        // After a rotation during the run, the task must not be started again.
        mCheckbox.setEnabled(mTask.getStatus() == AsyncTask.Status.PENDING);
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.label_delete_title)
                .create();
    }

    void updateDeleteButton() {
        mDelete.setEnabled(mCheckbox.isChecked());
    }

    /**
     * A rotation destroys the view of the kept dialog; its dismiss must not reach onDismiss,
     * which would stop the task and finish the recreated activity.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null)
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The loop checks the flag only between files. Files already deleted stay deleted and stay
        // counted.
        mTask.stopNow();
        // Scan only when at least one file was actually removed.
        if (mTask.mDeleteCount > 0) {
            // will broadcast to notify the media scanner of the changes.
            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            i.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            getActivity().sendBroadcast(i);
        }
        /*
         * closing the activity would clear the preview effects.
         */
        getActivity().finish();
    }

    class DeleteTask extends AsyncTask<List<String>, Long, Objects> {
        private int mDeleteCount;
        /**
         * Totals loaded from prefs in onPreExecute. The stored values are these bases plus this
         * run's work.
         */
        private int mBaseCount = 0;
        private long mBaseSize = 0;
        private SharedPreferences mPref;
        private SharedPreferences.Editor mEditor;
        private SqlHelper mSqlHelper;
        private String mFormat;
        // status of whether a user pushes "cancel" button
        private volatile boolean mStopNow = false;

        /**
         * mStopNow is volatile because it is set on the UI thread and read by the loop on the
         * background thread.
         */
        void stopNow() {
            mStopNow = true;
            // A stopped run ends in onCancelled, not in onPostExecute, whose toast and dismiss
            // need the dialog still attached.
            cancel(false);
        }

        @Override
        protected void onPreExecute() {
            mFormat = getResources().getString(R.string.lable_delete_count_toast_message_format);
            mPref = getActivity().getSharedPreferences(MoreInfoDialog.PREFRENCE, Context.MODE_PRIVATE);
            mEditor = mPref.edit();
            // Taken while attached: a Cancel during the run detaches the dialog before the rows are removed.
            mSqlHelper = new SqlHelper(getActivity().getContentResolver());
            mBaseCount = mPref.getInt(MoreInfoDialog.KEY_COUNT, 0);
            mBaseSize = mPref.getLong(MoreInfoDialog.KEY_SIZE, 0);
            setEnabbleDeleteBtn(false);
            mCheckbox.setEnabled(false);
        }

        void setEnabbleDeleteBtn(boolean enabled) {
            mDelete.setEnabled(enabled);
        }

        @Override
        protected void onPostExecute(Objects result) {
            showDeleteToast();
            setEnabbleDeleteBtn(true);
            dismiss();
        }

        void showDeleteToast() {
            Toast.makeText(getActivity(), String.format(mFormat, mDeleteCount),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // publishProgress passes no values, so each call advances the bar by one. It runs only
            // after a successful delete, so the bar can stop short of its max.
            mProgressBar.setProgress(mProgressBar.getProgress() + 1);
        }

        @Override
        protected Objects doInBackground(List<String>... params) {
            List<Long> idList = new ArrayList<>();
            for (Bean b : mDeletePaths) {
                if (mStopNow)
                    break;
                String path = b.path;
                // Every visited id is collected, whether or not the file existed or was deleted.
                idList.add(b.originalID);
                File file = new File(path);
                if (file.exists()) {
                    long size = file.length();
                    if (file.delete()) {
                        ++mDeleteCount;
                        mBaseSize += size;
                        // Example: 40 stored earlier and 3 deleted so far gives 43. Totals are
                        // committed after each delete, so a stopped run still records its work.
                        int newCount = mBaseCount + mDeleteCount;
                        mEditor.putInt(MoreInfoDialog.KEY_COUNT, newCount);
                        mEditor.putLong(MoreInfoDialog.KEY_SIZE, mBaseSize);
                        mEditor.commit();
                        publishProgress();
                        Log.i(TAG, "deleted : " + path);
                    }
                }
            }
            sleep();
            Log.e(TAG, "deleted : " + mSqlHelper.removeAll(idList));
            return null;
        }

        // wait five seconds before removing the entries from the media database.
        private void sleep() {
            try {
                // Runs on the background thread, so the wait does not block the UI.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
