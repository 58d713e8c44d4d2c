/*
 * Pairs a path string with an integer scroll position and makes the pair parcelable; the scroll
 * can be changed in place after creation.
 */
package ru.lormenia.web.data;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryItem implements Parcelable{

	private String mPath;
	private int mScroll;
	public HistoryItem(String path, int scroll) {
		super();
		this.mPath = path;
		this.mScroll = scroll;
	}
	

    /**
     * Reads the fields in the order writeToParcel writes them, string then int; swapping either
     * side would misread the parcel.
     */
    public HistoryItem(Parcel parcel) {
    	mPath = parcel.readString();
        mScroll = parcel.readInt();
    }
    

	@Override
    public void writeToParcel(Parcel parcel, int i) {
    	parcel.writeString(mPath);
        parcel.writeInt(mScroll);
    }
    
    public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {
        public HistoryItem createFromParcel(Parcel in) {
            return new HistoryItem(in);
        }

        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };

    public String getPath() {
		return mPath;
	}
	public int getScroll() {
		return mScroll;
	}
	
	/**
	 * Overwrites the stored scroll, so the same item can be kept while its position changes.
	 */
	public void updateScroll(int scroll){
		this.mScroll = scroll;
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
