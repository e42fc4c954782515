/*
 * Shows two lists taken from the application-wide chat history: conversations in a list view and
 * visit records in a one-row grid. Each list is handed to its adapter once, and after that it is
 * only cleared and refilled. Tapping a conversation opens the chat screen. Tapping a visit sets
 * its status to 0, saves it and opens that user's profile. A long press on a conversation offers
 * to delete that conversation or all of them, then broadcasts a change action.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;

import api.ApiTaskManager;

import app.db.VisitStore;
import app.model.ChatRecord;
import app.model.ConversationItem;
import util.DateFormatter;

import com.meta.chat.adapter.TaAdapter;
import com.meta.chat.adapter.VisitAdapter;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.ChoiceDialog;
import com.meta.chat.view.ModifyGridView;
import com.meta.chat.view.ModifyListView;
import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends BaseFragment implements OnItemClickListener, OnItemLongClickListener {

	ModifyListView taListView;
	ModifyGridView visitGridView;

	List<ConversationItem> taList;
	List<ChatRecord> visitList;

	TaAdapter taAdapter;
	VisitAdapter visitAdapter;

	LinearLayout emptyLayout;

	/**
	 * Index 0 reloads conversations and any other index reloads visits. The empty-state view is
	 * hidden either way, even when the reloaded list is empty.
	 */
	public void onTabChanged(int index) {
		if (index == 0) {
			loadTaList();
		} else {
			loadVisitList();
		}
		if (emptyLayout != null && emptyLayout.getVisibility() == View.VISIBLE)
			emptyLayout.setVisibility(View.GONE);
	}

	/**
	 * Refills taList in place. The adapter built in initViewsAndListeners holds this same list
	 * object, so clearing and adding keeps the adapter in step with the data.
	 */
	private void loadTaList() {
		if (taList == null) {
			taList = new ArrayList<ConversationItem>();
		}
		taList.clear();
		if (MsApplication.getInstance().getChatHistory().getTas() != null) {
			// Iterates a copy, so the stored list is never walked directly.
			List<ConversationItem> objects = new ArrayList<ConversationItem>();
			objects.addAll(MsApplication.getInstance().getChatHistory().getTas());
			for (ConversationItem conversationItem : objects) {
				// Conversations with this name are never listed here.
				if (!conversationItem.getName().equals("许出的愿望")) {
					taList.add(conversationItem);
				}
			}
		}
		taAdapter.notifyDataSetChanged();
	}

	private void loadVisitList() {
		if (visitList == null) {
			visitList = new ArrayList<ChatRecord>();
		}
		visitList.clear();
		if (MsApplication.getInstance().getChatHistory().getVisits() != null) {
			visitList.addAll(MsApplication.getInstance().getChatHistory().getVisits());
		}
		// Grid is one row, 56dp per item: 5 visits give 5 columns and dpToPx(280) width. With no
		// visits the grid keeps its columns and width, and the adapter shows the empty list.
		if (visitList.size() != 0) {
			visitGridView.setNumColumns(visitList.size());
			visitGridView.getLayoutParams().width = DateFormatter.dpToPx(visitList.size() * 56);
		}
		visitAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViewsAndListeners() {
		taListView = (ModifyListView) findView(R.id.taList);
		visitGridView = (ModifyGridView) findView(R.id.visitList);

		taList = new ArrayList<ConversationItem>();
		taAdapter = new TaAdapter(context, taList);
		taListView.setAdapter(taAdapter);

		visitList = new ArrayList<ChatRecord>();
		visitAdapter = new VisitAdapter(context, visitList);
		visitGridView.setAdapter(visitAdapter);

		loadVisitList();
		loadTaList();

		taListView.setOnItemClickListener(this);
		taListView.setOnItemLongClickListener(this);
		visitGridView.setOnItemClickListener(this);

		emptyLayout = (LinearLayout) findView(R.id.msg_nothing_smile);

		// The empty-state view depends only on the conversation count after loading; visits do not
		// affect it.
		if (taListView.getCount() <= 0)
			emptyLayout.setVisibility(View.VISIBLE);
		else
			emptyLayout.setVisibility(View.GONE);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.activity_message, container, false);
	}

	@Override
	protected void initData() {
		loadTaList();
		loadVisitList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.taList) {
			ConversationItem conversationItem = (ConversationItem) parent
					.getItemAtPosition(position);
			Intent intent = new Intent(context, ChatActivity.class);
			intent.putExtra("name", conversationItem.getName());
			intent.putExtra("user", conversationItem.getUsername());
			startActivity(intent);
		} else if (parent.getId() == R.id.visitList) {
			ChatRecord chatRecord = (ChatRecord) parent.getItemAtPosition(position);
			// The record is changed and written to the visit store for the current user id before
			// the profile opens. notifyDataSetChanged then redraws the grid with the changed
			// record.
			chatRecord.setStatus(0);
			VisitStore visitStore = new VisitStore(context, ApiTaskManager.getInstance().getUserId());
			visitStore.updateRow(chatRecord);
			visitAdapter.notifyDataSetChanged();

			Intent intent = new Intent(context, TaProfileActivity.class);
			intent.putExtra("name", chatRecord.getPeerName());
			intent.putExtra("user", chatRecord.getUsername());
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the conversation list has a long-press listener, so position indexes taList, the
		// list behind taAdapter.
		final ConversationItem item = taList.get(position);
		new ChoiceDialog(getActivity()).setItems(new String[] { "删除对话", "删除全部" }, new ChoiceDialog.ChoiceListener() {

			@Override
			public void onChoice(int position, Object value) {
				// This position is the choice index in the dialog and shadows the item position.
				// Choice 0 removes one user's data and choice 1 clears all data; both reload the
				// list and broadcast the ta_changed action.
				switch (position) {
				case 0:
					MsApplication.getInstance().getChatHistory().clearUserData(item.getUsername());
					loadTaList();
					Intent intent = new Intent("com.meta.chat.action.ta_changed");
					getActivity().sendBroadcast(intent);
					break;
				case 1:
					MsApplication.getInstance().getChatHistory().clearAllData();
					loadTaList();
					intent = new Intent("com.meta.chat.action.ta_changed");
					getActivity().sendBroadcast(intent);
					break;
				}
			}
		}).show();
		// Returning true consumes the long press.
		return true;
	}
}
