/*
 * Receives the messages HttpTask posts and forwards each one to a MessageSink, with its code, its
 * payload and the tag given at construction. The constructor implicitly calls Handler's
 * no-argument constructor, so it must be created on a thread with a Looper, and onMessage runs on
 * that thread. It also holds a string parameter map, a cache mode and an input stream for callers;
 * this class itself reads none of them.
 */
package api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ResponseHandler extends Handler {
    public interface MessageSink {
        void onMessage(int code, Object data, String tag);
    }

    private Context context;
    private int cacheMode = 0;
    private String tag;
    private Map<String, String> params;
    private MessageSink sink;
    private InputStream stream;

    public ResponseHandler(Context context, MessageSink sink,
                           String tag) {
        this.params = new HashMap<String, String>();
        this.context = context;
        this.tag = tag;
        this.sink = sink;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void putParam(String key, Object value) {
        // Values are stored through string concatenation, so 5 becomes "5" and null becomes
        // "null".
        params.put(key, value + "");
    }

    public String getTag() {
        return this.tag;
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public void handleMessage(Message message) {
        this.sink.onMessage(message.what, message.obj, this.tag);
    }

    public int getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }
}
