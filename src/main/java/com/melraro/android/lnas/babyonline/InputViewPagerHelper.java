/*
 * Builds a paged picker of face images from the app assets and edits a chat EditText with the
 * picks. initFaceImgViewPager lists the assets, splits them into grid pages of 23 faces plus a
 * delete cell, optionally appends an extension page, and binds the pages to the ViewPager and its
 * indicator. A tap on a face inserts an image-spanned token, and a tap on the delete cell removes
 * text. The static fields hold this state from init until uninitViewPager, so only one picker can
 * be active at a time, and grid taps depend on init having run.
 */
package com.melraro.android.lnas.babyonline;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melraro.android.babyonline.FaceGVAdapter;
import com.melraro.android.babyonline.FaceVPAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputViewPagerHelper {
	private static int columns = 6;
	private static int rows = 4;

	/**
	 * Set by initFaceImgViewPager and used by every tap handler.
	 */
	private static EditText sEditor;// 输入框

	private static List<String> staticFacesList;

	private static List<View> views;

	/**
	 * Each page shows columns * rows - 1 = 23 faces, with the delete icon in the last cell.
	 * Example: 50 faces give 2 full pages and a remainder of 4, so 3 pages, or 4 with the
	 * extension page; 46 faces give 2 pages, or 3.
	 */
	private static int getPagerCount(boolean enablePicture){
		int mod = staticFacesList.size()%(columns * rows - 1);
		int pagerCount = staticFacesList.size() / (columns * rows - 1);
		if(enablePicture){
			//多一个扩展键
			if(mod == 0){
				pagerCount+=1;
			}else {
				pagerCount+=2;
			}
		}else {
			if(mod != 0){
				pagerCount+=1;
			}
		}
		return pagerCount;
	}
	
	public static void initFaceImgViewPager(Activity context,
			View replay_edit_ref){
		initFaceImgViewPager(context, replay_edit_ref, false);
	}
	public static void initFaceImgViewPager(Activity context,
			View replay_edit_ref, boolean enablePicture) {

		views = new ArrayList<View>();

		sEditor = (EditText) replay_edit_ref.findViewById(R.id.chat_et_message);
		staticFacesList = new ArrayList<String>();
		// 初始化数据源
		String[] faces= {};
		try {
			// On an I/O error the list stays empty, which gives zero face pages.
			faces = context.getAssets().list("face/png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int x = 0; x < faces.length; x++) {
			staticFacesList.add(faces[x]);
		}
		//remove the emotion deleted pic
		staticFacesList.remove("emotion_del_normal.png");
		// The delete icon was removed before counting so it is never paged as a face; each page
		// adds it back at the end.
		int pagerCount = getPagerCount(enablePicture);

		// The extension page, when enabled, is the last of pagerCount; all others are face pages.
		for (int i = 0; i < (enablePicture ? pagerCount - 1 : pagerCount); i++) {
			views.add(viewPagerItem(context, i));
		}

		if (enablePicture) {
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so it takes no layout params from the pager.
			View layout = inflater.inflate(R.layout.input_type_extend, null);
			views.add(layout);
		}
		
		FaceVPAdapter mVpAdapter = new FaceVPAdapter(views);
		ViewPager mViewPager = (ViewPager) replay_edit_ref
				.findViewById(R.id.face_viewpager);
		mViewPager.setAdapter(mVpAdapter);
		
		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) replay_edit_ref
				.findViewById(R.id.home_pager_inicator);
		circlePageIndicator.setViewPager(mViewPager);
		// The extension button is shown only when the extension page exists.
		if(enablePicture){
			replay_edit_ref.findViewById(R.id.image_extend).setVisibility(View.VISIBLE);
		}else {
			replay_edit_ref.findViewById(R.id.image_extend).setVisibility(View.GONE);
		}
	}

	/**
	 * 
	 * @param context
	 * @param pageIndex
	 *            第几页(从0开始)
	 * @return View
	 */
	private static View viewPagerItem(Activity context, int pageIndex) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.face_gridview, null);// 表情布局
		GridView gridview = (GridView) layout.findViewById(R.id.chart_face_gv);
		List<String> subList = new ArrayList<String>();
		// Page i takes faces from 23*i up to 23*(i+1), capped at the list size; for 50 faces, page
		// 2 gets indices 46 to 49.
		subList.addAll(staticFacesList.subList((columns * rows - 1)
				* (pageIndex), ((columns * rows - 1) * (pageIndex + 1) > staticFacesList
				.size() ? staticFacesList.size() : (columns * rows - 1)
				* (pageIndex + 1))));
		/**
		 * 末尾添加删除图标
		 */
		subList.add("emotion_del_normal.png");
		FaceGVAdapter mGvAdapter = new FaceGVAdapter(subList, context);
		gridview.setAdapter(mGvAdapter);
		gridview.setNumColumns(columns);
		// 单击表情执行的操作
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Relies on each grid cell being a LinearLayout whose second child is a
					// TextView holding the face name; any cast or lookup failure is caught and the
					// tap is ignored.
					TextView textElement = (TextView) ((LinearLayout) view).getChildAt(1);
					String png = textElement.getText().toString();
					
					if (!png.contains("emotion_del_normal")) {// 如果不是删除图标
						insert(context,getFace(context,png));
					} else {
						delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return gridview;
	}

	/**
	 * 
	 * @param acitivity
	 * @param png
	 *            asset path of the face image
	 * @return 添加表情
	 */
	private static SpannableStringBuilder getFace(Activity acitivity, String png) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		try {
			// The token is the text stored in the editor; the ImageSpan only changes how it is
			// shown.
			String tempText = "#[" + png + "]#";
			ssb.append(tempText);
			// If opening or decoding fails, the plain token is still returned, without an image.
			InputStream in = acitivity.getAssets().open(png);
			Drawable d = new BitmapDrawable(acitivity.getResources(),
					BitmapFactory.decodeStream(in));
			in.close();
			// 25 dp converted to pixels and rounded: a density of 2.0 gives 50.
			int size = (int) (acitivity.getResources().getDisplayMetrics().density * 25.0f + 0.5f);
			d.setBounds(0, 0, size, size);
			ssb.setSpan(new ImageSpan(d),
					ssb.length() - tempText.length(),
					ssb.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ssb;
	}

	/**
	 * @param context
	 * @param text
	 *            添加/插入文字
	 */
	private static void insert(Activity context, CharSequence text) {
		int iCursorStart = Selection.getSelectionStart(sEditor.getText());
		int iCursorEnd = Selection.getSelectionEnd(sEditor.getText());
		// Any selection is removed first, so the face replaces the selected text.
		if (iCursorStart != iCursorEnd) {
			sEditor.getText().replace(iCursorStart, iCursorEnd, "");
		}
		int iCursor = Selection.getSelectionEnd(sEditor.getText());
		sEditor.getText().insert(iCursor, text);

	}

	/**
	 * 删除表情/文字
	 */
	private static void delete() {

		if (sEditor.getText().length() == 0) {
			return;
		} else {
			int iCursorEnd = Selection.getSelectionEnd(sEditor.getText());
			int iCursorStart = Selection.getSelectionStart(sEditor.getText());
			// At cursor 0 there is nothing before the cursor to remove.
			if (iCursorEnd > 0) {
				if (iCursorEnd == iCursorStart) {
					// A face token right before the cursor is deleted whole, 29 characters long
					// like the sample token; otherwise a single character is removed.
					if (isDeletePng(iCursorEnd)) {
						String st = "#[face/png/f_static_000.png]#";
						sEditor.getText().delete(iCursorEnd - st.length(),
								iCursorEnd);
					} else {
						sEditor.getText().delete(iCursorEnd - 1, iCursorEnd);
					}
				} else {
					sEditor.getText().delete(iCursorStart, iCursorEnd);
				}
			}
		}

	}

	/**
	 * 
	 * @param cursor
	 * @return 匹配表情ascii
	 */
	private static boolean isDeletePng(int cursor) {
		String st = "#[face/png/f_static_000.png]#";
		// Only the text before the cursor counts, and its last st.length() characters must match
		// the token pattern with a three-digit number.
		String content = sEditor.getText().toString().substring(0, cursor);
		if (content.length() >= st.length()) {
			String checkStr = content.substring(content.length() - st.length(),
					content.length());
			String regex = "(\\#\\[face/png/f_static_)\\d{3}(.png\\]\\#)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(checkStr);
			return m.matches();
		}
		return false;
	}

	/**
	 * Detaches the adapter and drops the static references; initFaceImgViewPager must run again
	 * before the picker is reused.
	 */
	public static void uninitViewPager(Activity activity,ViewPager vp){
		vp.setAdapter(null);
		sEditor = null;
		staticFacesList = null;
		views = null;
	}
}
