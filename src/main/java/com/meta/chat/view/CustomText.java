package com.meta.chat.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;

/**
 * RichText for message bodies: plain text set on it is read as HTML whose '<' and '>' are escaped
 * (entities still read as their characters), and each emoji character in it is drawn as its face
 * image.
 */
public class CustomText extends RichText {

	public CustomText(Context context) {
		super(context);
	}

	public CustomText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Text that already carries spans is shown as it is.
		if (text == null || text instanceof Spanned) {
			super.setText(text, type);
			return;
		}
		super.setText(Html.fromHtml(toHtmlText(text.toString(), true), imageGetter, null), type);
	}
}
