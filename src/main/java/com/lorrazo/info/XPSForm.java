/*
 * Form channel whose fields are XPSFormField children parsed from a cached XML file, with
 * remembered field values restored from and saved to a sibling properties file. loadChilds must
 * run before findFieldByType, findFieldByName or saveRemember have any fields to use.
 * setAttributes reads form settings from the xml's postform node or any other attribute map. A
 * bound channel, if set, is reported as begun when the form opens and is closed along with it.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XXmlParser;
import com.lorrazo.xlib.dataservice.XXmlParser.XDataHandler;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class XPSForm extends XPSChannel{
	
	private static final long serialVersionUID = 1L;
	public final static int TYPE_USER_SETTING=1;
	public final static int TYPE_COMMENT=2;//类型
	
	public final static String GUID_LOGIN="1";
	public final static String GUID_REGISTER="2";
	

	//背景图片
	public String background;
	public String backgroundUrl;
	public String action;
	public int rdataType;
	public String url;
	//返回结果
	public String formResult;
	public boolean toPost=false;	
	public XPSChannel bindTo;
	
	/**
	 * With no parent the form is a temporary root form; otherwise it copies the parent's state and
	 * id.
	 */
	public XPSForm(XPSChannel parent){
		if(parent==null){
			uiType = UITYPE_FORM;
			setDataId(TMP_DATA_ID);
			setParentId(0);
		}else{
			super.clone(parent);
			setDataId(parent.getDataId());
		}
	}
	
	/**
	 * The xml path is the cache folder plus the cache file name, or plus guid when the data id is
	 * not positive.
	 */
	public void loadChilds() {
		mChilds=new XDataArray(8);
		StringBuilder buffer = new StringBuilder(128);
		buffer.append(XDataUtil.getDataCacheFdr(this));
		if(getDataId()>0)
			buffer.append(XDataUtil.getDataCacheFileName(this));
		else
			buffer.append(guid);
		buffer.append(".xml");
		File file = new File(buffer.toString());
		// The login form falls back to loginform.xml in the cache path when its own file is
		// missing.
		if(!file.exists()&&guid.equals(XPSService.getInstance().getConfig().getLoginForm())){
			//Guest by system or xml defined
			buffer.delete(0, buffer.length());
			buffer.append(XPSService.getInstance().getConfig().getCachePath());
			buffer.append("loginform.xml");
			file = new File(buffer.toString());
		}
		if(file.exists()){
			FileInputStream stream=null;
			XXmlParser parser=new XXmlParser();
			try{
				stream = new FileInputStream(file);
				// A parse failure or exception returns early with mChilds empty, skipping the
				// remembered values.
				XDataHandler handler = new XDataHandler(3, "field", XPSFormField.class);
				handler.setParseOtherNode("postform");
				if(!parser.parseDatas(stream, handler))
					return;
				mChilds.addAll(handler.getDatas());
				setAttributes(handler.getOtherNodes("postform"));
			}catch(Exception e){
				return;
			}finally{
				try{
					if(stream!=null)stream.close();
				}catch(IOException e){
				}
			}
		}
		
		//load values
		buffer.delete(0, buffer.length());
		// The .dat name always uses the cache file name; a missing or unreadable file just means
		// nothing is restored.
		buffer.append(XDataUtil.getDataCacheFdr(this))
		.append(XDataUtil.getDataCacheFileName(this))
		.append(".dat");
		Properties values=null;
		FileInputStream in=null;
		try{
			values=new Properties();
			in=new FileInputStream(buffer.toString());
			values.load(in);
		}catch (Exception e) {
			values=null;
		}finally{
			try{
				if(in!=null)in.close();
			}catch(IOException e){
			}
		}
		if(values!=null&&values.size()>0) 
			for(IXData subData:mChilds){
				XPSFormField field = (XPSFormField)subData;
				// Only fields marked remember whose name is a stored key get a value.
				if(field.remember&&values.containsKey(field.name)) 
					field.setValue(values.getProperty(field.name));
			}
	}
	
	public void saveRemember() {
		// Forms with a negative data id are never saved. The file is rewritten with only the
		// remembered fields that have non-null values.
		if(getDataId()<0)
			return;
		if(mChilds!=null&&mChilds.size()>0) {
			Properties values = new Properties();
			for(IXData data:mChilds){
				XPSFormField field=(XPSFormField)data;
				if(field.remember&&field.getValue()!=null)
					values.setProperty(field.name, field.getValue());			
			}
		
			StringBuilder builder = new StringBuilder();
			builder.append(XDataUtil.getDataCacheFdr(this))
			.append(XDataUtil.getDataCacheFileName(this))
			.append(".dat");
			FileOutputStream ostream=null;
			try{
				ostream=new FileOutputStream(builder.toString());
				values.store(ostream, null);
				ostream.flush();	
			}catch(Exception e){
				XLog.getLog().error("XPSFeedback.saveValues",e);
			}finally{
				if(ostream!=null)
					try{ostream.close();}catch (IOException e) { }
			}		
		}
	}
	
	@Override
	public String getTableName() {
		return "xpschannel";
	}
	
	public XPSFormField findFieldByType(int type){
		XDataArray subs = getChilds();
		if(subs!=null){
			for(int i=0,n=subs.size();i<n;i++){
				// Returns the first field of that type, or null.
				XPSFormField child=(XPSFormField)subs.get(i);
				if(type==child.type)
					return child;
			}
		}
		return null;
	}
	
	public XPSFormField findFieldByName(String name){
		if(name==null)
			return null;
		XDataArray subs = getChilds();
		if(subs!=null){
			for(int i=0,n=subs.size();i<n;i++){
				XPSFormField child=(XPSFormField)subs.get(i);
				// Names match case-insensitively and unnamed fields are skipped.
				if(child.name!=null&&name.equalsIgnoreCase(child.name))
					return child;
			}
		}
		return null;
	}
	
	public int getFormType() {
		return extProps==null?0:extProps.getInt("form_type", 0);
	}

	@Override
	public int open(int dataType,int flag,XPSDataListener listener) {
		if(bindTo!=null)
			XPSStat.onDataBegin(bindTo);
		return super.open(dataType, flag, listener);
	}

	@Override
	public void close() {
		// The bound channel is closed and released first, so a later close does not close it
		// again.
		if(bindTo!=null){
			bindTo.close();
			bindTo=null;
		}
		super.close();
	}

	@Override
	public void setAttributes(HashMap<String, String> values) {
		super.setAttributes(values);
		// Every call resets action, background and url from the map: a missing action becomes
		// "post-form", and missing background or url become null.
		action = values.get("action");
		if(action==null||action.length()<=0)
			action = "post-form";
		String sv = values.get("type");
		if(sv!=null) 
			area = Integer.parseInt(sv);
		background = values.get("background");			
		if(background!=null&&background.indexOf("://")>0){
			StringBuilder builder = new StringBuilder(128);
			builder
			.append(XDataUtil.getDataCacheFdr(this))
			.append(XDataUtil.getDataCacheFileName(this))
			.append("bg.img");
			backgroundUrl = background;
			background = builder.toString();
		}else
			backgroundUrl = null;
		url = values.get("url");
		sv=values.get("rdatatype");
		if(sv!=null){
			// A value of 3 is stored as 7; every other value is kept as given.
			rdataType=Integer.parseInt(sv);
			if(2==rdataType)
				rdataType=2;
			else if(3==rdataType)
				rdataType=7;
		}
	}

}
