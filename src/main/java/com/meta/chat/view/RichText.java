/*
 * Renders a chat message, given as a list of JsonItem parts, into one spannable HTML text: plain
 * text is escaped and its emoji characters become img tags, user parts become clickable, coloured
 * " @name " runs, and image parts become img tags with absolute URLs. setText builds the HTML and
 * measures where each user part lands in the parsed text. It then parses the HTML again with the
 * static FaceGetter, so img tags resolve to drawables from the network or from drawable resources.
 * Clicks and colours come from the PartClickListener set through setOnPartClickListener; with none
 * set, user parts are blue and clicks do nothing. decodeEmojiTags goes the other way, turning
 * quoted four-hex img tags back into characters.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.account.ImageLoader;
import com.meta.chat.app.ApiConfig;
import app.model.JsonItem;
import util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * 自定义文本框控件，使其支持显示表情、图片、@用户等功能<br>
 * 
 * 使用方法:<br>
 * 1.在xml中像普通TextView一样添加<br>
 * 
 */
public class RichText extends TextView {

    private Context context;

    private PartClickListener partClickListener;
    /**
     * Matches only a quoted src of exactly four hex digits, such as <img src="0041">, and captures
     * those digits for decodeEmojiTags.
     */
    private Pattern imagePattern = Pattern.compile("<img src=\"([0-9A-Fa-f]{4})\">");
    /**
     * appendEmoji tests this limit against the number of emoji matched so far in one toHtmlText
     * call.
     */
    protected static final int maxEmojiCount = 50;

    /**
     * 点击监听器
     */
    public interface PartClickListener {

        /**
         * Called from a user part's ClickableSpan with that part's JsonItem.
         */
        void onPartClick(JsonItem item);

        /**
         * Asked once for each user part during setText, for the foreground colour int of that
         * part.
         */
        int getPartColor(JsonItem entry);
    }

    public RichText(Context context) {
        this(context, null);

    }

    public RichText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RichText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // imageGetter is static, so every RichText shares it, and each new view replaces it with a
        // FaceGetter holding the newest context.
        imageGetter = new FaceGetter(context);
    }

    /**
     * 为显示文本框设置显示内容
     */
    public void setText(List<JsonItem> content) {

        // Accumulates the HTML of all parts; an unknown type, or an image part with an empty src,
        // adds its raw text field unchanged.
        String htmlEntries = "";

        // 记录@用户的范围，用于添加事件
        Map<JsonItem, int[]> userEntries = new HashMap<JsonItem, int[]>();
        int position = 0;
        for (JsonItem entry : content) {
            String type = entry.getString("type");
            String text = entry.getString("text");
            if (type.equals("user")) {
                // The name is HTML-escaped, and the spaces around @name keep it apart from the
                // parts next to it.
                text = " @" + TextUtils.htmlEncode(text) + " ";
            } else if (type.equals("text")) {
                // drawEmoji is true, so matched emoji become img tags that FaceGetter resolves.
                text = toHtmlText(text, true);
            } else if (type.equals("image")) {
                String src = entry.getString("src");
                if (src.length() > 0) {
                    // Absolute URLs pass unchanged; any other src is joined to
                    // ApiConfig.SERVER_BASE_URL, so "/a.png" becomes SERVER_BASE_URL + "/a.png".
                    if (src.startsWith("http://") || src.startsWith("https://")) {
                        text = "<img src=\"" + src + "\">";
                    } else {
                        text = "<img src=\"" + ApiConfig.SERVER_BASE_URL + src + "\">";
                    }
                }
            }
            // The whole accumulated HTML is parsed again for every part, so the work grows with
            // the square of the number of parts.
            htmlEntries += text;
            // Offsets are taken in the parsed text, where markup is gone and whitespace collapsed.
            int end = Html.fromHtml(htmlEntries, null, null).length();
            if (type.equals("user")) {
                // The end excludes the trailing space: " @bob " alone gives "@bob " and [0, 4).
                userEntries.put(entry, new int[] {position, end - 1});
            }
            // position is the length of the text parsed so far, which is where the next item
            // starts.
            position = end;
        }

        // The same HTML is parsed again, now with imageGetter. Html.fromHtml puts one placeholder
        // character per img tag in both parses, so the user offsets measured above still match
        // this text.
        SpannableString spannableString =
                new SpannableString(Html.fromHtml(htmlEntries, imageGetter, null));

        // 设置@用户事件
        for (JsonItem entry : userEntries.keySet()) {
            int start = userEntries.get(entry)[0];
            int end = userEntries.get(entry)[1];
            if (entry.getString("type").equals("user")) {
                // The clickable span and the colour span cover the same range;
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of them.
                spannableString.setSpan(createClickableSpan(entry), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                int color = Color.BLUE;

                if (partClickListener != null)
                    color = partClickListener.getPartColor(entry);
                spannableString.setSpan(new ForegroundColorSpan(color), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // user parts would not respond.
        setMovementMethod(LinkMovementMethod.getInstance());

        // This calls the TextView setText(CharSequence) overload, not the List method above.
        setText(spannableString);
    }

    /**
     * Builds an ImageSpan from the bitmap that ImageLoader returns directly; both callbacks are
     * empty, so a bitmap that arrives later is never shown. The drawable keeps its intrinsic size
     * and sits on the text baseline.
     */
    public ImageSpan createImageSpan(JsonItem entry) {
        String imagePath = ApiConfig.SERVER_BASE_URL + entry.getString(entry.getString("src"));

        Bitmap bm = ImageLoader.getInstance(context).loadImage(imagePath, 100, 100, 0, new ImageLoader.ImageCallback() {

            @Override
            public void onProgress(int value) {

            }

            @Override
            public void onLoaded(final Bitmap bitmap, String url) {

            }
        });

        Drawable image = new BitmapDrawable(bm);
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

        return new ImageSpan(image, ImageSpan.ALIGN_BASELINE);
    }

    /**
     * Each span keeps its own JsonItem and reads partClickListener only at click time, so a
     * listener set after setText still receives clicks.
     */
    public ClickableSpan createClickableSpan(final JsonItem entry) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (partClickListener != null)
                    partClickListener.onPartClick(entry);
            }
        };
    }


    public void setOnPartClickListener(PartClickListener listener) {
        this.partClickListener = listener;
    }

    /**
     * 将输入的字符串内的表情统一转换为<img src=EntryName>形式的超链文本
     */
    public String toHtmlText(String str, boolean drawEmoji) {
        // null gives null; any exception during conversion ends the loop and returns what was
        // built so far.
        if (str == null)
            return null;
        StringBuilder result = new StringBuilder();
        try {
            char[] chars = str.toCharArray();
            char tempChar;
            byte[] bytes;
            Character.UnicodeBlock ub;

            int emojiCount = 0;

            for (int i = 0; i < chars.length; i++) {
                // A newline becomes <br/> because HTML parsing would otherwise fold it into a
                // space.
                if (chars[i] == '\n') { //回车
                    result.append("<br/>");
                    continue;
                }

                ub = Character.UnicodeBlock.of(chars[i]);
                // Basic Latin and half/full-width forms pass through; only other characters are
                // tested as emoji. '<' and '>' are escaped, so no tag is read from the text, while
                // the entities that the sender's TextEncoder writes still read as their characters.
                if (ub == Character.UnicodeBlock.BASIC_LATIN) { // 英文及数字等
                    result.append(chars[i] == '<' ? "&lt;" : chars[i] == '>' ? "&gt;" : String.valueOf(chars[i]));
                } else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) { // 全角半角字符
                    result.append(chars[i]);
                } else { // 匹配的表情转为img标签，其余字符原样保留
                    tempChar = chars[i];
                    // The single char is encoded as UTF-16BE, normally two bytes with the high
                    // byte first, for appendEmojiIfMatch to test.
                    bytes = String.valueOf(tempChar).getBytes("UTF-16BE");
                    // emojiCount counts every match, including those that appendEmoji drops once
                    // past the limit.
                    if (appendEmojiIfMatch(bytes, result, tempChar, drawEmoji, emojiCount))
                        emojiCount++;
                    else
                        result.append(chars[i]);
                }
            }
        } catch (Exception e) {
        }
        return result.toString();
    }

    /**
     * Takes the char's two bytes, or the last two swapped when four come back. It returns true
     * when the first byte hits one of the listed cases and the second lies in that case's range;
     * the char is then written by appendEmoji, not by the caller.
     */
    private boolean appendEmojiIfMatch(byte[] bytes, StringBuilder result, char c, boolean drawEmoji, int emojiCount) {
        if (bytes.length != 2 && bytes.length != 4)
            return false;

        byte[] tempBytes = new byte[2];
        if (bytes.length == 4) {
            tempBytes[0] = bytes[3];
            tempBytes[1] = bytes[2];
        } else {
            tempBytes[0] = bytes[0];
            tempBytes[1] = bytes[1];
        }
        switch (tempBytes[0]) {
            case (byte) 0xe0:
            case (byte) 0xe1:
                if (tempBytes[1] >= (byte) 0x01
                        && tempBytes[1] <= (byte) 0x5a) {
                    appendEmoji(result, c, drawEmoji, emojiCount);
                    return true;
                }
                break;
            case (byte) 0xe2:
                if (tempBytes[1] >= (byte) 0x01
                        && tempBytes[1] <= (byte) 0x53) {
                    appendEmoji(result, c, drawEmoji, emojiCount);
                    return true;
                }
                break;
            case (byte) 0xe3:
                if (tempBytes[1] >= (byte) 0x01
                        && tempBytes[1] <= (byte) 0x4d) {
                    appendEmoji(result, c, drawEmoji, emojiCount);
                    return true;
                }
            case (byte) 0xe4:
                if (tempBytes[1] >= (byte) 0x01
                        && tempBytes[1] <= (byte) 0x4c) {
                    appendEmoji(result, c, drawEmoji, emojiCount);
                    return true;
                }
                break;
            case (byte) 0xe5:
                if (tempBytes[1] >= (byte) 0x01
                        && tempBytes[1] <= (byte) 0x37) {
                    appendEmoji(result, c, drawEmoji, emojiCount);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Above maxEmojiCount nothing is appended, yet the caller treats the char as handled, so it is
     * dropped: counts 0 to 50 give 51 tags, and the 52nd match and later ones vanish. With
     * drawEmoji false the [表情] placeholder is written instead of a tag. The src is unquoted,
     * lower-case hex with no padding.
     */
    private static void appendEmoji(StringBuilder result, char c, boolean drawEmoji, int count) {
        if (count > maxEmojiCount)
            return;

        if (drawEmoji) {
            result.append("<img src=");
            result.append(Integer.toHexString(c));
            result.append(">");
        } else {
            result.append("[表情]");
        }
    }

    /**
     * 调用父类setText()，以可编辑方式设置文本
     */
    void setSuperText(CharSequence text) {
        // BufferType.EDITABLE makes the TextView hold the text as an Editable.
        super.setText(text, BufferType.EDITABLE);
    }

    protected void onContentChanged() {

    }

    /**
     * 把文本框内拼接的emoji表情html标签还原成emoji
     */
    public String decodeEmojiTags(String content) {
        // null and "" come back unchanged.
        if (content == null || content.equals(""))
            return content;

        Matcher m = imagePattern.matcher(content);
        while (m.find()) {
            // Each tag found is parsed as a hex char code, and every copy of that exact tag is
            // replaced, so <img src="0041"> becomes "A". The Matcher keeps scanning the original
            // string, so a later copy it finds is already gone and replacing it again changes
            // nothing.
            String emoji = String.valueOf((char) Integer.parseInt(m.group(1), 16));
            content = content.replace(m.group(), emoji);
        }
        // Then strips one-letter open and close tags such as <p> and </b>; longer tags stay.
        return content.replaceAll("<[a-zA-Z]>", "").replaceAll("</[a-zA-Z]>", "");
    }

    /**
     * Html.fromHtml calls this for every img tag, passing the tag's src.
     */
    static class FaceGetter implements Html.ImageGetter {

        private Context context;

        public FaceGetter(Context context) {
            this.context = context;
        }

        @Override
        public Drawable getDrawable(String source) {
            try {
                // Logs every source at error level.
                Logger.error("RichText.class", "FaceGetter.getDrawable() source= " + source);

                // Sources starting with http go through ImageLoader and are drawn at 80 by 80,
                // whatever the bitmap size.
                if (source.startsWith("http")) {
                    Bitmap bitmap = ImageLoader.getInstance(context).loadImage(source, 100, 100, 0, new ImageLoader.ImageCallback() {

                        @Override
                        public void onProgress(int value) {

                        }

                        @Override
                        public void onLoaded(final Bitmap bitmap, String url) {

                        }
                    });
                    Drawable drawable = new BitmapDrawable(bitmap);
                    drawable.setBounds(0, 0, 80, 80);
                    return (drawable);
                } else {
                    // Any other source is taken as a drawable resource name in this package.
                    // getIdentifier gives 0 for an unknown name, getDrawable then throws
                    // NotFoundException, and an empty BitmapDrawable is returned.
                    int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
                    Drawable drawable = context.getResources().getDrawable(id);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return drawable;
                }

            } catch (Resources.NotFoundException e) {
                return (new BitmapDrawable());
            }
        }

    }

    static Html.ImageGetter imageGetter;
}
