/*
 * Renders one user's profile: basic info rows, contact details, received tag counts, gifts, and
 * the partner conditions the user set. Both constructors inflate the layout into this view, after
 * which bindViews caches the child views. setVisibilityFlags should come before setUser, because
 * setInfoRow and the contact branch read the editable flag it sets. setUser fills every section,
 * reading the logged-in account to decide contact visibility and tag wording, and passes parsed
 * condition codes to setSearchSummary, which turns them into text through the area and enum DAOs.
 * Edit and contact clicks go to listeners supplied from outside.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meta.chat.adapter.AwardAdapter;
import com.meta.chat.adapter.GiftAdapter;
import api.ResponseHandler;
import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import app.model.FilterOption;
import app.model.JsonItem;
import app.model.ProductItem;
import app.model.UserInfo;
import com.qianshoulian.app.R;
import app.account.UserAccount;
import app.db.AreaDao;
import app.db.EnumDao;
import util.Logger;
import util.NumberUtils;

import java.util.LinkedList;
import java.util.List;

public class ProfileView extends LinearLayout implements View.OnClickListener, ResponseHandler.MessageSink {

    public AwardAdapter awardAdapter;

    UserInfo user;
    TextView age, region, mar, trade, height, native_, edu, incom, house, constellation, part, car, blood, live,
            trait, hobby, profile;
    TextView taAge, taRegion, taMar, taTrade, taHeight, taNative, taEdu, taIncom, taProfile;
    // 校验VIP展示联系方式
    private TextView contact;
    // 编辑信息，分等级按钮
    private TextView editMe, editTa;
    private GridView giftGrid;

    FlowView wordFlow;
    List<ProductItem> gifts = new LinkedList<ProductItem>();
    GiftAdapter giftAdapter;
    /**
     * Set by setVisibilityFlags; when true, empty info rows stay visible and the contact number is
     * shown whatever the viewer's VIP status.
     */
    Boolean editable = false;

    Context context;

    AreaDao areaDao;
    EnumDao enumDao;

    public ProfileView(Context context) {
        super(context);
        this.context = context;
        areaDao = new AreaDao(context);
        enumDao = new EnumDao(context);
        setupContentView(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        areaDao = new AreaDao(context);
        enumDao = new EnumDao(context);
        setupContentView(context);
    }

    /**
     * Must run after the layout is inflated into this view, since every lookup searches its
     * children.
     */
    private void bindViews() {
        age = (TextView) findViewById(R.id.tv_age);
        region = (TextView) findViewById(R.id.tv_region);
        mar = (TextView) findViewById(R.id.tv_mar);
        trade = (TextView) findViewById(R.id.tv_trade);
        height = (TextView) findViewById(R.id.tv_height);
        native_ = (TextView) findViewById(R.id.tv_native);
        edu = (TextView) findViewById(R.id.tv_edu);
        incom = (TextView) findViewById(R.id.tv_incom);
        house = (TextView) findViewById(R.id.tv_isHous);
        constellation = (TextView) findViewById(R.id.tv_constellation);
        part = (TextView) findViewById(R.id.tv_part);
        car = (TextView) findViewById(R.id.tv_isCar);
        blood = (TextView) findViewById(R.id.tv_blood);
        live = (TextView) findViewById(R.id.tv_isLive);
        trait = (TextView) findViewById(R.id.tv_trait);
        hobby = (TextView) findViewById(R.id.tv_hobby);
        profile = (TextView) findViewById(R.id.tv_profile);

        contact = (TextView) findViewById(R.id.tv_profile_contact);

        taAge = (TextView) findViewById(R.id.tv_taAge);
        taRegion = (TextView) findViewById(R.id.tv_taRegion);
        taMar = (TextView) findViewById(R.id.tv_taMar);
        taTrade = (TextView) findViewById(R.id.tv_taTrade);
        taHeight = (TextView) findViewById(R.id.tv_taHeight);
        taNative = (TextView) findViewById(R.id.tv_taNative);
        taEdu = (TextView) findViewById(R.id.tv_taEdu);
        taIncom = (TextView) findViewById(R.id.tv_taIncom);
        taProfile = (TextView) findViewById(R.id.tv_taProfile);

        editTa = (TextView) findViewById(R.id.iv_edit_ta);
        editMe = (TextView) findViewById(R.id.iv_edit_me);

        wordFlow = (FlowView) findViewById(R.id.tv_wordflow);
        // FlowView reports its content height through msg.obj, and the wordsflow container is
        // resized to it; a value that doesn't parse as an int gives height 0.
        wordFlow.setCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int h = NumberUtils.parseIntOrDefault(msg.obj.toString(), 0);
                LinearLayout flows = (LinearLayout) findViewById(R.id.wordsflow);
                LayoutParams lp = (LayoutParams) flows.getLayoutParams();
                lp.height = h;
                flows.setLayoutParams(lp);
                return false;
            }
        });
        giftGrid = (GridView) findViewById(R.id.gv_gift);
        // The adapter holds the gifts list itself, so setUser refreshes gifts by clearing and
        // refilling that list rather than replacing it.
        giftAdapter = new GiftAdapter(context, gifts);
        giftGrid.setAdapter(giftAdapter);
    }

    /**
     * One listener serves both edit buttons, which are visible only when setVisibilityFlags marked
     * the view editable.
     */
    public void setOnClickListenerEdit(View.OnClickListener listener) {
        editMe.setOnClickListener(listener);
        editTa.setOnClickListener(listener);
    }

    /**
     * The listener is attached whatever the contact field currently shows, number or VIP
     * placeholder.
     */
    public void setOnClickListenerVip(View.OnClickListener listener) {
        contact.setOnClickListener(listener);
    }

    private void setupContentView(Context context) {
        this.context = context;
        // Inflating with this as the root attaches the layout's children directly to this view,
        // where bindViews then finds them.
        LayoutInflater.from(context).inflate(R.layout.view_profile, this);

        bindViews();
    }

    /**
     * 根据标记位标记信息
     */
    public void setVisibilityFlags(Boolean isEditable, Boolean basicVisible, Boolean awardgiftVisible) {
        editable = isEditable;
        // Editable mode hides the award and gift sections even when awardgiftVisible is true.
        if (editable) {
            editTa.setVisibility(VISIBLE);
            editMe.setVisibility(VISIBLE);
            findViewById(R.id.award).setVisibility(GONE);
            findViewById(R.id.gift).setVisibility(GONE);
        } else {
            editTa.setVisibility(GONE);
            editMe.setVisibility(GONE);
        }
        // False flags only hide sections; a true flag never shows a hidden section again, so a
        // view reused with different flags keeps earlier hides.
        if (!basicVisible) {
            findViewById(R.id.lay_info_me).setVisibility(GONE);
            findViewById(R.id.lay_info_ta).setVisibility(GONE);
        }
        if (!awardgiftVisible) {
            findViewById(R.id.award).setVisibility(GONE);
            findViewById(R.id.gift).setVisibility(GONE);
        }
    }

    /**
     * Empty text leaves the view's previous text, and the whole row rid is hidden only for a
     * non-editable view when APP_ID is not "1". Non-empty text is shown with the unit appended,
     * e.g. 170 and "cm" give "170cm".
     */
    public void setInfoRow(int rid, TextView view, String text, String unit) {
        if (TextUtils.isEmpty(text)) {
            if (!editable && !ApiConfig.APP_ID.equals("1"))
                findViewById(rid).setVisibility(GONE);
        } else {
            view.setText(text + unit);
        }
    }

    public void setUser(UserInfo u) {
        UserAccount acct = new UserAccount(context);

        user = u;

        // Concatenating with "" means these texts are never empty, so the age and height rows are
        // always filled, even for a value of 0.
        setInfoRow(R.id.lay_age, age, "" + user.getAge(), "岁");
        setInfoRow(R.id.lay_height, height, "" + user.getHeight(), "cm");

        setInfoRow(R.id.lay_region, region, user.getRegion(), "");
        setInfoRow(R.id.lay_native, native_, user.getNative(), "");
        setInfoRow(R.id.lay_mar, mar, user.getMarriage(), "");
        setInfoRow(R.id.lay_trade, trade, user.getTrade(), "");
        setInfoRow(R.id.lay_edu, edu, user.getEducation(), "");
        setInfoRow(R.id.lay_incom, incom, user.getIncome(), "");
        setInfoRow(R.id.lay_isHous, house, user.getHouseText(), "");
        setInfoRow(R.id.lay_isCar, car, user.getCarText(), "");
        setInfoRow(R.id.lay_part, part, user.getPart(), "");
        setInfoRow(R.id.lay_blood, blood, user.getBlood(), "");
        setInfoRow(R.id.lay_isLive, live, user.getLive(), "");
        setInfoRow(R.id.lay_constellation, constellation, user.getZodiac(), "");

        // 管理员隐藏联系方式
        if (user.getUsername().equals("admin")) {
            findViewById(R.id.lay_contact_info).setVisibility(GONE);
        } else if (acct.loadUserInfo().isVip()
                || editable) {
            contact.setText(user.getMobile());
            contact.setTextColor(Color.BLACK);
        } else {
            contact.setText("VIP会员可见 (查看)");
            contact.setTextColor(Color.parseColor("#ff8080"));
        }

        //特征和爱好
        String traits = "";
        // Each trait is followed by a space, e.g. traits A and B give "A B "; no traits give ""
        // and the row follows setInfoRow's empty rule.
        for (int i = 0; i < user.getTraits().size(); i++) {
            traits += user.getTraits().get(i).toString() + " ";
        }
        setInfoRow(R.id.lay_trait, trait, traits, "");

        String hobbies = "";
        for (int i = 0; i < user.getHobbies().size(); i++) {
            hobbies += user.getHobbies().get(i).toString() + " ";
        }
        setInfoRow(R.id.lay_hobby, hobby, hobbies, "");

        setInfoRow(R.id.lay_profile, profile, user.getProfile(), "");

        JsonItem tags = user.getTags();
        int wordCount = 0;
        try {
            boolean isSelf = acct.getUsername().equals(user.getUsername());
            // Men's labels are the default; the women's array is used when the account's sex code
            // is 385 and the profile is its own, or 384 and it belongs to someone else.
            int genderLabel = R.array.arr_man;
            // 按当前用户性别及是否本人选择标签文本
            if ((acct.loadUserInfo().getSex() == 385 && isSelf) || (acct.loadUserInfo().getSex() == 384 && !isSelf))
                genderLabel = R.array.arr_women;
            String[] labels = MsApplication.getInstance().getResources().getStringArray(genderLabel);
            wordFlow.removeAllViews();
            // Tags are read by position: key tag0 uses labels[0], tag1 uses labels[1], and so on,
            // and only positive counts get a chip. An exception here, such as an index past the
            // label array, is logged and the chips already added stay.
            for (int i = 0; i < tags.getValues().size(); i++) {
                String key = "tag" + i;
                int tagCount = tags.getInt(key);
                if (tagCount > 0) {
                    TextView tv = new TextView(context);
                    tv.setBackgroundResource(R.drawable.view_button_def);
                    tv.setPadding(10, 5, 10, 5);
                    tv.setText(labels[i] + " x" + tags.getString(key));
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv.setOnClickListener(this);
                    wordFlow.addView(tv);
                    wordCount++;
                }
            }
        } catch (Exception e) {
            Logger.error("ProfileView", e.toString());
        }
        if (wordCount != 0) {
            findViewById(R.id.tv_noaward).setVisibility(GONE);
            LinearLayout flows = (LinearLayout) findViewById(R.id.wordsflow);
            LayoutParams lp = (LayoutParams) flows.getLayoutParams();
            // With at least one chip, a container shorter than 160 is raised to 300 so the chips
            // have room; the FlowView callback can resize it again.
            if (lp.height < 160) {
                lp.height = 300;
                flows.setLayoutParams(lp);
            }
        } else {
            findViewById(R.id.tv_noaward).setVisibility(VISIBLE);
        }

        // The shared gifts list is refilled in place so giftAdapter sees the new items.
        gifts.clear();
        gifts.addAll(user.getGifts());
        if (gifts.size() > 0) {
            giftGrid.setVisibility(VISIBLE);
            giftAdapter.notifyDataSetChanged();
            findViewById(R.id.tv_nogift).setVisibility(GONE);
        } else {
            // With no gifts only the grid is hidden; tv_nogift keeps whatever visibility it
            // already has.
            findViewById(R.id.gv_gift).setVisibility(GONE);
        }
        //择偶条件
        setSearchSummary(NumberUtils.parseIntOrDefault(user.getCondAge1(), -1),
                NumberUtils.parseIntOrDefault(user.getCondAge2(), -1),
                NumberUtils.parseIntOrDefault(user.getCondHei1(), -1),
                NumberUtils.parseIntOrDefault(user.getCondHei2(), -1),
                user.getCondRegion(),
                user.getCondNative(),
                NumberUtils.parseIntOrDefault(user.getCondMar(), -1),
                NumberUtils.parseIntOrDefault(user.getCondEdu(), -1),
                NumberUtils.parseIntOrDefault(user.getCondTrade(), -1),
                NumberUtils.parseIntOrDefault(user.getCondIncome(), -1),
                user.getCondProfile());
    }

    /**
     * 显示择偶条件
     */
    public void setSearchSummary(int age1, int age2, int height1, int height2, int region, int nativeCode, int mar, int edu,
                                 int trade, int income, String profile) {
        String age = "", height = "";

        // Age bounds 0 and 100 mean no limit on that side: 0 and 30 give "30岁以下", 25 and 100 give
        // "25岁以上", 0 and 100 give "不限", and 25 and 30 give "25 - 30岁".
        if (age1 == 0 && age2 == 100) {
            age = "不限";
        } else if (age1 == 0) {
            age = String.valueOf(age2) + "岁以下";
        } else if (age2 == 100) {
            age = String.valueOf(age1) + "岁以上";
        } else {
            age = String.valueOf(age1) + " - " + String.valueOf(age2) + "岁";
        }

        // Height uses 0 and 300 the same way, e.g. 160 and 300 give "160cm以上".
        if (height1 == 0 && height2 == 300) {
            height = "不限";
        } else if (height1 == 0) {
            height = String.valueOf(height2) + "cm以下";
        } else if (height2 == 300) {
            height = String.valueOf(height1) + "cm以上";
        } else {
            height = String.valueOf(height1) + " - " + String.valueOf(height2) + "cm";
        }

        taAge.setText(age);
        taHeight.setText(height);
        // Region and native are area codes turned into a readable path by AreaDao; the enum-coded
        // conditions below go through lookupOption.
        taRegion.setText(areaDao.getAreaPath(region));
        taNative.setText(areaDao.getAreaPath(nativeCode));
        taMar.setText(this.lookupOption(mar, EnumDao.ENUM_MARRIAGE));
        taTrade.setText(this.lookupOption(trade, EnumDao.ENUM_TRADE));
        taEdu.setText(this.lookupOption(edu, EnumDao.ENUM_EDUCATION));
        taIncom.setText(this.lookupOption(income, EnumDao.ENUM_INCOME));
        taProfile.setText(profile);
    }

    private String lookupOption(int optionId, int type) {
        String v = enumDao.getNameByIdAndType(optionId, type);
        // An id with no name for that type, or an empty name, reads as "不限", the same text as an
        // unrestricted condition.
        return (TextUtils.isEmpty(v)) ? "不限" : v;
    }

    @SuppressLint("ShowToast")
    @Override
    public void onMessage(int status, Object body, String tag) {
        // 设置成功
        if (status == 1 && Integer.valueOf(body.toString()) == 1) {
            Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Treats option ids as bit flags: an option matches when all its bits are set in tid and tid
     * is larger than it. With tid 6, options 2 and 4 match, while 6 fails the greater-than test
     * and 1 fails the bit test.
     */
    public List<FilterOption> getMatchingTags(int tid, int type) {
        List<FilterOption> all = enumDao.loadByType(type);
        List<FilterOption> result = new LinkedList<FilterOption>();
        for (FilterOption filter : all) {
            if (tid > filter.getOptionId() && (tid & filter.getOptionId()) == filter.getOptionId())
                result.add(filter);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
    }

}
