/*
 * Checks that ChatAdapter clears click listeners when it reuses a row view. One row is inflated
 * for a locked message, then passed back in for a plain text, a shared-book message and further
 * plain texts. After each switch the check is that no listener is left on the content view the
 * earlier message used.
 */
package com.meta.chat.adapter;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.model.ChatMessage;

import com.qianshoulian.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under plain Robolectric with the application context only; no host, server or log-in is
 * started.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest {

	/**
	 * Builds a message from u10004 with the given direction.
	 */
	private static ChatMessage message(int direction, String content) {
		ChatMessage m = new ChatMessage("u10004", "志强", content);
		m.setDirection(direction);
		return m;
	}

	/** A row view reused for a plain text keeps no tap of the locked or shared-book message it showed before. */
	@Test
	public void recycledRowKeepsNoOldTap() {
		Context context = RuntimeEnvironment.getApplication();
		// A shared-book message in the app's tag markup; its URL points at a local port and is
		// never fetched here.
		String book = "<u opt=utype::sharebook;url::http://127.0.0.1:1/a.mp3;name::书></u>";
		ChatMessage locked = message(0, "秘密");
		// Tag type 2 with a tag message is the locked case that this test expects to carry a tap.
		locked.setTagType(2);
		locked.setTagMessage("收到一条新消息，开通看信卡后查看");
		ChatAdapter adapter = new ChatAdapter(context, Arrays.asList(locked, message(0, "你好"), message(0, book),
				message(1, book), message(1, "在吗")), "u10004") {
			@Override
			public void onMessageClick(View view, ChatMessage message) {
			}

			@Override
			public void onResendClick(ChatMessage message) {
			}
		};
		FrameLayout list = new FrameLayout(context);
		// A null convertView makes the adapter inflate a row; every later call hands that same row
		// back for reuse.
		View row = adapter.getView(0, null, list);
		adapter.getView(1, row, list);
		assertFalse(row.findViewById(R.id.lay_rec_chatcontent).hasOnClickListeners());
		adapter.getView(2, row, list);
		adapter.getView(1, row, list);
		assertFalse(row.findViewById(R.id.chatcontent).hasOnClickListeners());
		// Positions 3 and 4 both have direction 1, so the row goes from a book message to a plain
		// text on that side, and content must lose its listener.
		adapter.getView(3, row, list);
		adapter.getView(4, row, list);
		assertFalse(row.findViewById(R.id.content).hasOnClickListeners());
	}
}
