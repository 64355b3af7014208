/*
 * Shows a grid of the photos SqlHelper returns for the OLD_TIME extra, lets the user tap photos to
 * keep, and passes the rest to DeleteDialog from the delete menu item. PhotoListAdapter owns the
 * state: a set of kept originalIDs. onItemClick toggles an id in that set and restyles the tapped
 * cell at once. getView re-applies the same styling whenever a cell is drawn or recycled.
 * getDeletions builds the delete list from the photos whose ids are not in the set.
 */
package delete.photo.old.com.free2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import delete.photo.old.com.old_photo_deleter2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaPreviewActivity extends AppCompatActivity {
    final static String TAG = "MediaPreviewActivity";
    PhotoListAdapter mListAdapter;
    TextView mTextViewToKeepValue;
    TextView mTextViewToDeleteValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        mTextViewToKeepValue = findViewById(R.id.tv_tokeep_value);
        mTextViewToDeleteValue = findViewById(R.id.tv_todelete_value);


        Intent i = getIntent();
        // With no extra, 0 is passed to the query.
        long restriction = i.getLongExtra(MoreInfoDialog.OLD_TIME, 0);
        List<Bean> imagePathList = new SqlHelper(getContentResolver())
                .getBeanList(restriction);
        mListAdapter = new PhotoListAdapter(imagePathList);
        // At first every photo counts as to be deleted. The keep count keeps its layout text until
        // the first tap.
        mTextViewToDeleteValue.setText(mListAdapter.getCount() + "");
        GridView gallery = findViewById(R.id.gridView);
        gallery.setAdapter(mListAdapter);
        // The adapter serves as both the data source and the tap handler, so taps reach the same
        // set that getView reads.
        gallery.setOnItemClickListener(mListAdapter);

        // set up ads
        loadAd();
    }

    private void loadAd() {
        // Load the ad
        Log.d(TAG, "preview ad id: " + getString(R.string.ad_preview_activity));
        AdView mAdView = findViewById(R.id.adPreviewActivity);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_delete, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            List<Bean> deletePaths = mListAdapter.getDeletions();

            // For example, when every photo has been tapped to keep, the list is empty: a toast is
            // shown and no dialog opens.
            if (deletePaths.isEmpty())
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.lable_no_photos_to_delete), Toast.LENGTH_LONG).show();
            else
                new DeleteDialog(deletePaths).show(getFragmentManager(), "Dialog");
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    class PhotoListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * DIMMED_ALPHA (100 of 255) dims a kept photo. FULL_ALPHA (255) shows the others undimmed.
         */
        private static final int DIMMED_ALPHA = 100;
        private static final int FULL_ALPHA = 255;
        /**
         * Photos are decoded to a 300 by 300 square.
         */
        private static final int IMAGE_WIDTH = 300;
        List<Bean> mBeanList;   // list of photos.
        // A set filled by id that will not be deleted
        Set<Long> mDoNotDeleteIdSet;

        PhotoListAdapter(List<Bean> beanList) {
            // Kept photos are tracked by originalID rather than by position.
            mDoNotDeleteIdSet = new HashSet<>();
            mBeanList = beanList;
        }

        /**
         * A new list is built on each call, in grid order. A photo is skipped if its originalID is
         * in the keep set, so any other entry with that same id is skipped too.
         */
        List<Bean> getDeletions() {
            List<Bean> deletions = new ArrayList<>();
            for (Bean b : mBeanList) {
                long id = b.originalID;
                if (!isSelectedAlready(id)) deletions.add(b);
            }
            return deletions;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id argument is only the position (see getItemId), so the media id is looked up
            // from the list.
            Log.e(TAG, "onItemClick \t pos: " + position + " \t id:" + id);
            long origId = mBeanList.get(position).originalID;
            // Only the tapped cell's views are changed here; notifyDataSetChanged is not called.
            ImageView imageView = view.findViewById(R.id.square_image_view);
            TextView textView = view.findViewById(R.id.square_image_view_text);
            if (isSelectedAlready(origId))
                markUnselected(position, origId, imageView, textView);
            else
                markSelected(position, origId, imageView, textView);

            updateDeleteAndKeepCountText();
        }

        private boolean isSelectedAlready(long id) {
            return mDoNotDeleteIdSet.contains(id);
        }

        private void markUnselected(int position, long id, ImageView imageView, TextView textView) {
            Log.e(TAG, "deselect " + position);
            mDoNotDeleteIdSet.remove(id);
            imageView.setAlpha(FULL_ALPHA);
            textView.setVisibility(View.INVISIBLE);
        }

        private void markSelected(int position, long id, ImageView imageView, TextView textView) {
            Log.e(TAG, "select " + position);
            mDoNotDeleteIdSet.add(id);
            imageView.setAlpha(DIMMED_ALPHA);
            textView.setVisibility(View.VISIBLE);
        }

        void updateDeleteAndKeepCountText() {
            mTextViewToKeepValue.setText(mDoNotDeleteIdSet.size() + "");
            // For example, with 20 photos and 3 kept, this shows 3 to keep and 17 to delete.
            mTextViewToDeleteValue.setText((getCount() - mDoNotDeleteIdSet.size()) + "");
        }

        @Override
        public int getCount() {
            return mBeanList.size();
        }

        @Override
        public Bean getItem(int position) {
            return mBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // A recycled cell is reused as is, and its previous styling is overwritten below.
            if (itemView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                itemView = layoutInflater.inflate(R.layout.cell, null);
            }
            ImageView imageView = itemView.findViewById(R.id.square_image_view);
            TextView textView = itemView.findViewById(R.id.square_image_view_text);

            final Bean bean = getItem(position);
            // Picasso loads the file off the main thread and center-crops it into the square
            // before placing it in the cell.
            Picasso.with(getApplicationContext())
                    .load(new File(bean.path))
                    .resize(IMAGE_WIDTH, IMAGE_WIDTH)
                    .centerCrop()
                    .into(imageView);

            // A recycled cell can still carry another photo's state, so both the label visibility
            // and the alpha are set on every call. The alpha is derived from the label's
            // visibility.
            boolean selected = isSelectedAlready(bean.originalID);
            textView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            imageView.setAlpha(textView.getVisibility() == View.VISIBLE ? DIMMED_ALPHA : FULL_ALPHA);

            return itemView;
        }
    }
}
