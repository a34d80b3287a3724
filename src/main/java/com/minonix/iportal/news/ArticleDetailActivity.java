/*
 * Shows one news article in a web view and lets the user comment on it, favourite it and share its
 * link. onCreate reads the article and site ids, URL, title, source name and comment settings from
 * the launching intent, builds the views and the drop-down menu, and starts loading the page.
 * Every onResume then asks the server for the article's details. That reply replaces the comment
 * count and comment settings and decides which comment bars are visible; for a logged-in user it
 * also triggers the favourite-status query, which installs the toggle handler on the favourite
 * item. Successful comment and favourite replies are copied into the local database by small
 * AsyncTasks that share the lazily created DB helper and the DAO fields.
 */
package com.minonix.iportal.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 浏览文章
 * 
 */
public class ArticleDetailActivity extends SherlockActivity {

	/**
	 * Supplies page history to the back button and is blanked in finish() before the activity
	 * closes.
	 */
	private SeuWebView webView;

	/**
	 * Both ids arrive as long extras and are kept as decimal strings for request parameters;
	 * Bundle.getLong returns 0 for an absent key, so a missing id becomes "0".
	 */
	private String articleId;
	private String siteId;
	/**
	 * Read once at creation and stored on each favourite saved locally.
	 */
	private long userId = 0;// 是保存用户的id
	private String articleUrl;
	private String articleTitle;// 文章标题
	private String articleFrom;// 文章来源
	/**
	 * A value of 1 means new comments wait for moderation and 0 means they appear at once and are
	 * cached locally; any other value gets neither toast nor local save.
	 */
	private int commentNeedConfirm = 0;

	/**
	 * The intent value only governs the send button until the detail reply arrives and replaces
	 * it.
	 */
	private int commentState = 0; // 文章评论状态：0是不可以评论，1是可以评论但是要登陆可见，2是可以评论且游客可见

	// 数据库对象
	private DBHelper dbHelper;
	/**
	 * Filled lazily on the thread that uses them; only siteDao is set in onCreate, and only when
	 * the intent has no site name.
	 */
	private Dao<Article, Long> articleDao;
	private Dao<Site, Long> siteDao;
	private Dao<MyFavorite, Long> myFavorDao;
	private Dao<Comment, Long> commentDao;
	private ProgressBar progressbar;
	private ImageView moreView;
	private ImageView favImg;

	private EditText contentView;
	private ImageView sendView;
	/**
	 * Both mirror the server's favourite record; favId is the server id that cancelFavor posts,
	 * and while it is 0 a cancel sends nothing.
	 */
	private boolean isFav = false;
	private long favId = 0;

	/**
	 * Created once in onCreate; the null check stops a re-run of onCreate after login from
	 * inflating a second menu.
	 */
	private PopupWindow popupWindow;
	private View popupView;

	// 菜单项
	private LinearLayout favLayout;
	private LinearLayout shareLayout;
	private TextView commentView;
	private LinearLayout articleCommentLayout;// 评论布局，根据评论状态决定显示与否
	private LinearLayout articleCommentCountLayout; // 评论数的布局
	/**
	 * Comes from the detail reply and is incremented after each directly published comment; the
	 * comment-list button only opens when it is above zero.
	 */
	private int commentCount = 0;
	/**
	 * Guards against double sends in login-only mode: cleared when a comment request starts, and
	 * set again in both onSuccess and onFailure.
	 */
	private boolean clickChecked = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// An absent extras bundle is not handled here; a missing long key simply yields 0.
		articleId = intent.getExtras().getLong("articleId") + "";
		siteId = intent.getExtras().getLong("siteId") + "";
		articleUrl = intent.getExtras().getString("articleUrl");
		articleTitle = intent.getExtras().getString("articleTitle");

		articleFrom = intent.getExtras().getString("siteName");

		// Provisional values; getArticleDetailFromNet overwrites both once the server answers.
		commentNeedConfirm = intent.getIntExtra("commentNeedConfirm", 0);
		commentState = intent.getIntExtra("commentState", 0);
		userId = SeuMobileUtil.getLoginUserId(this);

		// With no site name from the launcher, the Site row for siteId is looked up; an absent row
		// gives an empty source, and a database error leaves articleFrom null.
		if (articleFrom == null) {
			try {
				siteDao = getHelper().getSiteDao();
				Site site = siteDao.queryForId(Long.parseLong(siteId));
				if (site == null) {
					articleFrom = "";
				} else {
					articleFrom = site.getSiteName();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}

		setContentView(R.layout.activity_articledetail);

		webView = (SeuWebView) findViewById(R.id.detail_webview_article);
		moreView = (ImageView) findViewById(R.id.more_fun_detail);
		contentView = (EditText) findViewById(R.id.comment_detail_content);
		sendView = (ImageView) findViewById(R.id.send_comment_detail);
		// The bar's second more button is also wired to moreListener, so both open the same menu.
		moreView.setOnClickListener(moreListener);
		sendView.setOnClickListener(sendListener);

		initActionBar();
		// Looked up only after initActionBar has installed the action bar layout that is given
		// these ids.
		commentView = (TextView) findViewById(R.id.commentcount_actionbar_detail);
		progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
		progressbar.setProgress(0);
		// The bar is hidden at 100 and otherwise shown with the current percent, so each new page
		// load shows it again.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					progressbar.setVisibility(View.VISIBLE);
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		articleCommentLayout = (LinearLayout) findViewById(R.id.article_comment_layout);

		if (popupWindow == null) {
			popupView = LayoutInflater.from(this).inflate(R.layout.more_detail_layout, null);
			shareLayout = (LinearLayout) popupView.findViewById(R.id.share_detail);
			favLayout = (LinearLayout) popupView.findViewById(R.id.fav_detail);
			favImg = (ImageView) popupView.findViewById(R.id.fav_detail_img);
			// A guest's favourite item only closes the menu and opens login; the real toggle
			// handler is attached later by getArticleIsFavorFromNet.
			if (!MainActivity.isLogin) {
				favLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (popupWindow != null) {
							popupWindow.dismiss();
						}
						SeuMobileUtil.startLoginActivityForResult(ArticleDetailActivity.this);

					}
				});
			}
			// Width is 90 converted through the display metrics; height wraps the menu content.
			popupWindow = new PopupWindow(popupView, UICommonUtil.convertPXToDIP(getResources().getDisplayMetrics(), 90),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		render();

	}

	private void initActionBar() {
		// Installs the custom bar with "0" as the starting count: the back icon goes to
		// backListener, the comment icon to funListener and the refined more button to
		// moreListener.
		CommonActionBar.getInstance().setActionBar(
				this,
				R.layout.actionbar_detail_news,
				getResources().getDrawable(R.drawable.selectsite_bg_news),
				"0",
				R.id.commentcount_actionbar_detail,// 评论数

				R.id.nav_back_icon_detail,
				backListener,
				R.id.comment_detail,
				funListener,

				R.id.more_fun_detail1,// 提炼过后的更多按钮
				moreListener);

		articleCommentCountLayout = (LinearLayout) findViewById(R.id.comment_count_layout);
	}

	private View.OnClickListener moreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPopupWindow(v);
		}
	};

	/**
	 * 查看评论列表
	 */
	private View.OnClickListener funListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Until the detail reply sets the count, a tap shows the no-comments toast even if the
			// article has comments.
			if (commentCount > 0) {
				Intent intent = new Intent(ArticleDetailActivity.this, ArticleCommentActivity.class);
				// The ids go to the comment list as strings, not longs.
				intent.putExtra("articleId", articleId);
				intent.putExtra("siteId", siteId);
				intent.putExtra("commentNeedConfirm", commentNeedConfirm);
				intent.putExtra("commentState", commentState);
				startActivity(intent);
			} else {

				Toast.makeText(getApplicationContext(), "暂时无评论！", Toast.LENGTH_SHORT).show();
			}
		}
	};

	// actionbar上返回图标点击监听
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 使回退按钮能返回上一页面而不是系统的退回到以前的activity
			if (webView.canGoBack()) {
				// Back steps through links followed inside the page first; only with no history
				// left does the activity close.
				webView.goBack();
			} else {
				exitActivity();
			}
		}
	};

	private void exitActivity() {
		// Routes through the overridden finish(), which blanks the page first.
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A successful login result (LOGIN_REQUEST_CODE) re-runs onCreate on this instance, so the
		// popup and favourite click handler are rebuilt for the logged-in state; popupWindow is
		// already set, so the inflate block is skipped and the old logged-out handler on favLayout
		// stays until getArticleIsFavorFromNet replaces it.
		if (resultCode == Activity.RESULT_OK && requestCode == SeuMobileUtil.LOGIN_REQUEST_CODE) {
			onCreate(null);

		}
	}

	/**
	 * Lazily fetches the shared helper; onDestroy closes and clears it, so a later call fetches a
	 * fresh one.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	public void onResume() {
		// Runs on every resume, so returning from login or the comment list refreshes the count,
		// comment settings and favourite state.
		initData();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		super.onDestroy();
	}

	private void initData() {

		getArticleDetailFromNet();

	}

	private void showPopupWindow(View parent) {
		popupWindow.setFocusable(true); // 设置PopupWindow可获得焦点
		popupWindow.setOutsideTouchable(true);
		// Focusable plus outside-touchable plus a background drawable let a touch outside or the
		// back key dismiss the menu.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// Shifted left by 55 converted units so the 90-wide menu sits under the button.
		popupWindow.showAsDropDown(parent, -UICommonUtil.convertPXToDIP(getResources().getDisplayMetrics(), 55),
				UICommonUtil.convertPXToDIP(getResources().getDisplayMetrics(), 0));

		// Reattached each time the menu opens; shares only the article URL as plain text.
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doShare(articleUrl);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}

			}
		});
	}

	/**
	 * createOrUpdate inside callBatchTasks; articleDao must already be set, which MyInsertDBTask
	 * does before calling.
	 */
	private void insertOrUpdateDB(final Article articleInner) throws Exception {
		articleDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				articleDao.createOrUpdate(articleInner);
				return null;
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void render() {

		webView.loadUrl(articleUrl);

		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setJavaScriptEnabled(true);

	}

	private void doShare(String content) {

		Intent sendIntent = new Intent();
		// ACTION_SEND with type text/plain lets the system offer every app that accepts shared
		// text.
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	/**
	 * 收藏到服务器，并备份到本地
	 */
	private void doFavor() {

		// Requires login; on result "1" a MyFavorite is built from the returned data and saved off
		// the UI thread, and any other result is only logged.
		RequestParams params = new RequestParams();
		// 封装参数
		params.put("siteId", siteId);
		params.put("articleId", articleId);
		params.put("articleUrl", articleUrl);
		params.put("articleTitle", articleTitle);
		params.put("from", articleFrom);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Add_MyFavorite_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							MyFavorite myFav = new MyFavorite();
							myFav.setId(Long.parseLong(obj.getString("id")));
							myFav.setFavTime(Long.parseLong(obj.getString("favTime")));
							myFav.setArticleTitle(obj.getString("articleTitle").toString());
							myFav.setArticleId(Long.parseLong(obj.getString("articleId")));
							myFav.setArticleUrl(obj.getString("articleUrl").toString());
							myFav.setSiteId(Long.parseLong(obj.getString("siteId")));
							myFav.setUserId(userId);
							String defaultSiteName = SeuMobileUtil.getStringFromSharedPreferences(
									ArticleDetailActivity.this, "default_site_Name");
							myFav.setFrom(defaultSiteName);
							// Kept so that a cancel in the same session targets the record just
							// created.
							favId = myFav.getId();
							new MyInsertFavorDBTask().execute(myFav);
							Toast.makeText(ArticleDetailActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();

						} else {
							SeuLogUtil.error(ArticleDetailActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(ArticleDetailActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});

	}

	/**
	 * 从服务器取消收藏，并从本地删除
	 */
	private void cancelFavor() {

		RequestParams params = new RequestParams();
		// 封装参数
		if (favId != 0) {
			params.put("id", favId);
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(Urls.Delete_MyFavorite_URL, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (response != null) {
						try {
							if (response.getString("result").equals("1")) {

								Toast.makeText(ArticleDetailActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
								new MyDeleteMyFavorDBTask().execute();
							} else {
								SeuLogUtil.error(ArticleDetailActivity.class.getName(),
										response.getString("reason"));
							}
						} catch (JSONException e) {
							SeuLogUtil.error(ArticleDetailActivity.class.getName(), "解析json数据失败", e);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}

	/**
	 * 收藏文章时候，加入到DB中。
	 * 
	 * @param articleInner
	 * @throws Exception
	 */
	private void insertFavorDB(final MyFavorite articleInner) throws Exception {
		// createOrUpdate, so saving the same server id again overwrites the existing row.
		myFavorDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				myFavorDao.createOrUpdate(articleInner);
				return null;
			}
		});
	}

	/**
	 * 监听发送消息按钮
	 */
	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks run in order: empty text, then length over 200, then commentState; for
			// example, 250 characters stop at the length toast whatever the comment state.
			String content = contentView.getText().toString().trim();
			if (content == null || content.isEmpty()) {
				Toast.makeText(ArticleDetailActivity.this, "请填写评论内容", 0).show();
			} else {

				// The limit is checked on the trimmed text, which is what gets sent.
				if (contentView.getText().toString().trim().length() > 200) {

					Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", 1).show();

				} else {

					if (commentState == 0) { // 0是不可以评论，1是可以评论但是要登陆可见，2是可以评论且游客可见
						Toast.makeText(getApplicationContext(), "该文章不能评论！", 0).show();
					} else if (commentState == 1) {
						// A guest in login-only mode is sent to login; the login result re-runs
						// onCreate and the following resume refreshes the data.
						if (MainActivity.isLogin) {
							if (clickChecked) {
								clickChecked = false;
								// 文章评论状态：0是不可以评论，1是可以评论但是要登陆可见，2是可以评论且游客可见，此处为1
								// 需要登陆可见走这里
								createArticleComment(content);
							}
						} else {
							SeuMobileUtil.startLoginActivityForResult(ArticleDetailActivity.this);
						}
					} else if (commentState == 2) {// 评论状态：0是不可以评论，1是可以评论但是要登陆可见，2是可以评论且游客可见

						// 游客可见评论
						createArticleComment(content);
					}

				}
			}

		}
	};

	/**
	 * 发表评论到服务器
	 * 
	 * @param contentStr 评论内容
	 */
	private void createArticleComment(String contentStr) {

		// The endpoint is chosen by login state at send time, not by commentState: a logged-in
		// user in guest mode still posts through the authenticated endpoint.
		RequestParams params = new RequestParams();
		// 封装参数
		params.put("articleId", articleId);
		params.put("siteId", siteId);
		params.put("content", contentStr);
		String url = null;
		if (MainActivity.isLogin) {
			url = Urls.CreateCommentByArticleId_URL;
			params.setNeedLogin(true);
		} else {
			url = Urls.CreateCommentNoUserByArticleId_URL;

		}
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Reopens the send gate so the user can retry after a failed request.
				clickChecked = true;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// The moderation case only shows a toast: nothing is cached and the
							// count stays the same.
							if (commentNeedConfirm == 1) {
								Toast.makeText(getApplicationContext(), "评论成功，等待管理员审核", 0).show();
							} else if (commentNeedConfirm == 0) {
								Toast.makeText(getApplicationContext(), "评论成功", 0).show();

								// Built from the reply's id, content, pubTime, head URL, user id
								// and user name plus this article's id, then saved off the UI
								// thread.
								Comment comment = new Comment();
								JSONObject object = response.getJSONObject("data");

								comment.setId(Long.parseLong(object.getString("id")));
								comment.setArticleId(Long.parseLong(articleId));
								comment.setContent(object.getString("content"));
								comment.setPublishTime(object.getString("pubTime"));
								comment.setUserHeadUrl(object.getString("userHeadUrl"));
								comment.setUserId(Long.parseLong(object.getString("userId")));
								comment.setUserName(object.getString("userName"));

								new MyInsertCommentDBTask().execute(comment);

								// Raised locally so the list button opens at once; a count of 0
								// becomes 1.
								commentCount++;
								commentView.setText(commentCount + "");
							}

							// The input is cleared for both moderated and direct posts but kept
							// when the server reports failure.
							contentView.setText("");

						} else {
							Toast.makeText(getApplicationContext(), "评论失败，服务器内部错误", 0).show();
							SeuLogUtil.error(ArticleDetailActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(ArticleDetailActivity.class.getName(), "解析json数据失败", e);
					}
				}

				// Reopened after any reply, including a non-"1" result or a JSON parse error.
				clickChecked = true;
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});

	}

	/**
	 * 将评论加入到DB中
	 * 
	 * @param comment
	 * @throws Exception
	 */
	private void insertOrUpdateDB(final Comment comment) throws Exception {
		// Uses create, so it only inserts; any exception reaches MyInsertCommentDBTask, which
		// prints it.
		commentDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				commentDao.create(comment);
				return null;
			}
		});
	}

	/**
	 * 获取文章详情
	 */
	private void getArticleDetailFromNet() {

		// Sent without requiring login, so guests also get the count and comment settings.
		RequestParams params = new RequestParams();
		// 封装参数
		params.put("siteId", siteId);
		params.put("articleId", articleId);
		SeuHttpClient.getClient().post(Urls.MyFavorite_Detail_Url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");

							commentCount = obj.getInt("commentCount");
							commentView.setText(commentCount + "");

							// Both settings arrive as strings and are parsed to int.
							commentNeedConfirm = Integer.parseInt(obj.getString("isNeedConfirm"));
							commentState = Integer.parseInt(obj.getString("commentState"));

							// State 0 hides both bars, 1 shows the count and shows the input only
							// to logged-in users, 2 shows both; any other value leaves visibility
							// as it was.
							if (commentState == 0) { // 文章评论状态：0是不可以评论，1是可以评论但是要登陆可见，2是可以评论且游客可见
								articleCommentCountLayout.setVisibility(View.GONE);
								articleCommentLayout.setVisibility(View.GONE);
							} else if (commentState == 1) {

								articleCommentCountLayout.setVisibility(View.VISIBLE);

								if (MainActivity.isLogin) {
									articleCommentLayout.setVisibility(View.VISIBLE);
								} else {
									articleCommentLayout.setVisibility(View.GONE);
								}
							} else if (commentState == 2) {
								articleCommentCountLayout.setVisibility(View.VISIBLE);
								articleCommentLayout.setVisibility(View.VISIBLE);

							}

							// Favourite status is queried only for logged-in users and only after
							// a successful detail reply.
							if (MainActivity.isLogin) {
								getArticleIsFavorFromNet();
							}

						} else {
							SeuLogUtil.error(ArticleDetailActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(ArticleDetailActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});

	}

	/**
	 * 查询文章是否已收藏，并设置收藏按钮
	 */
	private void getArticleIsFavorFromNet() {

		// On result "1" sets isFav, favId and the icon, with collection2 for favourited and
		// collection1 otherwise, and replaces the favourite click handler.
		RequestParams params = new RequestParams();
		// 封装参数
		params.put("articleId", articleId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.MyFavorite_IsFavor_Url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							isFav = obj.getBoolean("isFav");
							favId = obj.getLong("favId");

							if (isFav) {
								favImg.setImageResource(R.drawable.collection2);
							} else {
								favImg.setImageResource(R.drawable.collection1);
							}

							favLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The request follows the current flag, then the flag and icon
									// flip at once without waiting for the server; a failed
									// request does not flip them back.
									if (isFav) {
										cancelFavor();
									} else {
										doFavor();
									}
									if (popupWindow != null) {
										popupWindow.dismiss();
									}
									isFav = !isFav;
									if (isFav) {
										favImg.setImageResource(R.drawable.collection2);
									} else {
										favImg.setImageResource(R.drawable.collection1);
									}

								}
							});

						} else {
							SeuLogUtil.error(ArticleDetailActivity.class.getName(), response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(ArticleDetailActivity.class.getName(), "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});

	}

	@Override
	public void finish() {
		// Replacing the page with a blank one before finishing stops the article page from running
		// after the activity closes.
		webView.loadUrl("about:blank");
		super.finish();
	}

	/**
	 * Reads the cached Article for articleId off the UI thread, then calls render again on the UI
	 * thread.
	 */
	class MyReadTask extends AsyncTask<Object, Integer, Article> {
		@Override
		protected Article doInBackground(Object... params) {
			Article articleInner = null;
			try {
				articleDao = getHelper().getArticleDao();
				articleInner = articleDao.queryForId(Long.parseLong(articleId));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return articleInner;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Article result) {
			render();
			super.onPostExecute(result);
		}
	}

	/**
	 * Expects an Article in params[0], saves it through insertOrUpdateDB and re-renders
	 * afterwards.
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, Article> {
		@Override
		protected Article doInBackground(Object... params) {
			Article articleInner = (Article) params[0];
			try {
				articleDao = getHelper().getArticleDao();
				insertOrUpdateDB(articleInner);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return articleInner;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Article result) {
			render();
			super.onPostExecute(result);
		}
	}

	/**
	 * Expects a Comment in params[0]; database errors are printed and the comment is returned
	 * either way.
	 */
	class MyInsertCommentDBTask extends AsyncTask<Object, Integer, Comment> {
		@Override
		protected Comment doInBackground(Object... params) {
			Comment comment = (Comment) params[0];

			try {
				commentDao = getHelper().getCommentDao();
				insertOrUpdateDB(comment);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return comment;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Comment result) {
			super.onPostExecute(result);
		}
	}

	class MyDeleteMyFavorDBTask extends AsyncTask<Object, Integer, MyFavorite> {
		@Override
		protected MyFavorite doInBackground(Object... params) {
			MyFavorite myFav = null;
			try {

				myFavorDao = getHelper().getMyFavoriteDao();
				// Deletes by the favId current when the task runs, passed as a string; the task's
				// result is always null.
				myFavorDao.executeRaw("delete from t_m_favorite where id=?", favId + "");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return myFav;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(MyFavorite result) {
			super.onPostExecute(result);
		}
	}

	class MyInsertFavorDBTask extends AsyncTask<Object, Integer, MyFavorite> {
		@Override
		protected MyFavorite doInBackground(Object... params) {
			// Expects a MyFavorite in params[0] and saves it through insertFavorDB; errors are
			// printed.
			MyFavorite articleInner = (MyFavorite) params[0];
			try {

				myFavorDao = getHelper().getMyFavoriteDao();
				insertFavorDB(articleInner);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return articleInner;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(MyFavorite result) {

			super.onPostExecute(result);
		}
	}
}
