package com.renbera.general;

import android.content.Context;
import android.util.Base64OutputStream;

import com.renbera.general.api.Image;
import com.renbera.general.api.ImageSingle;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ImageHandler extends DefaultHandler {
	/**
	 * Each flag is set when its element opens and cleared when it closes; characters() checks them
	 * in order, so at most one field receives a given text chunk.
	 */
	private boolean inImgThumbId = false;
	private boolean inImgId = false;
	private boolean inImgData = false;
	private boolean inImgCaption = false;
	/**
	 * Holds the img id whose data was most recently written to a cache file.
	 */
	public  String imageId;
	private ImageSingle toReturn;
	private Image imageBeingParsed;
	private BufferedOutputStream bos ;
	private BufferedWriter buf;
	private FileWriter osw;
	private Base64OutputStream baseOut;
	Context context;
	
	/**
	 * Returns null until a parse reaches startDocument.
	 */
	public ImageSingle getParsedImageSingle() {
		return toReturn;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts){
		// name is the local name, which a namespace-aware parser reports.
		if (name.trim().contentEquals("img_thumb_id")) {
			Log.d(getClass().getSimpleName(),"In starting imgThumbID");
			this.inImgThumbId = true;
		}else if(name.trim().contentEquals("img_id")) {
			Log.d(getClass().getSimpleName(),"In starting imgID");
			this.inImgId = true;
		}else if(name.trim().contentEquals("img_data")) {
			Log.d(getClass().getSimpleName(),"In starting imgData");
			this.inImgData = true;
		}else if(name.trim().contentEquals("caption")) {
			Log.d(getClass().getSimpleName(),"In starting caption");
			this.inImgCaption = true;
		} 

	}

	@Override
	public void endElement(String uri, String name, String qName) throws SAXException {
		if (name.trim().contentEquals("img_thumb_id")) {
			Log.d(getClass().getSimpleName(),"In closing imgThumbID");
			this.inImgThumbId = false;
		} else if(name.trim().contentEquals("img_id")) {
			Log.d(getClass().getSimpleName(),"In closing imgID");
			this.inImgId = false;
		} else if(name.trim().contentEquals("img_data")) {
			Log.d(getClass().getSimpleName(),"In closing imgData");
			this.inImgData = false;
			
			try
			{
				// The writer is closed and cleared, so a later img_data block opens its own file.
				if (buf!=null) {
					buf.flush();
					buf.close();
					buf = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(name.trim().contentEquals("caption")) {
			Log.d(getClass().getSimpleName(),"In closing imgCaption");
			this.inImgCaption = false;
		} else if(name.trim().contentEquals("item")) {
			Log.d(getClass().getSimpleName(),"In Adding Image");
			// Each item adds the Image it filled; the next item fills a new one.
			toReturn.getItem().add(imageBeingParsed);
			imageBeingParsed = new Image();
		} 
		
    }

	@Override
	public void startDocument() throws SAXException {
		Log.d(getClass().getSimpleName(),"In start doc");
		// Resetting here gives each parse a new list and a new Image for the first item.
		imageBeingParsed = new Image();
		toReturn = new ImageSingle();
		

	}
	
	@Override
	public void endDocument() throws SAXException {
		Log.d(getClass().getSimpleName(),"In end doc");
		super.endDocument();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX can deliver one element's text in several calls; each call overwrites the id with
		// that chunk's number. Integer.valueOf throws NumberFormatException on text that is not a
		// whole number.
		if (inImgThumbId) {
			String chars = new String(ch).substring(start, start + length);
			Log.d(getClass().getSimpleName(),"In imgthumb: " + chars);
			if(chars == null) {
				imageBeingParsed.setImgThumbId(0);
			} else {
				imageBeingParsed.setImgThumbId(Integer.valueOf(chars));
			}
		
		} else if(inImgId) {
			String chars = new String(ch).substring(start, start + length);
			Log.d(getClass().getSimpleName(),"In imgID: " + chars);
			if(chars == null) {
				imageBeingParsed.setImgId(0);
			} else {
				imageBeingParsed.setImgId(Integer.valueOf(chars));
			}
			
		} else if(inImgData) {
			// The whole buffer is passed with its offsets; appendImageData writes only the
			// start..start+length slice.
			appendImageData(String.copyValueOf(ch),start,length);
		} else if(inImgCaption) {
			// Each chunk replaces the caption rather than adding to it, so the last chunk is the
			// one kept.
			String chars = new String(ch).substring(start, start + length);
			Log.d(getClass().getSimpleName(),"In imgcaption: " + chars);
			if(chars == null) {
				imageBeingParsed.setCaption("Empty");
			} else {
				imageBeingParsed.setCaption(chars);
			}
		}
		
	}
	
	/**
	 * Parse errors are logged and not rethrown; getParsedImageSingle then returns whatever had
	 * been built when the error occurred.
	 */
	public void parseStream(InputStream inStream) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handler matches local names, which only a namespace-aware parser reports.
		spf.setNamespaceAware(true);
		SAXParser sp;
        try {
			sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // external entities resolve to empty content
	        xr.setEntityResolver(new EntityResolver() {
	        	@Override
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	        xr.setContentHandler(this);
	        xr.parse(new InputSource(inStream));
		} catch (ParserConfigurationException e) {
			Log.e(getClass().getSimpleName(), "Parser Config Error: " + e.getMessage());
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e(getClass().getSimpleName(), "Parser Sax Error: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Parser IO Error: " + e.getMessage());
			e.printStackTrace();
		}
       
	}
	
	public void setImageId(String string) {
		imageId = string;
	}
	
	public String getImageId() {
		return imageId;
	}
	
    /**
     * Opens the cache file on the first data chunk of an img_data element; its later chunks go to
     * that same file.
     */
    private void appendImageData(String chars, int start, int length) {
    	
    	try {		
			// The file name comes from the current Image's imgId, so an img_id element must come
			// before img_data in an item. For id 42 the path is /data/data/<package>/files/42. The
			// FileWriter opens in append mode, so the data is added after any content already in
			// that file.
			if (buf==null) {
				System.out.println("=434242342========================="+"buffer null"+chars);
				File cacheData = new File("/data/data/"+getClass().getPackage().getName()+"/files");
				cacheData.mkdir();
				String cachePath = "/data/data/"+getClass().getPackage().getName()+"/files/"+Integer.toString(imageBeingParsed.getImgId());
				this.setImageId(""+imageBeingParsed.getImgId());
				File cacheFile = new File(cachePath);
				osw = new FileWriter(cacheFile, true);
				
				buf = new BufferedWriter(osw,8192); //buffer length
			}
				System.out.println("======================"+"buffer else"+"  "+buf);
				
				buf.append(chars, start, length);
				
				System.out.println("======================"+"buffer else"+" "+buf.toString());
			}catch (IOException e) {
				Log.e(getClass().getSimpleName(),"Error in writing to cache1: "+e.getMessage());
				e.printStackTrace();
			} 
	}

}
