/*
 * Wraps SharedPreferences reads and writes so that callers get a fallback value or a false result
 * instead of an exception. Each get or put opens the named file in private mode on every call, and
 * any failure is logged to Crashlytics. resetDefaults works on the default preferences file
 * instead, rewriting a fixed set of login, balance and daily-progress keys in one synchronous
 * commit.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PreferenceHelper
{
	
	public static String getStringPref(Context context, String file, String keyname, String defaultStr)
	{
		// A null default short-circuits to null without touching storage.
		if (defaultStr == null) return null;
		// With no context the default comes straight back, e.g. getStringPref(null, "f", "k", "x")
		// returns "x".
		if (context == null) return defaultStr;
		try
		{
			// Mode 0 is Context.MODE_PRIVATE.
			SharedPreferences preferences = context.getSharedPreferences(file, 0);
			return preferences.getString(keyname, defaultStr);
		} catch (Exception ex)
		{
			FirebaseCrashlytics.getInstance().log(ex.toString());
			return defaultStr;
		}
	}

	public static boolean putIntPref(Context context, String file, String keyname, int value)
	{
		// Returning false lets callers tell a skipped write from a queued one.
		if (context == null) return false;
		try
		{
			SharedPreferences settings = context.getSharedPreferences(file, 0);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt(keyname, value);
			// apply updates memory at once and writes to disk in the background, so true means the
			// edit was queued, not that it reached disk.
			prefEditor.apply();
			return true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().log(ex.toString());
			return false;
		}

	}
	
	public static boolean putStringPref(Context context, String file, String keyname, String value)
	{
		if (context == null) return false;
		try
		{
			SharedPreferences settings = context.getSharedPreferences(file, 0);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putString(keyname, value);
			prefEditor.apply();
			return true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().log(ex.toString());
			return false;
		}

	}

	public static boolean resetDefaults(Context context)
	{
		try
		{
			// Uses the default preferences file, not the named files the other methods take, so
			// keys written through putIntPref or putStringPref are left alone here.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("LoginState", false);
			editor.putBoolean("shouldAskRating", true);

			editor.putInt("invoice", 0);
			editor.putInt("point", 0);
			editor.putInt("diamond", 0);
			editor.putInt("ticket", 0);
			editor.putInt("point_life", 0);
			editor.putInt("envolope", 0);

			editor.putInt("event_left_point", 0);
			editor.putInt("event_right_point", 0);
			
			editor.putInt("ExpiredDiamond", 0);
			editor.putInt("ExpiredPoint", 0);

			editor.putInt("daily_achieves_enter", -1);
			editor.putInt("daily_achieve_map", -1);
			editor.putInt("daily_achieves_market", -1);
			editor.putInt("daily_achieves_play", -1);
			editor.putInt("daily_achieves_scan", -1);
			
			editor.putInt("DEFGcount", 0);
			editor.putInt("count_reach_goal", 0);
			// The open count restarts at 1, not 0.
			editor.putInt("app_open_count", 1);
			
			editor.putLong("lastAskedSharingTime", 0);
			
			// Stores a fixed placeholder text rather than clearing the date.
			editor.putString("ExpiredDate", "到期日期");
			editor.putString("userName", "");
			editor.putString("keyCWC_email", "");
			editor.putString("key_user_lock_number", "");
			editor.putString("key_user_id", "");
			editor.putString("keyCWC_access_token", "");

			editor.putString("daily_achieves_enter", "");
			editor.putString("daily_achieve_map", "");
			editor.putString("daily_achieves_market", "");
			editor.putString("daily_achieves_play", "");
			editor.putString("daily_achieves_scan", "");
			
			// commit writes synchronously before returning, unlike apply in the setters above.
			editor.commit();
			return true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().log(ex.toString());
			return false;
		}
	}
}
