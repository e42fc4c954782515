/*
 * Gives a TabHost a new blank View for each tab, whatever its tag, so tabs can exist without
 * content of their own.
 */
package com.meta.chat;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class EmptyTabFactory implements TabHost.TabContentFactory {

	private Context context;
	public EmptyTabFactory(Context context) {
		this.context = context;
	}
	
	@Override
	public View createTabContent(String tag) {
		return new View(context);
	}
	
}
