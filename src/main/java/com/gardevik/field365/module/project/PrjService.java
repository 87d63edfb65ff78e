/*
 * Wraps two logged-in GET calls to the project API. One tells the server which project is current,
 * using the id held in SessionContext, and the other fetches a project list.
 */
package com.gardevik.field365.module.project;

import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.utils.HttpHelper;
import com.lidroid.xutils.http.RequestParams;

public class PrjService {
	public static void changeCurrentProject(BaseRequestCallBack cbk){
		long prjId = SessionContext.getCurrentPrjId();
		String url = "/api/project/project/changeproject";
		RequestParams params = new RequestParams();
		// The long id is sent as its decimal string, so 42 becomes id=42.
		params.addQueryStringParameter("id", String.valueOf(prjId));
		HttpHelper.getWithLogin(url, params, cbk);
	}
	
	public static void getProjectList(BaseRequestCallBack cbk){
		HttpHelper.getWithLogin("/api/project/project/getprojectsbyuserid", null, cbk);
	}
}
