package com.mob.tools.utils;

import android.content.Context;

/** Stand-in for the outside SDK's resource lookup: the id of a string resource by name, 0 when unknown. */
public class ResHelper {
	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
