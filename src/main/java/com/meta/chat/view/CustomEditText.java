package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

/**
 * Editable RichText of the send bar. A face from FaceView is stored as its emoji character, drawn
 * with the face image, so getTxt returns the text as it is sent.
 */
public class CustomEditText extends RichText {

	public CustomEditText(Context context) {
		this(context, null);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.editTextStyle);
	}

	@Override
	protected boolean getDefaultEditable() {
		return true;
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
		return ArrowKeyMovementMethod.getInstance();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, BufferType.EDITABLE);
	}

	/**
	 * Inserts the face at the cursor. faceId is the face's drawable id, whose name is the hex code
	 * of its character; an id with another name inserts nothing.
	 */
	public void insertFace(int faceId) {
		char face;
		Drawable image;
		try {
			String name = getResources().getResourceEntryName(faceId);
			int code = Integer.parseInt(name, 16);
			if (code < 0xe000 || code > 0xefff)
				return;
			face = (char) code;
			image = getResources().getDrawable(faceId);
		} catch (Resources.NotFoundException e) {
			return;
		} catch (NumberFormatException e) {
			return;
		}
		int size = (int) getTextSize();
		image.setBounds(0, 0, size, size);
		SpannableString span = new SpannableString(String.valueOf(face));
		span.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BOTTOM), 0, 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Editable text = getEditableText();
		int start = getSelectionStart() < 0 ? text.length() : getSelectionStart();
		text.insert(start, span);
	}

	/**
	 * Deletes the character before the cursor, or the last one when there is no cursor.
	 */
	public void deleteLast() {
		Editable text = getEditableText();
		int end = getSelectionStart() < 0 ? text.length() : getSelectionStart();
		if (end <= 0)
			return;
		int start = end - 1;
		if (start > 0 && Character.isLowSurrogate(text.charAt(start))
				&& Character.isHighSurrogate(text.charAt(start - 1)))
			start--;
		text.delete(start, end);
	}

	public String getTxt() {
		return getText().toString();
	}
}
