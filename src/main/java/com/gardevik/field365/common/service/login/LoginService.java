/*
 * Signs the user in against the account server in two ways: an interactive password login that
 * shows a loading dialog and opens the main page, and a background re-login that reuses the stored
 * user token and sequence number. Both flows chain the same steps: post a LoginReqCmd to the
 * validate endpoint, exchange the returned ticket at the appAuth endpoint, and copy the client's
 * cookies into the application store. They then record the session through loginSuccess, load the
 * project list and switch the current project. All state is static and shared by every caller: an
 * in-memory logged-in flag, and a login state kept in the shared cache with a 40-second timeout. A
 * second background login is refused while one is marked in progress.
 */
package com.gardevik.field365.common.service.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.gardevik.field365.base.BaseLoadingDialog;
import com.gardevik.field365.base.BaseRequestCallBack;
import com.gardevik.field365.base.MyApplication;
import com.gardevik.field365.common.cache.ICache;
import com.gardevik.field365.common.cache.ICacheFactory;
import com.gardevik.field365.common.context.SessionContext;
import com.gardevik.field365.common.evententity.ChangePrjEvent;
import com.gardevik.field365.common.evententity.LoginEvent;
import com.gardevik.field365.common.exception.AppBizException;
import com.gardevik.field365.common.exception.AppException;
import com.gardevik.field365.common.exception.AppExceptionErrorCode;
import com.gardevik.field365.common.exception.AppSysException;
import com.gardevik.field365.common.tools.CrytographyUtils;
import com.gardevik.field365.common.tools.JSONHelper;
import com.gardevik.field365.common.tools.OtherTools;
import com.gardevik.field365.config.AppConfig;
import com.gardevik.field365.models.Project;
import com.gardevik.field365.models.UserInfo;
import com.gardevik.field365.module.login.SigninActivity;
import com.gardevik.field365.module.mainpage.activity.MainFragmentActivity;
import com.gardevik.field365.module.project.GetProjectResponse;
import com.gardevik.field365.module.project.PrjService;
import com.gardevik.field365.utils.HttpHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.simple.eventbus.EventBus;

public class LoginService {
	/**
	 * Cache key holding the background login state, one of the STATE_ constants; it is read by
	 * getLoginState and written only by setLoginState.
	 */
	private static final String BACK_LONGIN_SUCCESS = "BACK_LONGIN_SUCCESS";
	private static ICache _cache = ICacheFactory.getShareCache();
	private static boolean isLoginIn = false;
	private static Date lastLoginTime = null;
	/**
	 * Daemon timer, because of the true argument, shared by every setLoginState call; it runs the
	 * timeout tasks on its own thread and does not keep the process alive.
	 */
	private static final Timer loginTimer = new Timer(true);
	/**
	 * Most recently scheduled timeout task; a task acts only while it is still the one held here.
	 */
	private static TimerTask loginTimeout = null;

	/**
	 * 返回是否已登陆
	 * @return 登陆状态
	 */
	public static boolean isLogin(){
		// Reads only the in-memory flag, not the cached state, so STATE_SUCCESS in the cache with
		// the flag false still counts as not logged in.
		if(isLoginIn){
			return true;
		}
		LogUtils.e("当前为登陆失败状态-登陆状态为"+isLoginIn);
		return false;
	}

	/**
	 * 退出登录：清除登录状态
	 */
	public static void logout(){
		isLoginIn = false;
	}

	/**
	 * Values stored under BACK_LONGIN_SUCCESS; loginInBack checks for STATE_ING to refuse
	 * overlapping background logins.
	 */
	public static final int STATE_DEFAULT = -1;//默认状态
	public static final int STATE_FAILURE = 0;//登陆失败
	public static final int STATE_ING = 2;//登录中
	public static final int STATE_SUCCESS = 1;//登陆成功
	/*--------------------------用户登录操作------------------------------------*/
	public void loginWithPassword(final Activity sender, final String account, final String password) {
		// Clearing the flag first makes isLogin report false for the whole request chain, until
		// loginSuccess runs after the ticket exchange.
		isLoginIn = false;
		final Dialog loadingDialog = BaseLoadingDialog.getInstance().getDialog(sender, "登陆中");
		loadingDialog.show();
		String tokenUrl = "/api/account/identify/bindToken";

		// First of several nested requests: get a bind token, validate the account with it,
		// exchange the ticket, then load projects and switch project. The dialog is dismissed in
		// each onException and once the project switch succeeds.
		HttpHelper.get(tokenUrl, null, new BaseRequestCallBack() {
			@Override
			public boolean onSuccess(String rst) {
				GetTokenResponse response = JSONHelper.fromJson(rst, GetTokenResponse.class);
				String token = response.getBind_token();
				FirstLoginReqBody data = new FirstLoginReqBody();
				data.setAccount(account);
				data.setBind_token(token);
				data.setPassword(password);
				data.setProduct_type("Field365");
				String loginUrl = "/api/account/identify/validate";
				String tag = "Android";
				// Has the form Android:<model>:<release>, and the tag field below has the form
				// Android:<versionName>.
				final String device_mod = tag + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE;
				data.setDevice_model(device_mod);
				data.setTag(tag + ":" + OtherTools.getPackageInfo().versionName);
				TelephonyManager tm = (TelephonyManager) MyApplication.getInstance().getApplicationContext().
						getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = tm.getDeviceId();
				// A null or blank device id is replaced by the current time in milliseconds, so a
				// non-empty id is always sent, though a different one on each such login.
				if(deviceId == null || deviceId.trim().length()<=0){
					deviceId = String.valueOf(System.currentTimeMillis());
				}
				data.setDevice_id(deviceId);

				// The body JSON is wrapped with the values 1 and 60 and a key from Get3DESKey; the
				// background login builds the same wrapper with 61 and a SingleLoginReqBody.
				LoginReqCmd cmd = new LoginReqCmd(1, 60, JSONHelper.toJson(data), CrytographyUtils.Get3DESKey());
				String reqJson = JSONHelper.toJson(cmd);
				RequestParams params = new RequestParams();
				try {
					// utf-8 is a standard charset, so the catch branch is not expected to run; if
					// it did, only the message is logged and the post still goes ahead.
					params.setBodyEntity(new StringEntity(reqJson, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					LogUtils.e(e.getMessage());
				}
				HttpHelper.post(loginUrl, params, new BaseRequestCallBack() {
					@Override
					public boolean onException(AppException ex) {
						loadingDialog.dismiss();
						return super.onException(ex);
					}

					@Override
					public boolean onSuccess(String rst) {
						// A null parse result is reported through onFailure as
						// FAILURE_RETURN_RESULT_NOT_JSON and the chain stops there.
						LoginResponse response = LoginResponse.fromJSON(rst);
						if (response == null) {
							onFailure(new AppSysException(AppExceptionErrorCode.FAILURE_RETURN_RESULT_NOT_JSON, "服务器返回的数据不是JSON格式.原因未知"));
							return true;
						}
						// A fresh client is used for the ticket exchange, so saveCookie can
						// afterwards read the cookies from this client's store.
						final HttpUtils ticketHttp = new HttpUtils();
						String url = "/api/account/authenticate/appAuth";
						RequestParams ticketparams = new RequestParams();
						ticketparams.addQueryStringParameter("ticket", response.getTicket());
						ticketparams.setContentType(HttpHelper.JsonContentType);
						// The ticket travels in the query string to the full server URL, sent
						// directly through HttpUtils rather than through HttpHelper.
						ticketHttp.send(HttpRequest.HttpMethod.GET, HttpHelper.getServerUrl() + url, ticketparams, new BaseRequestCallBack() {
							@Override
							public boolean onSuccess(String rst) {
								// Cookies are copied before loginSuccess marks the session active
								// and before the project list is requested.
								AppConfig.setLastUserCell(account);
								saveCookie(ticketHttp);
								// Passing 1L makes loginSuccess store sequence 2, the value the
								// next background login will send.
								loginSuccess(response,1L);
								PrjService.getProjectList(new BaseRequestCallBack() {
									@Override
									public boolean onSuccess(String result) {
										GetProjectResponse response = JSONHelper.fromJson(result, GetProjectResponse.class);
										List<Project> plist = response.getData();
										// The project list is stored in SessionContext before
										// changeCurrentProject is called.
										SessionContext.setPrjList(plist);

										PrjService.changeCurrentProject(new BaseRequestCallBack() {
											@Override
											public boolean onSuccess(String result) {
												LogUtils.e("切换项目-success");
												loadingDialog.dismiss();
												// goMainPage finishes the sign-in activity; then
												// ChangePrjEvent is posted with the LOGIN tag.
												goMainPage(sender);
												EventBus.getDefault().post(new ChangePrjEvent(),ChangePrjEvent.LOGIN);
												return false;
											}

											@Override
											public boolean onException(AppException ex) {
												loadingDialog.dismiss();
												return super.onException(ex);
											}
										});
										return true;
									}

									@Override
									public boolean onException(AppException ex) {
										loadingDialog.dismiss();
										return super.onException(ex);
									}
								});
								return true;
							}

							@Override
							public boolean onException(AppException ex) {
								loadingDialog.dismiss();
								return super.onException(ex);
							}
						});
						return true;
					}
				});
				return true;
			}

			@Override
			public boolean onException(AppException ex) {
				loadingDialog.dismiss();
				return super.onException(ex);
			}
		});

	}

	/*-----------------------后台自动登录操作----------------------------*/

	public synchronized static int getLoginState(){
		// Returns whatever int the shared cache holds for the key; callers compare it with the
		// STATE_ constants.
		return _cache.getInt(BACK_LONGIN_SUCCESS);
	}

	public synchronized static void setLoginState(int state){
		// Clearing the field on every call, before any new task is scheduled, is what voids a
		// pending timeout task.
		loginTimeout = null;
		if(state==STATE_ING){
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					synchronized (LoginService.class) {
						// Locking on LoginService.class takes the same monitor as the static
						// synchronized methods, so the identity check and the failure write cannot
						// interleave with a concurrent setLoginState.
						if (loginTimeout == this) setLoginState(STATE_FAILURE);
					}
				}
			};

			// A request to STATE_ING also starts a one-shot 40-second task (1000 * 40 ms) on the
			// shared timer that forces STATE_FAILURE, so a login that never calls back cannot leave
			// the state stuck at STATE_ING and block later attempts. Any later state change makes
			// the task void, so it never overwrites a success or the guard of a newer login.
			loginTimeout = task;
			loginTimer.schedule(task, 1000 * 40);
		}
		// Written for every state, STATE_ING included, after any timeout has been armed.
		_cache.set(BACK_LONGIN_SUCCESS,state);
	}

	/**
	 * Synchronized on the class, so the STATE_ING check and set below are atomic against other
	 * callers; the network callbacks run later, outside this lock.
	 */
	public synchronized static void loginInBack(final Activity sender){
		LogUtils.e("自动登陆开始");
		// Already logged in: no re-authentication, only the project list reload and project
		// switch, ending in the same ChangePrjEvent.
		if(isLogin()){
			PrjService.getProjectList(new BaseRequestCallBack() {
				@Override
				public boolean onSuccess(String result) {
					GetProjectResponse response = JSONHelper.fromJson(result, GetProjectResponse.class);
					List<Project> plist = response.getData();
					SessionContext.setPrjList(plist);
					LogUtils.e("获取项目列表-success");

					PrjService.changeCurrentProject(new BaseRequestCallBack() {
						@Override
						public boolean onSuccess(String result) {
							LogUtils.e("切换项目-success");
							EventBus.getDefault().post(new ChangePrjEvent(),ChangePrjEvent.LOGIN);
							return false;
						}
					});
					return true;
				}
			});
		}else{
			// A login already marked in progress makes this call return without doing anything.
			if(getLoginState()==STATE_ING) return;
			// The state is set before the stored credentials are checked, so the credential
			// failure below has to reset it.
			setLoginState(STATE_ING);
			String loginUrl = "/api/account/identify/validate";
			UserInfo info = SessionContext.getUserInfo();
			final String bind_id;
			if(info == null){
				bind_id = "";
			}else{
				bind_id = info.getUserToken();
			}
			// A missing UserInfo gives -1, so it fails the sequence check below just as an empty
			// token does.
			final Long sequence = info==null? -1:info.getSequence();
			// Example: a stored token with sequence 5 passes and is sent as 5, and loginSuccess
			// then stores 6. A blank token or a sequence of 0 or less ends here with STATE_FAILURE
			// and the re-login dialog.
			if(bind_id==null||bind_id.trim().equals("")||sequence<=0){
				setLoginState(STATE_FAILURE);
				innerGoLogin(sender);
				return;
			}
			SingleLoginReqBody data = new SingleLoginReqBody(bind_id,sequence);
			LoginReqCmd cmd = new LoginReqCmd(1, 61, JSONHelper.toJson(data), CrytographyUtils.Get3DESKey());
			String reqJson = JSONHelper.toJson(cmd);
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(reqJson, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				LogUtils.e(e.getMessage());
			}
			HttpHelper.post(loginUrl, params, new BaseRequestCallBack(){
				@Override
				public boolean onSuccess(String result) {
					LoginResponse response = LoginResponse.fromJSON(result);
					if(response!=null){
						// The response gets the bind_id that was sent, before it is passed to
						// loginSuccess.
						response.setBind_id(bind_id);
						String url = "/api/account/authenticate/appAuth";
						RequestParams ticketparams = new RequestParams();
						ticketparams.addQueryStringParameter("ticket", response.getTicket());
						ticketparams.setContentType(HttpHelper.JsonContentType);
						// Here the ticket client comes from HttpHelper.getSimpleHttp, and
						// saveCookie reads that client's cookie store.
						final HttpUtils ticketHttp = HttpHelper.getSimpleHttp();
						ticketHttp.send(HttpRequest.HttpMethod.GET, HttpHelper.getServerUrl() + url, ticketparams, new BaseRequestCallBack(){
							@Override
							public boolean onSuccess(String rst) {
								saveCookie(ticketHttp);
								loginSuccess(response,sequence);
								PrjService.getProjectList(new BaseRequestCallBack() {
									@Override
									public boolean onSuccess(String result) {
										GetProjectResponse response = JSONHelper.fromJson(result, GetProjectResponse.class);
										List<Project> plist = response.getData();
										SessionContext.setPrjList(plist);

										PrjService.changeCurrentProject(new BaseRequestCallBack() {
											@Override
											public boolean onSuccess(String result) {
												LogUtils.e("切换项目-success");
												EventBus.getDefault().post(new ChangePrjEvent(),ChangePrjEvent.LOGIN);
												return false;
											}
										});
										return true;
									}
								});
								return true;
							}

							@Override
							public boolean onException(AppException ex) {
								// Each failure first returns the state to STATE_FAILURE so the
								// next loginInBack is not refused; only a business exception also
								// shows the re-login dialog, others go to the default handling.
								setLoginState(STATE_FAILURE);
								if(ex instanceof AppBizException){
									innerGoLogin(sender);
									return true;
								}
								return super.onException(ex);
							}
						});
					} else {
						onFailure(new AppSysException(AppExceptionErrorCode.FAILURE_RETURN_RESULT_NOT_JSON, "服务器返回的数据不是JSON格式.原因未知"));
					}
					return true;
				}

				@Override
				public boolean onException(AppException ex) {
					setLoginState(STATE_FAILURE);
					if(ex instanceof AppBizException){
						innerGoLogin(sender);
						return true;
					}
					return super.onException(ex);
				}
			});
		}
	}
	/**
	 * Shared by both flows. It stores the user from the response with the sequence raised by one,
	 * e.g. 1 becomes 2, and marks the session logged in. Then it sets STATE_SUCCESS, which voids
	 * the timeout task, and posts LoginEvent(true).
	 */
	static void loginSuccess(LoginResponse response,Long sequence){
		UserInfo info = response.toUserInfo();
		info.setSequence(sequence+1);
		SessionContext.update(info);
		LogUtils.d("登陆成功");
		// isLoginIn is set only here and cleared at the start of loginWithPassword and on logout, so
		// while it is true loginInBack skips re-authentication and only reloads the project list.
		isLoginIn = true;
		lastLoginTime = new Date();
		setLoginState(STATE_SUCCESS);
		EventBus.getDefault().post(new LoginEvent(true));
	}

	/**
	 * Variant for a caller whose request needs a fresh login: it re-authenticates even when
	 * isLogin is true and reports the outcome to cbk.
	 */
	public synchronized static void loginInBack(final Activity sender,final BaseRequestCallBack cbk){
		LogUtils.e("无权限或者没有登陆时-自动登陆开始");
		// Instead of returning silently, an in-progress login is reported to cbk as a LOGIN_ING
		// exception; with a null cbk nothing is reported.
		if(getLoginState()==STATE_ING) {
			AppSysException ex = new AppSysException(AppExceptionErrorCode.LOGIN_ING,"后台自动登陆中，请稍后再请求数据");
			if(cbk!=null)cbk.onException(ex);

		}else{
			setLoginState(STATE_ING);
			UserInfo info = SessionContext.getUserInfo();
			final String bind_id;
			if(info == null){
				bind_id = "";
			}else{
				bind_id = info.getUserToken();
			}
			final Long sequence = info==null? -1:info.getSequence();
			if(bind_id==null||bind_id.trim().equals("")||sequence<=0){
				setLoginState(STATE_FAILURE);
				innerGoLogin(sender);
				return;
			}
			SingleLoginReqBody data = new SingleLoginReqBody(bind_id,sequence);
			LoginReqCmd cmd = new LoginReqCmd(1, 61, JSONHelper.toJson(data), CrytographyUtils.Get3DESKey());
			String reqJson = JSONHelper.toJson(cmd);
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(reqJson, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				LogUtils.e(e.getMessage());
			}
			// These callbacks are built with sender, unlike those in the one-argument loginInBack.
			HttpHelper.post("/api/account/identify/validate", params, new BaseRequestCallBack(sender) {
				@Override
				public boolean onSuccess(String result) {
					LoginResponse response = LoginResponse.fromJSON(result);
					if (response != null) {
						response.setBind_id(bind_id);
						String url = "/api/account/authenticate/appAuth";
						RequestParams ticketparams = new RequestParams();
						ticketparams.addQueryStringParameter("ticket", response.getTicket());
						ticketparams.setContentType(HttpHelper.JsonContentType);
						final HttpUtils ticketHttp = HttpHelper.getSimpleHttp();
						ticketHttp.send(HttpRequest.HttpMethod.GET, HttpHelper.getServerUrl() + url, ticketparams, new BaseRequestCallBack(sender) {
							@Override
							public boolean onSuccess(String rst) {
								// If copying cookies or loginSuccess throws, the state becomes
								// STATE_FAILURE, but the project list is still requested.
								try {
									saveCookie(ticketHttp);
									loginSuccess(response,sequence);
								} catch (Exception e) {
									setLoginState(STATE_FAILURE);
								}
								PrjService.getProjectList(new BaseRequestCallBack(sender) {
									@Override
									public boolean onSuccess(String result) {
										GetProjectResponse response = JSONHelper.fromJson(result, GetProjectResponse.class);
										List<Project> plist = response.getData();
										SessionContext.setPrjList(plist);
										LogUtils.e("无权限或者没有登陆时-自动登陆-获取项目列表-success");
										// cbk receives the result of the project switch, so the
										// caller's callback is the last step of the chain.
										PrjService.changeCurrentProject(cbk);
										return true;
									}

									@Override
									public boolean onException(AppException ex) {
										setLoginState(STATE_FAILURE);
										if (ex instanceof AppBizException) {
											innerGoLogin(sender);
											return true;
										}
										// Non-business errors go to cbk when present, and its
										// return value is returned.
										if (cbk != null) {
											return cbk.onException(ex);
										}
										return super.onException(ex);
									}
								});
								return true;
							}

							@Override
							public boolean onException(AppException ex) {
								setLoginState(STATE_FAILURE);
								if (ex instanceof AppBizException) {
									innerGoLogin(sender);
									return true;
								}
								if (cbk != null) {
									return cbk.onException(ex);
								}
								return super.onException(ex);
							}
						});
					} else {
						onFailure(new AppSysException(AppExceptionErrorCode.FAILURE_RETURN_RESULT_NOT_JSON, "服务器返回的数据不是JSON格式.原因未知"));
					}
					return true;
				}

				@Override
				public boolean onException(AppException ex) {
					setLoginState(STATE_FAILURE);
					if (ex instanceof AppBizException) {
						innerGoLogin(sender);
						return true;
					}
					if (cbk != null) {
						return cbk.onException(ex);
					}
					return super.onException(ex);
				}
			});
		}
	}

	static void innerGoLogin(final Activity sender){
		// Does nothing for a null sender; otherwise the dialog is built on the sender's UI thread,
		// and goLogin runs only when the user confirms.
		if(sender!=null){
			sender.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog dialog = new AlertDialog.Builder(sender)
							.setIcon(android.R.drawable.btn_star)
							.setTitle("提示")
							.setMessage("登陆信息失效，请重新登陆")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									goLogin(sender);
								}
							}).create();
					dialog.show();
				}
			});
		}
	}

	/*----------------------通用工具-------------------------*/

	public static void goMainPage(final Activity sender){
		if(sender!=null){
			Intent intent = new Intent(sender,MainFragmentActivity.class);

			sender.startActivity(intent);
			// Finishing the sender keeps it off the back stack under the main page.
			sender.finish();
		}
	}
	static void goLogin(final Activity sender){
		if(sender!=null){
			Intent intent = new Intent(sender,SigninActivity.class);
			// Unlike goMainPage, the sender is left open.
			sender.startActivity(intent);
		}
	}

	/***
	 * 登陆时将cookie保存到应用的cookie存储
	 * @param http 登陆请求所用的HttpUtils
	 */
	static void saveCookie(HttpUtils http){
		// The cast needs the client to be a DefaultHttpClient, otherwise a ClassCastException is
		// thrown; each cookie from it is then added to the application-wide store.
		CookieStore clientStore = ((DefaultHttpClient)http.getHttpClient()).getCookieStore();
		List<Cookie> cookies = clientStore.getCookies();
		CookieStore store = MyApplication.getInstance().getCookieStore();
		for (int i = 0; i < cookies.size(); i++) {
			store.addCookie(cookies.get(i));
		}
	}
}
