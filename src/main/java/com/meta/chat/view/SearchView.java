/*
 * Inflates a search form of spinners for age, height, area, income, marriage and education, fills
 * them from local enum and area tables, and turns the chosen items into numbers for
 * SearchCallback.onSearch. A caller can preset it from a SearchFilter with applyCondition, which
 * selects each spinner first. Only then does it attach the listeners that narrow the maximum age
 * and height lists to values at or above the chosen minimum. Province and city work as a pair:
 * choosing a province loads its cities, and selectedArea follows the most specific choice. When a
 * filter is restored, restoringCondition and savedCityCode carry the city over to the province
 * listener, which selects it once the city list exists.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.UserAccount;
import app.db.AreaDao;
import app.db.EnumDao;
import app.model.Category;
import app.model.FilterOption;
import app.model.SearchFilter;
import util.NumberUtils;
import com.qianshoulian.app.R;

import java.util.LinkedList;
import java.util.List;

public class SearchView extends LinearLayout implements View.OnClickListener {
	
	public interface SearchCallback {
		public void onSearch(int areaCode, int ageFrom, int ageTo, int heightFrom, 
				int heightTo, int education, int marital, int salary);
		
		public void onAdvancedSearch();
		
		public void onBack();
	}
	
	CustomSpinner ageFrom;
	CustomSpinner ageTo;
	CustomSpinner heightFrom;
	CustomSpinner heightTo;
	CustomSpinner city;
	CustomSpinner province;
	CustomSpinner salary;
	CustomSpinner marriage;
	CustomSpinner education;
	Button searchButton;
	Button backButton;
	TextView cityHint;
	
	/**
	 * 不限 and then ages 16 to 99, 85 entries, shared by ageFrom and the first ageTo adapter.
	 */
	List<String> ageItems = new LinkedList<String>();
	/**
	 * Holds 不限 plus heights 150 to 190. The upper height picker also has 150以下 and 190以上.
	 */
	List<String> heightItems = new LinkedList<String>();
	EnumDao optionRepo;
	AreaDao areaRepo;
	/**
	 * Area whose id is sent on search: the city when one is chosen, else the province, else an
	 * unlimited entry.
	 */
	Category selectedArea = Category.createUnlimited();
	/**
	 * Set by fillConditions so that the province listener selects the saved city; the flag is
	 * cleared when that happens.
	 */
	int savedCityCode;
	boolean restoringCondition = false;
	
	private SearchCallback searchCallback;
	Context context;
	
	
	public SearchView(Context context) {
		super(context);
		// setupContentView sets the context field itself, before initViews builds adapters with
		// it.
		setupContentView(context);
		this.context = context;
	}
	
	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupContentView(context);
		this.context = context;
	}
	
	private void setupContentView(Context context) {
		this.context = context;
		
		LayoutInflater.from(context).inflate(R.layout.dialog_search, this);
	
		optionRepo = new EnumDao(context);
		areaRepo = new AreaDao(context);
		
		// Both lists must be filled before initViews hands them to adapters.
		heightItems.add("不限");
		for (int i = 150; i <= 190; i++) heightItems.add(String.valueOf(i));
		ageItems.add("不限");
		for (int i = 16; i < 100; i++) ageItems.add(String.valueOf(i));
		
		initViews();
	}
	
	public void applyCondition(SearchFilter filter) {
		// Selections are made before bindLinkage attaches its listeners, which then rebuild the
		// maximum lists around the restored values when the spinners report their selection.
		this.fillConditions(filter);
		this.bindLinkage();
	}
	
	private void fillConditions(SearchFilter filter) {
		restoringCondition = true;
		savedCityCode = filter.getCity();
		
		this.selectItemByNumber(ageFrom, filter.getAge1());
		this.selectItemByNumber(ageTo, filter.getAge2());
		this.selectItemByNumber(heightFrom, filter.getHei1());
		this.selectItemByNumber(heightTo, filter.getHei2());
		this.selectItemByValue(salary, filter.getIncome());
		this.selectItemByValue(marriage, filter.getMarriage());
		this.selectItemByValue(education, filter.getEducation());
		// Only the province is selected here; the city waits for the province listener, which
		// reads savedCityCode.
		setArea(filter.getCity());
	}

	/**
	 * Selects the first item whose FilterOption id equals value; with no match the selection
	 * stays. Every item must be a FilterOption, which only the salary, marriage and education
	 * spinners hold.
	 */
	public void selectItemByValue(CustomSpinner picker, int value) {
		for (int i = 0; i < picker.getAdapter().getCount(); i++) {
			if (((FilterOption) picker.getAdapter().getItem(i)).getOptionId() == value) {
				picker.setSelection(i);
				break;
			}
		}
	}

	/**
	 * -1 selects 不限 at index 0. The height labels 150以下 and 190以上 stand for 0 and 250 (as onClick
	 * sends them); other non-numeric labels parse to -1 and never match another value; with no match
	 * the selection is left unchanged.
	 */
	public void selectItemByNumber(CustomSpinner picker, int value) {
		if (value == -1) {
			picker.setSelection(0);
			return;
		}
		for (int i = 0; i < picker.getAdapter().getCount(); i++) {
			if (NumberUtils.parseIntOrDefault(picker.getAdapter().getItem(i).toString()
					.replace("150以下", "0").replace("190以上", "250"), -1) == value) {
				picker.setSelection(i);
				break;
			}
		}
	}
	
	private void initViews() {
		ageFrom = (CustomSpinner) findViewById(R.id.as);
		ageFrom.setItemsTitle("年龄");
		ageTo = (CustomSpinner) findViewById(R.id.ae);
		ageTo.setItemsTitle("年龄");
		province = (CustomSpinner) findViewById(R.id.regPro);
		province.setItemsTitle("省份");
		
		cityHint = (TextView) findViewById(R.id.spaceMarkForReg);
		city = (CustomSpinner) findViewById(R.id.regCity);
		city.setItemsTitle("城市");
		
		heightFrom = (CustomSpinner) findViewById(R.id.hs);
		heightFrom.setItemsTitle("身高");
		heightTo = (CustomSpinner) findViewById(R.id.he);
		heightTo.setItemsTitle("身高");
		salary = (CustomSpinner) findViewById(R.id.salary);
		salary.setItemsTitle("月薪");
		marriage = (CustomSpinner) findViewById(R.id.mariHistory);
		marriage.setItemsTitle("婚史");
		education = (CustomSpinner) findViewById(R.id.edu);
		education.setItemsTitle("学历");
		
		ageFrom.setAdapter(new ArrayAdapter<String>(context, 
				R.layout.dialog_list_item, ageItems));

		ageTo.setAdapter(new ArrayAdapter<String>(context, 
				R.layout.dialog_list_item, ageItems));
		
		heightFrom.setAdapter(new ArrayAdapter<String>(context, 
				R.layout.dialog_list_item, heightItems));
		// heightTo gets a copy so the extra labels stay out of heightItems: 不限, 150以下, 150 to 190,
		// 190以上, 44 entries.
		List<String> heightToItems = new LinkedList<String>(heightItems);
		heightToItems.add(1, "150以下");
		heightToItems.add("190以上");
		heightTo.setAdapter(new ArrayAdapter<String>(context, 
				R.layout.dialog_list_item, heightToItems));			
		
		// Queried with -1 to list the provinces; 不限 goes first so that index 0 always means no
		// area.
		List<Category> allProvinces = areaRepo.queryChildAreas(-1);
		allProvinces.add(0, Category.createUnlimited());
		province.setAdapter(new ArrayAdapter<Category>(context, 
				R.layout.dialog_list_item, allProvinces));
		
		// setAdapter leaves the province at index 0, so the city spinner starts hidden.
		if (province.getSelectedItemPosition() != 0) {
			city.setVisibility(View.VISIBLE);
		} else {
			city.setVisibility(View.GONE);
		}
		
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, 
					View view, int position, long id) {
				// Index 0 clears the area and hides the city row.
				if (position == 0) {
					selectedArea = Category.createUnlimited();
					cityHint.setVisibility(View.GONE);
					city.setVisibility(View.GONE);
				} else {
					selectedArea = (Category) parent.getItemAtPosition(position);						
		
					List<Category> allCity = areaRepo.queryChildAreas(selectedArea.getCategoryId());
					allCity.add(0, Category.createUnlimited());
					
					// A list holding only the added 不限 means the province has no cities, so the
					// city row stays hidden and selectedArea stays the province.
					if (allCity.size() == 1) {
						cityHint.setVisibility(View.GONE);
						city.setVisibility(View.GONE);
					} else {
						cityHint.setVisibility(View.VISIBLE);
						city.setVisibility(View.VISIBLE);
						city.setAdapter(new ArrayAdapter<Category>(context, 
								R.layout.dialog_list_item, allCity));
						// The city list only exists from this point, so a restored city is
						// selected here, once.
						if (restoringCondition) {
							restoringCondition = false;
							selectArea(city, savedCityCode);
						}
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, 
								View view, int position, long id) {
				// City 不限 falls back to the province, so the search covers the whole province.
				if (position > 0) {
					selectedArea = (Category) parent.getItemAtPosition(position);						
				} else {
					selectedArea = (Category) province.getSelectedItem();						
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		List<FilterOption> enumData = optionRepo.loadByType(EnumDao.ENUM_INCOME);
		enumData.add(0,  FilterOption.createUnlimited());
		salary.setAdapter(new ArrayAdapter<FilterOption>(context, 
				R.layout.dialog_list_item, enumData));
		
		enumData = optionRepo.loadByType(EnumDao.ENUM_MARRIAGE);
		enumData.add(0,  FilterOption.createUnlimited());
		marriage.setAdapter(new ArrayAdapter<FilterOption>(context, 
				R.layout.dialog_list_item, enumData));		
		
		enumData = optionRepo.loadByType(EnumDao.ENUM_EDUCATION);
		enumData.add(0, FilterOption.createUnlimited());
		education.setAdapter(new ArrayAdapter<FilterOption>(context, 
				R.layout.dialog_list_item, enumData));
		
		// VIP users see the more_search row; other users see advanced_search, whose click calls
		// onAdvancedSearch.
		if (new UserAccount(context).loadUserInfo().isVip()){
			((LinearLayout) this.findViewById(R.id.advanced_search)).setVisibility(View.GONE);
			((LinearLayout) this.findViewById(R.id.more_search)).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) this.findViewById(R.id.advanced_search)).setVisibility(View.VISIBLE);
			((LinearLayout) this.findViewById(R.id.more_search)).setVisibility(View.GONE);
			((LinearLayout) this.findViewById(R.id.advanced_search)).setOnClickListener(this);
		}
		
		searchButton = (Button) findViewById(R.id.startSearch);
		backButton = (Button) findViewById(R.id.back);
		
		searchButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
	
	/**
	 * Called only from applyCondition, so without a restored filter the maximum lists are never
	 * narrowed.
	 */
	private void bindLinkage() {
		ageFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				List<String> toItems = new LinkedList<String>();
				toItems.add("不限");
				// Rebuilds ageTo from the chosen minimum, and 不限 parses to 16, giving the full
				// list. Example: from 30 gives 不限, 30…99. The chosen maximum is kept when the new
				// list holds it (this also runs on the first layout, after fillConditions); else it
				// goes back to 不限.
				for (int i = NumberUtils.parseIntOrDefault(parent.getItemAtPosition(position).toString(), 16); i < 100; i++) {
					toItems.add(String.valueOf(i));
				}
				Object to = ageTo.getSelectedItem();
				ageTo.setAdapter(new ArrayAdapter<String>(context, 
						R.layout.dialog_list_item, toItems));
				ageTo.setSelection(Math.max(0, toItems.indexOf(String.valueOf(to))));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		heightFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Rebuilds heightTo from the chosen minimum, framed by 150以下 and 190以上. 不限 parses
				// to 150. The chosen maximum is kept as for age.
				List<String> toItems = new LinkedList<String>();
				toItems.add("不限");
				toItems.add("150以下");
				for (int i = NumberUtils.parseIntOrDefault(parent.getItemAtPosition(position).toString(), 150); i <= 190; i++) {
					toItems.add(String.valueOf(i));
				}
				toItems.add("190以上");
				Object to = heightTo.getSelectedItem();
				heightTo.setAdapter(new ArrayAdapter<String>(context, 
						R.layout.dialog_list_item, toItems));
				// 150以下 and 190以上 are in every rebuilt list, so either one stays selected; a
				// minimum of 170, for instance, gives 不限, 150以下, 170 to 190, 190以上.
				heightTo.setSelection(Math.max(0, toItems.indexOf(String.valueOf(to))));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

	}

	/**
	 * -1 leaves the area spinners alone. A code whose parent id is above 0 is taken as a city, so
	 * its parent province is selected; any other code is selected as a province itself.
	 */
	public void setArea(int cityCode) {
		if (cityCode == -1)
			return;
		
		Category city = areaRepo.queryArea(cityCode);
		if (city.getParentId() > 0) {
			Category province = areaRepo.queryArea(city.getParentId());
			selectArea(SearchView.this.province, province.getCategoryId());
		} else {
			selectArea(SearchView.this.province, city.getCategoryId());
		}
	}

	public void selectArea(CustomSpinner picker, int cityCode) {
		// The city spinner has no adapter until a province with cities has been chosen.
		if (picker.getAdapter() == null)
			return;
		
		for (int i = 0; i < picker.getAdapter().getCount(); i++) {
			if (((Category) picker.getAdapter().getItem(i)).getCategoryId() == cityCode) {
				picker.setSelection(i);
				break;
			}
		}
	}
	
	
	public void setSearchCB(SearchCallback searchCallback) {
		this.searchCallback = searchCallback;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.advanced_search) {
			if (searchCallback != null)
				searchCallback.onAdvancedSearch();
		} else if (v.getId() == R.id.startSearch) {
			// Height labels map to the numbers that selectItemByNumber reads back: 不限 -1, 150以下 0,
			// 190以上 250, and others their own value. A range of 160 to 190以上 sends 160 and 250.
			String temp = heightFrom.getSelectedItem().toString();
			temp = temp.equals("不限") ? "-1" : (temp.equals("150以下") ? "0" : 
							(temp.equals("190以上") ? "250" : temp));
			int fromHeight = Integer.valueOf(temp);
		
			temp = heightTo.getSelectedItem().toString();
			temp = temp.equals("不限") ? "-1" : (temp.equals("150以下") ? "0" : 
							(temp.equals("190以上") ? "250" : temp));
			int toHeight = Integer.valueOf(temp);

			if (searchCallback != null) {
				// onBack runs first, then onSearch with the area id, the ages (不限 gives -1), the
				// heights and the three option ids.
				searchCallback.onBack();
				searchCallback.onSearch(this.selectedArea.getCategoryId(), 
						NumberUtils.parseIntOrDefault(ageFrom.getSelectedItem().toString(), -1),
						NumberUtils.parseIntOrDefault(ageTo.getSelectedItem().toString(), -1),
						fromHeight, toHeight,
						((FilterOption) education.getSelectedItem()).getOptionId(),
						((FilterOption) this.marriage.getSelectedItem()).getOptionId(),
						((FilterOption) this.salary.getSelectedItem()).getOptionId());
			}
		} else if (v.getId() == R.id.back) {
			if (searchCallback != null)
				searchCallback.onBack();
		}
	}

}
