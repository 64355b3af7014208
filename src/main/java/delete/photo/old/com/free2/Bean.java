package delete.photo.old.com.free2;

// A simple class to store photo information
class Bean {
    String path;
    long size;
    long time;
    /**
     * originalID keys the keep set in the preview and the id list handed to SqlHelper after
     * deletion.
     */
    long originalID;
}
