/*
 * Shows an article's comments in a two-line list. It binds an empty list to a SimpleAdapter and
 * posts the article and site ids to the comment query. On success it appends one row per comment
 * and refreshes the adapter.
 */
package com.minonix.iportal.news;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.edu.cumt.iportal.R;

/** Lists an article's comments (extras "articleId" and "siteId" as Strings) from the server. */
public class ArticleCommentActivity extends SherlockActivity {

	/**
	 * Shared with the adapter, which reads each map by the keys userName and content.
	 */
	private final List<Map<String, String>> comments = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_comment);
		adapter = new SimpleAdapter(this, comments, android.R.layout.simple_list_item_2,
				new String[] { "userName", "content" }, new int[] { android.R.id.text1, android.R.id.text2 });
		((ListView) findViewById(R.id.comment_list)).setAdapter(adapter);

		RequestParams params = new RequestParams();
		params.put("articleId", getIntent().getStringExtra("articleId"));
		params.put("siteId", getIntent().getStringExtra("siteId"));
		SeuHttpClient.getClient().post(Urls.QueryCommentByArticleId_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					JSONArray data = response.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject obj = data.getJSONObject(i);
						Map<String, String> row = new HashMap<String, String>();
						// The first line joins name and publish time with two spaces, e.g. a name
						// and a pubTime of 12:00 give "name  12:00".
						row.put("userName", obj.getString("userName") + "  " + obj.getString("pubTime"));
						row.put("content", obj.getString("content"));
						comments.add(row);
					}
					// Called once after the loop, so the list redraws a single time for the whole
					// batch.
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					// A missing field or non-array data stops parsing here, and only a log line
					// records it.
					SeuLogUtil.error(ArticleCommentActivity.class.getName(), "解析json数据失败", e);
				}
			}
		});
	}
}
