package org.cocos2dx.lib.common;

import android.content.Context;

import downloader.gamehall.badam.Utils;

public class ResProxy {
	/** The id of the resource of this type and name in the app's package, 0 when there is none. */
	public static int getInt(Context context, String type, String name) {
		return Utils.getResource(context, name, type);
	}
}
