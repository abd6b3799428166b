/*
 * Binds a list of Article records to list rows. getView inflates a row or reuses a recycled one,
 * fills its text views from the record's JSON fields, and asks Loader to fetch the row's picture.
 * Positions index straight into the caller's LinkedList, which the adapter holds as given.
 */
package com.duowan.huabao.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.huabao.R;
import com.duowan.huabao.entity.Article;
import com.duowan.huabao.util.Loader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class ArticleAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private LinkedList<Article> articles;
	private int rowWidth = 0;
	
	public ArticleAdapter(Context context, LinkedList<Article> articles) {
		this.articles = articles;
		this.inflater = LayoutInflater.from(context);
		// The context must be an Activity because of this cast; the screen width is read once here
		// and passed on every image request.
		this.rowWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Article article = articles.get(position);
		ViewHolder holder = null;
		// Only new rows are inflated and their child views cached in a ViewHolder tag; recycled
		// rows reuse that holder.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.huabao_article_list_item, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView)convertView.findViewById(R.id.article_item_title);
			holder.summaryView = (TextView)convertView.findViewById(R.id.article_item_summary);
			holder.timeView = (TextView)convertView.findViewById(R.id.article_item_time);
			holder.dingView =  (TextView)convertView.findViewById(R.id.article_item_ding);
			holder.caiView =  (TextView)convertView.findViewById(R.id.article_item_cai);
			holder.picView = (ImageView)convertView.findViewById(R.id.article_item_pic);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.titleView.setText(article.getString(Article.TITLE, ""));
		String summary = article.getString(Article.SUMMARY, "");
		// Summaries over 65 chars become 63 chars plus an ellipsis, e.g. 70 chars become 66;
		// exactly 65 stays whole.
		if(summary.length() > 65){
			summary = summary.substring(0, 63) + "...";
		}
		holder.summaryView.setText(summary);
		// TIME is in seconds, hence the default of now in seconds and the ×1000 before building
		// the Date.
		long timeStamp = article.getLong(Article.TIME, System.currentTimeMillis() /1000);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeStamp * 1000));
		holder.timeView.setText(time);
		holder.dingView.setText(article.getString(Article.DING, "0"));
		holder.caiView.setText(article.getString(Article.CAI, "0"));
		// The placeholder is set first so a recycled row never shows the previous article's
		// picture, including when there is no URL.
		holder.picView.setImageResource(R.drawable.article_list_default_image);
		String imgUrl = article.getString(Article.IMG, "");
		if(!"".equals(imgUrl)){
			Loader.asynImage(holder.picView, imgUrl, rowWidth, 0);
		}
		return convertView;
	}
	
	static class ViewHolder{
		ImageView picView;
		TextView titleView;
		TextView summaryView;
		TextView timeView;
		TextView dingView;
		TextView caiView;
	}
}
