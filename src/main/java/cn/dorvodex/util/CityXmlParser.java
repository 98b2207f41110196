/*
 * Reads the bundled city XML resource with a pull parser and builds flat lists of City objects.
 * Provinces come from province tags, and cities or districts come from item tags, whose parent id
 * links them to a province. Each method opens its own parser and walks events from start to end of
 * document. It creates a City on a start tag and adds it to the list on the matching end tag. No
 * state is shared between calls.
 */
package cn.dorvodex.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import cn.dorvodex.activity.R;
import cn.dorvodex.bean.City;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class CityXmlParser {
     /**
      * 获取省份信息
      * @param context
      * @return
      * @throws Exception
      */
	public List<City> provinceparse(Context context) throws Exception {
		// The list is created only on START_DOCUMENT, so a failure before that event returns null.
		List<City> cityItems = null;
		City city = null;
		try {
	       XmlResourceParser pullParser = context.getResources().getXml(R.xml.city);  

           //再通过getEventType获取第一个事件类型    
           int eventType = pullParser.getEventType();    
           while (eventType != XmlPullParser.END_DOCUMENT) {    
               switch (eventType) {    
                   case XmlPullParser.START_DOCUMENT:    
                       cityItems = new ArrayList<City>();    
                       break;    
                   case XmlPullParser.START_TAG:    
                       if (pullParser.getName().equals("province")){    
                           city = new City();    
                           // Attributes are read by position, not by name: index 0 is the numeric
                           // id and index 1 is the name. A non-numeric id throws
                           // NumberFormatException, which the catch below turns into a partial
                           // result.
                           city.setId(Integer.valueOf(pullParser.getAttributeValue(0)));    
                           city.setName(pullParser.getAttributeValue(1));    
                           // A parent id of 0 marks a top-level province.
                           city.setPid(0);    
                       }     
                       break;    
                   case XmlPullParser.END_TAG:   
                       //如果遇到</province>结束标签，把city添加到cityItems    
                       if(pullParser.getName().equals("province")){    
                    	   cityItems.add (city);    
                           city = null;    
                       }     
                       break;    
                   default: break;   
               }    
               //调用next获取下一个事件类型    
               eventType = pullParser.next();    
           }    
           pullParser.close();
           return cityItems;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cityItems;
	}
	
	
	/**
	 * 获取市、区信息
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public List<City> itemparse(Context context) throws Exception {
		       // Unlike provinceparse, this method has no catch, so parse and number errors reach
		       // the caller.
		       XmlResourceParser pullParser = context.getResources().getXml(R.xml.city);    
	           List<City> cityItems = null;  
	           City city = null;    
	           int eventType = pullParser.getEventType();    
	           while (eventType != XmlPullParser.END_DOCUMENT){    
	               switch (eventType) {    
	                   case XmlPullParser.START_DOCUMENT:    
	                       cityItems = new ArrayList<City>();    
	                       break;    
	                   case XmlPullParser.START_TAG:    
	                       if (pullParser.getName().equals("item")){    
	                           city = new City();   
	                          
	                           // For items, attribute 0 is the parent province id and attribute 1
	                           // is the item's own id.
	                           city.setPid(Integer.parseInt(pullParser.getAttributeValue(0)));   
	                           
	                           city.setId(Integer.parseInt(pullParser.getAttributeValue(1)));    
	                           // Advancing once lands on the text event inside the tag, which
	                           // holds the name. This assumes the name directly follows the start
	                           // tag. The next() at the bottom of the loop then moves on to the
	                           // end tag.
	                           eventType = pullParser.next(); 
	                           city.setName(pullParser.getText());
	                       }     
	                       break;    
	                   case XmlPullParser.END_TAG:    
	                       if(pullParser.getName().equals("item")){    
	                    	   // Each item is added when its end tag is reached, so the list keeps
	                    	   // document order.
	                    	   cityItems.add(city);   
	                           city = null;    
	                       }     
	                       break;    
	               }    
	               eventType = pullParser.next();      
	           }    
	           pullParser.close();
	           return cityItems;    
	}    
	
	/**
	 * 根据id获取市、区信息
	 * @param context
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public List<City> itemparseByid(Context context,int id) throws Exception {
	    // Keeps only items whose parent id equals id. For example, with id 1, an item with
	    // attributes 1 and 101 is kept, while one with 2 and 201 is skipped.
	    XmlResourceParser pullParser = context.getResources().getXml(R.xml.city);    
        List<City> cityItems = null; 
        City city = null;    
        int eventType = pullParser.getEventType();    
        while (eventType != XmlPullParser.END_DOCUMENT){    
            switch (eventType) {    
                case XmlPullParser.START_DOCUMENT:    
                	cityItems = new ArrayList<City>();    
                    break;    
                case XmlPullParser.START_TAG:    
                    if (pullParser.getName().equals("item")){    
                    	city = new City();   
                        // A City is created for every item, but its fields are set only when the
                        // parent id matches.
                        if(Integer.parseInt(pullParser.getAttributeValue(0)) == id) {
                    	    city.setPid(Integer.parseInt(pullParser.getAttributeValue(0)));   
                        	city.setId(Integer.parseInt(pullParser.getAttributeValue(1)));    
                        	eventType = pullParser.next(); 
                            city.setName(pullParser.getText());
                        } else {
                        	// Stepping past the text event here keeps both branches aligned, so
                        	// the loop's next() reaches the item's end tag either way.
                        	eventType = pullParser.next();
                        }
                    }     
                    break;    
                case XmlPullParser.END_TAG:    
                    // Only a City with a positive id is added, so an item whose fields were never
                    // set is expected to be left out here.
                    if(pullParser.getName().equals("item") && city!=null && city.getId()>0){    
                 	   cityItems.add(city);   
                       city = null;    
                    }     
                    break;    
            }    
            eventType = pullParser.next();      
        }    
        pullParser.close();
        return cityItems;    

	}

}
