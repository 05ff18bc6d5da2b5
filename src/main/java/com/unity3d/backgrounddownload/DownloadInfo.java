/*
 * Carries one download entry across a Parcel so that a list of them can travel as an Intent extra;
 * writeToParcel and CREATOR must write and read the same fields in the same order.
 */
package com.unity3d.backgrounddownload;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One file of the download list: its name under the domain and the request headers sent with it.
 */
public class DownloadInfo implements Parcelable {
    private String fileName;
    private Map<String, String> headers;

    public DownloadInfo(final String fileName, final Map<String, String> headers) {
        this.fileName = fileName;
        // The map is stored as passed, not copied, so later changes by the caller show through
        // getHeaders.
        this.headers  = headers;
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeMap(headers);
    }

    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            String fileName = in.readString();
            Map<String, String> headers = new HashMap<String, String>();
            // Reading into a fresh HashMap means an immutable map, such as a singletonMap, comes
            // back as a mutable map that is equal in content.
            in.readMap(headers, DownloadInfo.class.getClassLoader());
            return new DownloadInfo(fileName, headers);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
