/*
 * Lets the user pick a text size, a text colour and a page background, stored as three array
 * indexes in the "bookreader" shared preferences. onCreate reads the stored indexes and marks the
 * selected option in each tagged group. A click stores the index of the clicked option under the
 * group of its parent, writes all three values and closes with RESULT_OK. getSettings and these
 * arrays are also used by the reader, so both screens share the same keys and indexes.
 */
package com.lorrazo.xps.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.xps.ColorIds;
import com.lorrazo.xps.DrawableIds;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.BaseActivity;

import java.util.Map;

public class BookSettingActivity extends BaseActivity 
{
	
	/**
	 * Sizes in sp, chosen by the reader through the stored size index, so that index must stay
	 * below 3.
	 */
	public static int[] textSizes = new int[]{10, 14, 20};
	public static int[] textColors = new int[]{ColorIds.text_color_1, ColorIds.text_color_2, ColorIds.text_color_3, ColorIds.text_color_4};
	
	/**
	 * Mixes colour and drawable resource ids; both kinds are applied with setBackgroundResource.
	 */
	public static int[] backgrounds = new int[]{ColorIds.page_bg_1, ColorIds.page_bg_2, DrawableIds.page_bg_3, ColorIds.page_bg_4};
	
	public final static String TEXT_COLOR_KEY = "text_color";
	public final static String TEXT_SIZE_KEY = "text_size";
	public final static String BACKGROUND_KEY = "bg";
	
	int textSizeIndex = 1;
	int textColorIndex = 0;
	int backgroundIndex = 0;
	
	SharedPreferences preferences = null;
	
	/**
	 * Writes the defaults (size 1, colour 0, background 0) when fewer than three entries exist, as
	 * on a first run. commit writes them synchronously before the preferences are returned.
	 */
	public static SharedPreferences getSettings(Context context){
		
		SharedPreferences prefs = context.getSharedPreferences("bookreader", MODE_PRIVATE);
		Map<String, ?> all = prefs.getAll();
		if(all.size() < 3){
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(TEXT_SIZE_KEY, 1);
			editor.putInt(TEXT_COLOR_KEY, 0);
			editor.putInt(BACKGROUND_KEY, 0);
			editor.commit();
		}
		
		return prefs;
	}
	
	View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View view){
			
			int id = view.getId();
			
			// option_1, or any id not matched below, gives index 0.
			int index = 0;
			if(ViewIds.option_2 == id){
				
				index = 1;
			}else if(ViewIds.option_3 == id){
				
				index = 2;
			}else if(ViewIds.option_4 == id){
				
				index = 3;
			}
			
			// the options share their ids, the tagged parent tells which setting they belong to
			Object group = ((View)view.getParent()).getTag();
			if("size".equals(group)){
				
				textSizeIndex = index;
			}else if("color".equals(group)){
				
				textColorIndex = index;
			}else if("bg".equals(group)){
				
				backgroundIndex = index;
			}
			
			// All three keys are written every time; the untouched ones keep the values read in
			// onCreate.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(TEXT_SIZE_KEY, textSizeIndex);
			editor.putInt(TEXT_COLOR_KEY, textColorIndex);
			editor.putInt(BACKGROUND_KEY, backgroundIndex);
			editor.commit();
			
			setResult(RESULT_OK);
			finish();
		}
	};
	
	/**
	 * Gives the option at selectedIndex its selected drawable and routes clicks to clickListener.
	 * An index outside 0..2 leaves all three options unselected.
	 */
	final void setupSizeOptions(View group, final int[] optionIds, final int selectedIndex){
		
		// Three size options match the three entries in textSizes; only optionIds[0..2] are used.
		for(int i = 0; i < 3; i++){
			boolean sel = (i == selectedIndex);
			View option = group.findViewById(optionIds[i]);
			option.setOnClickListener(clickListener);
			switch(i){
				case 0:
				option.setBackgroundResource(sel ? DrawableIds.size_option_1_selected : DrawableIds.size_option_1);
				break;
				case 1:
				option.setBackgroundResource(sel ? DrawableIds.size_option_2_selected : DrawableIds.size_option_2);
				break;
				default:
				option.setBackgroundResource(sel ? DrawableIds.size_option_3_selected : DrawableIds.size_option_3);
				break;
			}
		}
	}
	
	/**
	 * Works like setupSizeOptions for four colour options. The second option shares the option_2
	 * drawables with the background group.
	 */
	final void setupColorOptions(View group, final int[] optionIds, final int selectedIndex){
		
		for(int i = 0; i < 4; i++){
			boolean sel = (i == selectedIndex);
			View option = group.findViewById(optionIds[i]);
			option.setOnClickListener(clickListener);
			switch(i){
				case 0:
				option.setBackgroundResource(sel ? DrawableIds.color_option_1_selected : DrawableIds.color_option_1);
				break;
				case 1:
				option.setBackgroundResource(sel ? DrawableIds.option_2_selected : DrawableIds.option_2);
				break;
				case 2:
				option.setBackgroundResource(sel ? DrawableIds.color_option_3_selected : DrawableIds.color_option_3);
				break;
				default:
				option.setBackgroundResource(sel ? DrawableIds.color_option_4_selected : DrawableIds.color_option_4);
				break;
			}
		}
	}
	
	final void setupBackgroundOptions(View group, final int[] optionIds, final int selectedIndex){
		
		for(int i = 0; i < 4; i++){
			boolean sel = (i == selectedIndex);
			View option = group.findViewById(optionIds[i]);
			option.setOnClickListener(clickListener);
			switch(i){
				case 0:
				option.setBackgroundResource(sel ? DrawableIds.bg_option_1_selected : DrawableIds.bg_option_1);
				break;
				case 1:
				option.setBackgroundResource(sel ? DrawableIds.option_2_selected : DrawableIds.option_2);
				break;
				case 2:
				option.setBackgroundResource(sel ? DrawableIds.bg_option_3_selected : DrawableIds.bg_option_3);
				break;
				default:
				option.setBackgroundResource(sel ? DrawableIds.bg_option_4_selected : DrawableIds.bg_option_4);
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutRes.book_setting);
		
		showNavbar();
		getNavBar().setTitle(getResources().getString(StringIds.reader_settings));
		
		preferences = getSettings(this);
		textSizeIndex = preferences.getInt(TEXT_SIZE_KEY, 0);
		textColorIndex = preferences.getInt(TEXT_COLOR_KEY, 0);
		backgroundIndex = preferences.getInt(BACKGROUND_KEY, 0);
		
		View group = findViewById(ViewIds.content);
		final int[] optionIds = new int[]{
				ViewIds.option_1,
				ViewIds.option_2,
				ViewIds.option_3,
				ViewIds.option_4
		}; 
		
		// Each group is found by the tag that clickListener later reads from a clicked option's
		// parent.
		View size = group.findViewWithTag("size");
		setupSizeOptions(size, optionIds, textSizeIndex);				
		
		View color = group.findViewWithTag("color");
		setupColorOptions(color, optionIds, textColorIndex);	
		
		View bg = group.findViewWithTag("bg");
		setupBackgroundOptions(bg, optionIds, backgroundIndex);	
	}
	
}
