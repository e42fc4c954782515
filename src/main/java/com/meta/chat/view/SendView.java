/*
 * A chat input bar that inflates its own layout and routes every button click through one handler.
 * Typed text is encoded and passed to the OnSendListener as MessageType.Text, and the more button
 * passes MessageType.ToMore with an empty payload. The face panel feeds taps back into the text
 * box through the FaceInputListener callbacks. A Handler.Callback supplied by the host receives a
 * null message from the bookPlay button, and a message with an image URL after a successful
 * purchase in the goods dialog. Only the two-argument constructor builds the child views, and
 * setSendViewContext must run before the dialog can open the recharge page.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meta.chat.BaseActivity;
import com.meta.chat.app.MsApplication;
import app.model.MessageType;
import app.model.ProductItem;
import com.qianshoulian.app.R;
import util.TextEncoder;

/**
 * One onClick serves all five buttons and tells them apart by view id, while the face panel
 * reports to onFaceClick and onDeleteClick.
 */
public class SendView extends LinearLayout implements View.OnClickListener, FaceView.FaceInputListener {

    /**
     * The constructor's context, used for the input method service and as the goods dialog's
     * context.
     */
    Context context;

    //background of gallery
    ImageView themeBackground;

    //content box
    CustomEditText textBox;

    //expand button
    TextView moreButton;

    //send button,display when text box is not empty
    TextView sendButton;

    //faceView button,display when chatting
    TextView faceButton;

    //switch view button,display when gallery
    TextView bookPlayButton;
    /**
     * When null, send and more clicks do nothing, and the typed text stays in the box.
     */
    OnSendListener sendListener;
    FaceView faceView, emojiView;
    /**
     * Set only by setSendViewContext, and used only to launch the pay activity when the goods
     * dialog returns code 3.
     */
    BaseActivity chatActivity;

    /**
     * Receives bookPlay clicks and purchase results; setCallback(null) also hides the bookPlay
     * button.
     */
    Handler.Callback callback;

    //preset greeting messages
    String[] greetings = {"\u80fd\u8bf4\u8bf4\u4f60\u7684\u5de5\u4f5c\u5417\uff0c\u5e73\u65f6\u90fd\u505a\u4e9b\u4ec0\u4e48",
            "\u770b\u5230\u4f60\u7684\u8d44\u6599\uff0c\u6709\u4e9b\u5fc3\u52a8\uff0c\u5e0c\u671b\u80fd\u4ece\u670b\u53cb\u5f00\u59cb\uff0c\u5f7c\u6b64\u4e86\u89e3",
            "\u5728\u611f\u60c5\u4e0a\uff0c\u6211\u8fc8\u51fa\u4e86\u7b2c\u4e00\u6b65\uff0c\u671f\u5f85\u4f60\u7684\u56de\u590d",
            "\u7528\u4e00\u5c01\u4fe1\u7ed9\u4f60\u4e00\u4e2a\u5c0f\u60ca\u559c\uff0c\u8d50\u6211\u4e00\u4e2a\u5e78\u798f\u7684\u673a\u4f1a\u5427",
            "\u6211\u611f\u89c9\u4f60\u662f\u5f88\u7a33\u91cd\u7684\u4eba\uff0c\u5e0c\u671b\u7275\u7740\u4f60\u7684\u624b\uff0c\u4e0d\u518d\u8ff7\u8def",
            "\u770b\u4e00\u4e0b\u6211\u7684\u7167\u7247\u5427\uff0c\u6211\u8eab\u4e0a\u6709\u4f60\u672a\u6765\u7684TA\u7684\u5f71\u5b50\u5417",
            "\u5408\u4e0d\u5408\u9002\uff0c\u53ea\u6709\u804a\u8fc7\u624d\u77e5\u9053\uff0c\u5e0c\u671b\u6211\u7684\u771f\u8bda\u80fd\u591f\u6253\u52a8\u4f60",
            "\u770b\u4e86\u4f60\u7684\u8d44\u6599\uff0c\u89c9\u5f97\u5982\u679c\u80fd\u591f\u8ba4\u8bc6\u4f60\uff0c\u771f\u597d",
            "\u770b\u4e86\u4f60\u7684\u8d44\u6599\uff0c\u89c9\u5f97\u6211\u4eec\u7684\u5171\u540c\u70b9\u5f88\u591a\uff0c\u6709\u673a\u4f1a\u53ef\u4ee5\u591a\u591a\u4ea4\u6d41",
            "\u4f60\u7684\u6c14\u8d28\u5438\u5f15\u4e86\u6211\uff0c\u53ef\u80fd\u8fd9\u5c31\u662f\u6240\u8c13\u7684\u773c\u7f18\u5427\uff0c\u5475\u5475",
            "\u611f\u89c9\u4f60\u662f\u4e2a\u5145\u6ee1\u9633\u5149\u7684\u4eba",
            "\u611f\u8c22\u8fd9\u4e2a\u8f6f\u4ef6\u5411\u6211\u63a8\u8350\u4e86\u4f60\uff0c\u6211\u60f3\u6211\u4eec\u5e94\u8be5\u8fdb\u4e00\u6b65\u4e86\u89e3\u5f7c\u6b64",
            "\u6211\u4e0d\u662f\u5f88\u5e05\uff0c\u4f46\u662f\u6211\u5f88\u6e29\u67d4\uff0c\u7ed9\u4e2a\u673a\u4f1a\u5427",
            "\u4f60\u7684\u773c\u795e\u660e\u4eae\u7f8e\u4e3d\uff0c\u6211\u5fc3\u52a8\u4e86",
            "\u4f60\u559c\u6b22\u770b\u7535\u5f71\u5417",
            "\u559c\u6b22\u4f60\u7167\u7247\u4e0a\u6de1\u6de1\u7684\u7b11\uff0c\u5f88\u6e29\u6696",
            "\u6211\u662f\u4e00\u4e2a\u771f\u8bda\u7684\u4eba\uff0c\u5e0c\u671b\u4e5f\u80fd\u627e\u5230\u540c\u6837\u771f\u8bda\u7684\u4f60\uff0c\u5982\u679c\u662f\uff0c\u8bf7\u56de\u590d\u6211\u5427",
            "\u4e0d\u77e5\u9053\u8be5\u8bf4\u4ec0\u4e48\uff0c\u5c31\u662f\u5f88\u60f3\u8ba4\u8bc6\u4f60"};


    /**
     * Used when the view is declared in XML, and the only constructor that inflates the layout and
     * wires the listeners.
     */
    public SendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupContentView(context);

    }

    /**
     * Inflates nothing, so every child view field stays unset.
     */
    public SendView(Context context) {
        super(context);
        this.context = context;
    }

    public void setSendViewContext(BaseActivity context) {
        this.chatActivity = context;
    }

    /**
     * Inflates view_send into this layout, binds the child views, and picks the send and more
     * button behaviour from the host context's class.
     */
    private void setupContentView(Context context) {

        //inflate the view layout
        LayoutInflater.from(context).inflate(R.layout.view_send, this);

        // The casts assume view_send holds these ids with these widget types.
        textBox = (CustomEditText) findViewById(R.id.textbox);
        sendButton = (TextView) findViewById(R.id.send);
        faceButton = (TextView) findViewById(R.id.face);
        moreButton = (TextView)findViewById(R.id.sendmore);
        bookPlayButton = (TextView) findViewById(R.id.bookPlay);
        themeBackground = (ImageView)findViewById(R.id.bg_theme);

        moreButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        faceButton.setOnClickListener(this);
        bookPlayButton.setOnClickListener(this);
        themeBackground.setOnClickListener(this);

        //faceView
        faceView = (FaceView) findViewById(R.id.faceView);
        // Face taps and delete taps come back to this view and edit the text box.
        faceView.setOnFaceInputListener(this);

        //use different layout for different related activity
        String currentActivity = context.getClass().getSimpleName();

        // Compares the simple class name exactly, so only a context class named ChatActivity gets
        // the toggling watcher; a subclass with another name takes the else branch.
        if (currentActivity.equals("ChatActivity")) {
            //display send button if text box is not empty
            textBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // For example, typing "a" (length 1) shows send and hides more, and deleting
                    // back to length 0 swaps them again, so only one of the two buttons shows at a
                    // time.
                    if (s.length() > 0) {
                        sendButton.setVisibility(View.VISIBLE);
                        moreButton.setVisibility(View.GONE);
                    } else {
                        moreButton.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Any other host shows the send button permanently and never shows the more button.
            sendButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.GONE);
        }


        //click text box to hide faceview
        textBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                //hide face bar
                if (faceView.getVisibility() == View.VISIBLE) {
                    faceView.setVisibility(View.GONE);
                }

            }
        });
    }

    public void onClick(View v) {
        if (v.getId() == R.id.send) {

            // The text is encoded, passed on and then cleared only when a listener is bound;
            // otherwise it is left untouched.
            if (sendListener != null) {

                //get and process send text
                String text = TextEncoder.encode(textBox.getTxt());

                //send to user interface
                sendListener.sendMessage(MessageType.Text, text);

                //clear box after send
                textBox.setText("");
            }
        }

        //face
        else if (v.getId() == R.id.face) {

            // Toggles the panel; the keyboard is hidden only when the panel opens, so closing it
            // does not bring the keyboard back.
            if (faceView.getVisibility() == View.VISIBLE) {
                faceView.setVisibility(View.GONE);
            } else {
                faceView.setVisibility(View.VISIBLE);

                //hide the keyboard
                InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
            }

        }
        else if(v.getId() == R.id.sendmore){

            //hide the keyboard
            InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden even when no listener is bound.
            inputMethodManager.hideSoftInputFromWindow(textBox.getWindowToken(), 0);

            if (sendListener != null) {

                // ToMore carries an empty string as its payload; the listener decides what the
                // expanded options are.
                sendListener.sendMessage(MessageType.ToMore, "");
            }

        }
        //open specified subfunction
        else if (v.getId() == R.id.bookPlay) {

            // The callback gets a null Message here, so handleMessage must accept null to tell
            // this click apart from a purchase result.
            if (callback != null) {

                //send to master object
                callback.handleMessage(null);
            }
        }
        else if (v.getId() == R.id.bg_theme) {

            //show store
            new GoodsDialog(context){
                @Override
                public void onPurchaseResult(int responseCode, ProductItem item) {

                    // Code 1 forwards the purchased item's image URL as message what 0, code 3
                    // opens the recharge page, and any other code is ignored.
                    if (responseCode == 1) {

                        if (callback != null) {

                            //send to master object
                            Message message = new Message();
                            // what 0 marks a theme purchase; the bookPlay branch sends null
                            // instead.
                            message.what = 0;
                            message.obj  = item.getImageUrl();//theme address
                            callback.handleMessage(message);
                        }
                    }
                    else if (responseCode == 3) {
                        //open recharge page
                        Intent intent = new Intent(chatActivity, MsApplication.getInstance().getPayActivityClass());
                        // Needs setSendViewContext to have run, because chatActivity is the
                        // launcher here.
                        chatActivity.startActivity(intent);
                    }
                }
            }.show();
        }
    }

    /**
     * bind send edit listener
     *
     * @param listener OnSendListener
     */
    public void setSendEditListener(OnSendListener listener) {
        this.sendListener = listener;
    }

    /**
     * when not supply any callback,do not set book and play button
     *
     * @param callback Handler.Callback
     */
    public void setCallback(Handler.Callback callback) {

        //no callback,do not display
        if(callback == null){
            // Only hides the button; a later non-null callback does not make it visible again.
            bookPlayButton.setVisibility(GONE);
        }

        this.callback = callback;
    }

    /**
     * handle the faceview clicked events
     * @param position position
     */
    @Override
    public void onFaceClick(int position){

        //add a emotion
        textBox.insertFace(position);
    }

    /**
     * Removes the last item from the box through CustomEditText.deleteLast.
     */
    @Override
    public void  onDeleteClick(){
        //delete function
        textBox.deleteLast();
    }

    /**
     * get face view state
     * @return getVisibility()
     */
    public int getFaceViewState(){
        // Returns View.VISIBLE, INVISIBLE or GONE; this class itself only ever sets VISIBLE or
        // GONE.
        return faceView.getVisibility();
    }
    public void hideFaceView(){
        faceView.setVisibility(GONE);
    }

    //some events bind with activity result
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * The object is the encoded text for Text and an empty string for ToMore.
     */
    public interface OnSendListener {
        void sendMessage(MessageType type, Object object);
    }
}
