/*
 * Progress record for one content type during a transfer. It is Parcelable so it can be passed
 * between components, and it sorts by content type. The status constants mark stages from
 * starting, through download and device write, to success, failure or cancellation.
 */
package com.quanonix.idevicecloud.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentListItem implements Comparable, Parcelable{
    public static final int STATUS_STARTING = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_WRITING_DEVICE = 2;
    public static final int STATUS_FINISHED_SUCCESS = 3;
    public static final int STATUS_FINISHED_FAIL = 4;
    public static final int STATUS_DOWNLOADING_CANCELED = 5;
    public static final int STATUS_DOWNLOAD_FAIL = 6;
    public static final int STATUS_WRITING_DEVICE_CANCELED = 7;

    /**
     * BIDataCollector treats values 1 to 6 as contact, bookmark, text message, calendar, photo and
     * video.
     */
    public int nContentType;
    public int nContentLength;
    public int nTotalPercentage = 0;
    public int nStatus = STATUS_STARTING;
    public int nTotalRecordCount;
    public int nProcessedRecordCount;
    public long nTotalFileSize;
    
    public long nTransferredFileSize;


    /**
     * Package-private, so only classes in this package can create a blank item.
     */
    ContentListItem() {
    }
    @Override
    public int compareTo(Object item) {
        // Sorts ascending by type; passing anything other than a ContentListItem throws
        // ClassCastException.
        int otherType =  ((ContentListItem) item).nContentType ;
        return nContentType - otherType;
    }
    
    
    /*
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }





    /*
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (six ints, then two longs) must exactly match the read order in the
        // Parcel constructor; a mismatch would shift every later field.
        dest.writeInt(nContentType);
        dest.writeInt(nContentLength);
        dest.writeInt(nTotalPercentage);
        dest.writeInt(nStatus);
        dest.writeInt(nTotalRecordCount);
        dest.writeInt(nProcessedRecordCount);
        dest.writeLong(nTotalFileSize);
        dest.writeLong(nTransferredFileSize);
    }
    
    public static final Parcelable.Creator<ContentListItem> CREATOR = new Parcelable.Creator<ContentListItem>() {

        @Override
        public ContentListItem createFromParcel(Parcel pc) {
            return new ContentListItem(pc);
        }

        @Override
        public ContentListItem[] newArray(int size) {
            return new ContentListItem[size];
        }
    };
    
    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    public ContentListItem(Parcel pc) {

        nContentType = pc.readInt();
        nContentLength = pc.readInt();
        nTotalPercentage = pc.readInt();
        nStatus = pc.readInt();
        nTotalRecordCount = pc.readInt();
        nProcessedRecordCount = pc.readInt();
        nTotalFileSize = pc.readLong();
        nTransferredFileSize = pc.readLong();
    }

}
