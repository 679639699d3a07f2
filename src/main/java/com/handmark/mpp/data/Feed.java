/*
 * Extends Group with feed-level text fields (long name, link, web address, token, bookmark id) and
 * five flags, and writes or reads them as a fixed sequence over data streams. Serialize always
 * emits the newer layout, while Deserialize picks a layout from the version number it is given.
 * The writer's field order and the reader's newer branch must therefore change together. On read,
 * the attribute string goes through setAttribute so that Group's parsed attribute list is rebuilt
 * from it.
 */
package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Feed extends Group implements	ISerializable
{
	private String LongName = "";
	public String SubjectId = "";
	public String Link = "";
	public String Web = "";
	private String Token = "";
	public String BookmarkId = "";
	private boolean bExact = false;
	private boolean bDefault = false;
	private boolean bFromParent = false;
	private boolean bBrowseable = false;
	private boolean bHeadline  = false;
	/**
	 * Image data and its count are held in memory only; Serialize writes neither of them.
	 */
	public byte[] ImageBytes = null;
	public int ImageByteCount = 0;

	public Feed() {
	}

	/**
	 * Only the Group id and label are set; every other field keeps its empty or false default.
	 */
	public Feed(String id, String label) {
		Id = id;
		Label = label;
	}

	public void setBookmarkId(String sBookmarkId) {
		BookmarkId = sBookmarkId;
	}

	public void setExact(boolean bexact) {
		bExact = bexact;
	}

	public boolean isExact()
	{
		return bExact;
	}
	
	public void setHeadline(boolean headline) {
		bHeadline = headline;
	}

	public boolean isHeadline()
	{
		return bHeadline;
	}
	
	public String getToken() {
		return Token;
	}

	/**
	 * A null token is ignored, and the previous value (initially empty) is kept.
	 */
	public void setToken(String token) {
		if(token != null) 
			Token = token;
	}
	
	public boolean isBrowseable() {
		return bBrowseable;
	}

	public void setBrowseable(boolean isbrowseable) {
		bBrowseable = isbrowseable;
	}

	/**
	 * Overrides Group's check of the parsed Default attribute, so a feed reports only its own
	 * stored flag, set by setDefault or Deserialize.
	 */
	@Override
	public boolean isDefault() {
		return bDefault;
	}

	public void setDefault(boolean isdefault) {
		bDefault = isdefault;
	}

	public boolean fromParentAccount() {
		return bFromParent;
	}

	public void setFromParentAccount(boolean fromParent) {
		bFromParent = fromParent;
	}

	@Override
	public String toString() {
		// For example, BookmarkId "B1" and Label "News" give "Bookmark:B1  Feed:News".
		return "Bookmark:" + BookmarkId + "  Feed:" + Label;
	}

	@Override
	public boolean Deserialize(DataInputStream reader, int version)
			throws IOException {
		// Streams below version 80 carry fifteen values: twelve strings, three of them unused,
		// with the exact flag stored as text that counts only when it equals "true", then three
		// booleans. They have no headline flag, so bHeadline keeps its current value.
		if(version < 80) {
			// older format: some fields are read and discarded
			this.Id = reader.readUTF();
			this.LongName = reader.readUTF();
			this.Label = reader.readUTF();
			reader.readUTF();
			this.bExact = reader.readUTF().equals("true");
			reader.readUTF();
			this.Link = reader.readUTF();
			this.Web = reader.readUTF();
			this.Token = reader.readUTF();
			reader.readUTF();
			this.BookmarkId = reader.readUTF();
			this.setAttribute(reader.readUTF());
			this.bDefault = reader.readBoolean();
			this.bFromParent = reader.readBoolean();
			this.bBrowseable = reader.readBoolean();
		} else {
			this.Id = reader.readUTF();
			this.LongName = reader.readUTF();
			this.Label = reader.readUTF();
			this.Link = reader.readUTF();
			this.Web = reader.readUTF();
			this.Token = reader.readUTF();
			this.BookmarkId = reader.readUTF();
			this.setAttribute(reader.readUTF());
			this.bExact = reader.readBoolean();
			this.bDefault = reader.readBoolean();
			this.bFromParent = reader.readBoolean();
			this.bBrowseable = reader.readBoolean();
			this.bHeadline = reader.readBoolean();
		} 

		return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		// The order must match the newer branch of Deserialize value for value: eight strings,
		// then five booleans.
		writer.writeUTF(this.Id);
		writer.writeUTF(this.LongName);
		writer.writeUTF(this.Label);
		writer.writeUTF(this.Link);
		writer.writeUTF(this.Web);
		writer.writeUTF(this.Token);
		writer.writeUTF(this.BookmarkId);
		writer.writeUTF(this.attrs);
		writer.writeBoolean(this.bExact);
		writer.writeBoolean(this.bDefault);
		writer.writeBoolean(this.bFromParent);
		writer.writeBoolean(this.bBrowseable);
		writer.writeBoolean(this.bHeadline);
		return true;
	}
}
