/*
 * Keeps an object's named properties in a map that is created on first write and keyed by formal
 * name, plus an ID read from the "id" attribute. Subclasses feed parser attributes through
 * setProperty. Readers use the getters, which return an empty string or null instead of failing
 * when nothing is stored. createProperty and changes made through setProperty raise a dirty flag,
 * which nothing here clears; addProperty and removeProperty leave it as it is.
 */
package com.handmark.mpp.data.sports;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;

public class SportsObject 
{
    private static final String tagID = "id";
    
    public static final String MINUTE = "'";
    public static final String MINUTE_PLUS = "' +";
	   
    private HashMap<String, SportsProperty> properties = null;
	private boolean bDirty = false;
    private String ID = "";
    
    public SportsObject()
    {
    }
    
    public SportsObject(Attributes atts)
    {
    	if(atts != null) {
    		// getValue returns null when the element has no id attribute, so ID can end up null
    		// even though it starts as "".
    		ID = atts.getValue(tagID);
    	}
    }
    
    public String getID()
    {
    	return ID;
    }
    
    /**
     * Gives "" both when no map exists yet and when the name is absent, so callers can call string
     * methods on the result directly.
     */
    public String getPropertyValue(String formal_name)
    {
        if(properties != null) {
            if(properties.containsKey(formal_name)) {
                SportsProperty prop = properties.get(formal_name);
                return prop.mvalue;
            }
        }
        
        return "";
    }

    public String getPropertyValue(int ID)
    {
        SportsProperty prop = getProperty(ID);
        if(prop != null) {
            return prop.mvalue;
        }
        
        return "";
    }
    
    public int getPropertyValueInt(String formal_name)
    {
        String value = getPropertyValue(formal_name);
        return Utils.ParseInteger(value);
    }
    
    public SportsProperty getProperty(String formal_name)
    {
        if(properties != null) {
            if(properties.containsKey(formal_name)) {
                return properties.get(formal_name);
            }
        }
        
        return null; 
    }
    
    /**
     * Scans every stored property in HashMap iteration order; if several share the same numeric
     * ID, whichever the map yields first is returned.
     */
    public SportsProperty getProperty(int ID)
    {           
        if(properties != null) {
            Set<String> set = properties.keySet();
            Iterator<String> itr = set.iterator(); 
            while(itr.hasNext()) {
               String key = itr.next(); 
               SportsProperty prop = properties.get(key);
               if(prop.ID == ID) {
                   return prop;
               }
            }
        }
        return null;
    }
    
    public void setProperty(String formal_name, String value)
    {
        // Subclasses pass atts.getValue results straight in, so a missing attribute arrives as
        // null and is skipped here.
        if(formal_name == null || value == null) {
            return;
        }
                
        SportsProperty prop = null;

        if(properties == null) {
            properties = new HashMap<String, SportsProperty>();
        }
        
        if(properties.containsKey(formal_name)) {
            prop = properties.get(formal_name);

            // An empty value never creates a property: it removes an existing one, and for an
            // absent name nothing happens and the dirty flag is left unchanged.
            if(value.equals("")) {  //remove property if value is empty
                removeProperty(prop);
            } else {
                prop.mvalue = value;
            }
            
			setDirty();
        } else {  
        	if(!value.equals("")) {
        		// New entries always get ID 0; createProperty stores them and sets the dirty flag.
        		prop = createProperty(0, formal_name, value);
			}
        }
    }

    public void addProperty(SportsProperty prop)
    {
    	if(prop != null)
    	{
    		if(properties == null)
    		{
    			properties = new HashMap<String, SportsProperty>();
    		}
    		
    		// On a duplicate formal name the property already stored is kept and the new one is
    		// dropped.
    		if(!properties.containsKey(prop.mformal_name))
    		{
    			properties.put(prop.mformal_name, prop);
    		}
    	}
    }
    
    public void removeProperty(SportsProperty prop)
    {
        if(properties == null) {
            Diagnostics.e("SportsObject", "properties == null");
            return;
        }
        
        // prop must be non-null, since its formal name is read to find the map entry.
        properties.remove(prop.mformal_name);
    }
    
    public SportsProperty createProperty(int ID, String formal_name, String value)
    {
        if(properties == null) {
            properties = new HashMap<String, SportsProperty>(); 
        }
        
        SportsProperty prop = new SportsProperty(ID, formal_name, value);        
        // put replaces any property already stored under this name.
        properties.put(formal_name, prop);
        setDirty();
        return prop;
    }
    
    public boolean isDirty()
    {
        return bDirty;
    }
    
    public void setDirty()
    {
        bDirty = true;
    }    
}
