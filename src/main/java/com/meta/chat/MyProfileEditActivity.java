/*
 * Lets the user edit their basic profile and send it to the server. initView parses the "userInfo"
 * string extra into a UserInfo and keeps the saved region, native, trait and hobby values. It then
 * builds every view in initViews and fills the form in fillForm; this order is required because
 * fillForm selects items in adapters that initViews creates. Each spinner's selection listener
 * writes its choice into a matching int or Category field. The title-bar OK button passes all
 * those fields to submitProfile, and the server's reply comes back through onMessage, which
 * returns the updated profile JSON to the caller.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.db.AreaDao;
import app.db.EnumDao;

import app.model.Category;
import app.model.FilterOption;
import app.model.UserInfo;

import util.DateFormatter;
import util.Logger;

import com.meta.chat.view.CustomSpinner;
import com.qianshoulian.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the click listener for the birthday label and as the message sink for the save request,
 * so both the date picker and the server reply come back to this object.
 */
public class MyProfileEditActivity extends TitleBarActivity implements
		OnClickListener, ResponseHandler.MessageSink {
	TextView birthdayView;
	CustomSpinner heightSpinner;

	CustomSpinner regionProvSpinner;
	CustomSpinner regionCitySpinner;
	CustomSpinner nativeProvSpinner;
	CustomSpinner nativeCitySpinner;
	CustomSpinner marSpinner;
	CustomSpinner tradeSpinner;
	CustomSpinner eduSpinner;
	CustomSpinner incomeSpinner;
	AreaDao areaDao;
	EnumDao dictDao;
	CustomSpinner houseSpinner;
	CustomSpinner carSpinner;
	CustomSpinner bloodSpinner;
	CustomSpinner partSpinner;
	CustomSpinner liveSpinner;
	TextView traitView;
	TextView hobbyView;
	EditText profileEdit;
	EditText contactEdit;
	UserInfo userInfo;
	/**
	 * Area ids that the city spinners select whenever their province spinner fills them. Each
	 * starts as the saved value and becomes the user's pick, so choosing a province again restores
	 * the city chosen last.
	 */
	int regionCode;
	int nativeCode;
	Date birthday;
	/**
	 * -1 means no choice has been made yet. Each spinner listener replaces its value with the
	 * option id at the chosen position. The exceptions are house and car, which store the position
	 * itself (0 or 1), and height, whose mapping is in its listener.
	 */
	int heightValue = -1;
	int marValue = -1;
	int tradeValue = -1;
	int eduValue = -1;
	int incomeValue = -1;
	int houseValue = -1;
	int carValue = -1;
	int bloodValue = -1;
	int partValue = -1;
	int liveValue = -1;
	String[] traitNames;
	String[] hobbyNames;
	boolean[] traitChecked;
	boolean[] hobbyChecked;
	Context context;
	/**
	 * Start as the saved masks (set in initView), so that a save sends the traits and hobbies the
	 * labels show. The matching dialog resets its mask to 0 and then adds the option ids that are
	 * checked.
	 */
	int traitMask = -1;
	int hobbyMask = -1;
	int pendingTotal = 0;
	int pendingCount = 0;
	/**
	 * These start as the unlimited category and are replaced by the province and then the city
	 * listeners; their category ids are what the OK button sends as region and native.
	 */
	Category regionArea = Category.createUnlimited();// 现居
	Category nativeArea = Category.createUnlimited();// 故乡

	@Override
	protected boolean shouldInterceptBack() {
		return false;
	}

	@Override
	protected void loadData() {

	}

	/**
	 * The saved codes are read before initViews because the city spinners select by regionCode and
	 * nativeCode as soon as a province is chosen. traitMask and hobbyMask are loaded so that a
	 * save without opening the dialogs keeps the stored values.
	 */
	@Override
	protected void initView() {
		context = this;
		String u = getIntent().getStringExtra("userInfo");
		userInfo = new UserInfo(u);
		regionCode = userInfo.getInt("region");
		nativeCode = userInfo.getInt("native");
		traitMask = userInfo.getInt("trait");
		hobbyMask = userInfo.getInt("hobby");
		initViews();
		fillForm(userInfo);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.dialog_profile);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.birthday:
			onCreateDialog(view.getId()).show();
			break;
		}

	}

	@Override
	public void onMessage(int code, Object json, String caller) {
		hideProgress();
		if (caller.equals("setUserinfo")) {
			if (code == 1) {
				showToast("基本资料修改成功");
				Intent i = new Intent();
				i.putExtra("u", json.toString());
				setResult(1, i);
				finish();
			} else {
				showToast("基本资料修改失败");
			}
		} else {
			showToast("基本资料修改失败");
		}

	}

	/**
	 * Only the views are set here. The value fields such as heightValue are set by the spinner
	 * listeners, not by this method. House and car are matched by label because their spinners
	 * hold plain strings, while the other spinners hold FilterOption items and are matched by
	 * code. setArea picks only the province; that province's listener then fills and selects the
	 * city.
	 */
	private void fillForm(UserInfo info) {
		Logger.debug("userInfo", info.toString());
		setBirthday(info);
		MyProfileActivity.selectSpinnerByLabel(heightSpinner, "" + info.getHeight());
		setArea(context, nativeProvSpinner, info.getInt("native"));
		setArea(context, regionProvSpinner, info.getInt("region"));
		MyProfileActivity.selectSpinnerByCode(marSpinner, info.getMarriage());
		MyProfileActivity.selectSpinnerByCode(tradeSpinner, info.getTrade());
		MyProfileActivity.selectSpinnerByCode(eduSpinner, info.getEducation());
		MyProfileActivity.selectSpinnerByCode(incomeSpinner, info.getIncome());
		MyProfileActivity.selectSpinnerByLabel(houseSpinner, info.getHouseText());
		MyProfileActivity.selectSpinnerByLabel(carSpinner, info.getCarText());
		MyProfileActivity.selectSpinnerByCode(bloodSpinner, info.getBlood());
		MyProfileActivity.selectSpinnerByCode(partSpinner, info.getPart());
		MyProfileActivity.selectSpinnerByCode(liveSpinner, info.getLive());
		MyProfileActivity.setJoinedText(traitView, info.getTraits());
		MyProfileActivity.setJoinedText(hobbyView, info.getHobbies());
		profileEdit.setText(info.getProfile());
		contactEdit.setText(info.getMobile());
	}

	@SuppressLint("SimpleDateFormat")
	public void setBirthday(UserInfo info) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			birthday = sdf.parse(info.getString("birthday"));
		} catch (ParseException e) {
			e.printStackTrace();
			birthday = new Date();
			// getYear counts from 1900, so subtracting 20 keeps the month and day and moves back
			// twenty years.
			birthday.setYear(new Date().getYear() - 20);
		}
		Logger.debug("setbirthday", birthday.getYear() + "-" + birthday.getMonth()
				+ "-" + birthday.getDay());
		birthdayView.setText(DateFormatter.format(birthday.getTime(), "yyyy年MM月dd日"));

	}

	/**
	 * Creates the DAOs only after the trait and hobby listeners are attached. Those listeners read
	 * dictDao only when clicked, and by then it is set. Every option list below is also the
	 * adapter's backing list, so a spinner position is also an index into that list.
	 */
	private void initViews() {

		birthdayView = (TextView) findViewById(R.id.birthday);
		heightSpinner = (CustomSpinner) findViewById(R.id.height);

		regionProvSpinner = (CustomSpinner) findViewById(R.id.region_prov);
		regionProvSpinner.setItemsTitle("省份");

		regionCitySpinner = (CustomSpinner) findViewById(R.id.region_city);
		regionCitySpinner.setItemsTitle("城市");

		nativeProvSpinner = (CustomSpinner) findViewById(R.id.native_prov);
		nativeProvSpinner.setItemsTitle("省份");

		nativeCitySpinner = (CustomSpinner) findViewById(R.id.native_city);
		nativeCitySpinner.setItemsTitle("城市");

		marSpinner = (CustomSpinner) findViewById(R.id.s_mar);
		marSpinner.setItemsTitle("婚史");

		tradeSpinner = (CustomSpinner) findViewById(R.id.s_trade);
		tradeSpinner.setItemsTitle("行业");

		eduSpinner = (CustomSpinner) findViewById(R.id.s_edu);
		eduSpinner.setItemsTitle("学历");

		incomeSpinner = (CustomSpinner) findViewById(R.id.s_incom);
		incomeSpinner.setItemsTitle("收入");

		houseSpinner = (CustomSpinner) findViewById(R.id.s_hous);
		houseSpinner.setItemsTitle("住房");

		carSpinner = (CustomSpinner) findViewById(R.id.s_car);
		carSpinner.setItemsTitle("汽车");

		bloodSpinner = (CustomSpinner) findViewById(R.id.s_blood);
		bloodSpinner.setItemsTitle("血型");

		partSpinner = (CustomSpinner) findViewById(R.id.s_part);
		partSpinner.setItemsTitle("美丽部位");

		liveSpinner = (CustomSpinner) findViewById(R.id.s_live);
		liveSpinner.setItemsTitle("婚前同居");

		traitView = (TextView) findViewById(R.id.s_trait);

		birthdayView.setOnClickListener(this);
		showTitle("基本资料");
		// The OK button sends the current fields as they stand. An empty self-description is
		// replaced by a fixed default sentence, and the birthday is sent as "yyyy-MM-dd".
		// showLoading runs after the request is queued; onMessage hides it again.
		setRightButton(R.string.icon_ok, new OnClickListener() {

			@Override
			public void onClick(View v) {
				String profileText = "";
				if (!profileEdit.getText().toString().equals(""))
					profileText = profileEdit.getText().toString();
				else
					profileText="这人很懒，什么都没写";
				submitProfile(DateFormatter.format(birthday.getTime(),
						"yyyy-MM-dd"), heightValue,
						regionArea.getCategoryId(), nativeArea
								.getCategoryId(), marValue, tradeValue,
						eduValue, incomeValue, houseValue, carValue,
						bloodValue, partValue, liveValue, traitMask,
						hobbyMask, profileText, contactEdit.getText()
								.toString());
				showLoading();
			}
		});

		traitView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The mask is rebuilt from the saved traits in userInfo, not from the label, and
				// every matching option starts checked. For example, saved ids 2 and 8 give a mask
				// of 10 with both boxes ticked. shownMask keeps the previous value for the cancel
				// button.
				final int shownMask = traitMask;
				traitMask = 0;
				final List<FilterOption> traitOptions = dictDao
						.loadByType(EnumDao.ENUM_TRAIT);
				traitNames = new String[traitOptions.size()];
				traitChecked = new boolean[traitOptions.size()];
				for (int i = 0; i < traitOptions.size(); i++) {
					traitNames[i] = traitOptions.get(i).getOptionName();
					traitChecked[i] = false;
					for (int j=0;j<userInfo.getTraits().size();j++)
						if(userInfo.getTraits().get(j).getOptionId() == traitOptions.get(i).getOptionId()){
							traitMask+=userInfo.getTraits().get(j).getOptionId();
							traitChecked[i] = true;
						}
				}

				Builder builder = new AlertDialog.Builder(context);
				builder.setMultiChoiceItems(traitNames, traitChecked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// AlertDialog writes the new state into traitChecked before it
								// calls this listener, so the array entry equals isChecked. Adding
								// or subtracting the id keeps the mask equal to the sum of the
								// checked ids. For example, unchecking 8 in mask 10 leaves 2.
								if (traitChecked[which]) {
									traitMask += traitOptions.get(which)
											.getOptionId();
								} else {
									traitMask -= traitOptions.get(which)
											.getOptionId();
								}
							}
						});
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// When nothing is checked the label is left as it was, while
								// traitMask stays 0. Otherwise the mask is decoded back into
								// options and their list text is written into the label.
								if (traitMask != 0) {
									List<FilterOption> optionlist = selectedTraits(traitMask);
									String traits = optionlist.toString();
									// List.toString gives "[a, b]" from each option's toString,
									// and the substring drops the brackets to leave "a, b".
									traitView.setText(traits.substring(1,
											traits.length() - 1));
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel puts back the mask that the label still shows.
								traitMask = shownMask;
							}
						});
				builder.create().show();

			}
		});
		hobbyView = (TextView) findViewById(R.id.s_hobby);
		hobbyView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same scheme as the trait dialog, using the ENUM_HOBBY options and hobbyMask.
				final int shownMask = hobbyMask;
				hobbyMask = 0;
				final List<FilterOption> hobbyOptions = dictDao
						.loadByType(EnumDao.ENUM_HOBBY);
				hobbyNames = new String[hobbyOptions.size()];
				hobbyChecked = new boolean[hobbyOptions.size()];
				for (int i = 0; i < hobbyOptions.size(); i++) {
					hobbyNames[i] = hobbyOptions.get(i).getOptionName();
					hobbyChecked[i] = false;
					for (int j=0;j<userInfo.getHobbies().size();j++)
						if(userInfo.getHobbies().get(j).getOptionId() == hobbyOptions.get(i).getOptionId()){
							hobbyMask+=userInfo.getHobbies().get(j).getOptionId();
							hobbyChecked[i] = true;
						}
				}

				Builder builder = new AlertDialog.Builder(context);
				builder.setMultiChoiceItems(hobbyNames, hobbyChecked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// Works like the trait toggle: the checked array is already
								// updated, so the mask adds or removes this option's id.
								if (hobbyChecked[which]) {
									hobbyMask += hobbyOptions.get(which)
											.getOptionId();
									System.err.println(hobbyMask);
								} else {
									hobbyMask -= hobbyOptions.get(which)
											.getOptionId();
									System.err.println(hobbyMask);
								}
							}
						});
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// A mask of 0 leaves the hobby label unchanged. Otherwise the
								// label shows the decoded options, with the list brackets
								// stripped.
								if (hobbyMask != 0) {
									List<FilterOption> optionlist = selectedHobbies(hobbyMask);

									String hobbies = optionlist.toString();
									hobbyView.setText(hobbies.substring(1,
											hobbies.length() - 1));
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								hobbyMask = shownMask;
							}
						});
				builder.create().show();
			}
		});
		profileEdit = (EditText) findViewById(R.id.et_profile);
		contactEdit = (EditText) findViewById(R.id.et_contact_info);
		dictDao = new EnumDao(context);
		areaDao = new AreaDao(context);

		// Parent id -1 yields the province list. Both province spinners share this list.
		List<Category> provinces = areaDao.queryChildAreas(-1);
		regionProvSpinner.setAdapter(new ArrayAdapter<Category>(context,
				R.layout.dialog_list_item, provinces));
		regionProvSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View arg1, int position, long arg3) {
						// The province itself is taken first, so a province with no child areas
						// still gives a region id, and its city row (rlink and the spinner) is
						// hidden. When cities exist, the city spinner gets a new adapter, and its
						// selection then replaces regionArea with the city.
						regionArea = (Category) parent
								.getItemAtPosition(position);
						List<Category> childs = areaDao
								.queryChildAreas(regionArea.getCategoryId());
						if (childs.size() == 0) {
							findViewById(R.id.rlink).setVisibility(View.GONE);
							regionCitySpinner.setVisibility(View.GONE);
						} else {
							findViewById(R.id.rlink).setVisibility(
									View.VISIBLE);
							regionCitySpinner.setVisibility(View.VISIBLE);
							regionCitySpinner
									.setAdapter(new ArrayAdapter<Category>(
											context,
											R.layout.dialog_list_item, childs));
							// Selects the city with id regionCode, which is either the saved
							// region or the city picked last.
							MyProfileActivity.selectSpinnerById(regionCitySpinner, regionCode);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});
		regionCitySpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View arg1, int position, long arg3) {
						// Both branches take the city at the current selection. Recording its id
						// in regionCode lets a later change of province restore this city.
						if (position > 0) {
							regionArea = (Category) parent
									.getItemAtPosition(position);
						} else {
							regionArea = (Category) regionCitySpinner
									.getSelectedItem();
						}
						regionCode = regionArea.getCategoryId();

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});
		nativeProvSpinner.setAdapter(new ArrayAdapter<Category>(context,
				R.layout.dialog_list_item, provinces));
		nativeProvSpinner.setAdapter(new ArrayAdapter<Category>(context,
				R.layout.dialog_list_item, provinces));
		nativeProvSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View arg1, int position, long arg3) {
						// Same flow as the region province: the province stands in for native
						// until a city is chosen, and the nlink row and the city spinner are
						// hidden when the province has no children.
						nativeArea = (Category) parent
								.getItemAtPosition(position);
						List<Category> childs = areaDao
								.queryChildAreas(nativeArea.getCategoryId());
						if (childs.size() == 0) {
							findViewById(R.id.nlink).setVisibility(View.GONE);
							nativeCitySpinner.setVisibility(View.GONE);
						} else {
							findViewById(R.id.nlink)
									.setVisibility(View.VISIBLE);
							nativeCitySpinner.setVisibility(View.VISIBLE);
							nativeCitySpinner
									.setAdapter(new ArrayAdapter<Category>(
											context,
											R.layout.dialog_list_item, childs));

							// Selects the city with id nativeCode, which is either the saved
							// native area or the city picked last.
							MyProfileActivity.selectSpinnerById(nativeCitySpinner, nativeCode);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});
		nativeCitySpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View arg1, int position, long arg3) {
						// Takes the chosen city as the native area. nativeCode keeps its id for
						// the next time the city spinner is filled.
						if (position > 0) {
							nativeArea = (Category) parent
									.getItemAtPosition(position);
						} else {
							nativeArea = (Category) nativeCitySpinner
									.getSelectedItem();
						}
						nativeCode = nativeArea.getCategoryId();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});

		// Each list is loaded once and used both as the adapter data and by its listener, so a
		// position maps to the option id shown at that position.
		final List<FilterOption> marOptions = dictDao
				.loadByType(EnumDao.ENUM_MARRIAGE);
		final List<FilterOption> tradeOptions = dictDao
				.loadByType(EnumDao.ENUM_TRADE);
		final List<FilterOption> eduOptions = dictDao
				.loadByType(EnumDao.ENUM_EDUCATION);
		final List<FilterOption> incomeOptions = dictDao
				.loadByType(EnumDao.ENUM_INCOME);
		// House and car hold two plain labels, "无" first and "有" second, and their listeners store
		// the position. That makes 0 the first label and 1 the second.
		final List<String> houseOptions = new ArrayList<String>();
		houseOptions.add("无");
		houseOptions.add("有");
		final List<String> carOptions = new ArrayList<String>();
		carOptions.add("无");
		carOptions.add("有");
		final List<String> yesNoOptions = new ArrayList<String>();
		yesNoOptions.add("无");
		yesNoOptions.add("有");
		final List<FilterOption> bloodOptions = dictDao
				.loadByType(EnumDao.ENUM_BLOOD);
		final List<FilterOption> partOptions = dictDao
				.loadByType(EnumDao.ENUM_BODY);
		final List<FilterOption> liveOptions = dictDao
				.loadByType(EnumDao.ENUM_LIVING);

		// 43 entries: one "below 150" label, the values 150 to 190, and one "above 190" label.
		final List<String> heights = new ArrayList<String>();
		heights.add("150以下");
		for (int i = 150; i <= 190; i++) {
			heights.add(String.valueOf(i));
		}
		heights.add("190以上");
		heightSpinner.setAdapter(new ArrayAdapter<String>(context,
				R.layout.dialog_list_item, heights));
		heightSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// The two end labels map to 0 and 300. Any other entry is parsed as a
						// number: position 21 holds "170", so heightValue becomes 170.
						String result = heights.get(arg2);
						if (result.equals("150以下")) {
							heightValue = 0;
						} else if (result.equals("190以上")) {
							heightValue = 300;
						} else {
							heightValue = Integer.valueOf(result);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		marSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
				R.layout.dialog_list_item, marOptions));
		marSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				marValue = marOptions.get(arg2).getOptionId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		tradeSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
				R.layout.dialog_list_item, tradeOptions));
		tradeSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						tradeValue = tradeOptions.get(arg2).getOptionId();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		eduSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
				R.layout.dialog_list_item, eduOptions));
		eduSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				eduValue = eduOptions.get(arg2).getOptionId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		incomeSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
				R.layout.dialog_list_item, incomeOptions));
		incomeSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						incomeValue = incomeOptions.get(arg2)
								.getOptionId();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		houseSpinner.setAdapter(new ArrayAdapter<String>(context,
				R.layout.dialog_list_item, houseOptions));
		houseSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// The position itself is the value: 0 for the first label and 1 for the
						// second.
						houseValue = arg2;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		carSpinner.setAdapter(new ArrayAdapter<String>(context,
				R.layout.dialog_list_item, carOptions));
		carSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				carValue = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		bloodSpinner.setAdapter(new ArrayAdapter<FilterOption>(
				context, R.layout.dialog_list_item, bloodOptions));
		bloodSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						bloodValue = bloodOptions.get(arg2).getOptionId();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		partSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
				R.layout.dialog_list_item, partOptions));
		partSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				partValue = partOptions.get(arg2).getOptionId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		liveSpinner.setAdapter(new ArrayAdapter<FilterOption>(context,
				R.layout.dialog_list_item, liveOptions));
		liveSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				liveValue = liveOptions.get(arg2).getOptionId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	// option ids are bit flags; keep every option contained in the mask
	public List<FilterOption> selectedHobbies(int hobbyMask) {
		List<FilterOption> allHobby = dictDao.loadByType(EnumDao.ENUM_HOBBY);
		List<FilterOption> result = new LinkedList<FilterOption>();
		for (FilterOption op : allHobby) {
			int optionid = op.getOptionId();
			if (hobbyMask >= optionid && (hobbyMask & optionid) == optionid) {
				result.add(op);
			}
		}
		return result;
	}

	// option ids are bit flags; keep every option contained in the mask
	public List<FilterOption> selectedTraits(int traitMask) {
		List<FilterOption> allTrait = dictDao.loadByType(EnumDao.ENUM_TRAIT);
		List<FilterOption> result = new LinkedList<FilterOption>();
		for (FilterOption op : allTrait) {
			int optionid = op.getOptionId();
			if (traitMask >= optionid && (traitMask & optionid) == optionid) {
				result.add(op);
			}
		}
		return result;

	}

	/**
	 * Builds a request whose caller tag "setUserinfo" is the one onMessage checks, with this
	 * activity as the sink. The "format" parameter carries a brace-placeholder template along with
	 * the values. ApiTaskManager dispatches the request, and the result arrives later in
	 * onMessage, not as a return value.
	 */
	public void submitProfile(String birthday, int heightValue, int region,
			int nativ, int marValue, int tradeValue, int eduValue,
			int incomeValue, int houseValue, int carValue, int bloodValue,
			int partValue, int liveValue, int traitMask, int hobbyMask,
			String profile, String mobile) {
		ResponseHandler h = new ResponseHandler(context, this, "setUserinfo");
		h.putParam(
				"format",
				"{'userid':'{userid}','username':'{username}','groupid':'{groupid}',"
						+ "'name':'{name}','appid':'{appid}','mob':'{mob}',"
						+ "'birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}',"
						+ "'mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}',"
						+ "'blood':'{blood}','part':'{part}','live':'{live}',"
						+ "'trait':'{trait}','hobby':'{hobby}','profile':'{profile}',"
						+ "'logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}',"
						+ "'hascard':'{card}',"
						+ "'isvip':'{isvip}',"
						+ "'cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}',"
						+ "'hei2':'{hei2}','region':'{region}','native':'{native}',"
						+ "'mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\","
						+ "'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}',"
						+ "'tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}',"
						+ "'tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}',"
						+ "'tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}',"
						+ "'tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\","
						+ "'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}',"
						+ "'pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\","
						+ "'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>"
						+ "{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},"
						+ "'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
		// Parameter keys use the short names from the template (incom, hous, mob), so renaming a
		// key here must match the template.
		h.putParam("birthday", birthday);
		h.putParam("height", heightValue);
		h.putParam("region", region);
		h.putParam("native", nativ);
		h.putParam("mar", marValue);
		h.putParam("trade", tradeValue);
		h.putParam("edu", eduValue);
		h.putParam("incom", incomeValue);
		h.putParam("hous", houseValue);
		h.putParam("car", carValue);
		h.putParam("blood", bloodValue);
		h.putParam("part", partValue);
		h.putParam("live", liveValue);
		h.putParam("trait", traitMask);
		h.putParam("hobby", hobbyMask);
		h.putParam("profile", profile);
		h.putParam("mob", mobile);
		ApiTaskManager.getInstance().dispatch(h);
	}

	/**
	 * Logs every value, then stops at the first missing field, shows a toast naming it and returns
	 * false. Dropdown values count as missing at -1, areas at category id 0, and traits and
	 * hobbies when their label is empty. An empty profile or contact field is filled with two
	 * spaces and the method still returns true.
	 */
	public Boolean checkSubmit() {
		Logger.debug(
				"submitCheck",
				"resultHei:" + heightValue + " RegionArea:"
						+ regionArea.getCategoryId() + " NativeArea:"
						+ nativeArea.getCategoryId() + " resultMar:" + marValue
						+ " resultTrade:" + tradeValue + " resultEdu:"
						+ eduValue + " resultIncom:" + incomeValue
						+ " resultHous:" + houseValue + " resultCar:"
						+ carValue + " resultBlood:" + bloodValue
						+ " resultPart:" + partValue + " resultLive:"
						+ liveValue + " s_trait:"
						+ traitView.getText().toString() + " s_hobby:"
						+ hobbyView.getText().toString());
		if (heightValue == -1) {
			showToast("请选择身高" + "，所有资料需完整填写");
			return false;
		} else if (regionArea.getCategoryId() == 0) {
			showToast("请选择故乡" + "，所有资料需完整填写");
			return false;
		} else if (nativeArea.getCategoryId() == 0) {
			showToast("请选择现居" + "，所有资料需完整填写");
			return false;
		} else if (marValue == -1) {
			showToast("请选择婚史" + "，所有资料需完整填写");
			return false;
		} else if (tradeValue == -1) {
			showToast("请选择行业" + "，所有资料需完整填写");
			return false;
		} else if (eduValue == -1) {
			showToast("请选择学历" + "，所有资料需完整填写");
			return false;
		} else if (incomeValue == -1) {
			showToast("请选择收入" + "，所有资料需完整填写");
			return false;
		} else if (houseValue == -1) {
			showToast("请选择住房" + "，所有资料需完整填写");
			return false;
		} else if (carValue == -1) {
			showToast("请选择汽车" + "，所有资料需完整填写");
			return false;
		} else if (bloodValue == -1) {
			showToast("请选择血型" + "，所有资料需完整填写");
			return false;
		} else if (partValue == -1) {
			showToast("请选择魅力部位" + "，所有资料需完整填写");
			return false;
		} else if (liveValue == -1) {
			showToast("请选择婚前同居" + "，所有资料需完整填写");
			return false;
		} else if (traitView.getText().toString().equals("")) {
			showToast("请选择性格" + "，所有资料需完整填写");
			return false;
		} else if (hobbyView.getText().toString().equals("")) {
			showToast("请选择爱好" + "，所有资料需完整填写");
			return false;
		} else if (profileEdit.getText().toString().equals("")) {
			profileEdit.setText("  ");
		} else if (contactEdit.getText().toString().equals("")) {
			contactEdit.setText("  ");
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return new DatePickerDialog(this, new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Date stores the year from 1900 and months from 0, as DatePicker does, so only
				// the year needs shifting. For example, 1995 is stored as 95. The day goes to 1
				// first, so that an old day 31 does not roll a shorter month into the next.
				birthday.setDate(1);
				birthday.setYear(year - 1900);
				birthday.setMonth(monthOfYear);
				birthday.setDate(dayOfMonth);
				birthdayView
						.setText(DateFormatter.format(birthday.getTime(), "yyyy年MM月dd日"));
			}
		}, birthday.getYear() + 1900, birthday.getMonth(), birthday.getDate());
	}

	/**
	 * Selects in the given spinner the province that contains areaID. A city id is mapped to its
	 * parent province, and a province id is used as is. For example, a city whose parent id is P
	 * selects P. The province listener then fills the cities and selects one by code. Any
	 * exception is logged and the spinner keeps its selection.
	 */
	public void setArea(Context context,
			com.meta.chat.view.CustomSpinner spinner, int areaID) {
		try {
			AreaDao area = new AreaDao(context);

			// -1 means no area is stored, so the first province under the root is used instead.
			if (areaID == -1) {
				List<Category> provinces = area.queryArea(-1).getChildren();
				areaID = provinces.get(0).getCategoryId();
			}
			Category city = area.queryArea(areaID);
			// A parent id above 0 marks a city. Its parent province is looked up and selected.
			if (city.getParentId() > 0) {
				setSpinnerSelection(spinner, area.queryArea(
						city.getParentId()).getCategoryId());
			} else {
				setSpinnerSelection(spinner, city.getCategoryId());
			}

		} catch (Exception e) {
			Logger.error("MyProfileEditActivity", "setArea() :" + e.toString());
		}
	}

	/**
	 * Scans the spinner's adapter, casting each item to Category, and selects the first item whose
	 * id equals areaId. A null spinner, a null adapter, areaId -1 or no match leaves the selection
	 * unchanged.
	 */
	public void setSpinnerSelection(CustomSpinner spinner, int areaId) {
		try {
			if (spinner != null && areaId != -1) {
				if (spinner != null && spinner.getAdapter() != null) {
					for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
						Category area = (Category) spinner.getAdapter()
								.getItem(i);
						if (area.getCategoryId() == areaId) {
							spinner.setSelection(i);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error("MyProfileEditActivity", "setSelectionArea() :"
					+ e.toString());
		}
	}

}
