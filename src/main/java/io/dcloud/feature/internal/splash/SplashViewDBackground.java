/*
 * Builds a white splash screen with a logo above a single-line app name. Both are sized from
 * screen width and placed in the upper half of the screen. The constructor stores the name and
 * round-corner flag before `initLayout` runs, because that method reads both. Text set through
 * `setNameText` is applied only while the name view is still empty.
 */
package io.dcloud.feature.internal.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SplashViewDBackground extends RelativeLayout implements ISplash {
	SplashLogoView  logoView = null;
	TextView nameView = null;
	String name;
	boolean roundLogo = false;
	
	public SplashViewDBackground(Context context, Bitmap logo, String name, boolean logoRoundCorner) {
		super(context);
		this.name = name;
		roundLogo = logoRoundCorner;
		this.setBackgroundColor(Color.WHITE);
		initLayout(logo);
	}

	private void initLayout(Bitmap logo) {
		logoView = new SplashLogoView(getContext(),roundLogo);
		
		
		int height = getResources().getDisplayMetrics().heightPixels;
		
		
		int img_name_margin = (int) logoView.dpToPx(6.0f);
		int logo_w = (int) logoView.dpToPx(65.0f);
		/** 其实就是名称的高度  **/
		int name_h = (int) logoView.dpToPx(8.0f);
		// Pick the name text size by screen width
		if(getResources().getDisplayMetrics().widthPixels >= 1080){
			name_h = (int) logoView.dpToPx(6.0f);
		}else if (getResources().getDisplayMetrics().widthPixels >= 720) {
			name_h = (int) logoView.dpToPx(8.0f);
		}else if (getResources().getDisplayMetrics().widthPixels >= 540) {
			name_h = (int) logoView.dpToPx(10.0f);
		}
		
		int total_h = logo_w  + img_name_margin + name_h;
		
		// Centers the logo-plus-name block vertically within the top half of the screen; e.g.
		// height 1920 and total_h 231 give top = (960 - 231) / 2 = 364.
		int top = (height / 2 - total_h) / 2;
		
		logoView.initLogo(logo, logo_w, logo_w, (int) logoView.dpToPx(1.0f), 0xC5C9C6,  0xFFAAAAAA);
		
		RelativeLayout.LayoutParams logoViewlp = new RelativeLayout.LayoutParams(logo_w, logo_w);
		logoViewlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logoViewlp.topMargin = top;
		logoView.setId(android.R.id.button1);
		addView(logoView, logoViewlp);
		
		
		RelativeLayout.LayoutParams nameViewlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameViewlp.addRule(RelativeLayout.BELOW, logoView.getId());
		nameViewlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		nameViewlp.topMargin = img_name_margin;
		
		nameView = new TextView(getContext());
		nameView.setSingleLine();
		//根据不同的分辨率展示不同的字体大小
		
		nameView.setTextSize(name_h);
		nameView.setTextColor(0xFF5A5A5A); //字体颜色
		setNameText(name);
		nameView.setTypeface(Typeface.create("宋体",Typeface.NORMAL));
		addView(nameView, nameViewlp);
		
		
	}

	@Override
	public void setNameText(String nameText) {
		// Only the first non-empty text sticks: the call from initLayout sets the name, and later
		// calls leave it unchanged unless it was empty.
		if ( nameView != null && TextUtils.isEmpty(nameView.getText()) ){
			nameView.setText(nameText);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		logoView.setBitmap(bitmap);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Swallow all touches while the splash is shown
		return true;
	}

}
