package com.meta.chat.view;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;

import app.model.JsonItem;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parts of a hall message: text, a mention of a user, a picture. */
@RunWith(RobolectricTestRunner.class)
public class RichTextTest {

	/** A mention after a text with a line break marks the user's name as it reads, markup and all. */
	@Test
	public void mentionAfterTextMarksTheName() {
		RichText view = new RichText(RuntimeEnvironment.getApplication());
		view.setText(Arrays.asList(new JsonItem("{'type':'text','text':'hi\\nthere'}"),
				new JsonItem("{'type':'user','text':'<b>bob</b>'}")));
		Spanned shown = (Spanned) view.getText();
		assertEquals("hi\nthere @<b>bob</b> ", shown.toString());
		ClickableSpan mention = shown.getSpans(0, shown.length(), ClickableSpan.class)[0];
		assertEquals(" @<b>bob</b>", shown.subSequence(shown.getSpanStart(mention), shown.getSpanEnd(mention)).toString());
	}

	/** A message shows as sent: the sender's escapes read as their characters, and markup sent raw shows as typed. */
	@Test
	public void messageShowsAsSent() {
		CustomText view = new CustomText(RuntimeEnvironment.getApplication());
		view.setText("1 &lt; 2 &amp; <b>3</b>");
		assertEquals("1 < 2 & <b>3</b>", view.getText().toString());
	}

	/** A picture part with a secure address is loaded from that address. */
	@Test
	public void securePictureKeepsItsAddress() {
		RichText view = new RichText(RuntimeEnvironment.getApplication());
		view.setText(Arrays.asList(new JsonItem("{'type':'image','src':'https://127.0.0.1:1/a.png'}")));
		Spanned shown = (Spanned) view.getText();
		assertEquals("https://127.0.0.1:1/a.png", shown.getSpans(0, shown.length(), ImageSpan.class)[0].getSource());
	}
}
