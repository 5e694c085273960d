/*
 * Wraps one private SharedPreferences file for string values, committing each write synchronously
 * through one editor kept for the object's lifetime, and tracks per-code "last update" timestamps
 * to decide when a daily refresh is due.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Map;

public class Prefs {
	SharedPreferences m_prefs;
	SharedPreferences.Editor m_prefsEditor;
	String TAG = L.TAG + getClass().getSimpleName();
	Context m_context;
	private String fileName;

	public Prefs(Context context, String fileName) {
		m_context = context;
		m_prefs = m_context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		m_prefsEditor = m_prefs.edit();
		this.fileName = fileName;
	}

	public void add(String key, String val) {
		m_prefsEditor.putString(key, val);
		m_prefsEditor.commit();        
	}

	public String get(String key) {
		return m_prefs.getString(key, null);
	}

	public void remove(String key) {
		m_prefsEditor.remove(key);
		m_prefsEditor.commit();
	}

	public Map<String,?> getAll() {
		return m_prefs.getAll();
	}

	public void setLastUpdate(String code) {
		// Stored under "lastUpdate" plus the code as a GMT date string, which isUpdateRequired
		// parses back.
		add("lastUpdate" + code, new Date().toGMTString());
	}

	public boolean isUpdateRequired(String code) {
		Date date= new Date();

		String dateNew = get("lastUpdate" + code);
		if (dateNew != null) {
			Date dateOld = new Date(dateNew);
			// True when year or month differ or the day-of-month gap is at least one; e.g. stored
			// the 10th, now the 12th gives 2, so an update is required.
			if (!(dateOld.getYear() == date.getYear() && dateOld.getMonth() == date.getMonth() && (date.getDate() - dateOld.getDate() < 1))) {
				return true;
			}
			return false;
		}   

		// No stored timestamp counts as never updated.
		return true;
	}

	public String getFileName() {
		return fileName;
	}
}
