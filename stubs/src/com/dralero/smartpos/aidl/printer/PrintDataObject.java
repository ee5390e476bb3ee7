/* Stand-in for the print line parcelable of the terminal's smart-POS service (com.dralero.smartpos):
   not served by any registry. It carries one text line with its size, weight and alignment. */
package com.dralero.smartpos.aidl.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class PrintDataObject implements Parcelable {
    public enum ALIGN {LEFT, CENTER, RIGHT}

    public final String text;
    public final int fontSize;
    public final boolean bold;
    public final ALIGN align;

    public PrintDataObject(String text, int fontSize, boolean bold, ALIGN align) {
        this.text = text;
        this.fontSize = fontSize;
        this.bold = bold;
        this.align = align;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(fontSize);
        dest.writeInt(bold ? 1 : 0);
        dest.writeInt(align == null ? -1 : align.ordinal());
    }

    public static final Creator<PrintDataObject> CREATOR = new Creator<PrintDataObject>() {
        @Override
        public PrintDataObject createFromParcel(Parcel in) {
            String text = in.readString();
            int fontSize = in.readInt();
            boolean bold = in.readInt() != 0;
            int align = in.readInt();
            return new PrintDataObject(text, fontSize, bold, align < 0 ? null : ALIGN.values()[align]);
        }

        @Override
        public PrintDataObject[] newArray(int size) {
            return new PrintDataObject[size];
        }
    };
}
