/*
 * Shows a loaded book one screen-sized page at a time. Each chapter's whole text goes into one
 * TextView, the number of lines that fit is measured for each text size, and paging scrolls the
 * view by whole pages. Startup waits for a message on the handler; initReader then applies the
 * stored colour, size and background and restores the last position from recent.dat. A position is
 * saved as a PageItem holding chapter, page, text size index, orientation and a short text
 * snippet, so the same text can be found again after a size or orientation change has moved it to
 * another page. pageIndex, pageCount, linesPerPage and lineCount are shared by all paging methods
 * and are refreshed together through selectPage.
 */
package com.lorrazo.xps.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.epub.NavPoint;
import com.lorrazo.epub.PageItem;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSDataArrayStore;
import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.DrawableIds;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.base.DataListener;
import com.lorrazo.xps.dialog.ItemListDialog;
import com.lorrazo.xps.XpsApp.AppHelper;

import java.io.File;
import java.util.ArrayList;

public class BookReader extends BaseActivity implements DataListener 
{

	/**
	 * Static, so these indexes are shared by every instance of the reader; initReader replaces
	 * these defaults with the stored settings.
	 */
	static int textSizeIndex = 1;
	static int textColorIndex = 0;
	static int backgroundIndex = 0;
	
	XPSDataArrayStore bookmarkStore;
	
	XPSBook book = null;
	TextView pageText = null;
	int[] linesForSize = null;
	ArrayList pages = null;
	NavPoint currentPage = null;
	/**
	 * Index of the chapter on screen; -1 means none, which also makes the next selectPage call
	 * reload and measure the text.
	 */
	int pageIndex = -1;
	int linesPerPage = 0;
	int lineCount = 0;
	int pageCount = 0;
	int pageNumber = 0;
	boolean portrait = true;
	
	TextView pageLabel = null;
	SeekBar seekBar = null;
	
	View bottomBar = null; 
	View bottomButtons = null;
	
	View contentView = null;
	boolean ready = true;
		
	private int findPageIndex(PageItem page, boolean forward){
		StaticLayout layout = (StaticLayout)pageText.getLayout();
		
		if(null == layout)
			return 0;
		
		String pattern = page.label;
		
		int start = page.chapterTotal;
		if(!forward && start >= pageCount)
			start = pageCount - 1;
		
		int end = 0;
		for(int i = start; forward && i < pageCount || !forward && i >= 0; ){
			
			int from = layout.getLineStart(i * linesPerPage);
			if((i + 1) * linesPerPage > lineCount - 1)
				end = layout.getLineStart(lineCount - 1 );
			else 
				end = layout.getLineStart((i + 1) * linesPerPage);
			
			String text = currentPage.content.substring(from, end);
			if(text.contains(pattern)){
				start = i;
				break;
			}
			
			if(forward)
				i++;
			else
				i--;
				
		}
		
		if(start >= pageCount)
			start = pageCount - 1;
		
		return start;
	}
	
	/**
	 * linesForSize must already be filled by computeLinesPerPage. setLines makes the view exactly
	 * one page of lines tall.
	 */
	private void applyTextSize(int index){
		
		textSizeIndex = index;
		linesPerPage = linesForSize[index];
		pageText.setTextSize(BookSettingActivity.textSizes[index]);
		pageText.setLines(linesPerPage);
	}
	
	/**
	 * dir compares the current text size index with the one saved in page.pageIndex. A larger
	 * index means larger text and more pages, so the snippet can only have moved to a later page;
	 * a smaller index means it moved earlier. At the same size, a place saved in the other
	 * orientation (page.showFirstFormat is landscape) may have moved either way, so it is
	 * searched backward and then, if not found before the saved page, forward.
	 */
	private void restorePosition(PageItem page){
		
		int dir = textSizeIndex - page.pageIndex;
		// Must run before any search, because it lays out the chapter and sets the pageCount and
		// lineCount that findPageIndex relies on.
		selectPage(page.chapterIndex);
		// Same size and the same orientation as when saved, so the saved page number still holds
		// and no search is needed.
		if(dir == 0 && page.showFirstFormat == !portrait)
			setPageNumber(page.chapterTotal);
		else if(dir > 0){
			int n = findPageIndex(page, true);
			setPageNumber(n);
			
		}else{
			int n = findPageIndex(page, false);
			// The backward search returns the saved page both when the snippet is there and when
			// it is not found at all, so in that case the search is repeated forward.
			if(dir == 0 && n == page.chapterTotal)
				n = findPageIndex(page, true);
			setPageNumber(n);
		}
	}
	
	/**
	 * Needs pageText laid out, because computeLinesPerPage measures its height.
	 */
	private void initReader(){
		
		// epub books can only be shown once their chapters are loaded
		if(book.format.equalsIgnoreCase(".epub") && null == pages)
			return;
		
		computeLinesPerPage();
		
		SharedPreferences settings = BookSettingActivity.getSettings(this);
		if(null != settings){
			textColorIndex = settings.getInt(BookSettingActivity.TEXT_COLOR_KEY, 0);
			pageText.setTextColor(getResources().getColor(BookSettingActivity.textColors[textColorIndex]));
			
			textSizeIndex = settings.getInt(BookSettingActivity.TEXT_SIZE_KEY, 0);
			applyTextSize(textSizeIndex);
			
			backgroundIndex = settings.getInt(BookSettingActivity.BACKGROUND_KEY, 0);
			pageText.setBackgroundResource(BookSettingActivity.backgrounds[backgroundIndex]);
			contentView.setBackgroundResource(BookSettingActivity.backgrounds[backgroundIndex]);
		}
		
		// bookmarks of earlier sessions are listed from the start
		bookmarkStore = new XPSDataArrayStore(book.path + File.separator + "bookmark.dat", this);
		bookmarkStore.load();
		
		String path = book.path + File.separator + "recent.dat";
		XPSDataArrayStore store = new XPSDataArrayStore(path, this);
		store.load();
		// The first record of recent.dat is the place to return to; without one, reading starts at
		// the first page of the first chapter.
		if(store.size() > 0){
			restorePosition((PageItem)store.get(0));
		}else{
			selectPage(0);
			setPageNumber(0);
		}
	}
	
	/**
	 * Beyond either end of the chapter this moves to the neighbouring chapter's first or last
	 * page. If there is no such chapter, selectPage shows a toast and the page stays.
	 */
	private void turnPage(boolean forward){
		
		int nextPage = pageNumber;
		if(forward){
			
			nextPage++;
			if(nextPage >= pageCount){			
				if(!selectPage(pageIndex + 1))
					return;
				else
					nextPage = 0;
			}
		}else {
			
			nextPage--;
			if(nextPage < 0 ){
												
				if(!selectPage(pageIndex - 1))
					return;
				else
					nextPage = pageCount - 1;
			}
		}
		
		setPageNumber(nextPage);
	}
	
	/**
	 * Applies each size in sp to pageText and divides the usable height by the line height: 796
	 * pixels at 40 per line gives 19 lines. The last size is left applied, which is why callers
	 * follow with applyTextSize. Returns false when the view has no height yet, leaving every
	 * entry 0.
	 */
	final boolean computeLinesPerPage(){
		 
		int orientation = getResources().getConfiguration().orientation;
		portrait = (Configuration.ORIENTATION_PORTRAIT == orientation);
		
		boolean ret = false;
		final int len = BookSettingActivity.textSizes.length;
		linesForSize = new int[len];
		int total = pageText.getHeight() - 4;
		if(total > 0){
			
			for(int i = 0; i < len; i++){
				
				pageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, BookSettingActivity.textSizes[i]);
			    int height = pageText.getLineHeight();
			    
			    linesForSize[i] = total / height;  
				
			    
			    XLog.getLog().debug("BookReader page: " + linesForSize[i]);
			}
			
			ret = true;
		}
		return ret;
	}
	
	private void showBookmarkList(){
		
		if(null != bookmarkStore && bookmarkStore.size() > 0)
			showDialog(2);
		else
			Toast.makeText(this, StringIds.no_bookmarks, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns false with a toast past either end. Re-selecting the chapter already shown does
	 * nothing, so callers that changed the text size set pageIndex to -1 first to force new
	 * measuring.
	 */
	private boolean selectPage(int index){
		
		if(pageIndex == index)
			return true;
		
		if(index >= pages.size()){
			Toast.makeText(this, StringIds.last_chapter, Toast.LENGTH_SHORT).show();
			
			return false;
		}else if(index < 0){
			Toast.makeText(this, StringIds.first_chapter, Toast.LENGTH_SHORT).show();
			
			return false;
		}
		
		pageIndex = index;
		currentPage = (NavPoint)pages.get(index);
		pageText.setText(currentPage.content);		
		
		// An exact width with an unspecified height lays out every line of the chapter, so
		// getLineCount covers the whole text rather than only the visible lines.
		pageText.measure(View.MeasureSpec.makeMeasureSpec(
        		pageText.getWidth(), View.MeasureSpec.EXACTLY), 0);
        
		lineCount = pageText.getLineCount();
		// Rounded up: 47 lines at 20 per page give 2 full pages plus 7 lines, so 3 pages.
		pageCount = lineCount / linesPerPage;
		if(lineCount % linesPerPage > 0)
			pageCount += 1;
		
        seekBar.setMax(pageCount - 1);
        
		return true;
	}
	
	/**
	 * Appends the page on screen to recent.dat or to the bookmark store and returns the result of
	 * save, or false when nothing is shown. PageItem fields are reused: chapterTotal holds the
	 * page number, pageIndex the text size index, pageCount the first line offset, and
	 * showFirstFormat whether the screen is landscape.
	 */
	private boolean savePosition(boolean saveAsRecent){
		boolean ret = false;
		if(pageCount <= 0)
			return ret;
		
		if(null == currentPage || null == currentPage.content)
			return ret;
		
		PageItem page = new PageItem();
		page.chapterIndex = pageIndex;
		page.chapterTotal = pageNumber;
		page.pageIndex = textSizeIndex;
		page.pageCount = pageNumber * linesPerPage;
		
		page.showFirstFormat = !portrait;
		
		StaticLayout layout = (StaticLayout)pageText.getLayout();
		int line = pageNumber * linesPerPage;
		int start = layout.getLineStart(line);
		
		// The label is a snippet of up to 10 characters taken from the page's first line, which
		// findPageIndex later searches for. Near the end of the text, the end is pulled back to
		// one character before the text's end.
		int end = start + 10;
		if(end >= currentPage.content.length()){
			end = currentPage.content.length() - 1;
			if(start >= end)
				start = end;
		}
		
		page.label = currentPage.content.substring(start, end);
		
		if(saveAsRecent){
			String path = book.path + File.separator + "recent.dat";
			XPSDataArrayStore store = new XPSDataArrayStore(path, this);
			store.add(page);
			ret = store.save();
		}else{
			// The bookmark store is loaded once (by initReader) and then kept.
			if(bookmarkStore == null){
				String path = book.path + File.separator + "bookmark.dat";
				bookmarkStore = new XPSDataArrayStore(path, this);
	        	bookmarkStore.load();
			}
						
			bookmarkStore.add(page);
        	ret = bookmarkStore.save();
		}
		
		return ret;
	}
	
	/**
	 * n is zero-based, so page 0 of 3 reads 1/3.
	 */
	final void setPageNumber(int n){
		pageNumber = n;
		
		seekBar.setProgress(n);
		pageLabel.setText(n+1 + "/" + pageCount);
		
		// Posted to the view's queue, and reads pageNumber only when it runs, so when calls come
		// close together the scroll goes to the last page set.
		pageText.post(new Runnable(){		
    		public void run(){
    			// scroll so that the first line of the current page is on top
    			Layout layout = pageText.getLayout();
    			if(null != layout)
    				pageText.scrollTo(0, layout.getLineTop(linesPerPage * pageNumber));
    		}
    	});
	}
	
	/**
	 * Runs after the view changed size. Line counts are recomputed, the current size is reapplied,
	 * and the chapter is measured again because pageIndex is reset. The page number is then
	 * clamped to the new page count.
	 */
	private void relayout(){
		
		computeLinesPerPage();
		applyTextSize(textSizeIndex);
		
		int index = pageIndex;
		pageIndex = -1;
		selectPage(index);
		setPageNumber(pageNumber >= pageCount ? pageCount - 1 : pageNumber);
	}
	
	@Override
	public void dataDidFinish(int requestCode) {}
	
	/**
	 * Created on the activity's thread. Any message closes the loading dialog and starts
	 * initReader.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			removeDialog(90003);
			initReader();
		}
	};
	
	@Override
	public void onResult(int type, int requestCode, Object result){
		
		if(2 == type && result != null){
			
			PageItem page = (PageItem)result;
			restorePosition(page);
			
		}else if(3 == type && result != null){
			
			// indexOf gives -1 for an unknown item; selectPage then shows the first-chapter toast
			// and keeps the current chapter.
			int n = pages.indexOf(result);
			selectPage(n);
			setPageNumber(0);
		}
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){		
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if(1 == requestCode){
    		
    		SharedPreferences settings = BookSettingActivity.getSettings(this);
    		
    		int textColor = settings.getInt(BookSettingActivity.TEXT_COLOR_KEY, 0);
			int textSize = settings.getInt(BookSettingActivity.TEXT_SIZE_KEY, 0);
			int background = settings.getInt(BookSettingActivity.BACKGROUND_KEY, 0);
			
			if(textColorIndex != textColor){    				
				pageText.setTextColor(getResources().getColor(BookSettingActivity.textColors[textColor]));
				textColorIndex = textColor;
			}
			
			if(backgroundIndex != background){
				contentView.setBackgroundResource(BookSettingActivity.backgrounds[background]);
				pageText.setBackgroundResource(BookSettingActivity.backgrounds[background]);
				backgroundIndex = background;				
			}
			
			// The position comes from recent.dat, which onPause wrote when the settings screen
			// opened. For larger text the search runs forward.
			if(textSizeIndex != textSize){				
				boolean larger = (textSizeIndex < textSize); 
				String path = book.path + File.separator + "recent.dat";
				XPSDataArrayStore store = new XPSDataArrayStore(path, this);
        		store.load();
        		if(store.size() > 0){
        			applyTextSize(textSize);
        			pageIndex = -1;
    				selectPage(((PageItem)store.get(0)).chapterIndex);					
    				int pageNumber = findPageIndex((PageItem)store.get(0), larger);
    				setPageNumber(pageNumber);					
        		}					
			}    		
    	}
    }
	
	/**
	 * Only an orientation that differs from the one last measured counts, and any other
	 * orientation value is treated as a change.
	 */
	@Override
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
		
		boolean changed = true;
		int orientation = getResources().getConfiguration().orientation;
		
		if(Configuration.ORIENTATION_LANDSCAPE == orientation)
			changed = portrait;
		else if(Configuration.ORIENTATION_PORTRAIT == orientation)
			changed = !portrait;
		
		if(changed){			
			// relayout measures pageText's height, so it runs a little later on the view's queue
			// rather than inside this callback.
			pageText.postDelayed(new Runnable(){
				
				public void run(){
					relayout();
				}    			
			}, 100);
		}
	}
	
	/**
	 * Text and HTML books are shown here and recorded as recent. Other types are handed to
	 * AppHelper.openFile and the activity closes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			
		if(null == mImpl || null == getData()){
			finish();
			return;
		}
		
		book = (XPSBook)getData();

		int type = book.getBookType();
		if(XPSBook.TYPE_TXT == type || XPSBook.TYPE_HTML == type){

            XPSBookRecent.getInstance().addBookId(book.getDataId());

            setContentView(LayoutRes.book_reader);
            setTitle(book.title);

            showNavbar();
            getNavBar().setRightButton(null, DrawableIds.nav_bar_bookmark);
            getNavBar().setOnRightButtonClickListener(new View.OnClickListener(){
            	public void onClick(View view){
            		
                    savePosition(false);
            	}
            });
            
            contentView = findViewById(ViewIds.content);
            pageText = (TextView)contentView.findViewById(ViewIds.lblContent);
            pageLabel = (TextView)findViewById(ViewIds.lblPageNum);
                
            bottomBar = findViewById(ViewIds.bottombar);
            bottomButtons = bottomBar.findViewById(ViewIds.bottom_other);
            
            seekBar = (SeekBar)findViewById(ViewIds.SkbScroller);
            seekBar.setOnSeekBarChangeListener(seekListener);
            
            findViewById(ViewIds.btnSearch).setOnClickListener(clickListener);
            findViewById(ViewIds.btnBookMarkList).setOnClickListener(clickListener);
            findViewById(ViewIds.btnPageList).setOnClickListener(clickListener);
            findViewById(ViewIds.btnSettings).setOnClickListener(clickListener);
            findViewById(ViewIds.btnPrevPage).setOnClickListener(clickListener);
            findViewById(ViewIds.btnNextPage).setOnClickListener(clickListener);

        	showDialog(90003);
        	
        	new BookLoader(this, book).start();
        	        	
		}else{
			AppHelper.getInstance();
			AppHelper.openFile(book.getFile(), this);
			finish();
			return;
		}
		
		
	}
	
	/**
	 * Dialog 2 lists bookmarkStore, 3 lists the chapters in pages, and 90003 is the cancellable
	 * loading dialog that the handler removes.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:{
    			ItemListDialog listDialog = new ItemListDialog(this, this.getResources().getString(StringIds.bookmarks), bookmarkStore);
    			listDialog.setCallback(this);
    			listDialog.setRequestCode(2);
    			dialog = listDialog;

            break;
        }case 3:{
        	
        	ItemListDialog listDialog = new ItemListDialog(this, this.getResources().getString(StringIds.contents), pages);
			listDialog.setCallback(this);
			listDialog.setRequestCode(3);
			dialog = listDialog;
			
			break;
		}case 90003:{
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setCancelable(true);
    		((ProgressDialog)dialog).setTitle(getResources().getString(StringIds.loading));
    		((ProgressDialog)dialog).setMessage(getResources().getString(StringIds.please_wait));
    		((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {				        	          
				public void onCancel(DialogInterface dialog) {
					BookReader.this.finish();
                    dialog.cancel();
				}
    		});			                
			break; 
		}        
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
	
	/**
	 * Keeps recent.dat current whenever another screen opens or the reader closes.
	 */
	@Override
    protected void onPause(){
    	super.onPause();
    	savePosition(true);
    }
    

    @Override
    protected void onStart(){
    	super.onStart();
    	
    	if(null != book){
    		
	    	openData();
	    	
    	}
    }
    
    private boolean barVisible = true;
	View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View view){
			int id = view.getId();
			if(ViewIds.btnSettings == id){

				// request code 1 is handled in onActivityResult
                startActivityForResult(new Intent(BookReader.this, BookSettingActivity.class), 1);
				
			}else if(ViewIds.btnBookMarkList == id){
				
                showBookmarkList();
				
			}else if(ViewIds.btnPageList == id){
				
                showDialog(3);
				
			}else if(ViewIds.btnNextPage == id){
				
				turnPage(true);
				
				if(barVisible){
					
					bottomBar.setVisibility(View.GONE);
					barVisible = !barVisible;
				}
				
			}else if(ViewIds.btnPrevPage == id){
				
				turnPage(false);
				
				if(barVisible){
					
					bottomBar.setVisibility(View.GONE);
					barVisible = !barVisible;
				}
				
			} 
			
		}
	};  
	
	SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener(){
		
		public void onStopTrackingTouch(SeekBar seekBar){
			setPageNumber(seekBar.getProgress());
		}

		public void onStartTrackingTouch(SeekBar seekBar){
			
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
		}
		
	};
	
	/**
	 * With a width of 900, x at or above 600 turns forward and x at or below 300 turns back. The
	 * middle third toggles the bottom bar.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		
		if(event.getAction() == MotionEvent.ACTION_UP){
			
			float x = event.getX();
			int width = contentView.getWidth();
			int thirdWidth = width / 3;
			if(x >= thirdWidth * 2){
				turnPage(true);
				
				if(barVisible){
					
					bottomBar.setVisibility(View.GONE);

					barVisible = !barVisible;
				}
				
			}else if(x <= thirdWidth ){	
				
				turnPage(false);
				
				if(barVisible){
					
					bottomBar.setVisibility(View.GONE);

					barVisible = !barVisible;
				}
				
			}else {
				barVisible = !barVisible;
				
				bottomBar.setVisibility(barVisible ? View.VISIBLE : View.GONE);
			}
		}
		return super.onTouchEvent(event);
	}
	
}
