/*
 * Collects a partner requirement (age and height ranges, current and native area, marriage, trade,
 * education, income and a free-text tag) and hands it to the abstract onSubmit. bindViews, run
 * from the constructor, fills every spinner from EnumDao, AreaDao or generated number lists. It
 * also wires listeners that rebuild dependent lists: a province choice loads its cities, and a
 * minimum age or height rebuilds the matching maximum list. The selection listeners keep
 * selectedRegion and selectedNative current, and the submit button reads them together with the
 * spinner positions.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.db.AreaDao;
import app.db.EnumDao;
import app.model.Category;
import app.model.FilterOption;
import util.NumberUtils;

import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * 她的要求 customDialog
 * 
 */
public abstract class TaProfileDialog extends Dialog {

	Context context;


	
	Button submitButton, cancelButton;
	int minAge=0, maxAge=0;
	/**
	 * Filled only by the submit handler just before onSubmit; 0 and 250 stand for the open ends of
	 * the height range.
	 */
	int minHeight=0, maxHeight=0;
	/**
	 * Both start as the unlimited category, so a submit with no area chosen still has an id to
	 * send.
	 */
	Category selectedRegion = Category.createUnlimited();
	Category selectedNative = Category.createUnlimited();
	
	EditText tagEdit;
	
	CustomSpinner regionProvince, regionCity;
	CustomSpinner nativeProvince, nativeCity;
	CustomSpinner incomeSpinner; 
	CustomSpinner eduSpinner; 
	CustomSpinner tradeSpinner; 
	CustomSpinner marriageSpinner;
	/**
	 * Each option list gets an unlimited entry at index 0, so a spinner position is also the index
	 * of its option in the list.
	 */
	List<FilterOption> incomeOptions;
	List<FilterOption> eduOptions;
	List<FilterOption> tradeOptions;
	List<FilterOption> marriageOptions;
	
	List<Category> regionChoices = new ArrayList<Category>();
	List<Category> nativeChoices = new ArrayList<Category>();
	
	AreaDao areaRepo;
	EnumDao optionRepo;

	CustomSpinner ageMinSpinner;
	CustomSpinner ageMaxSpinner;
	CustomSpinner heightMinSpinner;
	CustomSpinner heightMaxSpinner;

	/**
	 * These full lists back the minimum spinners and the first maximum adapters; later maximum
	 * lists are built in the minimum listeners.
	 */
	List<String> heightOptions = new LinkedList<String>();
	List<String> ageOptions = new LinkedList<String>();
	

	public TaProfileDialog(Context context) {
		super(context, R.style.custom_dialog);
		this.context = context;
		setCancelable(true);
		setContentView(R.layout.dialog_profile_ta);
		
		bindViews();
		WindowManager m = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));
		
		int height = m.getDefaultDisplay().getHeight();
		int width = m.getDefaultDisplay().getWidth();
		
		android.view.WindowManager.LayoutParams lp = this.getWindow()
				.getAttributes();
		// The window takes nine tenths of each display dimension, e.g. 972 by 1728 on a 1080 by
		// 1920 screen; integer division rounds down.
		lp.width = width * 9 / 10; // 宽度
		lp.height = height * 9 / 10;

		this.getWindow().setAttributes(lp);
	}

	@SuppressLint("WrongViewCast")
	private void bindViews(){
		ageMinSpinner = (CustomSpinner)findViewById(R.id.age1);
		ageMaxSpinner = (CustomSpinner)findViewById(R.id.age2);
		
		heightMinSpinner = (CustomSpinner)findViewById(R.id.hei1);
		heightMaxSpinner = (CustomSpinner)findViewById(R.id.hei2);
		
		regionProvince = (CustomSpinner) findViewById(R.id.region_prov);
		regionCity = (CustomSpinner) findViewById(R.id.region_city);
		
		nativeProvince = (CustomSpinner) findViewById(R.id.native_prov);
		nativeCity = (CustomSpinner) findViewById(R.id.native_city);
		
		marriageSpinner = (CustomSpinner) findViewById(R.id.s_mar);
		tradeSpinner = (CustomSpinner) findViewById(R.id.s_trade);
		eduSpinner = (CustomSpinner) findViewById(R.id.s_edu);
		incomeSpinner = (CustomSpinner) findViewById(R.id.s_incom);
		
		tagEdit = (EditText) findViewById(R.id.et_ta_profile);
		
		submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//提交他的要求
				if (!tagEdit.getText().toString().equals("")) {
					
					// The labels 150以下 (first of the minimum list only: the rebuilt maximum list
					// starts at the chosen minimum) and 190以上 (last of both) map to 0 and 250
					// instead of being parsed.
					int hei1 = heightMinSpinner.getSelectedItemPosition();
					int hei2 = heightMaxSpinner.getSelectedItemPosition();
					
					// Example: the minimum list holds 150以下, 151 to 189 and 190以上, 41 entries, so
					// position 0 gives 0, position 40 gives 250 and position 20 parses to 170.
					if(hei1==0) minHeight = 0;
					else if(hei1==heightOptions.size()-1){
						minHeight = 250;
					}else{
						minHeight = NumberUtils.parseIntOrDefault(heightMinSpinner.getSelectedItem().toString(), 0);
					}
					if(heightMaxSpinner.getSelectedItem().equals("150以下")) maxHeight = 0;
					else if(hei2==heightMaxSpinner.getCount()-1){
						maxHeight = 250;
					}else{
						maxHeight = NumberUtils.parseIntOrDefault(heightMaxSpinner.getSelectedItem().toString(), 0);
					}
					
					// Age labels are parsed with a default of 0, so the 不限 entry is sent as 0.
					onSubmit(
							NumberUtils.parseIntOrDefault(ageMinSpinner.getSelectedItem().toString(), 0), 
							NumberUtils.parseIntOrDefault(ageMaxSpinner.getSelectedItem().toString(), 0), 
							minHeight, 
							maxHeight, 
							selectedRegion.getCategoryId(), 
							selectedNative.getCategoryId(), 
							marriageOptions.get(marriageSpinner.getSelectedItemPosition()).getOptionId(),
							eduOptions.get(eduSpinner.getSelectedItemPosition()).getOptionId(),
							tradeOptions.get(tradeSpinner.getSelectedItemPosition()).getOptionId(),
							incomeOptions.get(incomeSpinner.getSelectedItemPosition()).getOptionId(),
							tagEdit.getText().toString());
					// The dialog closes only after onSubmit has run; an empty tag text keeps it
					// open with a toast instead.
					dismiss();
				} else
					Toast.makeText(context, "请重新填写", Toast.LENGTH_SHORT).show();
			}
		});
		// The layout (shared with TaProfileEditActivity) has no cancel button: back cancels.
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		if (cancelButton != null) cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		regionProvince = (CustomSpinner) findViewById(R.id.region_prov);
		regionProvince.setItemsTitle("省份");
		regionCity = (CustomSpinner) findViewById(R.id.region_city);
		regionCity.setItemsTitle("城市");
		
		nativeProvince = (CustomSpinner) findViewById(R.id.native_prov);
		nativeProvince.setItemsTitle("省份");
		nativeCity = (CustomSpinner) findViewById(R.id.native_city);
		nativeCity.setItemsTitle("城市");
		
		marriageSpinner = (CustomSpinner) findViewById(R.id.s_mar);
		marriageSpinner.setItemsTitle("婚史");
		tradeSpinner = (CustomSpinner) findViewById(R.id.s_trade);
		tradeSpinner.setItemsTitle("行业");
		eduSpinner = (CustomSpinner) findViewById(R.id.s_edu);
		eduSpinner.setItemsTitle("学历");
		incomeSpinner = (CustomSpinner) findViewById(R.id.s_incom);
		incomeSpinner.setItemsTitle("收入");
		
		optionRepo = new EnumDao(context);
		areaRepo = new AreaDao(context);
		
		//地域
		List<Category> provinceList = areaRepo.queryChildAreas(-1);
		// The unlimited entry at position 0 is what the province listeners test for. The same list
		// object backs both the region and native province adapters.
		provinceList.add(0, Category.createUnlimited());
		regionProvince.setAdapter(new ArrayAdapter<Category>(context,
				R.layout.dialog_list_item, provinceList));
		
		// Right after setAdapter the selection is normally position 0, so the city spinner starts
		// hidden.
		if (regionProvince.getSelectedItemPosition() != 0)
			regionCity.setVisibility(View.VISIBLE);
		else
			regionCity.setVisibility(View.GONE);
		
		regionProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					selectedRegion=Category.createUnlimited();
					// rlink is hidden and shown together with the city spinner in every branch.
					findViewById(R.id.rlink).setVisibility(View.GONE);
					regionCity.setVisibility(View.GONE);
				} else {
					selectedRegion = (Category) (parent.getItemAtPosition(position));
					// The chosen province's category id is the parent id for its cities, just as
					// -1 is the parent id for the province list.
					List<Category> cityList = areaRepo.queryChildAreas(selectedRegion.getCategoryId());
					
					// The unlimited entry goes at the front of the city list. A size of 1 means the
					// province has no child areas, so the city row stays hidden and the province
					// stays the selected region.
					cityList.add(0, Category.createUnlimited());
					
					if (cityList.size() == 1) {
						findViewById(R.id.rlink).setVisibility(View.GONE);
						regionCity.setVisibility(View.GONE);
					} else {
						findViewById(R.id.rlink).setVisibility(View.VISIBLE);
						regionCity.setVisibility(View.VISIBLE);

						regionCity.setAdapter(new ArrayAdapter<Category>(
								context, R.layout.dialog_list_item, cityList));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		regionCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A city choice overwrites the province in selectedRegion, so the most specific
				// area chosen is the one submitted. The unlimited city falls back to the province.
				if (position > 0) {
					selectedRegion = (Category) parent.getItemAtPosition(position);
				}else
				{
					selectedRegion = (Category) regionProvince
							.getSelectedItem();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
	
		nativeProvince.setAdapter(new ArrayAdapter<Category>(context,
				R.layout.dialog_list_item, provinceList));
		
		if (nativeProvince.getSelectedItemPosition() != 0)
			nativeCity.setVisibility(View.VISIBLE);
		else
			nativeCity.setVisibility(View.GONE);
		
		nativeProvince.setAdapter(new ArrayAdapter<Category>(context,
				R.layout.dialog_list_item, provinceList));
		// Mirrors the region province listener, using nlink, nativeCity and selectedNative.
		nativeProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					selectedNative=Category.createUnlimited();
					findViewById(R.id.nlink).setVisibility(View.GONE);
					nativeCity.setVisibility(View.GONE);
				} else {
					selectedNative = (Category) (parent.getItemAtPosition(position));
					List<Category> cityList = areaRepo.queryChildAreas(selectedNative.getCategoryId());
					cityList.add(0, Category.createUnlimited());
					if (cityList.size() == 1) {
						findViewById(R.id.nlink).setVisibility(View.GONE);
						nativeCity.setVisibility(View.GONE);
					} else {
						findViewById(R.id.nlink).setVisibility(View.VISIBLE);
						nativeCity.setVisibility(View.VISIBLE);

						nativeCity.setAdapter(new ArrayAdapter<Category>(
								context, R.layout.dialog_list_item, cityList));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		nativeCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A city choice overwrites the province in selectedNative; the unlimited city falls
				// back to the province.
				if (position > 0) {
					selectedNative = (Category) parent.getItemAtPosition(position);
				}else
				{
					selectedNative = (Category) nativeProvince
							.getSelectedItem();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		//其他枚举项目
		marriageOptions = optionRepo.loadByType(EnumDao.ENUM_MARRIAGE);
		// Index 0 becomes the unlimited option, lining up with the spinner position read at
		// submit.
		marriageOptions.add(0, FilterOption.createUnlimited());
		
		tradeOptions = optionRepo.loadByType(EnumDao.ENUM_TRADE);
		tradeOptions.add(0, FilterOption.createUnlimited());
		
		eduOptions = optionRepo.loadByType(EnumDao.ENUM_EDUCATION);
		eduOptions.add(0, FilterOption.createUnlimited());
		
		incomeOptions = optionRepo.loadByType(EnumDao.ENUM_INCOME);
		incomeOptions.add(0, FilterOption.createUnlimited());
		
		//身高
		heightOptions.add("150以下");
		// Adds 151 to 189 inclusive; 150以下 and 190以上 bracket them, 41 entries in all.
		for(int i=151; i<190; i++) heightOptions.add(String.valueOf(i));
		heightOptions.add("190以上");
		
		//年龄
		ageOptions.add("不限");
		// 不限 followed by 16 to 99 inclusive, 85 entries.
		for(int i=16; i<100; i++) ageOptions.add(String.valueOf(i));
	
		heightMinSpinner.setAdapter(new ArrayAdapter<String>(context,
				R.layout.dialog_list_item, heightOptions));
		heightMaxSpinner.setAdapter(new ArrayAdapter<String>(context,
				R.layout.dialog_list_item, heightOptions));
		
		heightMinSpinner.setSelection(0);
		heightMaxSpinner.setSelection(0);
		
		heightMinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// hei2更新
				List<String> list = new LinkedList<String>();
				// Non-numeric labels use the default of 150, so choosing 150以下 or 190以上 gives a
				// maximum list of 150 to 189 plus 190以上.
				int min = NumberUtils.parseIntOrDefault(parent.getItemAtPosition(position).toString(), 150);
				for(int i=min; i<190; i++) list.add(String.valueOf(i));
				list.add("190以上");
				
				// A new adapter resets the maximum spinner's selection, so choosing a new minimum
				// discards any maximum already picked.
				heightMaxSpinner
						.setAdapter(new ArrayAdapter<String>(
								context, R.layout.dialog_list_item, list));
			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		ageMinSpinner.setAdapter(new ArrayAdapter<String>(context,
				R.layout.dialog_list_item, ageOptions));
		ageMaxSpinner.setAdapter(new ArrayAdapter<String>(context,
				R.layout.dialog_list_item, ageOptions));
		
		ageMinSpinner.setSelection(0);
		ageMaxSpinner.setSelection(0);
		
		ageMinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				//age2 在此更新
				List<String> list = new LinkedList<String>();
				list.add("不限");
				// 不限 uses the default of 16, so the maximum list then covers every age; choosing
				// 30 gives 不限 followed by 30 to 99.
				int min = NumberUtils.parseIntOrDefault(parent.getItemAtPosition(position).toString(), 16);
				for(int i=min; i<100; i++) list.add(""+i);
				ageMaxSpinner
						.setAdapter(new ArrayAdapter<String>(
								context, R.layout.dialog_list_item, list));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		marriageSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
				R.layout.dialog_list_item, marriageOptions));
		// Position 0 selects the unlimited option added to each list earlier.
		marriageSpinner.setSelection(0);
		
		tradeSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
				R.layout.dialog_list_item, tradeOptions));
		tradeSpinner.setSelection(0);
		
		eduSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
				R.layout.dialog_list_item, eduOptions));
		eduSpinner.setSelection(0);
		
		incomeSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
				R.layout.dialog_list_item, incomeOptions));
		incomeSpinner.setSelection(0);
	}

	public abstract void onSubmit(int minAge, int maxAge, int minHeight,
			int maxHeight, int region, int nativeArea, int marriage, int edu,
			int profession, int income, String profile);
	
}
