/*
 * Models a bookmark that lists child ids, has a parent container id, carries icons, and keeps a
 * key/value property map filled from XML attributes or a stream. The child ids are held twice: as
 * the comma-joined Content string and as the elements list. Many settings getters check this
 * bookmark first, then walk up through containers fetched from GroupDataCache by containerId until
 * "G000" or a missing container, then fall back to AppSettings. Serialize and Deserialize must
 * keep the same field order. Deserialize reads enclosures only for version 70 and up, and
 * properties only above 90.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Bookmark extends Group implements ISerializable {

	private static final String TAG = "Bookmark";

	/**
	 * Id of the parent bookmark. "G000" marks the top, and every parent walk in this class stops
	 * there.
	 */
	public String containerId = "";
	private boolean bDefault = false;
	private boolean bBrowseable = false;
	private String adMethod = "";
	/**
	 * Comma-joined form of elements. setElements, addElement and removeElement keep the two in
	 * step.
	 */
	private String Content = "";
	private int nDisplayIndex = 0;
	/**
	 * Non-empty ids from Content, in order. Ids starting with "F" are read as feeds, and
	 * getChildFeeds treats all others as bookmarks.
	 */
	private ArrayList<String> elements = new ArrayList<String>();
    private static final String tagF = "F";
    /**
     * Created lazily by setProperty. While it is null, getProperty finds no local key and defers
     * to the container.
     */
    private HashMap<String,String> properties = null;

	public Bookmark() {}

	/**
	 * A null name becomes "". Content must not be null, because setElements splits it.
	 */
	public Bookmark(String id, String name, String content) {

		if (name == null)
			name = "";
		Id = id;
		Label = name;

		setElements(content);
	}

	@Override
	public String toString() {
		// attrs is inherited from Group and is appended straight after the label.
		return (Label + attrs + " (" + Id + ")");
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		setElements(content);
	}

    /**
     * Every attribute with a non-empty value is stored as a property under its local name. If that
     * name maps to a Group.Attributes flag and the value is "1", the flag is also set. Other
     * values do not clear a flag that is already set.
     */
    public void handleBehaviorAttributes(org.xml.sax.Attributes atts)
    {
        if(atts != null){
            Diagnostics.i(TAG, "handleBehaviorAttributes");

            String localName;
            String value;
            int num = atts.getLength();
            for (int i = 0; i < num; i++) {
                value = atts.getValue(i);
                if (value != null && value.length() > 0) {
                    localName = atts.getLocalName(i);
                    Diagnostics.i(TAG, localName + "=" + value);

                    Group.Attributes a = attributeFromKey(localName);
                    if(a !=null )
                    {
                        if(value.equals("1"))
                            attributes.add(a);
                    }

                    setProperty(localName, value);
                }
            }
        }
    }

    /*
	 * Returns all of the feeds from children of this bookmark
	 */
	public ArrayList<Feed> getChildFeeds() {

		// Feed ids are resolved directly, and any other id is resolved as a bookmark whose feeds
		// are added in turn. The result flattens the subtree depth-first in content order. For
		// example, "F1,B2" where B2 holds "F3" gives [F1, F3]. Ids the cache does not know are
		// skipped.
		final ArrayList<Feed> flist = new ArrayList<Feed>();
		final String[] content = this.getContent().split(",");
		for (final String id : content) {
			if (id.startsWith(tagF)) {
				final Feed feed = GroupDataCache.getInstance().getFeedById(id);
				if (feed != null) {
					flist.add(feed);
				}
			} else {
				final Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(id);
				if (bookmark != null) {
					final ArrayList<Feed> list = bookmark.getChildFeeds();
					flist.addAll(list);
				}
			}
		}
		return flist;
	}

    /*
   * Returns all of the bookmarks from children of this bookmark
   */
    public ArrayList<Bookmark> getChildBookmarks() {

        final ArrayList<Bookmark> blist = new ArrayList<Bookmark>();
        // Each id, feed ids included, is looked up as a bookmark, and only hits are kept. There is
        // no recursion, so only direct children are returned.
        final String[] content = this.getContent().split(",");
        for (final String id : content) {

            final Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(id);
            if (bookmark != null) {
                blist.add(bookmark);
            }
        }
        return blist;
    }


	/**
	 * Returns true if this bookmarks contains feed ids
	 *
	 */
	public boolean feedsExist() {
		// Only the first element is checked, so "B1,F2" gives false even though F2 is a feed.
		// firstFeed depends on the same check.
		return ((elements.size() > 0 && elements.get(0).startsWith(tagF)));
	}

	public int getFeedCount() {
		int count =0;
		for(String s : elements)
		{
			if(s.startsWith(tagF))count++;
		}
		return count;
	}

    public String firstFeed()
    {
        return (feedsExist() ? elements.get(0) : "");
    }

    public String getFullFolderPath(){
        // Recurses up the containers, joining labels with "/" until the parent is "G000" or
        // missing. For bookmark X whose container A sits directly under "G000", the result is
        // "A/X". For sports content, attrs is added to this level's label only.
        if (!containerId.equals("G000")) {
            final Bookmark container = GroupDataCache.getInstance().getBookmarkById(containerId);
            if (container != null) {
                return isSportsContent() ? container.getFullFolderPath() + "/"  + Label+attrs : container.getFullFolderPath() + "/"  + Label;
            }
        }

        return Label;
    }


	public Enclosure getFolderIcon(boolean bFocus) {
		Enclosure enc=null;

		// When focused, the focus icon is tried first and the default icon is the fallback.
		if(bFocus)
        {
            enc = getFocusIcon();

            if(enc == null)
                enc = getDefaultIcon();
        }
        else
        {
            enc = getDefaultIcon();
        } 

		// get the icon from the parent, if no icon set on this bookmark
		if (enc==null && !containerId.equals("G000")) {

            Bookmark container = GroupDataCache.getInstance().getBookmarkById(containerId);
            if(bFocus && container != null)
			enc = container.getFolderIcon(bFocus);

			if (enc!=null)
                enc.setItemId(Id);
		}

		return enc;
	}

	/**
	 * Rebuilds elements from content and drops empty pieces. For example, "F1,,F2" gives [F1, F2],
	 * while Content keeps the string as given.
	 */
	private void setElements(String content) {
		Content = content;
		if (elements != null)
			elements.clear();
		else
			elements = new ArrayList<String>();

		String[] ele = content.split(",");
		for (String str : ele) {
			if (str.length()>0)
				elements.add(str);
		}
	}

	// clears the elements of this bookmark
	public void clearElements() {
		// The empty string splits into one empty piece, which is dropped, leaving elements empty.
		setElements("");
	}

	// add an element to this bookmark
	public void addElement(String elementId) {
		// Duplicates are ignored. A comma is added only when Content is non-empty, so the first
		// add stores just the id.
		if (!elements.contains(elementId)) {
			elements.add(elementId);
			if (Content.length() > 0)
				Content += ",";
			Content += elementId;
		}
	}

	// removes an element from a bookmark
	public void removeElement(String elementId) {
		// Removes the first matching element, then rebuilds Content from what is left. This also
		// drops any empty pieces the old string held.
		if (elements.contains(elementId)) {
			
			  elements.remove(elementId);
			  Content = "";
			  int count = elements.size();
			 
			  for (int i = 0; i < count; i++){
				  if (Content.length() > 0)
				         Content += ",";
			     Content += elements.get(i); 
			  }
             
		}
	}

	public String getAdMethod() { return adMethod; }

	public String getParentId() {
		return containerId;
	}
	
	 public void setParentId(String id) {
		   containerId = id;
	    }

	public int getDisplayIndex() {
		return nDisplayIndex;
	}

	public void setDisplayIndex(int value) {
		nDisplayIndex = value;
	}

    /**
     * If the key is present locally, its value is returned even when empty, and the walk stops.
     * Otherwise the container is asked recursively. The result is "" when the walk ends at "G000"
     * or at a missing container.
     */
    private String getProperty(String key){
        String returnValue = "";

        if(properties != null && properties.containsKey(key)){
            returnValue = properties.get(key);
        }
        else if(!containerId.equals("G000")){
            final Bookmark container = GroupDataCache.getInstance().getBookmarkById(containerId);
            if (container != null) {
                returnValue = container.getProperty(key);
            }
        }

        return returnValue;
    }

    private void setProperty(String key, String value){
        if(properties == null){
            properties = new HashMap<String,String>();
        }

        properties.put(key,value);
    }

    /**
     * The first Nav flag found, checked from 1 to 9, wins. With no flag, the value is inherited
     * from the container. AppSettings is used at "G000" or when the container is missing.
     */
    public int navigator_layout(){
        int nav = 0;

        if(attributes.contains(Group.Attributes.Nav1) )
            nav = 1;
        else if(attributes.contains(Group.Attributes.Nav2))
            nav = 2;
        else if(attributes.contains(Group.Attributes.Nav3))
            nav = 3;
        else if(attributes.contains(Group.Attributes.Nav4))
            nav = 4;
        else if(attributes.contains(Group.Attributes.Nav5))
            nav = 5;
        else if(attributes.contains(Group.Attributes.Nav6))
            nav = 6;
        else if(attributes.contains(Group.Attributes.Nav7))
            nav = 7;
        else if(attributes.contains(Group.Attributes.Nav8))
            nav = 8;
        else if(attributes.contains(Group.Attributes.Nav9))
            nav = 9;
        else if (!containerId.equals("G000")) {
            final Bookmark container = GroupDataCache.getInstance().getBookmarkById(containerId);
            if (container == null) {
                nav = AppSettings.getInstance().navigator_layout();
            } else {
                nav = container.navigator_layout();
            }
        }else{
            nav = AppSettings.getInstance().navigator_layout();
        }
        return nav ;
    }

    public int itemsviewer_layout(){
        int lay = 0;

        // Unlike navigator_layout, there is no container lookup. A missing flag goes straight to
        // AppSettings.
        if(attributes.contains(Group.Attributes.ItemsV1) )
            lay = 1;
        else if(attributes.contains(Group.Attributes.ItemsV2))
            lay = 2;
        else if(attributes.contains(Group.Attributes.ItemsV3))
            lay = 3;
        else if(attributes.contains(Group.Attributes.ItemsV4))
            lay = 4;
        else if(attributes.contains(Group.Attributes.ItemsV5))
            lay = 5;
        else if(attributes.contains(Group.Attributes.ItemsV6))
            lay = 6;
        else if(attributes.contains(Group.Attributes.ItemsV7))
            lay = 7;
        else
            lay = AppSettings.getInstance().itemsviewer_layout();

        return lay ;
    }

    public String ads_provider(){
        // getProperty has already walked the containers. When it returns "", the chain is walked
        // again through container.ads_provider, and that walk ends at AppSettings.
        String value = getProperty("ads_provider");
        if(value.length()<=0){
            if (!containerId.equals("G000")) {
                final Bookmark container = GroupDataCache.getInstance().getBookmarkById(containerId);
                if (container == null) {
                    value = AppSettings.getInstance().ads_provider();
                } else {
                    value = container.ads_provider();
                }
            }else{
                value = AppSettings.getInstance().ads_provider();
            }
        }
        return value;
    }

    public int ads_expiration_interval(){
        // The ads getters below share one pattern. An empty result from the whole chain falls back
        // to AppSettings, and numbers are parsed by Utils.ParseInteger.
        String value = getProperty("ads_ttl");
        if(value.length()>0){
            return Utils.ParseInteger(value);
        }else{
            return AppSettings.getInstance().ads_expiration_interval();
        }
    }

    public int ads_articles_show_every(){
        String value = getProperty("ads_articles_show_every");
        if(value.length()>0){
            return Utils.ParseInteger(value);
        }else{
            return AppSettings.getInstance().ads_articles_show_every();
        }
    }

    public int ads_articles_show_offset(){
        String value = getProperty("ads_articles_show_offset");
        if(value.length()>0){
            return Utils.ParseInteger(value);
        }else{
            return AppSettings.getInstance().ads_articles_show_offset();
        }
    }

    public int ads_articles_show_max(){
        String value = getProperty("ads_articles_show_max");
        if(value.length()>0){
            return Utils.ParseInteger(value);
        }else{
            return AppSettings.getInstance().ads_articles_show_max();
        }
    }

    public boolean ads_articles_show(){
        // Boolean properties are true only for "1". Any other non-empty value, such as "true",
        // gives false without consulting AppSettings.
        String value = getProperty("ads_articles_show");
        if(value.length()>0){
            return value.equals("1");
        }else{
            return AppSettings.getInstance().ads_articles_show();
        }
    }

    public boolean ads_articles_show_top(){
        String value = getProperty("ads_articles_fixed_top");
        if(value.length()>0){
            return value.equals("1");
        }else{
            return AppSettings.getInstance().ads_articles_show_top();
        }
    }

    public boolean ads_articles_show_bottom(){
        String value = getProperty("ads_articles_fixed_bottom");
        if(value.length()>0){
            return value.equals("1");
        }else{
            return AppSettings.getInstance().ads_articles_show_bottom();
        }
    }

    public boolean ads_description_show(){
        String value = getProperty("ads_description_show");
        if(value.length()>0){
            return value.equals("1");
        }else{
            return AppSettings.getInstance().ads_description_show();
        }
    }

    public boolean ads_fullstory_show(){
        String value = getProperty("ads_fullstory_show");
        if(value.length()>0){
            return value.equals("1");
        }else{
            return AppSettings.getInstance().ads_fullstory_show();
        }
    }

    public boolean ads_show_top(){
        String value = getProperty("ads_show_top");
        if(value.length()>0){
            return value.equals("1");
        }else{
            return AppSettings.getInstance().ads_show_top();
        }
    }

    public boolean ads_show_top_fixed(){
        String value = getProperty("ads_show_top_fixed");
        if(value.length()>0){
            return value.equals("1");
        }else{
            return AppSettings.getInstance().ads_show_top_fixed();
        }
    }

    public boolean ads_show_bottom(){
        // The property key is "ads_show_bottom_fixed", not the method name.
        String value = getProperty("ads_show_bottom_fixed");
        if(value.length()>0){
            return value.equals("1");
        }else{
            return AppSettings.getInstance().ads_show_bottom();
        }
    }

    public String admarvel_siteid(){
        // The key is spelled "admarvel_siteID", with capital letters at the end.
        String value = getProperty("admarvel_siteID");
        if(value.length()>0){
            return value;
        }else{
            return AppSettings.getInstance().admarvel_siteid();
        }
    }

    public String admarvel_partnerid(){
        String value = getProperty("admarvel_partnerid");
        if(value.length()>0){
            return value;
        }else{
            return AppSettings.getInstance().admarvel_partnerid();
        }
    }

	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		// The read order must match Serialize exactly.
		Id = reader.readUTF();
		Label = reader.readUTF();
		final String content = reader.readUTF();
		setElements(content);

        // The stored attrs string is passed to the inherited setAttribute.
        setAttribute(reader.readUTF());

        bDefault = reader.readBoolean();

		bBrowseable = reader.readBoolean();
		nDisplayIndex = reader.readInt();
		containerId = reader.readUTF();
		adMethod = reader.readUTF();

		Enclosure item;
		int count;

		// Each Enclosure gets this Id before its own Deserialize. enclosures is replaced only when
		// count is positive, so a count of 0 leaves the current list.
		if(version >= 70)
		{
			count = reader.readInt();

			if(count > 0)
			{
				enclosures = new ArrayList<Enclosure>();
				for(int i=0; i<count; i++)
				{
					item = new Enclosure();
					item.setItemId(Id);
					item.Deserialize(reader, version);
					if(item !=null)
						enclosures.add(item);
				}
			}

		}

		// Properties exist only from version 91 onward. Flags are derived from "1" values the same
		// way as in handleBehaviorAttributes.
		if(version>90){

            count = reader.readInt();

            if(count > 0)
            {
                for(int i=0; i<count; i++)
                {
                    String key = reader.readUTF();
                    String value = reader.readUTF();

                    Group.Attributes a = attributeFromKey(key);
                    if(a !=null )
                    {
                        if(value.equals("1"))
                            attributes.add(a);
                    }

                    setProperty(key,value);
                }
            }
        }

        // Always returns true. Read failures surface as IOException instead.
        return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeUTF(Id);
		writer.writeUTF(Label);
		writer.writeUTF(Content);
        // Every block is written unconditionally, including the enclosure count and the property
        // block. The output therefore matches the layout Deserialize reads for versions above 90.
        writer.writeUTF(attrs);
        writer.writeBoolean(bDefault);

		writer.writeBoolean(bBrowseable);
		writer.writeInt(nDisplayIndex);
		writer.writeUTF(containerId);
		writer.writeUTF(adMethod);

		int count;
		Enclosure item;

		if(enclosures !=null)
		{
			count = enclosures.size();
			writer.writeInt(count);
			for(int i=0; i<count; i++)
			{
				item = enclosures.get(i);
				item.Serialize(writer);
			}
		}
		else
		{
			// A count of 0 stands in when no enclosures exist, keeping the layout fixed.
			writer.writeInt(0);
		}

        if(properties !=null)
        {
            // HashMap iteration order is unspecified. This is harmless here, because Deserialize
            // reads the pairs back into a map.
            Set<String> set = properties.keySet();
            Iterator<String> itr = set.iterator();

            writer.writeInt(set.size());

            while(itr.hasNext()) {
                String key = itr.next();
                writer.writeUTF(key);
                writer.writeUTF(properties.get(key));
            }
        }
        else
        {
            writer.writeInt(0);
        }

		return true;
	}

}
