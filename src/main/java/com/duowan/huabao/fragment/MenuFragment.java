/*
 * Lists the article categories from the article_types string array. On a tap it builds an
 * ArticleListFragment for the chosen category and hands it to the hosting MainActivity's
 * switchContent. The ListView is found in onCreateView, but its adapter and click listener are
 * attached only in onActivityCreated, after the resources are read, so types is set before any
 * click can arrive.
 */
package com.duowan.huabao.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.duowan.huabao.MainActivity;
import com.duowan.huabao.R;

public class MenuFragment extends SherlockFragment implements
		OnItemClickListener {
	private ListView menuList;
	private String[] types;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.huabao_menu, null);
		menuList = (ListView) view.findViewById(R.id.menu_listview);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		types = getResources().getStringArray(R.array.article_types);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1,
				android.R.id.text1, types);

		menuList.setAdapter(typeAdapter);
		menuList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(final AdapterView<?> lv, final View v,
			final int position, final long id) {
		int len = types.length;
		// Positions outside the array are ignored; when the host is not a MainActivity, the
		// created fragment is dropped and nothing changes.
		if (position >= 0 && position < len) {
			String type = types[position];
			Fragment newContent = ArticleListFragment.newInstance(type);
			Activity activity = getActivity();
			if (activity instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.switchContent(newContent);
			}
		}

	}

}
