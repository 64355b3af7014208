/*
 * Robolectric tests drive MainActivity, MediaPreviewActivity, their dialogs and SqlHelper against
 * an in-memory media provider that setUp registers before each test. Helpers insert image rows
 * backed by real PNG files, add thumbnail rows, grant the storage permissions and open screens the
 * way a user does. The files map ties each row id to its file so tests can check what deletion
 * removed from disk. Work done on background threads is awaited with waitFor, which polls while
 * idling the main looper.
 */
package delete.photo.old.com.free2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import delete.photo.old.com.old_photo_deleter2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

/** One test for each job in ../shared/JOBS.md, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * One day in milliseconds, 86,400,000; photos dated NOW minus or plus DAY land clearly on
     * either side of a cutoff at NOW.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Captured once, so every photo date and cutoff compares against the same instant; the
     * SqlHelper test relies on NOW - 1, NOW and NOW + 1 straddling it exactly.
     */
    static final long NOW = System.currentTimeMillis();
    /**
     * Order matters: the start test compares the requested array element by element, and the
     * result arrays passed to onRequestPermissionsResult line up with it by index.
     */
    static final String[] PERMISSIONS = {MainActivity.READ_SDCARD, MainActivity.WRITE_SDCARD};
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads through the same resolver as the activities, so tests can inspect which rows the app
     * left behind.
     */
    SqlHelper helper = new SqlHelper(context.getContentResolver());
    /**
     * Row id to backing file, filled by photo.
     */
    Map<Long, File> files = new HashMap<>();

    @Before
    public void setUp() {
        // Must run before any insert or query, or the MediaStore URIs that SqlHelper uses resolve
        // to no provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Mounted by default so the Preview button opens the preview; the Preview-button test
        // flips this to check the warning.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A small image file, and its row in the media store as the media scanner puts it in. */
    long photo(long taken, long size) throws Exception {
        // A real decodable 4x4 PNG, so the grid can load an image and deletion has a file to
        // remove; its length, not the _size column, is what the delete test adds up.
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("datetaken", taken);
        // _size is what the main screen totals: two rows of 1024 * 1024 show as "2.00 MB".
        values.put("_size", size);
        // The provider returns the new row's URI; its last segment is the assigned row id.
        long id = Long.parseLong(context.getContentResolver().insert(SqlHelper.IMAGES_URI, values).getLastPathSegment());
        files.put(id, file);
        return id;
    }

    void thumbnail(long imageId) {
        ContentValues values = new ContentValues();
        values.put("image_id", imageId);
        context.getContentResolver().insert(SqlHelper.THUMB_URI, values);
    }

    int thumbnails() {
        // Counts every thumbnail row, whatever image it points to.
        return context.getContentResolver().query(SqlHelper.THUMB_URI, null, null, null, null).getCount();
    }

    void grant() {
        // Granted on the application, so permission checks from any activity pass; tests that skip
        // this start without the permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Dialog latestDialog(Activity activity) {
        // Runs committed fragment transactions and posted work first, so a dialog shown that way
        // exists before it is read; gives null when nothing was shown.
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the preview as the user does, from the main screen's Preview button. */
    ActivityController<MediaPreviewActivity> openPreview() {
        // Without the grant, the Preview click requests permissions instead of starting the
        // preview.
        grant();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_preview).performClick();
        // The preview is built from the intent the main screen started, so it gets the same cutoff
        // extra a user's tap would pass.
        return Robolectric.buildActivity(MediaPreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static Dialog openDeleteDialog(MediaPreviewActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        return latestDialog(activity);
    }

    /** Idles the main looper, its clock advancing, while background threads work, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 50 ms sleep, about 10 s, each advancing the main looper clock
        // 500 ms so delayed callbacks run; it gives up silently and the caller's asserts then
        // fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    static View tap(GridView grid, int position) {
        // Builds a fresh cell from the adapter and clicks it with the position as id, returning
        // the cell so its label and image can be checked.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
        return cell;
    }

    @Test
    public void startShowsTodayLoadsAdAndRequestsPermissions() {
        // The manifest's launcher entry must resolve to MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The date button starts on today, in the default locale's date format.
        assertEquals(DateFormat.getDateInstance().format(System.currentTimeMillis()), text(activity, R.id.btn_date_picker));
        // The ads stub's loadAd sets a background, so a non-null background shows loadAd was
        // called.
        assertNotNull(activity.findViewById(R.id.adViewMainActivity).getBackground());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void countsPhotosBeforeCutoffOnResume() throws Exception {
        grant();
        photo(NOW - DAY, 1024 * 1024);
        photo(NOW - 2 * DAY, 1024 * 1024);
        // Dated after NOW, so it is left out: two 1 MB photos give "2" and "2.00 MB".
        photo(NOW + DAY, 1024 * 1024);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("2", text(controller.get(), R.id.tv_photo_count_value));
        assertEquals("2.00 MB", text(controller.get(), R.id.tv_total_size_value));

        photo(NOW - DAY, 512 * 1024);
        // Resume recounts: adding 512 KB gives 3 photos and 2.5 MB, shown as "2.50 MB".
        controller.pause().resume();
        assertEquals("3", text(controller.get(), R.id.tv_photo_count_value));
        assertEquals("2.50 MB", text(controller.get(), R.id.tv_total_size_value));
    }

    @Test
    public void permissionResultRefreshesCountsOnlyWhenAllGranted() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        photo(NOW - DAY, 1);
        int granted = PackageManager.PERMISSION_GRANTED;
        // One denial among the results leaves the counts unfilled.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertEquals("", text(activity, R.id.tv_photo_count_value));
        // The prompt closing resumes the activity, which does not ask again after a denial.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        controller.pause().resume();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Both results granted refresh the counts, here the one photo before now.
        grant();
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{granted, granted});
        assertEquals("1", text(activity, R.id.tv_photo_count_value));
    }

    static DatePickerDialog openPicker(MainActivity activity) {
        activity.findViewById(R.id.btn_date_picker).performClick();
        return (DatePickerDialog) latestDialog(activity);
    }

    @Test
    public void pickingADateSetsCutoffLabelAndCounts() throws Exception {
        grant();
        Calendar date = Calendar.getInstance();
        date.set(2020, Calendar.MARCH, 1);
        // Dated March 1, 2020, so a cutoff of February 1 excludes it and April 1 includes it.
        photo(date.getTimeInMillis(), 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatePickerDialog dialog = openPicker(activity);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
        // The picker's maximum is no later than now, so a future cutoff cannot be picked.
        assertTrue(dialog.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        dialog.updateDate(2020, Calendar.FEBRUARY, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the posted date-set work and the recount run before the labels are read.
        ShadowLooper.idleMainLooper();
        date.set(2020, Calendar.FEBRUARY, 1);
        assertEquals(DateFormat.getDateInstance().format(date.getTime()), text(activity, R.id.btn_date_picker));
        assertEquals("0", text(activity, R.id.tv_photo_count_value));

        dialog = openPicker(activity);
        assertEquals(Calendar.FEBRUARY, dialog.getDatePicker().getMonth()); // opens on the cutoff
        dialog.updateDate(2020, Calendar.APRIL, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", text(activity, R.id.tv_photo_count_value));
    }

    @Test
    public void previewButtonAsksForPermissionsWarnsWhenUnmountedElseOpensPreview() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object onResumeRequest = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.btn_preview).performClick();
        // With no permissions granted, the click makes a new request rather than starting the
        // preview.
        assertNotSame(onResumeRequest, shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity).getNextStartedActivity(); // the permission request itself
        assertNull(shadowOf(activity).getNextStartedActivity());

        grant();
        // Granted but unmounted: an alert explains, and no activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(R.id.btn_preview).performClick();
        assertEquals("Please make sure SD card is mounted and writable!",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.btn_preview).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), intent.getComponent().getClassName());
        // The chosen cutoff travels to the preview as the OLD_TIME extra.
        assertEquals(activity.mOldTime, intent.getLongExtra(MoreInfoDialog.OLD_TIME, 0));
    }

    @Test
    public void previewShowsPhotosBeforeCutoffNewestFirst() throws Exception {
        photo(NOW - 2 * DAY, 1);
        long newest = photo(NOW - DAY, 1);
        photo(NOW + DAY, 1);
        MediaPreviewActivity activity = openPreview().get();
        GridView grid = activity.findViewById(R.id.gridView);
        ListAdapter adapter = grid.getAdapter();
        // Only the two photos before NOW are listed, the newest first.
        assertEquals(2, adapter.getCount());
        assertEquals(newest, ((Bean) adapter.getItem(0)).originalID);
        // Every listed photo starts marked for deletion and none kept.
        assertEquals("2", text(activity, R.id.tv_todelete_value));
        assertEquals("0", text(activity, R.id.tv_tokeep_value));
        assertNotNull(activity.findViewById(R.id.adPreviewActivity).getBackground());

        ImageView image = adapter.getView(0, null, grid).findViewById(R.id.square_image_view);
        // Width is exactly 120 while height may be at most 40, yet the measured height is 120: the
        // cell takes its height from its width.
        image.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.AT_MOST));
        assertEquals(120, image.getMeasuredHeight());
        // The image is loaded off the main thread, so the drawable appears only after polling.
        waitFor(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());
    }

    @Test
    public void tappingACellTogglesKeep() throws Exception {
        photo(NOW - DAY, 1);
        photo(NOW - 2 * DAY, 1);
        MediaPreviewActivity activity = openPreview().get();
        GridView grid = activity.findViewById(R.id.gridView);
        View cell = tap(grid, 0);
        View label = cell.findViewById(R.id.square_image_view_text);
        ImageView image = cell.findViewById(R.id.square_image_view);
        // Tapping marks the photo kept: the label shows, the image dims to alpha 100 and the
        // counts move to 1 kept, 1 to delete.
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(100, image.getImageAlpha());
        assertEquals("1", text(activity, R.id.tv_tokeep_value));
        assertEquals("1", text(activity, R.id.tv_todelete_value));

        // Reusing the cell for position 1, which is not kept, resets label and alpha, and binding
        // position 0 again restores them, so the kept state lives with the data rather than the
        // view.
        grid.getAdapter().getView(1, cell, grid);
        assertEquals(View.INVISIBLE, label.getVisibility());
        assertEquals(255, image.getImageAlpha());
        grid.getAdapter().getView(0, cell, grid);
        assertEquals(View.VISIBLE, label.getVisibility());

        // A second tap undoes the keep: back to 0 kept and 2 to delete.
        grid.performItemClick(cell, 0, 0);
        assertEquals(View.INVISIBLE, label.getVisibility());
        assertEquals(255, image.getImageAlpha());
        assertEquals("0", text(activity, R.id.tv_tokeep_value));
        assertEquals("2", text(activity, R.id.tv_todelete_value));
    }

    @Test
    public void deleteActionOffersEveryPhotoNotKeptOrSaysThereIsNone() throws Exception {
        photo(NOW - DAY, 1);
        photo(NOW - 2 * DAY, 1);
        MediaPreviewActivity activity = openPreview().get();
        GridView grid = activity.findViewById(R.id.gridView);
        tap(grid, 0);
        tap(grid, 1);
        // With both photos kept, the delete action only shows a toast and opens no dialog.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals("No photos to delete", ShadowToast.getTextOfLatestToast());
        assertNull(latestDialog(activity));

        tap(grid, 1);
        // Un-keeping one photo leaves a single photo to delete, so the progress bar's maximum is
        // 1.
        assertEquals(1, ((ProgressBar) openDeleteDialog(activity).findViewById(R.id.progressBar)).getMax());
    }

    @Test
    public void deleteRemovesFilesRowsAndThumbnailsAndAddsToStoredTotals() throws Exception {
        // Two photos before NOW are deleted; later, dated after NOW, and its thumbnail must
        // survive.
        long first = photo(NOW - DAY, 1), second = photo(NOW - 2 * DAY, 1), later = photo(NOW + DAY, 1);
        thumbnail(first);
        thumbnail(second);
        thumbnail(later);
        // The stored size total grows by the files' real lengths, not by the _size values of 1.
        long bytes = files.get(first).length() + files.get(second).length();
        SharedPreferences pref = context.getSharedPreferences(MoreInfoDialog.PREFRENCE, Context.MODE_PRIVATE);
        // Totals already stored, so the run must add to them: 40 + 2 = 42 photos and 1000 + bytes.
        pref.edit().putInt(MoreInfoDialog.KEY_COUNT, 40).putLong(MoreInfoDialog.KEY_SIZE, 1000).commit();

        ActivityController<MediaPreviewActivity> controller = openPreview();
        Dialog dialog = openDeleteDialog(controller.get());
        assertNotNull(dialog.findViewById(R.id.adDeleteDialog).getBackground());
        View delete = dialog.findViewById(R.id.btn_delete);
        // Delete stays disabled until the confirmation checkbox is ticked.
        assertFalse(delete.isEnabled());
        dialog.findViewById(R.id.checkBox).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();
        // A rotation during the run keeps the dialog, its list and its task.
        controller.recreate();
        MediaPreviewActivity activity = controller.get();
        dialog = latestDialog(activity);
        // While deletion runs, the checkbox can no longer be changed.
        assertFalse(dialog.findViewById(R.id.checkBox).isEnabled());
        // The preview finishing marks the end of the run.
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertFalse(files.get(first).exists() || files.get(second).exists());
        assertEquals(2, ((ProgressBar) dialog.findViewById(R.id.progressBar)).getProgress());
        assertEquals(42, pref.getInt(MoreInfoDialog.KEY_COUNT, 0));
        assertEquals(1000 + bytes, pref.getLong(MoreInfoDialog.KEY_SIZE, 0));
        // A cutoff of Long.MAX_VALUE lists every remaining row; only the later photo should be
        // left.
        List<Bean> left = helper.getBeanList(Long.MAX_VALUE);
        assertEquals(1, left.size());
        assertEquals(later, left.get(0).originalID);
        assertEquals(1, thumbnails());
        assertEquals("2 deleted", ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // After deleting, the last broadcast asks the media scanner to rescan.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void cancelKeepsFilesAndFinishesPreview() throws Exception {
        long id = photo(NOW - DAY, 1);
        MediaPreviewActivity activity = openPreview().get();
        Dialog dialog = openDeleteDialog(activity);
        // Cancelling before starting deletes nothing, sends no scan broadcast and still closes the
        // preview.
        dialog.findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertTrue(files.get(id).exists());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void infoShowsStoredTotalsAndSharesAndRates() {
        context.getSharedPreferences(MoreInfoDialog.PREFRENCE, Context.MODE_PRIVATE).edit()
                .putInt(MoreInfoDialog.KEY_COUNT, 3).putLong(MoreInfoDialog.KEY_SIZE, 3 * 1024 * 1024).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_info);
        Dialog dialog = latestDialog(activity);
        assertEquals("3", ((TextView) dialog.findViewById(R.id.tv_photo_count_value)).getText().toString());
        assertEquals("3.00 MB", ((TextView) dialog.findViewById(R.id.tv_photo_size_value)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();

        dialog.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps a plain-text send intent in a chooser; its text ends with the app's share
        // link string.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.share_bitly_link)));

        dialog.findViewById(R.id.button_rate).performClick();
        // Rating opens the store page for this app's package.
        assertEquals("market://details?id=delete.photo.old.com.free2",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void sqlHelperListsStrictlyBeforeCutoffAndRemovesPhotosWithThumbnails() throws Exception {
        long before = photo(NOW - 1, 1);
        photo(NOW, 1);
        photo(NOW + 1, 1);
        // The cutoff is strict: NOW - 1 is listed, NOW and NOW + 1 are not.
        List<Bean> list = helper.getBeanList(NOW);
        assertEquals(1, list.size());
        assertEquals(before, list.get(0).originalID);

        thumbnail(before);
        // removeAll returns 2 for one photo because its thumbnail row is removed and counted too.
        assertEquals(2, helper.removeAll(Arrays.asList(before)));
        assertTrue(helper.getBeanList(NOW).isEmpty());
        assertEquals(0, thumbnails());
    }

    @Test
    public void cancelDuringRunStillRemovesTheDeletedPhotosRows() throws Exception {
        long id = photo(NOW - DAY, 1);
        MediaPreviewActivity activity = openPreview().get();
        Dialog dialog = openDeleteDialog(activity);
        dialog.findViewById(R.id.checkBox).performClick();
        dialog.findViewById(R.id.btn_delete).performClick();
        // Waits until the photo's file is gone, so the cancel lands in the middle of a run.
        waitFor(() -> !files.get(id).exists());
        dialog.findViewById(R.id.btn_cancel).performClick();
        // Even when cancelled, the row of a photo whose file was already deleted is removed.
        waitFor(() -> helper.getBeanList(NOW).isEmpty());
        assertTrue(activity.isFinishing());
        assertTrue(helper.getBeanList(NOW).isEmpty());
    }
}
