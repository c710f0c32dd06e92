/*
 * Routes named actions to single sign-on requests and SDK toolbar calls. Connect, login, register
 * and check each build a JSON request from the TradeServiceImpl credentials, a timestamp and an
 * auth hash, then send it through service.api. Their asynchronous replies reach the caller's
 * ICallback through notifyResult. Success in login or register also saves the user id, sets
 * loggedIn and forwards the credentials to the SDK. getUserId reads the saved id or falls back to
 * the SDK account.
 */
package com.cytedor.trade.sso;

import android.os.Bundle;

import com.cytedor.trade.Actions;
import com.cytedor.trade.ICallback;
import com.cytedor.trade.TradeService;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class SsoHandler implements Actions {
	/**
	 * This field is not assigned in this class. Every SDK-backed branch checks it for null and
	 * skips the SDK call when it is unset.
	 */
	SdkCore sdk = null;
	/**
	 * The login and register callbacks set this on success, and sendConnect never does. getUserId
	 * trusts the saved id only while it is true.
	 */
	boolean loggedIn = false;

	/**
	 * Returns true only for names handled here. "init_cytedor_app_data" applies its settings but
	 * still returns false. The last four names match by prefix, the others exactly.
	 */
	public final boolean handle(String name, final ICallback cb, final Bundle param) {
		// The cast throws ClassCastException if TradeService.getInstance is not a
		// TradeServiceImpl.
		final TradeServiceImpl service = (TradeServiceImpl) TradeService.getInstance();
		boolean result = false;

		if(name != null)
		{
			if(name.equals("sso/connect"))
			{
				result = true;
				sendConnect(cb, param);
			} else if (name.equals("init_cytedor_app_data")) {
				// The settings are applied here, but result stays false, so the caller sees this
				// name as not handled.
				if(param != null) {
					if(param.containsKey("cytedor_app_id")) {
						String appKey = param.getString("cytedor_app_id");
						SdkCore.setAppId(appKey);
					}
					if(param.containsKey("cytedor_secret_key")) {
						String secretKey = param.getString("cytedor_secret_key");
						SdkCore.setSecretKey(secretKey);
					}
				}
			} else if(name.equals("sso/quick_login")) {
				result = true;				
				if(sdk != null)
				{
					sdk.resetLogin();
				}
				// The wrapper changes only failures: it adds quick_login=true, creating a Bundle
				// when the connect reply gave none. Everything else passes on unchanged.
				sendConnect(new ICallback() {

					@Override
					public void onResult(boolean success, Bundle data, Object obj) {
						if(!success) {
							if(data == null) {
								data = new Bundle();
							}
							data.putBoolean("quick_login", true);
						}
						service.notifyResult(cb, success, data, obj);
					}
					
				}, param);

			} else if(name.equals("sso/register")) {
				result = true;
				// A missing bundle, username or password fails at once with no data and no error
				// code.
				if(param == null) {
					service.notifyResult(cb, false, null, null);
				} else {
					String username = param.getString("username");
					String password = param.getString("password");

					if(username != null && password != null) {
						TradeServiceImpl tradeService = (TradeServiceImpl) TradeService.getInstance();
						String cp_uuid = null;

						if(param != null && param.containsKey("cp_uuid")) {
							cp_uuid = param.getString("cp_uuid");
						}

						String ua = TradeServiceImpl.getUserAgent();
						String screen = com.sdk.util.DeviceInfo.getScreenSize(tradeService.context);
						String timeStamp = TradeServiceImpl.getTimeStamp();
						// The hash input joins, in this order, user agent, screen size, app
						// secret, IMEI, username, password and timestamp. Changing the order
						// changes the hash.
						String auth = lib.sdk.core.util.crypto.HashUtil.hash(ua + screen + tradeService.appSecret + tradeService.imei + username + password + timeStamp);

						JSONObject params = new JSONObject();
						try {
							params.put("appId", tradeService.appId);
							params.put("imsi", tradeService.imsi);
							params.put("imei", tradeService.imei);
							if(cp_uuid != null) {
								params.put("cp_uuid", cp_uuid);
							}
							params.put("ua", ua);
							params.put("screen", screen);
							params.put("username", username);
							params.put("password", password);
							params.put("auth", auth);
							params.put("timeStamp", timeStamp);
							params.put("sc", TradeServiceImpl.getSc(tradeService.imsi));
							params.put("lang", Locale.getDefault().getLanguage());
							// Only a copy with the password masked is logged; the request itself
							// still carries the real password.
							JSONObject logParams = new JSONObject(params.toString());
							logParams.put("password", "***");
							com.sdk.util.DebugLog.log("SsoRegister Params : " + logParams.toString(4));

							// The callback keeps the password so it can pass it to the SDK after a
							// successful registration.
							tradeService.api.ssoRegister(tradeService, params, new SsoRegisterCallback(this, tradeService, cb, password));
						} catch (JSONException e) {
							com.sdk.util.DebugLog.log(e);
							Bundle data = new Bundle();
							// Error code "0" is the fallback used whenever no server error code is
							// available.
							data.putString("error_code", "0");
							tradeService.notifyResult(cb, false, data, null);
						}
					} else {
						service.notifyResult(cb, false, null, null);
					}
				}
			} else if(name.equals("sso/login")) {
				result = true;

				// without credentials the SDK's own login is used
				if(param == null) {
					if(sdk != null)
					{
						sdk.login("", cb, param);
					}
				} else {
					String username = param.getString("username");
					String password = param.getString("password");									

					// A missing username or password also falls back to the SDK login. When sdk is
					// null in either fallback, no request is made.
					if (username == null || password == null) {
						if(sdk != null)
						{
							sdk.login("", cb, param);
						}
					} else {
						TradeServiceImpl tradeService = (TradeServiceImpl) TradeService.getInstance();
						String ua = TradeServiceImpl.getUserAgent();
						String screen = com.sdk.util.DeviceInfo.getScreenSize(tradeService.context);
						String timeStamp = TradeServiceImpl.getTimeStamp();
						// This uses the same hash input as sso/register.
						String auth = lib.sdk.core.util.crypto.HashUtil.hash(ua + screen + tradeService.appSecret + tradeService.imei + username + password+ timeStamp);

						JSONObject params = new JSONObject();
						try {
							params.put("appId", tradeService.appId);
							params.put("imsi", tradeService.imsi);
							params.put("imei", tradeService.imei);
							params.put("ua", ua);
							params.put("screen", screen);
							params.put("username", username);
							params.put("password", password);
							params.put("auth", auth);
							params.put("timeStamp", timeStamp);
							params.put("sc", TradeServiceImpl.getSc(tradeService.imsi));
							params.put("lang", Locale.getDefault().getLanguage());
							JSONObject logParams = new JSONObject(params.toString());
							logParams.put("password", "***");
							com.sdk.util.DebugLog.log("SsoLogin Params : " + logParams.toString(4));

							tradeService.api.ssoLogin(tradeService, params, new SsoLoginCallback(this, tradeService, cb, password));
						} catch (JSONException e) {
							com.sdk.util.DebugLog.log(e);
							Bundle data = new Bundle();
							data.putString("error_code", "0");
							tradeService.notifyResult(cb, false, data, null);
						}
					}
				}
			} else if(name.equals("sso/check")) {
				result = true;
				if(param == null) {
					service.notifyResult(cb, false, null, null);
				} else {
					String username = param.getString("username");
					if(username == null) {
						service.notifyResult(cb, false, null, null);
					} else {
						final TradeServiceImpl tradeService = (TradeServiceImpl) TradeService.getInstance();
						String timeStamp = TradeServiceImpl.getTimeStamp();
						// The check request is hashed only over app secret, username and
						// timestamp, and it sends no device fields.
						String auth = lib.sdk.core.util.crypto.HashUtil.hash(tradeService.appSecret + username + timeStamp);

						JSONObject params = new JSONObject();
						try {
							params.put("appId", tradeService.appId);							
							params.put("username", username);
							params.put("auth", auth);
							params.put("timeStamp", timeStamp);
							params.put("sc", TradeServiceImpl.getSc(tradeService.imsi));
							com.sdk.util.DebugLog.log("SsoCheck Params : " + params.toString(4));

							tradeService.api.ssoCheck(tradeService, params, new ApiClient.JsonResultListener() {

								@Override
								public void onResult(JSONObject json) {
									Bundle data = new Bundle();
									if(json == null) {
										data.putString("error_code", "0");
										tradeService.notifyResult(cb, false, data, null);
									} else {
										try {
											com.sdk.util.DebugLog.log("SsoCheck Result : " + json.toString(4));

											// Any reply with "result" counts as success whatever
											// its value. The int is returned as sso_result for the
											// caller to interpret.
											if(json.has("result")) {
												int result = json.getInt("result");
												data.putInt("sso_result", result);
												tradeService.notifyResult(cb, true, data, null);
											} else {
												if(json.has("error")) {
													data.putString("error_code", json.getString("error"));
												} else {
													data.putString("error_code", "0");
												}
												tradeService.notifyResult(cb, false, data, null);
											}

										} catch (JSONException e) {
											com.sdk.util.DebugLog.log(e);
											data.putString("error_code", "0");
											tradeService.notifyResult(cb, false, data, null);
										}

									}
								}
							});
						} catch (JSONException e) {
							com.sdk.util.DebugLog.log(e);
							Bundle data = new Bundle();
							data.putString("error_code", "0");
							tradeService.notifyResult(cb, false, data, null);
						}
					}
				}
			} else if(name.startsWith("sso/set.user.info")) {
				try {
					// A null param throws here and lands in the catch, which passes the exception
					// to cb. A missing user_info or a null sdk sets nothing, but result is still
					// true.
					String user_info = param.getString("user_info");
					if(sdk != null && user_info != null) {
						SdkCore.setUserInfo(user_info);
					}
				} catch (Exception e) {
					com.sdk.util.DebugLog.log(e);
					if(cb != null) {						
						cb.onResult(false, null, e);
					}
				}
				result = true;
			} else if(name.startsWith("toolbar/show")) {
				// With no SDK the toolbar is not shown, but the name still counts as handled.
				if(sdk != null) {
					int mask = 0;
					if(param != null) {
						// For buttons {"more","message","more"} the mask is 1 + 4 + 0 = 5. Unknown
						// names add nothing.
						String[] buttons = param.getStringArray("toolbar_buttons");
						int more = 1;
						int serviceBtn = 2;
						int message = 4;
						int ucenter = 8;
						int fb_group = 16;
						int fb_share = 32;
						int screen_shot = 64;

						// each button adds its bit once; the bit is cleared after use
						for(int i = 0; buttons != null && i < buttons.length; i ++) {
							String btn = buttons[i];
							if(btn.equals("more")) {
								mask += more;
								more = 0;
							} else if(btn.equals("service")) {
								mask += serviceBtn;
								serviceBtn = 0;
							} else if(btn.equals("message")) {
								mask += message;
								message = 0;
							} else if(btn.equals("ucenter")) {
								mask += ucenter;
								ucenter = 0;
							} else if(btn.equals("fb_group")) {
								mask += fb_group;
								fb_group = 0;
							} else if(btn.equals("fb_share")) {
								mask += fb_share;
								fb_share = 0;
							} else if(btn.equals("screen_shot")) {
								mask += screen_shot;
								screen_shot = 0;
							}
						}
					}

					// no button chosen: show all of them
					if(mask == 0) {
						// 127 is the sum of all seven bits, 1 through 64.
						mask = 127;
					}

					sdk.setToolbarButtons(mask);					
					SdkCore.getInstance().showToolbar();
				}
				result = true;
			} else if(name.startsWith("toolbar/hide")) {
				if(sdk != null) {
					SdkCore.getInstance().hideToolbar();
				}
				result = true;
			} else if(name.startsWith("set.screenshot.handler")) {
				if(sdk != null) {
					// cb is handed to the SDK as its screenshot handler instead of being answered
					// here.
					sdk.setScreenshotHandler(cb);
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * Sends an anonymous connect request. It is built like login but carries no username or
	 * password, in either the params or the hash.
	 */
	private void sendConnect(final ICallback cb, Bundle param) {
		final TradeServiceImpl service = (TradeServiceImpl) TradeService.getInstance();		
		String cp_uuid = null;

		if(param != null && param.containsKey("cp_uuid")) {
			cp_uuid = param.getString("cp_uuid");
		}

		String ua = TradeServiceImpl.getUserAgent();
		String screen = com.sdk.util.DeviceInfo.getScreenSize(service.context);
		String timeStamp = TradeServiceImpl.getTimeStamp();
		String auth = lib.sdk.core.util.crypto.HashUtil.hash(ua + screen + service.appSecret + service.imei + timeStamp);

		JSONObject params = new JSONObject();
		try {
			params.put("appId", service.appId);
			params.put("imsi", service.imsi);
			params.put("imei", service.imei);
			if(cp_uuid != null) {
				params.put("cp_uuid", cp_uuid);
			}
			params.put("ua", ua);
			params.put("screen", screen);
			params.put("auth", auth);
			params.put("timeStamp", timeStamp);
			params.put("sc", TradeServiceImpl.getSc(service.imsi));
			params.put("lang", Locale.getDefault().getLanguage());
			com.sdk.util.DebugLog.log("SsoConnect Params : " + params.toString(4));

			service.api.ssoConnect(service, params, new ApiClient.JsonResultListener() {

				@Override
				public void onResult(JSONObject json) {
					Bundle data = new Bundle();
					if(json == null) {
						data.putString("error_code", "0");
						service.notifyResult(cb, false, data, null);					
					} else {
						try {
							com.sdk.util.DebugLog.log("SsoConnect Result : " + json.toString(4));

							// A reply with "id" is a success. The id and username are turned into
							// strings with "" + value, so numbers and strings both work, and a
							// JSON null becomes "null".
							if(json.has("id")) {
								String sid = "" + json.get("id");
								String userName = "";
								if(json.has("username")) {
									userName = "" + json.get("username");
								}

								data.putString("user_id", sid);
								data.putString("user_name", userName);
								if(json.has("register")) {
									// Only connect reports user_register. If the value is not an
									// int, getInt throws before any notifyResult, and the catch
									// reports failure instead.
									data.putInt("user_register", json.getInt("register"));
								}
								// The id is saved, but loggedIn is left as it was. getUserId
								// therefore ignores the id unless an earlier login or register set
								// the flag.
								saveUserId(sid);
								service.notifyResult(cb, true, data, null);

								if(sdk != null) {
									Bundle oData = new Bundle();
									oData.putString("sid", sid);
									oData.putString("id", userName);
									// The SDK gets the tag "nologin" and no password, unlike the
									// "login" tag the login and register callbacks send.
									sdk.notifyLogin("nologin", oData);
								}
							} else {
								if(json.has("error")) {
									data.putString("error_code", json.getString("error"));
								} else {
									data.putString("error_code", "0");
								}
								service.notifyResult(cb, false, data, null);
							}

						} catch (JSONException e) {
							com.sdk.util.DebugLog.log(e);
							data.putString("error_code", "0");
							service.notifyResult(cb, false, data, null);
						}						
					}
				}
			});
		} catch (JSONException e) {
			com.sdk.util.DebugLog.log(e);
			Bundle data = new Bundle();
			data.putString("error_code", "0");
			service.notifyResult(cb, false, data, null);
		}
	}

	/**
	 * This is static so both callbacks can store the id without a handler reference. It is written
	 * to the service store under UNIQUE_USER_ID.
	 */
	public static void saveUserId(String sid) {
		TradeServiceImpl service = (TradeServiceImpl) TradeService.getInstance();
		service.getStore().put("UNIQUE_USER_ID", sid);
		com.sdk.util.DebugLog.log("Save User Id : " + sid);
	}	

	/**
	 * The lookup tries the saved id when loggedIn is set, then the SDK account's user id if
	 * registered, then the anonymous id if anonymous. With nothing found it returns "0", never
	 * null.
	 */
	public final String getUserId() {
		String sid = null;
		if(loggedIn) {
			sid = ((TradeServiceImpl) TradeService.getInstance()).getSavedUserId();
		}
		if(sid == null && sdk != null) {
			AccountInfo info = sdk.getAccountInfo();
			if(info != null) {
				if(info.registered) {
					sid = info.getUserId().toString();
				} else if(info.anonymous) {
					sid = AccountInfo.getAnonymousId();
				}
			}
		}

		return sid == null ? "0" : sid;
	}
}
