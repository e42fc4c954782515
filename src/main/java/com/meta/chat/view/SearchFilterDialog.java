/*
 * Collects search criteria (area, age range, height range, income, marital status and education)
 * in spinners and hands them to the subclass through onSearch. The constructor builds the option
 * lists, binds views and adapters in initViews, restores a previous SearchFilter in
 * applyCondition, and only then attaches the min-to-max listeners in bindLinkedSpinners. The
 * province and city spinners share selectedArea, which holds the area the search sends. Non-VIP
 * accounts see an advanced-search entry that calls onAdvancedSearch.
 */
package com.meta.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qianshoulian.app.R;

import app.account.UserAccount;
import app.db.AreaDao;
import app.db.EnumDao;
import app.model.Category;
import app.model.FilterOption;
import app.model.SearchFilter;
import util.NumberUtils;

import java.util.LinkedList;
import java.util.List;

public abstract class SearchFilterDialog extends Dialog implements android.view.View.OnClickListener {

    Context context;
    CustomSpinner minAgeSpinner;
    CustomSpinner maxAgeSpinner;
    CustomSpinner provinceSpinner;
    CustomSpinner citySpinner;
    CustomSpinner minHeightSpinner;
    CustomSpinner maxHeightSpinner;
    CustomSpinner salarySpinner;
    CustomSpinner maritalSpinner;
    CustomSpinner educationSpinner;
    TextView spaceMarkText;
    Button searchButton;
    Button backButton;

    /**
     * Reads the income, marital and education options by type. It is used only while initViews
     * fills those spinners.
     */
    EnumDao optionProvider;

    /**
     * Looks up areas for two jobs: building the province and city lists, and mapping a restored
     * city back to its province.
     */
    AreaDao areaProvider;

    /**
     * Age and height labels, each led by 不限. After the constructor fills them they are only read;
     * the max lists are rebuilt by the listeners in bindLinkedSpinners.
     */
    List<String> ageOptions = new LinkedList<String>();
    List<String> heightOptions = new LinkedList<String>();

    /**
     * The area sent as the city argument of onSearch: a province, a city, or the unlimited entry.
     * The province and city listeners keep it current.
     */
    Category selectedArea = Category.createUnlimited();


    /**
     * restoring marks that a saved filter is being applied. While it is true, the next province
     * selection that has cities also selects pendingCityId in the new city list. The flag stays
     * true until such a province is shown.
     */
    boolean restoring = false;
    int pendingCityId;

    public SearchFilterDialog(Context context, SearchFilter filter) {
        super(context, R.style.custom_dialog);
        this.context = context;
        setCancelable(true);
        setContentView(R.layout.dialog_search);
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The dialog takes nine tenths of the screen width, for example 972 px on a 1080 px
        // display, and takes its height from its content.
        layoutParams.width = width * 9 / 10;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

        optionProvider = new EnumDao(context);
        areaProvider = new AreaDao(context);

        // Heights run 不限 then 150 to 190 inclusive, 42 entries. Ages run 不限 then 16 to 99, 85
        // entries.
        heightOptions.add("不限");
        for (int i = 150; i <= 190; i++) {
            heightOptions.add(String.valueOf(i));
        }

        ageOptions.add("不限");
        for (int i = 16; i < 100; i++) {
            ageOptions.add(String.valueOf(i));
        }

        // initViews must run first, because applyCondition selects into the adapters it sets.
        // bindLinkedSpinners comes last; when its listeners first run, they rebuild the max lists
        // while keeping the maximums that applyCondition chose.
        initViews();
        applyCondition(filter);
        bindLinkedSpinners();


    }

    private void applyCondition(SearchFilter filter) {
        // The city can only be selected once its province's city list exists. So its id is parked
        // in pendingCityId and picked up later by the province listener.
        restoring = true;
        pendingCityId = filter.getCity();
        selectNumericItem(minAgeSpinner, filter.getAge1());
        selectNumericItem(maxAgeSpinner, filter.getAge2());
        selectNumericItem(minHeightSpinner, filter.getHei1());
        selectNumericItem(maxHeightSpinner, filter.getHei2());
        selectValueItem(salarySpinner, filter.getIncome());
        selectValueItem(maritalSpinner, filter.getMarriage());
        selectValueItem(educationSpinner, filter.getEducation());

        // Selecting the province here leads the province listener to build the city list and then
        // apply pendingCityId.
        selectProvinceOfCity(filter.getCity());

    }


    /**
     * Selects the first item whose option id equals option. With no match the spinner keeps its
     * current selection, which for a fresh adapter is the leading unlimited entry.
     */
    public void selectValueItem(CustomSpinner spinner, int option) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            FilterOption value = (FilterOption) spinner.getAdapter().getItem(i);
            if (value.getOptionId() == option) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    public void selectNumericItem(CustomSpinner spinner, int option) {
        // -1 means unlimited and picks index 0. The height labels 150以下 and 190以上 stand for 0
        // and 250 (as onClick sends them); other labels that are not numbers parse to -1, so they
        // are never matched by the loop.
        if (option == -1) {
            spinner.setSelection(0);
            return;
        }

        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            int value = NumberUtils.parseIntOrDefault(spinner.getAdapter().getItem(i).toString()
                    .replace("150以下", "0").replace("190以上", "250"), -1);
            if (value == option) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * The city spinner has no adapter until a province with cities is chosen, which is why the
     * null check is needed. Items are matched by area id, and no match leaves the selection
     * unchanged.
     */
    public void selectAreaItem(CustomSpinner spinner, int option) {
        if(spinner.getAdapter() == null)
            return;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Category value = (Category) spinner.getAdapter().getItem(i);
            if (value.getCategoryId() == option) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * A city id of -1 returns at once and leaves the province selection as it is. A city whose
     * parent id is positive selects that parent; for example, a parent id of 5 selects the
     * province with id 5. An area with no parent is taken as a province and selected directly.
     */
    public void selectProvinceOfCity(int cityId) {
        if (cityId == -1)
            return;

        Category city = areaProvider.queryArea(cityId);
        if (city.getParentId() > 0) {
            Category province = areaProvider.queryArea(city.getParentId());
            selectAreaItem(provinceSpinner, province.getCategoryId());
        } else {
            selectAreaItem(provinceSpinner, city.getCategoryId());
        }

    }

    private void initViews() {

        minAgeSpinner = (CustomSpinner) findViewById(R.id.as);
        minAgeSpinner.setItemsTitle("年龄");
        maxAgeSpinner = (CustomSpinner) findViewById(R.id.ae);
        maxAgeSpinner.setItemsTitle("年龄");
        provinceSpinner = (CustomSpinner) findViewById(R.id.regPro);
        provinceSpinner.setItemsTitle("省份");
        spaceMarkText = (TextView) findViewById(R.id.spaceMarkForReg);
        citySpinner = (CustomSpinner) findViewById(R.id.regCity);
        citySpinner.setItemsTitle("城市");
        minHeightSpinner = (CustomSpinner) findViewById(R.id.hs);
        minHeightSpinner.setItemsTitle("身高");
        maxHeightSpinner = (CustomSpinner) findViewById(R.id.he);
        maxHeightSpinner.setItemsTitle("身高");
        salarySpinner = (CustomSpinner) findViewById(R.id.salary);
        salarySpinner.setItemsTitle("月薪");
        maritalSpinner = (CustomSpinner) findViewById(R.id.mariHistory);
        maritalSpinner.setItemsTitle("婚史");
        educationSpinner = (CustomSpinner) findViewById(R.id.edu);
        educationSpinner.setItemsTitle("学历");

        minAgeSpinner.setAdapter(new ArrayAdapter<String>(context,
                R.layout.dialog_list_item, ageOptions));
        maxAgeSpinner.setAdapter(new ArrayAdapter<String>(context,
                R.layout.dialog_list_item, ageOptions));
        minHeightSpinner.setAdapter(new ArrayAdapter<String>(context,
                R.layout.dialog_list_item, heightOptions));
        // The maximum also offers 150以下 and 190以上, as the list the minimum's listener builds.
        List<String> maxHeights = new LinkedList<String>(heightOptions);
        maxHeights.add(1, "150以下");
        maxHeights.add("190以上");
        maxHeightSpinner.setAdapter(new ArrayAdapter<String>(context,
                R.layout.dialog_list_item, maxHeights));

        // Top-level areas are the children of -1. The unlimited entry is put in front, so position
        // 0 means no area filter.
        final List<Category> provinces = areaProvider.queryChildAreas(-1);
        provinces.add(0, Category.createUnlimited());
        provinceSpinner.setAdapter(new ArrayAdapter<Category>(context,
                R.layout.dialog_list_item, provinces));
        // Hides the city spinner unless an entry other than the leading unlimited one is selected.
        // The province listener updates this on each later selection.
        if(provinceSpinner.getSelectedItemPosition()!=0){
        	citySpinner.setVisibility(View.VISIBLE);
        }else{
        	citySpinner.setVisibility(View.GONE);
        }

        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    selectedArea = Category.createUnlimited();
                    spaceMarkText.setVisibility(View.GONE);
                    citySpinner.setVisibility(View.GONE);

                } else {
                    selectedArea = (Category) parent.getItemAtPosition(position);
                    List<Category> cities = areaProvider
                            .queryChildAreas(selectedArea.getCategoryId());
                    cities.add(0, Category.createUnlimited());
                    // The list always has the prepended unlimited entry, so size 1 means the
                    // province has no cities. In that case the city row stays hidden and the
                    // province itself is the search area.
                    if (cities.size() == 1) {
                        spaceMarkText.setVisibility(View.GONE);
                        citySpinner.setVisibility(View.GONE);
                    } else {
                        spaceMarkText.setVisibility(View.VISIBLE);
                        citySpinner.setVisibility(View.VISIBLE);
                        // A new adapter resets the city choice on each province change, so a city
                        // from the previous province does not carry over.
                        citySpinner.setAdapter(new ArrayAdapter<Category>(context,
                                R.layout.dialog_list_item, cities));

                        if (restoring) {
                            restoring = false;
                            selectAreaItem(citySpinner, pendingCityId);

                        }
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Choosing the leading unlimited city falls back to the selected province, so the
                // search covers the whole province rather than dropping the area.
                if (position > 0) {
                    selectedArea = (Category) parent.getItemAtPosition(position);

                } else {
                    selectedArea = (Category) provinceSpinner.getSelectedItem();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Each enum list gets an unlimited entry at index 0, which is what remains selected when
        // selectValueItem finds no matching saved option id.
        List<FilterOption> incomes = optionProvider.loadByType(EnumDao.ENUM_INCOME);
        incomes.add(0, FilterOption.createUnlimited());
        salarySpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
                R.layout.dialog_list_item, incomes));

        List<FilterOption> marriages = optionProvider.loadByType(EnumDao.ENUM_MARRIAGE);
        marriages.add(0, FilterOption.createUnlimited());
        maritalSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
                R.layout.dialog_list_item, marriages));

        List<FilterOption> educations = optionProvider.loadByType(EnumDao.ENUM_EDUCATION);
        educations.add(0, FilterOption.createUnlimited());
        educationSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
                R.layout.dialog_list_item, educations));

        UserAccount account = new UserAccount(context);

        // VIP accounts see the extra criteria in more_search. Other accounts see advanced_search
        // instead, and a click on it goes through onClick to onAdvancedSearch.
        if (account.loadUserInfo().isVip()) {
            ((LinearLayout) findViewById(R.id.advanced_search)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.more_search)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) findViewById(R.id.advanced_search)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.more_search)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.advanced_search)).setOnClickListener(this);
        }


        searchButton = (Button) findViewById(R.id.startSearch);
        backButton = (Button) findViewById(R.id.back);
        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void bindLinkedSpinners() {
        minAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               List<String> ages = new LinkedList<String>();
                ages.add("不限");
                // The max list starts at the chosen minimum. "不限" parses to the default 16, giving
                // the full range. For example, a minimum of 30 gives 不限, then 30 to 99. The chosen
                // maximum is kept when the new list holds it (this also runs on the first layout,
                // after applyCondition); else it goes back to 不限.
                for (int i = NumberUtils.parseIntOrDefault(parent.getItemAtPosition(position).toString(), 16);
                     i < 100; i++) {
                    ages.add(String.valueOf(i));
                }

                Object max = maxAgeSpinner.getSelectedItem();
                maxAgeSpinner.setAdapter(new ArrayAdapter<String>(context,
                        R.layout.dialog_list_item, ages));
                // indexOf gives -1 when the old maximum is missing from the new list, for example
                // 25 after a minimum of 30 is chosen. Math.max turns that -1 into position 0,
                // which is 不限.
                maxAgeSpinner.setSelection(Math.max(0, ages.indexOf(String.valueOf(max))));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        minHeightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<String> heights = new LinkedList<String>();
                heights.add("不限");
                heights.add("150以下");
                // Here only 不限 fails to parse, because the minimum list has no 150以下 or 190以上; it
                // defaults to 150, giving the full range. A minimum of 170 gives 不限, 150以下, 170 to
                // 190, then 190以上.
                for (int i = NumberUtils.parseIntOrDefault(parent.getItemAtPosition(position).toString(), 150);
                     i <= 190; i++) {
                    heights.add(String.valueOf(i));
                }
                heights.add("190以上");
                Object max = maxHeightSpinner.getSelectedItem();
                maxHeightSpinner.setAdapter(new ArrayAdapter<String>(context,
                        R.layout.dialog_list_item, heights));
                // As with age, the previous maximum is kept when it is still offered, and
                // otherwise reset to 不限.
                maxHeightSpinner.setSelection(Math.max(0, heights.indexOf(String.valueOf(max))));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.advanced_search) {
            onAdvancedSearch();
        } else if (v.getId() == R.id.startSearch) {
            // The dialog is closed before the spinners are read; their selections can still be
            // read after dismissal.
            dismiss();

            String height1String = minHeightSpinner.getSelectedItem().toString();
            String height2String = maxHeightSpinner.getSelectedItem().toString();

            // Labels map to numbers as follows: 不限 to -1, 150以下 to 0, 190以上 to 250, and any other
            // label to its integer value, so 175 gives 175. These are the values selectNumericItem
            // reads back.
            int height1 = height1String.equals("不限") ? -1:
                    height1String.equals("150以下") ? 0 :
                            height1String.equals("190以上") ? 250 :
                                    Integer.valueOf(height1String);

            int height2 = height2String.equals("不限") ? -1:
                    height2String.equals("150以下") ? 0 :
                            height2String.equals("190以上") ? 250 :
                                    Integer.valueOf(height2String);

            // Ages parse with -1 as the default, so 不限 becomes -1. The enum spinners pass their
            // option ids in the order onSearch declares: education, marriage, income.
            onSearch(selectedArea.getCategoryId(),
                     NumberUtils.parseIntOrDefault(minAgeSpinner.getSelectedItem().toString(), -1),
                     NumberUtils.parseIntOrDefault(maxAgeSpinner.getSelectedItem().toString(), -1) ,
                     height1,
                     height2,
                     ((FilterOption) educationSpinner.getSelectedItem()).getOptionId(),
                     ((FilterOption) maritalSpinner.getSelectedItem()).getOptionId(),
                     ((FilterOption)salarySpinner.getSelectedItem()).getOptionId());
        } else if (v.getId() == R.id.back) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Receives the chosen criteria. For an age or height, -1 means unlimited; city carries the
     * selected area's id.
     */
    public abstract void onSearch(int city, int age1, int age2, int hei1, int hei2,
                                  int edu, int marriage, int income);

    public abstract void onAdvancedSearch();


}
