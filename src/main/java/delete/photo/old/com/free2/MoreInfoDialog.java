/*
 * Shows the lifetime totals of deleted photos and bytes, with buttons to share the app and open
 * its store page. The totals are read from the PREFRENCE preferences under KEY_COUNT and KEY_SIZE,
 * which DeleteDialog's task writes after each file it removes. OLD_TIME is the intent extra key
 * that MainActivity uses to pass the cutoff time to MediaPreviewActivity.
 */
package delete.photo.old.com.free2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import delete.photo.old.com.old_photo_deleter2.R;

import java.util.Random;

public class MoreInfoDialog extends DialogFragment {

    static final String PREFRENCE = "PREFERENCE";
    static final String KEY_COUNT = "KEY_COUNT";
    static final String KEY_SIZE = "KEY_SIZE";
    static final String OLD_TIME = "oldtime";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.info_dialog, null);

        setTextViewValue(dialogView);
        setButtonAction(dialogView);
        // nextInt can return any 32-bit value, alpha byte included, so the background can come out
        // partly or fully transparent.
        dialogView.setBackgroundColor(new Random().nextInt());
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }

    private void setButtonAction(View dialogView) {
        Button button = dialogView.findViewById(R.id.button_share);
        Button rating = dialogView.findViewById(R.id.button_rate);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same text is used as both the subject and the body.
                final String shareBody = "Try this app for deleting old photos : )  " + getString(R.string.share_bitly_link);
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share"));
            }
        });
        rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getClass() here is the anonymous listener, which is in the same package as this
                // dialog.
                Log.e("Rating", "" + getClass().getPackage().getName());
                // The store id is the Java package name of this class; it is not read from the
                // app's manifest.
                String url = "market://details?id=" + getClass().getPackage().getName();

                Uri uri = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }

    private void setTextViewValue(View dialogView) {
        TextView countView = dialogView.findViewById(R.id.tv_photo_count_value);
        TextView sizeView = dialogView.findViewById(R.id.tv_photo_size_value);

        SharedPreferences pref = getActivity().getSharedPreferences(MoreInfoDialog.PREFRENCE, Context.MODE_PRIVATE);
        // Both totals default to 0 until something has been deleted.
        int count = pref.getInt(MoreInfoDialog.KEY_COUNT, 0);
        long size = pref.getLong(MoreInfoDialog.KEY_SIZE, 0);

        countView.setText(count + "");
        // For example, 1,572,864 stored bytes divided by 1024 twice shows as 1.5 under the
        // resource's format.
        sizeView.setText(String.format(getString(R.string.label_number_format_mb), size / 1024.0 / 1024.0));
    }

}
