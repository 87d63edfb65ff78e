/*
 * Loads main-page data in two chained requests. Each method first asks PrjService to switch the
 * server's current project, ignoring that reply's body, and only on success issues its own GET
 * with the caller's callback. The caller therefore receives the second response, and a failed
 * switch goes straight to its onException.
 */
package com.gardevik.field365.module.mainpage.service;

import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.module.project.PrjService;
import com.gardevik.field365.utils.HttpHelper;

public class MainPageService {
	
	public static void loadTree(final int versionNo, final BaseRequestCallBack cbk){
		PrjService.changeCurrentProject(new BaseRequestCallBack(cbk.getSender()){
			@Override
			public boolean onSuccess(String res) {
				// versionNo is appended as plain text, so versionNo 3 gives ...&versionNo=3.
				String url = "/api/drawing/drawing/GetMobileTree?parentId=-1&versionNo="+versionNo;
				HttpHelper.getWithLogin(url, null, cbk);
				return true;
			}

			@Override
			public boolean onException(AppException ex) {
				return cbk.onException(ex);
			}
		});
	}
	
	public static void loadAttachment(final BaseRequestCallBack cbk){
		PrjService.changeCurrentProject(new BaseRequestCallBack(cbk.getSender()){
			@Override
			public boolean onSuccess(String res) {
				String url = "/api/attachment/alteration/GetAlterationInfos?includeChild=true";
				HttpHelper.getWithLogin(url, null, cbk);
				return true;
			}

			@Override
			public boolean onException(AppException ex) {
				return cbk.onException(ex);
			}
		});
	}

}
