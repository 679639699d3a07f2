/*
 * Request parameters shared by every rss call, with the constant names its subclasses use. The
 * constructor selects the rss servlet. ConstructPOST adds the auth token when one exists, plus the
 * gzip format, the link flag, the stored password and the timezone offset.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.util.Utils;

public class MppRSSBase extends MppServerBase {
    static final String LINK = "link";
    static final String TZ = "tz";
    static final String AUTH_T = "auth_t";
    static final String REMAIN = "remain";
    static final String MAXITEMS = "maxitems";
    static final String MAXSIZE = "maxsize";
    static final String WL = "wl";
    static final String TOKENS = "tokens";
    static final String NOITEMS = "noitems";
    static final String FEEDTYPEUPDATE = "feedtypeupdate";
    static final String URLADD = "urladd";
    static final String ADDFEED = "feedadd";
    static final String DELETEFEED = "feeddelete";
    static final String FOLDERADD = "folderadd";
    static final String TF = "tf";
    static final String CATADD = "catadd";
    static final String CATDELETE = "catdelete";
    static final String DUPITEMS = "dupitems";
    static final String FAVFEED = "favfeed";
    static final String GZIP = "gzip";
	
	public MppRSSBase(ISupportProgress iProgress) {
		super(iProgress);
		SERVLET = "rss?";
	}
	
	@Override
	public int getCallId() {
		return SuperCallConstants.MppRSS;
	}
	
	@Override
	protected void initialize_proxy() {
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		// getAuthToken must not return null, since length() is called on it; an empty token leaves
		// auth_t out.
		String auth_t = AppSettings.getInstance().getAuthToken();
		if (auth_t.length() > 0)
		{
	        addParam(strBuilder, AUTH_T, auth_t);			
		}
	    // Every rss call asks for gzip, which MppRSS.ProcessResponse depends on when it un-gzips
	    // the reply.
	    addParam(strBuilder, FORMAT, GZIP);	    
	    addParam(strBuilder, LINK, "1");
	    addParam(strBuilder, PW, AppSettings.getInstance().getPassword());
	    addParam(strBuilder, TZ, Utils.getTimezoneOffset());
	    return strBuilder.toString();
	}
}
