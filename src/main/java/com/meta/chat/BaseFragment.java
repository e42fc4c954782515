package com.meta.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.model.ActionItem;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.LoadingDialog;
import com.qianshoulian.app.R;

/**
 * Tab page of MainActivity. Each time the view is created, createView inflates it and then
 * initViewsAndListeners and initData run, in that order. Holds the same helpers as BaseActivity.
 */
public abstract class BaseFragment extends Fragment {

	protected Context context;
	protected MsApplication app;
	private View rootView;
	private LoadingDialog progressDialog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		app = MsApplication.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = createView(inflater, container);
		initViewsAndListeners();
		initData();
		return rootView;
	}

	/**
	 * Looks the id up in the view made by createView, so it works before onCreateView returns.
	 */
	public View findView(int id) {
		return rootView.findViewById(id);
	}

	protected abstract View createView(LayoutInflater inflater, ViewGroup container);

	protected abstract void initViewsAndListeners();

	protected abstract void initData();

	/**
	 * Actions the page offers when it has nothing to show; none by default.
	 */
	public ActionItem[] getEmptyItems() {
		return null;
	}

	public void showLoading() {
		if (getActivity() == null || getActivity().isFinishing())
			return;
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(getActivity(), true);
		}
		progressDialog.show();
	}

	public void hideLoading() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void showToast(String str) {
		if (context != null)
			Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Same codes as BaseActivity.showErrorCode; other codes show nothing.
	 */
	public void showErrorCode(int code) {
		if (context == null)
			return;
		switch (code) {
		case -3:
			showToast(context.getString(R.string.str_invalid_account));
			break;
		case 4:
			showToast(context.getString(R.string.str_empty));
			break;
		case 9:
			showToast(context.getString(R.string.str_not_login));
			break;
		case 0:
			showToast(context.getString(R.string.str_failed));
			break;
		case 11:
			showToast(context.getString(R.string.str_net_failed));
			break;
		case 12:
			showToast(context.getString(R.string.str_net_timeout));
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		hideLoading();
		progressDialog = null;
	}
}
