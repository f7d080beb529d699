/*
 * Holds the bottom tab bar setup as parallel arrays, where each index gives one tab's icon,
 * selected icon, label and screen class; all four arrays must keep the same length and order.
 */
package com.oblania.app;

import com.oblania.app.homewall.My.MyInfoActivity;
import com.oblania.app.xiaogif.XiaoGifList;
import com.oblania.app.xiaohua.XiaohuaList;

public class Tabdb {

	// 添加底部tab的布局
	public static final class listValue {
		public static int[] mImageViewArray = { R.drawable.tab_1,
				R.drawable.tab_gif, R.drawable.tab_4 };

		public static int[] mImageViewArraySel = { R.drawable.tab_1_sel,
				R.drawable.tab_gif_sel, R.drawable.tab_4_sel };

		public static String[] mTextviewArray = {  "正井笑话",   "爆笑动图",
				"我的" };

		public static  Class[] mTabClassArray = {
				 XiaohuaList.class,
				 XiaoGifList.class, MyInfoActivity.class };

	}
}
