/*
 * Front end for SAX parsing of xps documents. Each parse builds a fresh factory with external
 * entities off and a fresh ConfigHandler or SkinHandler. It resets the handler and points the
 * handler's output fields at the caller's collections before parsing. The methods return true only
 * when parsing completes; any exception is logged and gives false, and the outputs may then hold
 * whatever was read up to that point.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;

public class XPSXmlParser {
	/**
	 * When set, the config is read fully and each CRLF becomes "&#x0A;", so line breaks in
	 * attribute values survive XML attribute normalization instead of turning into spaces.
	 */
	public boolean mAttributeNewLineChar;

	public XPSXmlParser()
	{
		mAttributeNewLineChar = false;
	}
	
	final HashMap attributesToMap(Attributes attributes)
	{
		// Keys are lowercased local names, so attributes that differ only in case collide and the
		// later one wins; attributes must not be null.
		int c = attributes.getLength();
		HashMap ret = new HashMap(c);
		for (int i = 0; i < c; ++i)
		{
			ret.put(attributes.getLocalName(i).toLowerCase(), attributes.getValue(i));
		}
		return ret;
	}
	
	// keep the parser from loading external entities; also make it namespace-aware, as the
	// handlers match on localName, which only such a parser fills in
	private static void disableExternalEntities(SAXParserFactory factory)
	{
		factory.setNamespaceAware(true);
		// An unsupported feature throws; the exception is ignored and parsing goes on with the
		// parser's defaults, and if the first setting throws, the second is not tried.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
	}
	
	public boolean parseConfig(InputStream in, XDataArray channels, ArrayList forms)
	{
		boolean ret = false;
		XLog.getLog().debug("parseConfig...");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		disableExternalEntities(factory);
		try {
			SAXParser sp = factory.newSAXParser();
			ConfigHandler configHandler = new ConfigHandler(this);
			configHandler.reset();
			// No settings map is given, so server and client sections are skipped while channels
			// and forms are filled.
			configHandler.settings = null;
			configHandler.forms = forms;
			configHandler.channels = channels;
			
			if (mAttributeNewLineChar) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int c = 10 * 1024;
				byte[] b = new byte[c];
				// Reads up to 10 KiB per call until read reports no more data, then rewrites the
				// whole text: "a\r\nb" becomes "a&#x0A;b", while a lone \n is left alone. The
				// bytes are decoded and re-encoded as UTF-8 whatever the XML declaration says.
				while (c >= 0) {
					c = in.read(b);
					if (c <= 0)
						break;
					baos.write(b, 0, c);
				}
				byte[] bb = baos.toByteArray();
				String s = new String(bb, "UTF-8");
				s = s.replace("\r\n", "&#x0A;");
				bb = s.getBytes("UTF-8");
				in = new ByteArrayInputStream(bb);
			}
			
			sp.parse(in, configHandler);
			XLog.getLog().debug("parseConfig OK.");
			
			ret = true;
		} catch (Exception e) {
			XLog.getLog().error("XPSXmlParser.parseConfig", e);
		} 
		
		return ret;
	}
	
	public boolean parseConfig(InputStream in, HashMap settings, XDataArray channels)
	{
		boolean ret = false;
		XLog.getLog().debug("parseConfig...");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		disableExternalEntities(factory);
		try {
			SAXParser sp = factory.newSAXParser();
			ConfigHandler configHandler = new ConfigHandler(this);
			configHandler.reset();
			// forms is not set, so form elements are skipped in this variant.
			configHandler.settings = settings;
			configHandler.channels = channels;
			sp.parse(in, configHandler);
			XLog.getLog().debug("parseConfig OK.");
			ret = true;
		} catch (Exception e) {
			XLog.getLog().error("XPSXmlParser.parseConfig", e);
		} 

		return ret; 
	}

	public boolean parseSkin(String file, HashMap skins)
	{
		boolean ret = false;
		
		XLog.getLog().debug("parseConfig...");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		disableExternalEntities(factory);
		InputStream in = null;
		try {
			SAXParser sp = factory.newSAXParser();
			SkinHandler skinHandler = new SkinHandler(this);
			skinHandler.reset();
			skinHandler.skins = skins;
			in = new FileInputStream(file);
			sp.parse(in, skinHandler);
			XLog.getLog().debug("parseConfig OK.");
			ret = true;
		} catch (Exception e) {
			XLog.getLog().error("XPSXmlParser.parseSkin", e);
			ret = false;
		} 
		finally
		{
			// parseSkin opens the file itself, so it also closes it here, ignoring any close
			// error.
			if (in != null)
			{
				try {
					in.close();
				}
				catch(IOException e)
				{
					
				}
			}
		}

		return ret;
	}
}
