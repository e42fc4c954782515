package com.meta.chat.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qianshoulian.app.R;

/**
 * ConfirmDialog whose body is a list of items. Tapping an item dismisses the dialog and reports
 * the item's index and text to the ChoiceListener. The title is set with setDialogTitle.
 */
public class ChoiceDialog extends ConfirmDialog {

	public interface ChoiceListener {
		void onChoice(int which, Object value);
	}

	private String[] items = new String[0];
	private ChoiceListener choiceListener;

	public ChoiceDialog(Context context) {
		super(context);
	}

	public ChoiceDialog setItems(String[] items, ChoiceListener listener) {
		this.items = items;
		this.choiceListener = listener;
		return this;
	}

	@Override
	protected View createBodyView() {
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (choiceListener != null) {
					choiceListener.onChoice(position, items[position]);
				}
			}
		});
		return list;
	}
}
