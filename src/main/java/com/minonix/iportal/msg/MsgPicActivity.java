/*
 * Shows the pictures of a chat as a swipeable pager and opens it at the picture whose chat id
 * arrives in the "chatId" extra. onCreate loads that chat from the database and initImage finds
 * its index in the shared list DialogNewActivity.photoChatList. The pager adapter then builds
 * pages from that same list. Each page uses a local jpg named by the chat id if one exists;
 * otherwise the chat's embedded base64 data is shown while the image loader fetches the full
 * picture by message id. The function button and the menu key both open SavePicActivity for the
 * current page, and the image loader is paused and resumed with this activity.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ZoomImageView;

import java.io.File;
import java.util.List;

/**
 * 图片浏览界面
 */
public class MsgPicActivity extends Activity {

	/**
	 * Latest bitmap decoded from a chat's embedded data; every page built by the adapter
	 * overwrites it.
	 */
	private Bitmap bm;
	private TextView text;
	private ViewPager viewPager;
	private ImageView functionBut ;
	private ProgressBar progressBar;
	private Chat chat;
	/**
	 * Index of the opened chat in the shared list; initImage sets it before the pager uses it, and
	 * it stays 0 when no id matches.
	 */
	private int position = 0;

	private View.OnClickListener functionButListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent in = new Intent(getApplicationContext(),SavePicActivity.class);
			// Builds the same URL the adapter gives the image loader, so SavePicActivity can look
			// the file up in the loader's disk cache.
			in.putExtra("imgUrl", Urls.Msg_Pic_Url + "?messageId=" + DialogNewActivity.photoChatList.get(viewPager.getCurrentItem()).getId());
			startActivity(in);
		}
	};
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_scan);
		
		
		text = (TextView) findViewById(R.id.text);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		functionBut = (ImageView) findViewById(R.id.function_bt);
		functionBut.setOnClickListener(functionButListener);
		
		Intent it = this.getIntent();
		// The caller must pass the "chatId" extra; if the intent has no extras at all, getExtras()
		// returns null and this line throws.
		String chatId = it.getExtras().getString("chatId");
		
		try {
			chat = DBHelper.getInstance(getApplicationContext()).getChatDao().queryForId(chatId);
		} catch (Exception e) {
			Log.e("MsgPicActivity.onCreate", "onCreate" + e.getMessage());
		}
		
		// Either a failed query (logged above) or an unknown id leaves chat null, and the screen
		// then closes without showing anything.
		if (chat == null) {
			finish();
		} else {
			// initImage must run before setCurrentItem below, so that position holds the opened
			// chat's index.
			initImage();
			MyAdapter myAdapter = new MyAdapter(DialogNewActivity.photoChatList);
			viewPager.setAdapter(myAdapter);
			viewPager.setOnPageChangeListener(pageListener);
			viewPager.setCurrentItem(position);
		}
		
	}
	
	/**
	 * Display options for the image loader; each page without a local file rebuilds them around
	 * that page's placeholder.
	 */
	private DisplayImageOptions options;
	public class MyAdapter extends PagerAdapter {
		private List<Chat> photoChatList;
		public MyAdapter(List<Chat> chatList){
			photoChatList = chatList;
		}
		
		public int getCount() {
			return photoChatList.size();
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * A Bitmap is recycled only when one is stored as the page view's tag, and the view is
		 * removed from the pager afterwards.
		 */
		public void destroyItem(View container, int position, Object object) {
			if(((View)object).getTag() instanceof Bitmap){
				((Bitmap)((View) object).getTag()).recycle();
			}
			((ViewPager) container).removeView((View) object);
		}

		public Object instantiateItem(View container, int position) {
			ZoomImageView imageView = new ZoomImageView(MsgPicActivity.this.getApplicationContext());
			Chat chat = photoChatList.get(position);

			// This local folder is checked first; a picture found here is decoded from disk and no
			// download is started.
			String path = "/sdcard/com.minonix.iportal/image/" + chat.getId() + ".jpg";
			//首先走自有Id.jpg的缓存目录
			File f = new File(path);
			if(f.exists()){
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes only the size first, so the sampling factor can be picked before any
				// pixels are loaded.
				options.inJustDecodeBounds = true;        // 设置成了true,不占用内存，只获取bitmap宽高
				BitmapFactory.decodeFile(path, options);
				int width = options.outWidth;
				int height = options.outHeight;
				if (height > DeviceInfo.displayHeight || width > DeviceInfo.screenWidth ) {
					// The factor is the larger of the two integer ratios plus one. For a 1440x3000
					// image on a 720x1280 display, height gives 3000/1280+1 = 3 and width gives
					// 1440/720+1 = 3, so the factor is 3.
					options.inSampleSize = Math.max(height / DeviceInfo.displayHeight+1 , width / DeviceInfo.screenWidth+1);
				}
				options.inJustDecodeBounds = false;  //这里一定要将其设置回false，因为之前我们将其设置成了true
				Bitmap bitmap = BitmapFactory.decodeFile(path, options);  
				imageView.setImageBitmap(bitmap);
			} else {
				String imgBt = chat.getData();
				String iconUrl = Urls.Msg_Pic_Url + "?messageId=" + chat.getId();
				// For deliver status 7, 6 or 3 the URL is cleared, and the page shows only the
				// embedded data with no download.
				if(chat.getDeliverStatus() == 7 || chat.getDeliverStatus() == 6 || chat.getDeliverStatus() == 3)
				{
					iconUrl = "";
				}
				// Scales the embedded picture to 400 units converted by UICommonUtil; if that
				// throws, it decodes again without resizing.
				try{
					bm = ImageUtil.base64ToBitmap(imgBt,"","");
					bm = ImageUtil.resizeImage(bm, UICommonUtil.convertPXToDIP(getResources().getDisplayMetrics(), 400));
				} catch (Throwable e) {  
					Log.e("onActivityResult",e.getMessage()+"onActivityResult");
					bm = ImageUtil.base64ToBitmap(imgBt,"","");
				}
				BitmapDrawable bd = new BitmapDrawable(bm);
		        // The embedded picture serves as both the loading image and the failure image, so
		        // a page shows something whether or not the download works.
		        options = new DisplayImageOptions.Builder()
		        .showImageOnLoading(bd)
				.showImageOnFail(bd)
		        .cacheInMemory(true)
				.cacheOnDisk(true)
		        .displayer(new SimpleBitmapDisplayer()).build();
				if(iconUrl == null || iconUrl.length() == 0 ){
					imageView.setImageBitmap(bm);
				}else{
					// The shared progress bar is shown when a load starts and hidden when it
					// fails, completes or is cancelled.
					ImageLoader.getInstance().displayImage(iconUrl, imageView,options,new ImageLoadingListener(){
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			}

			((ViewPager) container).addView(imageView);
			return imageView;
		}
	}
	
	/**
	 * Compares trimmed ids against every entry; the last match wins and sets both position and the
	 * counter text, for example "3/10" for index 2 of 10.
	 */
	private void initImage() {
		for (int i = 0; i < DialogNewActivity.photoChatList.size(); i++) {
			if(chat.getId().trim().equals(DialogNewActivity.photoChatList.get(i).getId().trim())){
				position = i;
				text.setText((position+1) + "/" + DialogNewActivity.photoChatList.size());
			}
		}
		
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		public void onPageSelected(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// Updates the counter while a swipe is in progress; arg0 is the index of the leftmost
			// visible page.
			text.setText((arg0 + 1) + "/" +DialogNewActivity.photoChatList.size());
		}

		public void onPageScrollStateChanged(int arg0) {
		}
	};

	@Override
	public void onResume() {
	    super.onResume();
	    // Restarts loader tasks that were paused in onPause.
	    ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // Holds image loading while the activity is not in the foreground.
	    ImageLoader.getInstance().pause();
	}
	
	@Override
	public void onBackPressed() {
		// Reports RESULT_OK to the caller before closing.
		setResult(RESULT_OK);
		finish();
		super.onBackPressed();
	}

	//catch hard key press
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key does the same as the function button: it opens the save screen for
		// the current page.
		if (keyCode == KeyEvent.KEYCODE_MENU){ 
	    	Intent in = new Intent(getApplicationContext(),SavePicActivity.class);
			in.putExtra("imgUrl", Urls.Msg_Pic_Url + "?messageId=" + DialogNewActivity.photoChatList.get(viewPager.getCurrentItem()).getId());
	    	
	    	startActivity(in);
	    } 

		return super.onKeyDown(keyCode, event);
	}
}
