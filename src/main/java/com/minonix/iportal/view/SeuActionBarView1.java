/*
 * A custom action bar with left, center and right sections, inflated from one layout. Options are
 * gathered in ActionBarBuilder1 and then applied by init: a section that was never enabled is
 * hidden, and a resource id or color is applied only when it is non-zero, or text only when it is
 * non-empty, so otherwise the layout's defaults remain. Center and right text or image options
 * take effect only after their container has been enabled on the builder. After init, the two
 * update methods change the right text and the title.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

/**
 * 
 * iportal-seu项目中自定义的actionbar对象，父类是RelativeLayout。有三个部分，分为leftView,centerView,rightView。
 * 创建对象时需调用带AttributeSet参数的两参构造函数，需要调用init()方法对控件参数进行设置。init()方法参数是ActionBarBuilder1.创建ActionBarBuilder1时需要
 * 传入一个Context对象，常用的做法就是在Activity中创建，直接创建ActionBarBuilder1时this参数传入当前Activity。
 * 通过createDefaultBuilder()方法创建默认构造器，默认构造器只能设置左边的图标，中间的图标和标题，右边的图标
 * 左边、中间、右边的click事件需分别设置，未设置时不绑定点击事件，若想调用中间标题栏则调用相关设置方法。
 * 可以同时调用中间标题栏和标题文字
 *
 */
@SuppressLint("NewApi")
public class SeuActionBarView1 extends RelativeLayout {

	private LinearLayout leftll;
	private ImageView leftImageView;
	private LinearLayout centerll;
	private TextView centerTextView;
	private ImageView centerImageView;
	private LinearLayout rightll;
	private TextView rightTextView;
	private ImageView rightImageView;
	private View view;

	/**
	 * Does not inflate the layout, so the view fields stay null; init and the update methods need
	 * the (Context, AttributeSet) constructor.
	 */
	public SeuActionBarView1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SeuActionBarView1(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this layout itself, so view and its background
		// are the whole bar.
		view = inflater.inflate(R.layout.actionbar_base_1, this, true);
		leftll = (LinearLayout) view.findViewById(R.id.left_actionbar_base);
		centerll = (LinearLayout) view.findViewById(R.id.center_actionbar_base);
		rightll = (LinearLayout) view.findViewById(R.id.right_actionbar_base);
		leftImageView = (ImageView) view
				.findViewById(R.id.leftFun_actionbar_base);
		centerTextView = (TextView) view
				.findViewById(R.id.title_actionbar_base);
		centerImageView = (ImageView) view
				.findViewById(R.id.title_actionbar_icon_base_1);
		rightTextView = (TextView) view
				.findViewById(R.id.right_actionbar_text_base);
		rightImageView = (ImageView) view
				.findViewById(R.id.right_actionbar_icon_base);
	}

	public SeuActionBarView1(Context context) {
		super(context);
	}

	/**
	 * 初始化控件，把创建好的builder参数传入进去即可
	 * @param builder
	 */
	public void init(ActionBarBuilder1 builder) {
		// A zero id means "not set" and keeps the layout's own background; the same rule holds for
		// every resource id below.
		if (builder.backgroundResId != 0) {
			view.setBackgroundResource(builder.backgroundResId);
		}

		// init only ever hides views and never makes them visible again, so calling it a second
		// time cannot bring back a section that an earlier call hid.
		if (builder.showLeft) {
			if (builder.leftViewResId != 0) {
				leftImageView.setImageResource(builder.leftViewResId);
			}

			if (builder.leftBackGroundResId != 0) {
				leftll.setBackgroundResource(builder.leftBackGroundResId);
			}

			if (builder.leftListener != null) {
				leftll.setOnClickListener(builder.leftListener);
			}
		} else {
			leftll.setVisibility(View.GONE);
		}

		if (builder.showCenter) {
			if (builder.centerBackGroundResId != 0) {
				centerll.setBackgroundResource(builder.centerBackGroundResId);
			}

			if (builder.centerListener != null) {
				centerll.setOnClickListener(builder.centerListener);
			}

			if (builder.showCenterText) {
				// Null or empty text keeps whatever text the layout defines.
				if (!TextUtils.isEmpty(builder.centerText)) {
					centerTextView.setText(builder.centerText);
				}

				// A color of 0 is read as "not set", so a fully transparent color cannot be
				// applied through the builder.
				if (builder.centerTextColor != 0) {
					centerTextView.setTextColor(builder.centerTextColor);
				}
			} else {
				centerTextView.setVisibility(View.GONE);
			}

			if (builder.showCenterImage) {
				if (builder.centerImageViewResId != 0) {
					centerImageView
							.setImageResource(builder.centerImageViewResId);
				}
			} else {
				centerImageView.setVisibility(View.GONE);
			}
		} else {
			centerll.setVisibility(View.GONE);
		}

		if (builder.showRight) {
			if (builder.rightBackGroundResId != 0) {
				rightll.setBackgroundResource(builder.rightBackGroundResId);
			}

			if (builder.rightListener != null) {
				rightll.setOnClickListener(builder.rightListener);
			}

			if (builder.showRightText) {
				if (!TextUtils.isEmpty(builder.rightText)) {
					rightTextView.setText(builder.rightText);
				}

				if (builder.rightTextColor != 0) {
					rightTextView.setTextColor(builder.rightTextColor);
				}
			} else {
				rightTextView.setVisibility(View.GONE);
			}

			if (builder.showRightImage) {
				if (builder.rightImageViewResId != 0) {
					rightImageView
							.setImageResource(builder.rightImageViewResId);
				}
			} else {
				rightImageView.setVisibility(View.GONE);
			}
		} else {
			rightll.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新右边按钮的文字，false时影藏右边按钮文字，true为show，并显示右边按钮文字
	 * @param show
	 * @param text
	 */
	public void updateRightTextView(boolean show, String text) {
		// With show true this also re-shows text that init hid, but the text stays off screen if
		// init hid the whole right container.
		if (show) {
			rightTextView.setText(text);
			rightTextView.setVisibility(View.VISIBLE);
		} else {
			rightTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新标题栏的文字
	 * @param text
	 */
	public void updateCenterTextView(String text) {
		// Changes only the text, not its visibility, so it has no visible effect when init hid the
		// center text.
		centerTextView.setText(text);
	}

	/**
	 * init reads these private fields directly, which the enclosing class may do. Each option
	 * method returns the same builder so calls can be chained.
	 */
	public static class ActionBarBuilder1 {

		private Context context;
		private int backgroundResId;
		private boolean showLeft = false;
		private int leftViewResId;
		private int leftBackGroundResId;
		private OnClickListener leftListener;
		private boolean showCenter = false;
		private int centerBackGroundResId;
		private OnClickListener centerListener;
		private boolean showCenterText = false;
		private String centerText;
		private int centerTextColor;
		private boolean showCenterImage = false;
		private int centerImageViewResId;
		private boolean showRight = false;
		private int rightBackGroundResId;
		private OnClickListener rightListener;
		private boolean showRightText = false;
		private String rightText;
		private int rightTextColor;
		private boolean showRightImage = false;
		private int rightImageViewResId;

		public ActionBarBuilder1(Context context) {
			// Only the application context is kept, so the builder holds no reference to the
			// Activity passed in.
			this.context = context.getApplicationContext();
		}

		public int getActionBarBackground() {
			return backgroundResId;
		}

		public ActionBarBuilder1 actionBarBackgroundOptions(int backgroundResId) {
			this.backgroundResId = backgroundResId;
			return this;
		}

		/**
		 * Always enables the left section; a zero id keeps the layout's image or background, and a
		 * null listener leaves the section without a click handler.
		 */
		public ActionBarBuilder1 LeftViewOptions(int leftViewResId,
				int leftBackGroundResId, OnClickListener listener) {
			this.leftViewResId = leftViewResId;
			this.leftBackGroundResId = leftBackGroundResId;
			this.leftListener = listener;
			showLeft = true;
			return this;
		}

		/**
		 * 设置中间布局背景，当调用此方法后自动显示中间容器，不需要再进行设置
		 * @param resId
		 * @param listener
		 */
		public ActionBarBuilder1 centerViewOptions(int resId,
				OnClickListener listener) {
			centerBackGroundResId = resId;
			centerListener = listener;
			showCenter = true;
			return this;
		}

		/**
		 * 设置中间布局文字，须先显示中间容器，调用此方法后自动显示中间文字控件
		 * @param text
		 * @param color
		 */
		public ActionBarBuilder1 centerTextViewOptions(String text, int color) {
			// Ignored unless centerViewOptions was called first. For example,
			// centerTextViewOptions(t, c).centerViewOptions(r, l) enables the container but leaves
			// showCenterText false, so init hides the text.
			if (showCenter) {
				centerText = text;
				centerTextColor = color;
				showCenterText = true;
			}
			return this;
		}

		/**
		 * 设置中间布局图片，须先显示中间容器，调用此方法后自动显示中间图片控件
		 * @param resId
		 */
		public ActionBarBuilder1 centerImageViewOptions(int resId) {
			if (showCenter) {
				centerImageViewResId = resId;
				showCenterImage = true;
			}
			return this;
		}

		/**
		 * 设置右边布局背景，当调用此方法后自动显示右边容器，不需要再进行设置
		 * @param resId
		 * @param listener
		 */
		public ActionBarBuilder1 rightViewOptions(int resId,
				OnClickListener listener) {
			rightBackGroundResId = resId;
			rightListener = listener;
			showRight = true;
			return this;
		}

		/**
		 * 设置右边布局文字，须先显示右边容器，调用此方法后自动显示右边文字控件
		 * @param text
		 * @param color
		 */
		public ActionBarBuilder1 rightTextViewOptions(String text, int color) {
			// Like the center text option, this is silently ignored unless rightViewOptions was
			// called first.
			if (showRight) {
				rightText = text;
				rightTextColor = color;
				showRightText = true;
			}
			return this;
		}

		/**
		 * 设置右边布局图片，须先显示右边容器，调用此方法后自动显示右边图片控件
		 * @param resId
		 */
		public ActionBarBuilder1 rightImageViewOptions(int resId) {
			if (showRight) {
				rightImageViewResId = resId;
				showRightImage = true;
			}
			return this;
		}

		/**
		 * Changes this builder in place rather than making a new one. Because showRight stays
		 * false, the right section is still hidden unless rightViewOptions is called, and because
		 * showCenterText and showCenterImage stay false, init hides the center text and image,
		 * leaving only the left image and the empty center container.
		 */
		public ActionBarBuilder1 createDefaultBuilder() {
			showLeft = true;
			showCenter = true;
			showRightImage = true;

			return this;
		}
	}
}
