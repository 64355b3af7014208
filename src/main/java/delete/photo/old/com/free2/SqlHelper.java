/*
 * Reads photos from the external MediaStore image table that were taken before a cutoff time, and
 * deletes photos by id from both the image table and the thumbnail table. getBeanList calls
 * getCursor, which runs the query and logs the returned column names, then copies each row into a
 * Bean and closes the cursor. removeAll joins the ids into one comma-separated string, passes it
 * to both delete helpers, and adds up their row counts.
 */
package delete.photo.old.com.free2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlHelper {

    private static final String TAG = SqlHelper.class.getSimpleName();

    /**
     * Thumbnail rows point back to an image's _id through this column, so both deletes can match
     * the same id list.
     */
    static final String REF_IMAGE_ID = "image_id";
    static final String IMAGE_ID = "_id";
    static final String DATA = "_data";
    static final String DATE = "datetaken";
    static final String FILE_SIZE = "_size";
    static final String THUMBDATA = "thumb_data";
    static final String PATH = "_data";

    static final Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static final Uri THUMB_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

    ContentResolver mContentResolver;

    SqlHelper(ContentResolver contentResolver) {
        this.mContentResolver = contentResolver;
    }

    /**
     * Beans come back newest first. The cursor is closed here after reading, so any other caller
     * of getCursor must close the cursor itself.
     */
    List<Bean> getBeanList(long oldTime) {
        List<Bean> list = new ArrayList<>();
        Cursor cursor = getCursor(oldTime);
        while (cursor.moveToNext()) {
            Bean bean = new Bean();
            // Each column index is looked up by name, so the projection in getCursor must keep all
            // four of these columns.
            bean.originalID = cursor.getLong(cursor.getColumnIndex(IMAGE_ID));
            bean.path = cursor.getString(cursor.getColumnIndex(PATH));
            bean.size = cursor.getLong(cursor.getColumnIndex(FILE_SIZE));
            bean.time = cursor.getLong(cursor.getColumnIndex(DATE));

            list.add(bean);
        }
        cursor.close();

        return list;
    }

    Cursor getCursor(long oldTime) {
        String[] cols = {
                IMAGE_ID,
                PATH,
                DATE,
                FILE_SIZE,
        };

        // Selection args are strings, so a cutoff of 1500000000000 is bound as "1500000000000".
        String[] args = {
                oldTime + "",
        };

        String order = DATE + " DESC";

        // Only photos taken strictly before oldTime qualify, newest first, so oldTime must
        // use the same units as the datetaken column.
        Cursor cursor = mContentResolver.query(IMAGES_URI, cols, DATE + "<?", args, order);
        printCursorDebugInfo(cursor);

        return cursor;
    }

    private void printCursorDebugInfo(Cursor cursor) {
        String[] columnNames = cursor.getColumnNames();
        Log.e(TAG, "" + Arrays.asList(columnNames));
    }

    /**
     * For example, ids [3, 7] become "3, 7", which gives "_id IN (3, 7)" and "image_id IN (3, 7)".
     * The total counts image rows plus thumbnail rows, so it can be larger than the list.
     */
    int removeAll(List<Long> list) {
        String joinedStr = TextUtils.join(", ", list);

        int rowsAffected = deleteOriginalPhotos(joinedStr);
        rowsAffected += deleteThumbnails(joinedStr);

        return rowsAffected;
    }

    private int deleteThumbnails(String joinedStr) {
        // The ids are formatted straight into the clause, which is why delete is called with null
        // selection args.
        String where = REF_IMAGE_ID + String.format(" IN (%s)", joinedStr);

        Log.e("removeAll", "where: " + where);
        int rowsAffected = mContentResolver.delete(THUMB_URI, where, null);
        return rowsAffected;
    }

    private int deleteOriginalPhotos(String joinedStr) {
        String where = IMAGE_ID + String.format(" IN (%s)", joinedStr);

        Log.e("removeAll", "where: " + where);
        int rowsAffected = mContentResolver.delete(IMAGES_URI, where, null);
        return rowsAffected;
    }

}
