/*
 * Helpers for working with the com.mirino.s2p app: checking whether it holds a non-blank "token"
 * in its "FL" preferences, launching a setup screen by intent action, and building and reading
 * Messages that carry a command code in what and a package name (plus a forced flag for deletes)
 * under fixed Bundle keys.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class S2PHelper {
	/**
	 * Command codes for Message.what; the values are distinct, so a receiving Handler can switch
	 * on them.
	 */
	public static final int QUERY_PACKAGE_STATUS = 0x03;
	public static final int NEW_PACKAGE_INSTALLED = 0x04;
	public static final int DELETE_PACKAGE = 0x05;

	public static final int HIDE_PACKAGE = 0x01;
	public static final int SHOW_PACKAGE = 0x02;

	/**
	 * Bundle keys shared by the message builders and the readers below.
	 */
	public static final String PACKAGE = "pkg";
	public static final String FORCED = "forced";

	String TAG = L.TAG + S2PHelper.class.getSimpleName();
	public static String START_SILENT_INSTALL_SERVICE = "com.mirino.START_SILENT_INSTALL_SERVICE";
	String S2P_GP_ACTION = "com.mirino.START_S2PGP_SETUP";
	Context context;
	Handler handler;
	
	public S2PHelper(Context con)
	{
		context = con;
	}
	
	public boolean isS2PMappingDone()
	{
		boolean result = false;
		Context ctx;
		String pkgName = "com.mirino.s2p";
		// When the package is absent, createPackageContext is never attempted and the result stays
		// false.
		if(Misc.isPackageInstalled(context, pkgName))
		{
			try {
				ctx = context.createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "com.mirino.s2p app not found", e);
				return result;
			}
			SharedPreferences s2pprefs; 
			// Reads the other app's preferences through its package context; a missing or
			// whitespace-only token leaves the result false.
			s2pprefs = ctx.getSharedPreferences("FL", Context.MODE_PRIVATE);
			String token = s2pprefs.getString("token",null);
			if (token != null && !token.trim().isEmpty()) {
				result = true;
			}
		}
		
		return result;
	}	
	
	public void startS2PGPSetup(String pkg, String title)
	{
		Intent intent = new Intent();
		intent.setAction(S2P_GP_ACTION);
		// Needed when the context is not an Activity, since starting an activity from such a
		// context otherwise fails.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Same key string as PACKAGE.
		intent.putExtra("pkg", pkg);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}
	
	public static Message getPackageHideMessage(String pkg)
	{
		// Takes a Message from the pool; the receiver reads the action from what and the package
		// from the PACKAGE key.
		Message msg = Message.obtain();
		msg.what = HIDE_PACKAGE;
		Bundle bundle = new Bundle();
		bundle.putString(S2PHelper.PACKAGE, pkg);
		msg.setData(bundle);
		return msg;
	}
	
	/**
	 * Built like the hide message but also stores forced, which getIsForcedFromMessage reads back.
	 */
	public static Message getPackageDeleteMessage(String pkg,boolean forced) {
    	Message msg = Message.obtain();
    	msg.what = DELETE_PACKAGE;
    	Bundle bundle = new Bundle();
    	bundle.putString(S2PHelper.PACKAGE, pkg);
    	bundle.putBoolean(S2PHelper.FORCED, forced);
    	msg.setData(bundle);
    	return msg;
	}

	public static Message getPackageShowMessage(String pkg)
	{
		Message msg = Message.obtain();
		msg.what = SHOW_PACKAGE;
		Bundle bundle = new Bundle();
		bundle.putString(S2PHelper.PACKAGE, pkg);
		msg.setData(bundle);
		return msg;
	}

	public static String getPackageFromMessage(Message msg) {
		Bundle bundle = msg.getData();
		// Without data there is no package, so null is returned; the forced reader returns false
		// in the same case.
		if(bundle == null)
		{
			return null;
		}
		return bundle.getString(S2PHelper.PACKAGE);	
	}

	public static boolean getIsForcedFromMessage(Message msg) {
		Bundle bundle = msg.getData();
		if(bundle == null)
		{
			return false;
		}
		// Falls back to false when FORCED is absent, as in hide or show messages.
		return bundle.getBoolean(S2PHelper.FORCED);	

	}}
