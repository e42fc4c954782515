/*
 * Lets the user edit the conditions for a wished-for partner and send them to the server. initView
 * parses the "userInfo" extra into a UserInfo and copies the stored city ids and upper-bound
 * labels into fields. initViews then builds every spinner and its listeners, and bindUserInfo
 * preselects the stored values. The order matters because the lower-bound and province listeners
 * rebuild their dependent spinner and reselect from those fields. The OK button gathers each
 * spinner's choice into submitCondition, which dispatches a "setCond" request; onMessage receives
 * its result and, on success, returns the response to the caller.
 */
package com.meta.chat;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.db.AreaDao;
import app.db.EnumDao;
import app.model.Category;
import app.model.FilterOption;
import app.model.UserInfo;

import util.Logger;
import util.NumberUtils;

import com.meta.chat.view.CustomSpinner;
import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TaProfileEditActivity extends TitleBarActivity implements ResponseHandler.MessageSink {
    AreaDao regionDao;
    EnumDao optionDao;

    Context context;
    CustomSpinner age1Spinner, age2Spinner, height1Spinner, height2Spinner;
    CustomSpinner regionProvSpinner, regionCitySpinner, nativeProvSpinner, nativeCitySpinner;
    CustomSpinner marriageSpinner, tradeSpinner, eduSpinner, incomeSpinner;
    EditText profileEdit;

    List<FilterOption> marriageOptions, tradeOptions, eduOptions, incomeOptions;
    /**
     * The area sent as "region". It is the unlimited Category until a province is picked, then
     * that province, or a city once one is chosen in the city spinner.
     */
    Category selectedRegion = Category.createUnlimited();
    Category selectedNative = Category.createUnlimited();
    List<Category> regionList = new ArrayList<Category>();
    List<Category> nativeList = new ArrayList<Category>();

    List<String> ageOptions = new LinkedList<String>();
    List<String> heightOptions = new LinkedList<String>();

    /**
     * Labels of the chosen upper bounds. They are seeded from the stored conditions and updated by
     * the age2 and height2 listeners. They are reselected each time a lower-bound change rebuilds
     * the upper-bound list, so an upper bound survives that rebuild.
     */
    String selectedAge, selectedHeight;
    // selected city id
    int regionCityId, nativeCityId;

    UserInfo uInfo;


    /**
     * Called with the result of the request from submitCondition, after which hideProgress removes
     * the loader that submitCondition showed. Only a "setCond" result with status 1 counts as
     * success. Then obj's text goes back under the "u" extra with result code 1 and the activity
     * closes. Any other name or status only shows the failure toast and leaves the form open.
     */
    @Override
    public void onMessage(int statusCode, Object obj, String asyncTaskName) {
        hideProgress();
        if (!asyncTaskName.equals("setCond")) {
            showToast("希望的Ta修改失败");
        } else {
            if (statusCode == 1) {
                showToast("希望的Ta修改成功");
                Intent ret = new Intent();
                ret.putExtra("u", obj.toString());
                setResult(1, ret);
                finish();
            } else {
                showToast("希望的Ta修改失败");
            }
        }

    }

    @Override
    protected void initView() {
        context = this;
        // The extra holds the serialized user, which the UserInfo constructor parses.
        String userInfo = getIntent().getStringExtra("userInfo");
        uInfo = new UserInfo(userInfo);
        // The fields are set before initViews because the listeners it installs read them whenever
        // selection events arrive.
        regionCityId = uInfo.getCondRegion();
        nativeCityId = uInfo.getCondNative();
        selectedHeight = uInfo.getCondHei2();
        selectedAge = uInfo.getCondAge2();
        initViews();
        // Runs last because it selects items in adapters that initViews creates.
        bindUserInfo(uInfo);
    }


    @Override
    protected void loadData() {
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.dialog_profile_ta);
    }

    @Override
    protected boolean shouldInterceptBack() {
        return false;
    }

    /**
     * Only the lower bounds, the provinces and the enum spinners are set directly here. The upper
     * bounds and cities follow from those spinners' listeners, which rebuild the dependent list
     * and reselect selectedAge, selectedHeight, regionCityId or nativeCityId. The area helpers get
     * the stored area id together with the context.
     */
    private void bindUserInfo(UserInfo uInfo) {
        Logger.info("userInfo", uInfo.toString());

        MyProfileActivity.selectSpinnerByLabel(age1Spinner, uInfo.getCondAge1());
        MyProfileActivity.selectSpinnerByLabel(height1Spinner, uInfo.getCondHei1());
        MyProfileActivity.selectAreaSpinner(context, nativeProvSpinner, uInfo.getCondNative());
        MyProfileActivity.selectAreaSpinner(context, regionProvSpinner, uInfo.getCondRegion());
        // Matching is by option id, so a stored value that matches no option leaves the spinner at
        // position 0, the unlimited entry set in initViews.
        selectSpinnerItem(marriageSpinner, uInfo.getCondMar());
        selectSpinnerItem(tradeSpinner, uInfo.getCondTrade());
        selectSpinnerItem(eduSpinner, uInfo.getCondEdu());
        selectSpinnerItem(incomeSpinner, uInfo.getCondIncome());
        profileEdit.setText(uInfo.getCondProfile());
    }

    /**
     * Looks up the views, installs the OK handler, fills every adapter and wires the listeners.
     * Each list gets the unlimited entry at index 0 before its adapter is made, and the listeners
     * rely on that index.
     */
    private void initViews() {
        age1Spinner = (CustomSpinner) findViewById(R.id.age1);
        age2Spinner = (CustomSpinner) findViewById(R.id.age2);
        height1Spinner = (CustomSpinner) findViewById(R.id.hei1);
        height2Spinner = (CustomSpinner) findViewById(R.id.hei2);
        regionProvSpinner = (CustomSpinner) findViewById(R.id.region_prov);
        regionCitySpinner = (CustomSpinner) findViewById(R.id.region_city);
        nativeProvSpinner = (CustomSpinner) findViewById(R.id.native_prov);
        nativeCitySpinner = (CustomSpinner) findViewById(R.id.native_city);
        marriageSpinner = (CustomSpinner) findViewById(R.id.s_mar);
        tradeSpinner = (CustomSpinner) findViewById(R.id.s_trade);
        eduSpinner = (CustomSpinner) findViewById(R.id.s_edu);
        incomeSpinner = (CustomSpinner) findViewById(R.id.s_incom);
        profileEdit = (EditText) findViewById(R.id.et_ta_profile);
        showTitle("设置条件");
        setRightButton(R.string.icon_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty profile becomes two spaces, so the "profile" parameter is never the
                // empty string. The field also shows the spaces afterwards.
                if (profileEdit.getText().toString().equals("")) {
                    profileEdit.setText("  ");
                }
                // -1 is the default used when a label such as "不限" is not a number. Enum ids are
                // looked up by spinner position in the option lists. This works because each enum
                // adapter is built from that same list, in the same order, with the unlimited
                // option at index 0.
                submitCondition(
                        NumberUtils.parseIntOrDefault(age1Spinner.getSelectedItem().toString(), -1),
                        NumberUtils.parseIntOrDefault(age2Spinner.getSelectedItem().toString(), -1),
                        NumberUtils.parseIntOrDefault(height1Spinner.getSelectedItem().toString(), -1),
                        NumberUtils.parseIntOrDefault(height2Spinner.getSelectedItem().toString(), -1),
                        selectedRegion.getCategoryId(),
                        selectedNative.getCategoryId(),
                        marriageOptions.get(marriageSpinner.getSelectedItemPosition()).getOptionId(),
                        eduOptions.get(eduSpinner.getSelectedItemPosition()).getOptionId(),
                        tradeOptions.get(tradeSpinner.getSelectedItemPosition()).getOptionId(),
                        incomeOptions.get(incomeSpinner.getSelectedItemPosition()).getOptionId(),
                        profileEdit.getText().toString() // profile
                );
            }
        });

        regionProvSpinner = (CustomSpinner) findViewById(R.id.region_prov);
        regionProvSpinner.setItemsTitle("省份");
        regionCitySpinner = (CustomSpinner) findViewById(R.id.region_city);
        regionCitySpinner.setItemsTitle("城市");
        nativeProvSpinner = (CustomSpinner) findViewById(R.id.native_prov);
        nativeProvSpinner.setItemsTitle("省份");
        nativeCitySpinner = (CustomSpinner) findViewById(R.id.native_city);
        nativeCitySpinner.setItemsTitle("城市");
        marriageSpinner = (CustomSpinner) findViewById(R.id.s_mar);
        marriageSpinner.setItemsTitle("婚史");
        tradeSpinner = (CustomSpinner) findViewById(R.id.s_trade);
        tradeSpinner.setItemsTitle("行业");
        eduSpinner = (CustomSpinner) findViewById(R.id.s_edu);
        eduSpinner.setItemsTitle("学历");
        incomeSpinner = (CustomSpinner) findViewById(R.id.s_incom);
        incomeSpinner.setItemsTitle("收入");

        optionDao = new EnumDao(context);
        regionDao = new AreaDao(context);
        // The children of id -1 fill both province spinners, and the same list object backs both
        // adapters. The unlimited entry inserted at index 0 means no area.
        List<Category> subAreas = regionDao.queryChildAreas(-1);
        subAreas.add(0, Category.createUnlimited());
        regionProvSpinner.setAdapter(new ArrayAdapter<Category>(context, R.layout.dialog_list_item, subAreas));
        regionProvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Position 0 is the unlimited entry. It clears the region and hides the city row,
                // both the rlink view and the city spinner.
                if (arg2 == 0) {
                    selectedRegion = Category.createUnlimited();
                    findViewById(R.id.rlink).setVisibility(View.GONE);
                    regionCitySpinner.setVisibility(View.GONE);
                } else {
                    // The province is kept as the region until a city is picked.
                    selectedRegion = (Category) arg0.getItemAtPosition(arg2);

                    List<Category> subAreas = regionDao.queryChildAreas(selectedRegion.getCategoryId());
                    // The unlimited entry goes at the front. A size of 1 therefore means the
                    // province has no child areas, and the city row stays hidden.
                    subAreas.add(0, Category.createUnlimited());
                    if (subAreas.size() == 1) {
                        findViewById(R.id.rlink).setVisibility(View.GONE);
                        regionCitySpinner.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.rlink).setVisibility(View.VISIBLE);
                        regionCitySpinner.setVisibility(View.VISIBLE);
                        regionCitySpinner.setAdapter(new ArrayAdapter<Category>(context, R.layout.dialog_list_item, subAreas));
                        // A new adapter replaces the city list, so the remembered city id is
                        // reselected in it. This keeps the stored city, or the last picked city,
                        // across province events.
                        MyProfileActivity.selectSpinnerById(regionCitySpinner, regionCityId);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        regionCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A city replaces the province in selectedRegion, so the more specific area is
                // what gets kept. The unlimited city falls back to the province.
                if (arg2 > 0) {
                    selectedRegion = (Category) arg0.getItemAtPosition(arg2);
                } else {
                    selectedRegion = (Category) regionProvSpinner.getSelectedItem();
                }
                // The tracked id is what the province listener reselects later. Example: with
                // province P and cities [unlimited, C1, C2], picking C2 sets both selectedRegion
                // and regionCityId to C2. Going back to index 0 sets both to P.
                regionCityId = selectedRegion.getCategoryId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        nativeProvSpinner.setAdapter(new ArrayAdapter<Category>(context, R.layout.dialog_list_item, subAreas));
        nativeProvSpinner.setAdapter(new ArrayAdapter<Category>(context, R.layout.dialog_list_item, subAreas));
        nativeProvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Mirrors the region province listener for the native area, using the nlink row
                // and nativeCityId.
                if (arg2 == 0) {
                    selectedNative = Category.createUnlimited();
                    findViewById(R.id.nlink).setVisibility(View.GONE);
                    nativeCitySpinner.setVisibility(View.GONE);
                } else {
                    selectedNative = (Category) arg0.getItemAtPosition(arg2);

                    List<Category> subAreas = regionDao.queryChildAreas(selectedNative.getCategoryId());
                    subAreas.add(0, Category.createUnlimited());
                    if (subAreas.size() == 1) {
                        findViewById(R.id.nlink).setVisibility(View.GONE);
                        nativeCitySpinner.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.nlink).setVisibility(View.VISIBLE);
                        nativeCitySpinner.setVisibility(View.VISIBLE);
                        nativeCitySpinner.setAdapter(new ArrayAdapter<Category>(context, R.layout.dialog_list_item, subAreas));
                    }
                    MyProfileActivity.selectSpinnerById(nativeCitySpinner, nativeCityId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        nativeCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The unlimited city falls back to the province.
                if (arg2 > 0) {
                    selectedNative = (Category) arg0.getItemAtPosition(arg2);
                } else {
                    selectedNative = (Category) nativeProvSpinner.getSelectedItem();
                }
                // Kept so that a rebuilt native city list can reselect it. Choosing the unlimited
                // city stores the province's id here.
                nativeCityId = selectedNative.getCategoryId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Each enum list gets an unlimited option at index 0, so position 0 sends that option's id
        // as "no condition". Both the submit handler and selectSpinnerItem depend on the spinner
        // positions matching these list indices.
        marriageOptions = optionDao.loadByType(EnumDao.ENUM_MARRIAGE);
        marriageOptions.add(0, FilterOption.createUnlimited());
        tradeOptions = optionDao.loadByType(EnumDao.ENUM_TRADE);
        tradeOptions.add(0, FilterOption.createUnlimited());
        eduOptions = optionDao.loadByType(EnumDao.ENUM_EDUCATION);
        eduOptions.add(0, FilterOption.createUnlimited());
        incomeOptions = optionDao.loadByType(EnumDao.ENUM_INCOME);
        incomeOptions.add(0, FilterOption.createUnlimited());

        // The height labels are "不限" followed by 150 to 189, with 190 left out, which makes 41
        // entries.
        heightOptions.add("不限");
        for (int i = 150; i < 190; ++i) {
            heightOptions.add(String.valueOf(i));
        }

        // The age labels are "不限" followed by 16 to 99, which makes 85 entries.
        ageOptions.add("不限");
        for (int i = 16; i < 100; ++i) {
            ageOptions.add(String.valueOf(i));
        }

        // Both height spinners start from the full list. The height2 list is replaced as soon as
        // the height1 listener fires.
        height1Spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, heightOptions));
        height2Spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, heightOptions));
        height1Spinner.setSelection(0);
        height2Spinner.setSelection(0);

        height1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The upper bound starts at the chosen lower bound
                List<String> op = new LinkedList<String>();
                op.add("不限");
                // The "不限" lower bound does not parse and falls back to 150, so the upper list
                // covers the full range. A lower bound of 170 gives "不限" followed by 170 to 189.
                int basic = NumberUtils.parseIntOrDefault(arg0.getItemAtPosition(arg2).toString(), 150);
                for (int i = basic; i < 190; ++i) {
                    op.add(String.valueOf(i));
                }
                height2Spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, op));
                // The remembered upper label is reselected in the rebuilt list, which is how the
                // stored upper bound appears after bindUserInfo sets the lower one.
                MyProfileActivity.selectSpinnerByLabel(height2Spinner, selectedHeight);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        height2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The upper label is remembered so the next rebuild, triggered by a lower-bound
                // change, can restore it.
                selectedHeight = arg0.getItemAtPosition(arg2).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        age1Spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, ageOptions));
        age2Spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, ageOptions));
        age1Spinner.setSelection(0);
        age2Spinner.setSelection(0);
        age1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                List<String> op = new LinkedList<String>();
                op.add("不限");
                // The "不限" lower bound falls back to 16, giving the full age range. A lower bound
                // of 30 gives "不限" followed by 30 to 99.
                int basic = NumberUtils.parseIntOrDefault(arg0.getItemAtPosition(arg2).toString(), 16);
                for (int i = basic; i < 100; ++i) {
                    op.add("" + i);
                }
                age2Spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, op));
                MyProfileActivity.selectSpinnerByLabel(age2Spinner, selectedAge);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        age2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Remembered for the same reason as selectedHeight: the age1 listener reselects it
                // after rebuilding this list.
                selectedAge = arg0.getItemAtPosition(arg2).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // The enum spinners start at the unlimited option; bindUserInfo later moves them to the
        // stored values.
        marriageSpinner.setAdapter(new ArrayAdapter<FilterOption>(context, R.layout.dialog_list_item, marriageOptions));
        marriageSpinner.setSelection(0);
        tradeSpinner.setAdapter(new ArrayAdapter<FilterOption>(context, R.layout.dialog_list_item, tradeOptions));
        tradeSpinner.setSelection(0);
        eduSpinner.setAdapter(new ArrayAdapter<FilterOption>(context, R.layout.dialog_list_item, eduOptions));
        eduSpinner.setSelection(0);
        incomeSpinner.setAdapter(new ArrayAdapter<FilterOption>(context, R.layout.dialog_list_item, incomeOptions));
        incomeSpinner.setSelection(0);
    }

    /**
     * Scans the adapter and compares each option id, written as a decimal string, with value, then
     * selects the first match. With no match, including a null value, the selection is left
     * unchanged. Every adapter item must be a FilterOption, or the cast throws ClassCastException.
     */
    public void selectSpinnerItem(CustomSpinner spinner, String value) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            int item = ((FilterOption) spinner.getAdapter().getItem(i)).getOptionId();
            if (String.valueOf(item).equals(value)) {
                spinner.setSelection(i);
                break;
            }
        }
    }


    public void submitCondition(int age1, int age2, int hei1, int hei2, int region, int nativeCity,//
                                int mar, int edu, int trade, int incom, String profile) {
        // The request is named "setCond" and has this activity as its sink, so onMessage gets the
        // result and checks this name.
        ResponseHandler request = new ResponseHandler(context, this, "setCond");
        // The "format" value is a template of placeholders whose "cond" block names the same
        // condition fields that are sent below.
        request.putParam("format", "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");

        // The age and height keys are capitalised, while the other condition keys are lower case.
        request.putParam("Age1", age1);
        request.putParam("Age2", age2);
        request.putParam("Hei1", hei1);
        request.putParam("Hei2", hei2);
        request.putParam("region", region);
        request.putParam("native", nativeCity);
        request.putParam("edu", edu);
        request.putParam("mar", mar);
        request.putParam("incom", incom);
        request.putParam("trade", trade);
        request.putParam("profile", profile);
        ApiTaskManager.getInstance().dispatch(request);
        // The loader shown here stays up until onMessage calls hideProgress.
        showLoading();
    }


}
