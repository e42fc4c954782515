/*
 * Shows a grid of bank icons and reports which one was tapped. The list is built fresh by
 * BankItem.getBanks and shown through BankAdapter. A tap stores the position in selectedBank and
 * in the grid's tag, then passes the grid view to the listener set with setOnClickListenerBank.
 * The listener can read the choice from getBankSelectedItem or from the tag.
 */
package com.meta.chat.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.List;

public class BankSelectView extends LinearLayout {

	GridView bankGrid;
	Context context;
	int payAmount = 0;
	/**
	 * Defaults to 0, the first bank in the list, until an item is tapped.
	 */
	int selectedBank;

	public BankSelectView(Context context) {
		super(context);
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.pay_bankcard, this);
		bindViews();
	}

	private void bindViews() {
		// The layout's grid is a PhotoWall, which is held here through the GridView field.
		bankGrid = (PhotoWall) findViewById(R.id.bankGrid);
		List<BankItem> banks = BankItem.getBanks();
		BankAdapter adapter = new BankAdapter(context, banks);
		bankGrid.setAdapter(adapter);
		bankGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// With no listener registered, a tap is ignored entirely and selectedBank keeps
				// its old value.
				if (bankClickListener != null) {
					// Both the tag and the field are set before the callback, so the listener sees
					// the new position.
					bankGrid.setTag(position);
					selectedBank = position;
					bankClickListener.onClick(bankGrid);
				}
			}

		});
	}

	OnClickListener bankClickListener;

	public void setOnClickListenerBank(OnClickListener l) {
		this.bankClickListener = l;
	}

	public int getBankSelectedItem() {
		return selectedBank;
	}

	public void setPay(int payAmount) {
		this.payAmount = payAmount;
	}

	/**
	 * Backs the grid with the bank list; item ids equal positions.
	 */
	class BankAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		List<BankItem> banks;
		Context context;

		public BankAdapter(Context context, List<BankItem> banks) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.banks = banks;
			this.context = context;
		}

		public int getCount() {
			return banks.size();
		}

		public Object getItem(int position) {
			return banks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * When convertView is supplied it is reused, but the icon is still looked up and its
		 * drawable reset for this position, so a recycled cell never shows the previous bank.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			// Only inflate a new view when there is none to reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_bank, null);
			}

			holder.icon = (ImageView) convertView.findViewById(R.id.iv_bank);
			holder.icon.setImageResource(banks.get(position).getIconRes());

			return convertView;

		}

		private class ViewHolder {
			ImageView icon;
		}

	}

	/**
	 * Holds one bank's id, icon drawable and display name.
	 */
	static class BankItem {

		private int id;
		private int iconRes;
		private String name;

		public BankItem(int id, int iconRes, String name) {
			super();
			this.id = id;
			this.iconRes = iconRes;
			this.name = name;
		}

		/**
		 * Builds a new list on every call. Ids run from 0 to 16 in list order, so a grid position
		 * equals the bank's id.
		 */
		public static List<BankItem> getBanks() {
			List<BankItem> banks = new ArrayList<BankItem>();
			banks.add(new BankItem(0, R.drawable.gongshang, "工商银行"));
			banks.add(new BankItem(1, R.drawable.nongye, "农业银行"));
			banks.add(new BankItem(2, R.drawable.jianshe, "建设银行"));
			banks.add(new BankItem(3, R.drawable.youzheng, "邮政储蓄"));
			banks.add(new BankItem(4, R.drawable.jiaotong, "交通银行"));
			banks.add(new BankItem(5, R.drawable.zhaohang, "招商银行"));
			banks.add(new BankItem(6, R.drawable.zhongxin, "中信银行"));
			banks.add(new BankItem(7, R.drawable.huaxia, "华夏银行"));
			banks.add(new BankItem(8, R.drawable.guangda, "光大银行"));
			banks.add(new BankItem(9, R.drawable.pingan, "平安银行"));
			banks.add(new BankItem(10, R.drawable.xingye, "兴业银行"));
			banks.add(new BankItem(11, R.drawable.guangfa, "广发银行"));
			banks.add(new BankItem(12, R.drawable.minsheng, "民生银行"));
			banks.add(new BankItem(13, R.drawable.shangpufa, "浦发银行"));
			banks.add(new BankItem(14, R.drawable.guangzhoushangye, "广州银行"));
			banks.add(new BankItem(15, R.drawable.zhongguo, "中国银行"));
			banks.add(new BankItem(16, R.drawable.xinyongshe, "农村信用社"));

			return banks;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getIconRes() {
			return iconRes;
		}

		public void setIconRes(int iconRes) {
			this.iconRes = iconRes;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

}
