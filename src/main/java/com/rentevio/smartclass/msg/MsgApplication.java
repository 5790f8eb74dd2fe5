/*
 * Describes an operation on installed applications sent through the stream message layer. It
 * carries an action code, an array of app descriptions and a single package name. AppInfo is the
 * Parcelable record used for each entry in that array.
 */
package com.rentevio.smartclass.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.netlib.stream.msg.Message;

public class MsgApplication extends Message {

    //	>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>应用操作
    public static final int ACTION_LIST_APPS = 0;
    /**
     * Takes one of the ACTION_ codes declared in this class: 0 lists apps, 1 starts, 2 stops and 3
     * deletes.
     */
    public int action;

    //	>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>应用列表
    public AppInfo[] apps;

    //	>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>应用包名
    public String packageName;
    public static final int ACTION_START_APP = 1;
    public static final int ACTION_STOP_APP = 2;
    public static final int ACTION_DELETE_APP = 3;

    /**
     * Each field is flattened in a fixed order so that an array of these can cross process
     * boundaries inside a Parcel.
     */
    public static class AppInfo implements Parcelable {
        public String packageName;
        public String name;
        public String icon;
        public String version;
        public boolean deletable;

        /**
         * Parcelable requires this static CREATOR; it rebuilds an AppInfo through the private
         * Parcel constructor.
         */
        public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
            @Override
            public AppInfo createFromParcel(Parcel in) {
                return new AppInfo(in);
            }

            @Override
            public AppInfo[] newArray(int size) {
                return new AppInfo[size];
            }
        };

        public AppInfo() {
        }

        private AppInfo(Parcel parcel) {
            // Fields are read in exactly the order writeToParcel writes them. Reordering either
            // side shifts every field.
            packageName = parcel.readString();
            name = parcel.readString();
            icon = parcel.readString();
            version = parcel.readString();
            // Any nonzero byte reads back as true, matching the 1 or 0 written in writeToParcel.
            deletable = parcel.readByte() != 0;
        }

        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are stored in the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(packageName);
            parcel.writeString(name);
            parcel.writeString(icon);
            parcel.writeString(version);
            parcel.writeByte((byte) (deletable ? 1 : 0));
        }
    }
}
