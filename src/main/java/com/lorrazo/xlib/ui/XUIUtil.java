/*
 * Android UI helpers kept on one lazily created shared object: colour and string conversion,
 * dip-to-pixel and screen-scale maths, relative date labels, HTML stripping, bitmap downscaling to
 * a file, button fading, over-scroll access by reflection, and building an Intent that launches an
 * action, app or URI. getInstance creates the object and fills its Resources from XDataService's
 * context, and methods that read mRes, such as dipToPx(int), the scale getters and the yesterday
 * and day-before labels, depend on that context having been available. Scale factors are computed
 * once and cached in fields, and getOpenAppIntent relies on setCallIntent and checkIntent to test
 * that a target resolves before accepting it.
 */
package com.lorrazo.xlib.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One shared instance is kept in mInstance; the constructor is protected, so code outside the
 * package obtains it through getInstance.
 */
public class XUIUtil {

	public static final int DATE_FORMAT_GENERIC = 0;	//<! 根据数据的时间显示日期或者时间
	public static final int DATE_FORMAT_FULL = 1;		//<! 完整日期 YYYY-MM-DD HH:MM
	public static final int DATE_FORMAT_ONLY_DATE = 2;	//<! 仅日期 YYYY-MM-DD
	public static final int DATE_FORMAT_ONLY_TIME = 3;	//<! 仅时间 HH:MM:ss

	public static final int ICON_TYPE_SMALL = 1;		//<! 小图标
	public static final int ICON_TYPE_MEDIUM = 2;		//<! 中图标
	public static final int ICON_TYPE_LARGE = 3;		//<! 大图标

	protected static XUIUtil mInstance = null;

	/**
	 * Null until getInstance finds a non-null context from XDataService; methods that call through
	 * it, such as dipToPx(int) and the scale getters, throw NullPointerException before then.
	 */
	protected Resources mRes = null;

	/**
	 * Created once with the default locale; SimpleDateFormat is not synchronized, so concurrent
	 * getDisplayDateTime calls share these formatters.
	 */
	protected SimpleDateFormat mDateFormat = null;
	protected SimpleDateFormat mTimeFormat = null;
	protected SimpleDateFormat mShortTimeFormat = null;
	protected SimpleDateFormat mDateShortTimeFormat = null;
	/**
	 * Reference instant built from local-time fields; getDisplayDateTime subtracts it from both
	 * times so that whole-day division by 86400000 counts days from a local midnight rather than a
	 * UTC one.
	 */
	protected long mTimeZone = 0;
	/**
	 * Only stored and returned; nothing in this class applies it.
	 */
	protected XClickEffect mDefaultClickEffect = null;

	/**
	 * Reference screen size in scaled units; the scale getters divide the real screen size by
	 * these.
	 */
	protected float mScreenStandardWidth = 320.0f;
	protected float mScreenStandardHeight = 480.0f;
	/**
	 * Cached scale factors, 0 meaning not yet computed; each getter fills its field once and keeps
	 * it for the life of the instance.
	 */
	protected float mScaleWidth = 0;
	protected float mScaleWidthPx = 0;
	protected float mScaleHeight = 0;
	protected float mScaleHeightPx = 0;

	protected XUIUtil() {
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		mShortTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		mDateShortTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		mTimeZone = new Date(1970, 1, 1, 0, 0, 0).getTime();
	}

	/**
	 * Creates the instance on first use, then on every call retries loading Resources until
	 * XDataService supplies a context, so an early call can return an instance whose mRes is still
	 * null.
	 */
	public static XUIUtil getInstance() {
		if (null == mInstance) {
			mInstance = new XUIUtil();
		}

		if (null == mInstance.mRes) {
			Context context = XDataService.getInstance().getContext();
			if (null != context) {
				mInstance.mRes = context.getResources();
			}
		}

		return mInstance;
	}

	/**
	 * True when at least one activity resolves the intent; getOpenAppIntent uses it to test action
	 * and view targets before accepting them.
	 */
	public boolean checkIntent(Context context, Intent intent) {
		boolean bRet = false;
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (null != list && list.size() > 0) {
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Produces #RRGGBBAA where the last byte is alpha as a percentage 0 to 100 rather than 0 to
	 * 255: alpha 255 gives 255*100/255 = 100, hex 64, and alpha 128 gives 50, hex 32.
	 * stringToColor reads this form back.
	 */
	public String colorToARGB(int nColor) {
		int nRed = Color.red(nColor);
		int nGreen = Color.green(nColor);
		int nBlue = Color.blue(nColor);
		int nAlpha = Color.alpha(nColor);
		if (nAlpha > 0)
			nAlpha = nAlpha * 100 / 255;
		
		StringBuilder sb = new StringBuilder(9);
		sb.append('#');
		XCoder coder = XCoder.getInstance();
		sb.append(coder.toHexString(nRed, 2));
		sb.append(coder.toHexString(nGreen, 2));
		sb.append(coder.toHexString(nBlue, 2));
		sb.append(coder.toHexString(nAlpha, 2));
		return sb.toString();
	}

	/**
	 * Same as colorToARGB without the alpha byte, giving #RRGGBB; stringToColor turns such a
	 * 7-character string back into an opaque colour.
	 */
	public String colorToString(int nColor) {
		int nRed = Color.red(nColor);
		int nGreen = Color.green(nColor);
		int nBlue = Color.blue(nColor);

		StringBuilder sb = new StringBuilder(8);
		sb.append('#');
		XCoder coder = XCoder.getInstance();
		sb.append(coder.toHexString(nRed, 2));
		sb.append(coder.toHexString(nGreen, 2));
		sb.append(coder.toHexString(nBlue, 2));
		return sb.toString();
	}

	/**
	 * Returns false only when the view or its drawable is null. Under DST_OUT the filter's RGB is
	 * ignored and the image keeps about 1 - 168/255, roughly a third, of its alpha, so it looks
	 * faded rather than tinted.
	 */
	public boolean darkenImage(ImageView view, boolean bDarken) {
		boolean bRet = false;
		if (null != view) {
			Drawable drawable = view.getDrawable();
			if (null != drawable) {
				if (bDarken) {
					// Same fade filter as setButtonEnabled; mutate() keeps it off other views.
					drawable.mutate().setColorFilter(Color.argb(168, 255, 75, 75),
							PorterDuff.Mode.DST_OUT);
				} else {
					drawable.clearColorFilter();
				}
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * Uses scaledDensity, which includes the user's font-size setting, so results grow with larger
	 * text; adding 0.5 before the int cast rounds positive values, e.g. 10 dip at 2.25 gives 22.5
	 * + 0.5 = 23. Needs mRes from getInstance.
	 */
	public int dipToPx(int dip) {
		float scale = mRes.getDisplayMetrics().scaledDensity;
		int px = (int) (dip * scale + 0.5);
		return px;
	}

	/**
	 * Same rounding, but reads metrics from the given context, so it works before mRes is
	 * available.
	 */
	public int dipToPx(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		int px = (int) (dip * scale + 0.5);
		return px;
	}

	public XClickEffect getDefaultClickEffect() {
		return mDefaultClickEffect;
	}

	public Bitmap getDefaultIconBitmap(int nType) {
		return null;
	}

	public String getDisplayDateTime(Date date) {
		return getDisplayDateTime(date, DATE_FORMAT_GENERIC);
	}

	/**
	 * A null date gives an empty string; any value other than FULL, ONLY_DATE and ONLY_TIME,
	 * DATE_FORMAT_GENERIC included, falls to the relative form.
	 */
	public String getDisplayDateTime(Date date, int nFormat) {
		String strRet = "";

		if (null == date) {
			return strRet;
		}

		switch (nFormat) {
		case DATE_FORMAT_FULL:
			strRet = mDateShortTimeFormat.format(date);
			break;

		case DATE_FORMAT_ONLY_DATE:
			strRet = mDateFormat.format(date);
			break;

		case DATE_FORMAT_ONLY_TIME:
			strRet = mTimeFormat.format(date);
			break;

		default:
			{
				// Both instants become day numbers after subtracting mTimeZone, so nDays counts
				// day boundaries crossed: earlier today gives 0 and shows HH:mm, yesterday 1, the
				// day before 2, and anything older, or a future date with a negative count, shows
				// yyyy-MM-dd.
				long lTimeSpan = ((date.getTime() - mTimeZone) / 86400000L);
				long lNowTime = ((System.currentTimeMillis() - mTimeZone) / 86400000L);
				int nDays = (int)(lNowTime - lTimeSpan);
				if (0 == nDays) {
					strRet = mShortTimeFormat.format(date);
				}
				else if (1 == nDays) {
					// These two labels come from string resources, so only these cases need mRes.
					strRet = mRes.getString(Res.string.text_yesterday);
				}
				else if (2 == nDays) {
					strRet = mRes.getString(Res.string.text_beforeday);
				}
				else {
					strRet = mDateFormat.format(date);									
				}
			}
			break;
		}
		return strRet;
	}

	/**
	 * Screen height in scaled units over the 480 reference: 1920 px at scaledDensity 3.0 gives
	 * 1920 / 3 / 480 ≈ 1.33.
	 */
	public float getHeightScale() {
		if (0.0f == mScaleHeight) {
			DisplayMetrics dm = mRes.getDisplayMetrics();
			float scale = dm.scaledDensity;
			mScaleHeight = dm.heightPixels / scale / mScreenStandardHeight;
		}
		return mScaleHeight;
	}

	/**
	 * Raw pixels over the reference, ignoring density: 1920 / 480 = 4.0.
	 */
	public float getHeightScalePx() {
		if (0.0f == mScaleHeightPx) {
			DisplayMetrics dm = mRes.getDisplayMetrics();
			mScaleHeightPx = dm.heightPixels / mScreenStandardHeight;
		}
		return mScaleHeightPx;
	}

	public Intent getOpenAppIntent(Context context, String appPath, String altUrl, Intent intent) {
		Intent iRet = null;
		boolean bOpened = false;
		String strParam = null;

		Intent i = intent;
		if (null == i) {
			i = new Intent();
		}

		if (null != appPath && appPath.length() > 0) {
			int nPos = appPath.indexOf('?');
			int nSplt = appPath.indexOf("://");

			// Action form: the text between '@' and the first '?' is the action, accepted only if
			// some activity handles it.
			if (appPath.startsWith("@")) {
				String strAction = null;
				if (nPos > 0) {
					strAction = appPath.substring(1, nPos);
					strParam = appPath.substring(nPos + 1);
				}
				else {
					strAction = appPath.substring(1);
				}

				Intent intentAct = new Intent(strAction);
				if (checkIntent(context, intentAct)) {
					i.setAction(intentAct.getAction());
					bOpened = true;
				}
			}
			else if (nPos > 0 && (nSplt <= 0 || nSplt > nPos)) {
				String strPkg = appPath.substring(0, nPos);
				strParam = appPath.substring(nPos + 1);
				if (setCallIntent(context, strPkg, i)) {
					bOpened = true;
				}
			}
			else {
				// The URI and bare-package forms return at once, so text after a '?' is never
				// copied into extras for them.
				if (nSplt > 0) {
					Uri uri = Uri.parse(appPath);
					Intent intentVw = new Intent(Intent.ACTION_VIEW, uri);
					if (checkIntent(context, intentVw)) {
						i.setAction(Intent.ACTION_VIEW);
						i.setData(uri);
						return i;
					}
				}
				else {
					if (setCallIntent(context, appPath, i)) {
						return i;
					}
				}
			}
		}

		// Only the action form and the package-with-'?' form reach here with bOpened set.
		if (bOpened) {
			if (null != strParam) {
				// Each '&'-separated token with an '=' after its first character becomes a string
				// extra, split at the first '=': "id=7&mode&=x" adds only id="7", and "q=a=b" adds
				// q="a=b".
				StringTokenizer tk = new StringTokenizer(strParam, "&");
				while (tk.hasMoreTokens()) {
					String strToken = tk.nextToken();
					int nPos = strToken.indexOf('=');
					if (nPos > 0) {
						String strKey = strToken.substring(0, nPos);
						String strVal = strToken.substring(nPos + 1);
						i.putExtra(strKey, strVal);
					}
				}
				iRet = i;
			}
			else {
				iRet = i;
			}
		}
		else {
			// The fallback does not check whether anything handles altUrl.
			if (null != altUrl && altUrl.length() > 0) {
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse(altUrl));
				iRet = i;
			}
		}

		return iRet;
	}

	/**
	 * Reads the mode by reflection on API levels above 9; older levels, a missing method or any
	 * failure return 0, the value of View.OVER_SCROLL_ALWAYS. Build.VERSION.SDK is a string, hence
	 * the parse.
	 */
	public int getOverScrollMode(View view) {
		int nRet = 0;
		if (Integer.valueOf(Build.VERSION.SDK) > 9) {
			try {
				Method m = view.getClass().getMethod("getOverScrollMode");
				if (null != m) {
					Object res = m.invoke(view);
					if (null != res) {
						nRet = (Integer) res;
					}
				}
			} catch (Exception e) {
			}		
		}
		return nRet;
	}

	public Resources getRes() {
		return mRes;
	}

	public float getScreenStandardHeight() {
		return mScreenStandardHeight;
	}

	public float getScreenStandardWidth() {
		return mScreenStandardWidth;
	}

	/**
	 * 1080 px at scaledDensity 3.0 gives 1080 / 3 / 320 = 1.125.
	 */
	public float getWidthScale() {
		if (0.0f == mScaleWidth) {
			DisplayMetrics dm = mRes.getDisplayMetrics();
			float scale = dm.scaledDensity;
			mScaleWidth = dm.widthPixels / scale / mScreenStandardWidth;
		}
		return mScaleWidth;
	}

	/**
	 * 1080 / 320 = 3.375.
	 */
	public float getWidthScalePx() {
		if (0.0f == mScaleWidthPx) {
			DisplayMetrics dm = mRes.getDisplayMetrics();
			mScaleWidthPx = dm.widthPixels / mScreenStandardWidth;
		}
		return mScaleWidthPx;
	}

	/**
	 * Strips markup in three passes: named entities of 1 to 10 letters such as "&amp;" (numeric
	 * ones like "&#39;" stay), then anything from '<' to '>', then every leftover '(', ')', '/',
	 * '<' and '>' character, which also drops slashes and brackets from plain text. Example:
	 * "<b>a/b (c)</b>&amp;" becomes "a/b (c)" after two passes and "ab c" after the third.
	 */
	public String replaceHtml(String html) {
		if (null == html || "".equals(html)) {
			return "";
		}

		String regEx = "\\&[a-zA-Z]{1,10};";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(html);
		String s = m.replaceAll("");

		regEx = "<[^>]*>";
		Pattern p2 = Pattern.compile(regEx);
		Matcher m2 = p2.matcher(s);
		s = m2.replaceAll("");

		regEx = "[(/>)<]";
		Pattern p3 = Pattern.compile(regEx);
		Matcher m3 = p3.matcher(s);
		s = m3.replaceAll("");

		return s;
	}

	/**
	 * Writes a downscaled PNG to strIconPath only when the bitmap exceeds the bounds, returning
	 * true only after that write; a bitmap that already fits writes nothing and returns false. An
	 * nMaxHeight of 0 or less means no height limit.
	 */
	public boolean resizeImageTo(Bitmap bmpSrc, int nMaxWidth, int nMaxHeight, String strIconPath) {
		boolean bRet = false;

		if (null == bmpSrc)
			return bRet;

		Bitmap bmpRet = bmpSrc;
		try {
			int nWidth = bmpSrc.getWidth();
			int nHeight = bmpSrc.getHeight();

			if (nWidth > nMaxWidth || (nMaxHeight > 0 && nHeight > nMaxHeight)) {
				float fRatioX;
				// One factor, the smaller of the width and height ratios, is used for both axes to
				// keep the aspect: 800x600 into 400x400 gives min(0.5, 0.667) = 0.5 and a 400x300
				// result.
				float fDstWidth = nMaxWidth * 1.0f;
				fRatioX = fDstWidth / nWidth;

				float fRatioY;
				if (nMaxHeight > 0) {
					float fDstHeight = nMaxHeight * 1.0f;
					fRatioY = fDstHeight / nHeight;
					if (fRatioY < fRatioX)
						fRatioX = fRatioY;
				}

				// Compound assignment truncates to int; a side that drops to 0 makes createBitmap
				// throw, which is caught, logged and returned as false.
				nWidth *= fRatioX;
				nHeight *= fRatioX;

				bmpRet = Bitmap.createBitmap(nWidth, nHeight,
						Config.ARGB_8888);

				Canvas canvas = new Canvas(bmpRet);
				canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
						Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
				Matrix matrix = new Matrix();
				matrix.postScale(fRatioX, fRatioX);
				canvas.drawBitmap(bmpSrc, matrix, null);

				FileOutputStream fos;
				fos = new FileOutputStream(strIconPath);
				// PNG is lossless, so quality 100 has no effect; the scaled copy is recycled after
				// writing, and bmpSrc is not recycled here.
				bmpRet.compress(CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();

				if (!bmpRet.isRecycled())
					bmpRet.recycle();

				bRet = true;
			}
		} catch (Exception e) {
			XLog.getLog().error("XUIUtil.resizeImageTo error: ", e);
		}

		return bRet;
	}

	/**
	 * Same scaling and PNG output as the Bitmap overload, with the source loaded from strIconSrc
	 * through XBitmapPool; a null path or a null load returns false.
	 */
	public boolean resizeImageTo(String strIconSrc, int nMaxWidth, int nMaxHeight, String strIconPath) {
		boolean bRet = false;

		if (null == strIconSrc)
			return bRet;

		try {
			if (null != strIconSrc) {
				Bitmap bmpSrc = XBitmapPool.getInstance().loadBitmap(strIconSrc);

				if (null != bmpSrc) {
					int nWidth = bmpSrc.getWidth();
					int nHeight = bmpSrc.getHeight();

					if (nWidth > nMaxWidth || (nMaxHeight > 0 && nHeight > nMaxHeight)) {
						float fRatioX;
						float fDstWidth = nMaxWidth * 1.0f;
						fRatioX = fDstWidth / nWidth;

						float fRatioY;
						if (nMaxHeight > 0) {
							float fDstHeight = nMaxHeight * 1.0f;
							fRatioY = fDstHeight / nHeight;
							if (fRatioY < fRatioX)
								fRatioX = fRatioY;
						}

						nWidth *= fRatioX;
						nHeight *= fRatioX;
						Bitmap bmpRet = Bitmap.createBitmap(nWidth, nHeight,
								Config.ARGB_8888);

						Canvas canvas = new Canvas(bmpRet);
						canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
								Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
						Matrix matrix = new Matrix();
						matrix.postScale(fRatioX, fRatioX);
						canvas.drawBitmap(bmpSrc, matrix, null);

						FileOutputStream fos;
						fos = new FileOutputStream(strIconPath);
						bmpRet.compress(CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();

						if (!bmpRet.isRecycled())
							bmpRet.recycle();

						bRet = true;
					}
				}
			}
		} catch (Exception e) {
			XLog.getLog().error("XUIUtil.resizeImageTo error: ", e);
		}

		return bRet;
	}

	/**
	 * Enables or disables the view and fades or restores the drawable that draws it: the image for
	 * an ImageView, the background otherwise. mutate() gives this view its own drawable state so
	 * the fade does not reach other views sharing the same resource, and the mutated drawable is
	 * set back on the view.
	 */
	public void setButtonEnabled(View button, boolean bEnable) {
		if (null != button) {
			button.setEnabled(bEnable);

			if (button instanceof ImageView) {
				ImageView ivBtn = (ImageView) button;
				Drawable d = ivBtn.getDrawable();
				if (null != d) {
					d = d.mutate();
					if (null != d) {
						if (bEnable) {
							d.clearColorFilter();
						}
						else {
							d.setColorFilter(Color.argb(168, 255, 75, 75),
									PorterDuff.Mode.DST_OUT);
						}
						ivBtn.setImageDrawable(d);
					}
				}
			}
			else {
				Drawable d = button.getBackground();
				if (null != d) {
					d = d.mutate();
					if (null != d) {
						if (bEnable) {
							d.clearColorFilter();
						}
						else {
							d.setColorFilter(Color.argb(168, 255, 75, 75),
									PorterDuff.Mode.DST_OUT);
						}
						button.setBackgroundDrawable(d);
					}
				}
			}
		}
	}

	/**
	 * Fills intent to launch "pkg" or "pkg/class", returning false when the package is not
	 * installed, because getPackageInfo throws and info stays null. A '/' at index 0 is not taken
	 * as a separator.
	 */
	protected boolean setCallIntent(Context context, String strPkg, Intent intent) {
		boolean bRet = false;
		PackageInfo info = null;

		int nPos = strPkg.indexOf('/'); 
		String clsName = null;
		if (nPos > 0) {
			clsName = strPkg.substring(nPos + 1);
			strPkg = strPkg.substring(0, nPos);
		}

		PackageManager pm = null;
		try {
			pm = context.getPackageManager();
			info = pm.getPackageInfo(strPkg, 0);
		} catch (Exception e) {
		}

		if (null != info) {
			// The explicit class is set without checking that such an activity exists; setFlags
			// replaces any flags already on the intent before LAUNCHED_FROM_HISTORY is added.
			if (null != clsName) {
				intent.setClassName(strPkg, clsName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				bRet = true;
			}
			else {
				Intent intentMain = new Intent();
				intentMain.setPackage(strPkg);
				intentMain.setAction(Intent.ACTION_MAIN);
				intentMain.addCategory(Intent.CATEGORY_LAUNCHER);

				// Prefers a launcher activity, then retries with ACTION_MAIN alone so packages
				// without a launcher entry still resolve; the first match is used.
				List<ResolveInfo> list = pm.queryIntentActivities(intentMain, 0);
				if (null == list || list.size() <= 0) {
					intentMain.removeCategory(Intent.CATEGORY_LAUNCHER);
					list = pm.queryIntentActivities(intentMain, 0);
				}

				if (null != list && list.size() > 0) {
					ResolveInfo res = list.get(0);
					intent.setClassName(strPkg, res.activityInfo.name);
					intent.setAction(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					bRet = true;					
				}
			}
		}

		return bRet;
	}

	public void setDefaultClickEffect(XClickEffect xce) {
		mDefaultClickEffect = xce;
	}

	/**
	 * API levels above 9 call setOverScrollMode by reflection; levels 8 and 9 look for a
	 * setEnableExcessScroll(boolean) method on the view's class instead, passing false only for
	 * OVER_SCROLL_NEVER. Lower levels and any reflection failure leave the view unchanged.
	 */
	public void setOverScrollMode(View view, int nMode) {
		int nSDK = Integer.valueOf(Build.VERSION.SDK);
		if (nSDK > 9) {
			try {
				Method m = view.getClass().getMethod("setOverScrollMode", new Class[]{Integer.TYPE});
				if (null != m) {
					m.invoke(view, nMode);
				}
			} catch (Exception e) {
			}		
		}
		else if (nSDK >= 8) {
			try {
				Method m = view.getClass().getMethod("setEnableExcessScroll", new Class[]{Boolean.TYPE});
				if (null != m) {
					m.invoke(view, View.OVER_SCROLL_NEVER == nMode ? false : true);
				}
			} catch (Exception e) {
			}		
		}
	}

    /**
     * Same bounds and scaling as resizeImageTo, but writes JPEG at quality 90, which is lossy and
     * carries no alpha channel.
     */
    public boolean shrinkImage(Bitmap bmpSrc, int nMaxWidth, int nMaxHeight, String strIconPath) {
        boolean bRet = false;

        if (null == bmpSrc)
            return bRet;

        Bitmap bmpRet = bmpSrc;
        try {
            int nWidth = bmpSrc.getWidth();
            int nHeight = bmpSrc.getHeight();

            if (nWidth > nMaxWidth || (nMaxHeight > 0 && nHeight > nMaxHeight)) {
                float fRatioX;
                float fDstWidth = nMaxWidth * 1.0f;
                fRatioX = fDstWidth / nWidth;

                float fRatioY;
                if (nMaxHeight > 0) {
                    float fDstHeight = nMaxHeight * 1.0f;
                    fRatioY = fDstHeight / nHeight;
                    if (fRatioY < fRatioX)
                        fRatioX = fRatioY;
                }

                nWidth *= fRatioX;
                nHeight *= fRatioX;

                bmpRet = Bitmap.createBitmap(nWidth, nHeight,
                        Config.ARGB_8888);

                Canvas canvas = new Canvas(bmpRet);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                Matrix matrix = new Matrix();
                matrix.postScale(fRatioX, fRatioX);
                canvas.drawBitmap(bmpSrc, matrix, null);

                FileOutputStream fos;
                fos = new FileOutputStream(strIconPath);
                bmpRet.compress(CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();

                if (!bmpRet.isRecycled())
                    bmpRet.recycle();

                bRet = true;
            }
        } catch (Exception e) {
            XLog.getLog().error("XUIUtil.shrinkImage error: ", e);
        }

        return bRet;
    }

    /**
     * Parses "#RRGGBB" or "#RRGGBBAA" with AA a hex percentage, as colorToARGB writes: "64" is 100
     * and becomes 100*255/100 = 255, "32" is 50 and becomes 127, so alpha 128 returns as 127 after
     * a round trip. Null, strings under 7 characters and a zero alpha give 0; other lengths of 7
     * or more read only the first seven characters with full alpha. Non-hex digits throw
     * NumberFormatException.
     */
    public int stringToColor(String str) {
        int nColor = 0;

        if (null != str && str.length() >= 7) {
        	String strAlpha = "ff";
        	int nAlpha;
        	if (9 == str.length()) {
                strAlpha = str.substring(7, 9);
                nAlpha = Integer.parseInt(strAlpha, 16);
                if (nAlpha <= 0) {
                    return nColor;
                }
                nAlpha = nAlpha * 255 / 100;
            }
            else {
                nAlpha = 255;
            }

            int nRed = Integer.parseInt(str.substring(1, 3), 16);
            int nGreen = Integer.parseInt(str.substring(3, 5), 16);
            int nBlue = Integer.parseInt(str.substring(5, 7), 16);

            nColor = Color.argb(nAlpha, nRed, nGreen, nBlue);
        }

        return nColor;
    }
}
