/*
 * Extends a view's saved state with a list of HistoryItem entries. writeToParcel writes the parent
 * state first and then the typed list, and the parcel constructor reads them back in the same
 * order through HistoryItem.CREATOR.
 */
package ru.lormenia.web.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PrivateState extends View.BaseSavedState {
	public List<HistoryItem> mHistory = new ArrayList<HistoryItem>();

	public PrivateState(Parcel in) {
		super(in);
		in.readTypedList(mHistory, HistoryItem.CREATOR);
	}
	
	/**
	 * The history list starts empty here and stays so until entries are added through the public
	 * field.
	 */
	public PrivateState(Parcelable superState) {
		super(superState);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeTypedList(mHistory);
    }
	
    public static final Parcelable.Creator<PrivateState> CREATOR = new Parcelable.Creator<PrivateState>() {
        public PrivateState createFromParcel(Parcel parcel) {
            return new PrivateState(parcel);
        }

        public PrivateState[] newArray(int size) {
            return new PrivateState[size];
        }
    };
}
