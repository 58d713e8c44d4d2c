/*
 * An AsyncTask over string parameters whose background step does nothing and returns null.
 */
package ru.lormenia.web.data;

import android.os.AsyncTask;

public class BaseTaskAsync  extends AsyncTask<String, Void, Void>  {

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}
}
