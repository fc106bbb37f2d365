/*
 * Describes a window to open and travels between components as a Parcelable. The constructor that
 * reads a Parcel and writeToParcel must keep the same field order.
 */
package com.pelronor.hybird.md.engine.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 窗口参数：名称、页面地址、是否重新加载、切换动画
 */
public class WindowParam implements Parcelable {
    public String name;
    public String realUrl;
    public boolean reload;
    public String animation;

    public WindowParam() {
    }

    public WindowParam(String name, String realUrl) {
        this.name = name;
        this.realUrl = realUrl;
    }

    /**
     * Fields are read back in exactly the order writeToParcel writes them; reordering either side
     * shifts the values.
     */
    protected WindowParam(Parcel in) {
        name = in.readString();
        realUrl = in.readString();
        // A boolean travels as one byte: 1 for true, 0 for false.
        reload = in.readByte() != 0;
        animation = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(realUrl);
        dest.writeByte((byte) (reload ? 1 : 0));
        dest.writeString(animation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild WindowParam objects, and arrays of them, from a Parcel.
     */
    public static final Creator<WindowParam> CREATOR = new Creator<WindowParam>() {
        @Override
        public WindowParam createFromParcel(Parcel in) {
            return new WindowParam(in);
        }

        @Override
        public WindowParam[] newArray(int size) {
            return new WindowParam[size];
        }
    };
}
