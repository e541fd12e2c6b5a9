/*
 * Turns Baidu location reports into results for a Cordova page that calls the "getlocation"
 * action. initialize builds and configures one LocationClient and registers the inner listener.
 * execute reads two numeric arguments, stores the callback, starts the client and leaves the
 * page's callback open. Each report the SDK delivers reaches onReceiveLocation, which builds a
 * JSON object and sends it through answer. Every execute overwrites the shared callbackContext and
 * requestOnce fields, so later reports go to the most recent caller under its mode, and onDestroy
 * unregisters the listener and stops the client.
 */
package com.ixmera.mplatform.cordova;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlugin extends CordovaPlugin {
	private static final String ACTION_GETLOCATION = "getlocation";
	/**
	 * Null until the first execute; the listener sends every result here, so a report arriving
	 * before execute has no callback to use.
	 */
	private CallbackContext callbackContext = null;
	private LocationClient locationClient = null;
	/**
	 * The same instance is registered in initialize and unregistered in onDestroy; replacing it
	 * would leave the registered listener attached.
	 */
	private LocationListener locationListener = new LocationListener();
	private int interval=30;
	/**
	 * Set from argument index 1 on each execute; only the value 1 closes the callback and stops
	 * the client after the first report.
	 */
	private int requestOnce=1;/*是否一次有效   0为一值有效 1为请求一次后结束*/
	private int state=0;
    /**
     * Read only while initialize builds the client, so changing it afterwards does not alter the
     * scan interval.
     */
    private int scanSpan=3000;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The client is built once per plugin instance; onDestroy resets it to null, so a later
        // initialize would build a new one.
        if(null== locationClient){
        	LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
        	//Hight_Accuracy高精度定位模式，这种定位模式下，会同时使用网络定位和GPS定位，优先返回最高精度的定位结果。
        	option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            // Longitude and latitude returned at the end of onReceiveLocation are in the bd09ll
            // coordinate type set here.
            option.setCoorType("bd09ll");
        	/**
             * 扫描间隔时间。单位ms
             */
        	option.setScanSpan(scanSpan);
        	option.setPriority(1);
            // Even with the cache disabled, a cached-result type is still handled below and
            // reported as an error.
            option.disableCache(true);
            option.setNeedDeviceDirect(false);
            option.setIsNeedAddress(false);
            option.setLocationNotify(true);
            // The client is bound to the application context rather than to the activity.
            locationClient = new LocationClient(cordova.getActivity().getApplicationContext(), option);
            locationClient.registerLocationListener(locationListener);    //注册监听函数
        }

        super.initialize(cordova, webView);
    }

    @Override
    public void onDestroy() {
        if(null!= locationClient){
        	// Unregistering happens before stop, so no report reaches the listener once
        	// destruction begins.
        	locationClient.unRegisterLocationListener(locationListener);
        	if(locationClient.isStarted()){
        		locationClient.stop();	
        	}
            locationClient = null;
        }
        super.onDestroy();
    }

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        //获取参数
        interval=args.getInt(0);
        requestOnce=args.getInt(1);
        // Replaces any earlier callback; a callback still kept open from a previous call receives
        // nothing further.
        this.callbackContext = callbackContext;
        // The action is lower-cased first, so "GetLocation" or "GETLOCATION" also match.
        if (ACTION_GETLOCATION.equals(action.toLowerCase(Locale.CHINA))) {
            locationClient.start();

            // A NO_RESULT with keepCallback keeps the page's callback open, so the listener can
            // answer later.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else {
            // Returning false tells Cordova the action is not handled by this plugin.
            ret = false;
        }

        return ret;
	}

	private class LocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
        	int errorCode = 0;
        	JSONObject jo = new JSONObject();
        	try {
            	errorCode = bdLocation.getLocType();
            	// With requestOnce 1 the client is stopped on the first report, whatever its type, so
            	// only one result is delivered. With any other value it keeps scanning every
            	// scanSpan ms (3000) and reports each fix.
            	if(locationClient.isStarted() && requestOnce ==1){
					locationClient.stop();
				}
            	// Example: a GPS report sets type "gps" and status 1, then breaks out to add
            	// coordinates and is sent as OK.
            	switch (errorCode) {
				case BDLocation.TypeGpsLocation:
					jo.put("type", "gps");
					jo.put("status", 1);
                    break;
				case BDLocation.TypeCriteriaException:
					jo.put("type", "error");
					jo.put("status", 0);
					jo.put("message", "定位失败：无法获取有效定位依据，定位失败，请检查运营商网络或者wifi网络是否正常开启，尝试重新请求定位。" +" ");
					if(locationClient.isStarted() && requestOnce ==1){
						locationClient.stop();
					}
					answer(PluginResult.Status.ERROR, jo);
                    return;
				case BDLocation.TypeNetWorkException:
                    /*网络异常，发起请求没有成功*/
					jo.put("type", "error");
					jo.put("status", 0);
					jo.put("message", "定位失败：网络异常，没有成功向服务器发起请求，请确认当前测试手机网络是否通畅，尝试重新请求定位。");
					if(locationClient.isStarted() && requestOnce ==1){
						locationClient.stop();
					}
					answer(PluginResult.Status.ERROR, jo);
                    return;
				case BDLocation.TypeCacheLocation:
					jo.put("type", "error");
					jo.put("status", 0);
					jo.put("message", "定位失败：定位缓存的结果。" +" ");
					if(locationClient.isStarted() && requestOnce ==1){
						locationClient.stop();
					}
					answer(PluginResult.Status.ERROR, jo);
                    return;
                case BDLocation.TypeOffLineLocation:
                	jo.put("type", "error");
					jo.put("status", 0);
					jo.put("message", "定位失败：定位缓存的结果。" +" ");
					if(locationClient.isStarted() && requestOnce ==1){
						locationClient.stop();
					}
					answer(PluginResult.Status.ERROR, jo);
                    return;
                case BDLocation.TypeOffLineLocationFail:
                	jo.put("type", "error");
					jo.put("status", 0);
					jo.put("message", "定位失败：离线定位失败,请到移步到GPS信号更好的区域重新尝试。" +" ");
					if(locationClient.isStarted() && requestOnce ==1){
						locationClient.stop();
					}
					answer(PluginResult.Status.ERROR, jo);
                    return;
                case BDLocation.TypeOffLineLocationNetworkFail:
                	jo.put("type", "error");
					jo.put("status", 0);
					jo.put("message", "定位失败：网络连接失败,请检查网络后重新尝试。" +" ");
					if(locationClient.isStarted() && requestOnce ==1){
						locationClient.stop();
					}
					answer(PluginResult.Status.ERROR, jo);
                    return;
				case BDLocation.TypeNetWorkLocation:
					jo.put("type", "network");
					jo.put("status", 1);
                    break;
				case 162:
					jo.put("type", "error");
					jo.put("status", 0);
					jo.put("message", "定位失败：请求串密文解析失败。" +"  ");
					if(locationClient.isStarted() && requestOnce ==1){
						locationClient.stop();
					}
					answer(PluginResult.Status.ERROR, jo);
                    return;
				case BDLocation.TypeServerError:
					jo.put("type", "error");
					jo.put("status", 0);
					jo.put("message", "定位失败：请您检查是否禁用获取位置信息权限，尝试重新请求定位。" +"  ");
					if(locationClient.isStarted() && requestOnce ==1){
						locationClient.stop();
					}
					answer(PluginResult.Status.ERROR, jo);
                    return;
                // Any location type not listed above lands here and is reported with the
                // key-validation message.
                default:
                	jo.put("type", "error");
					jo.put("status", 0);
					jo.put("message", "定位失败：key验证失败，请与系统管理员联系。" +"  ");
					if(locationClient.isStarted() && requestOnce ==1){
						locationClient.stop();
					}
					answer(PluginResult.Status.ERROR, jo);
                    return;
				}

            	// The key is spelled "longtitude", so the page must read that exact name.
            	jo.put("longtitude", bdLocation.getLongitude());
            	jo.put("latitude", bdLocation.getLatitude());
            	jo.put("address", bdLocation.getAddrStr());
            	jo.put("hasRadius", bdLocation.hasRadius());
            	jo.put("radius", bdLocation.getRadius());
            	jo.put("ltime", bdLocation.getTime());
            	if(null != jo){
                    answer(PluginResult.Status.OK, jo);
                }  	
            } catch (JSONException e) {
            	try {
            		jo.put("type", "error");
					jo.put("status", 0);
					jo.put("message", "定位失败!");
				} catch (JSONException e1) {
					}
            	
            	// The client is stopped here too, so a one-shot request ends even when building
            	// the JSON fails.
            	if(locationClient.isStarted() && requestOnce ==1){
					locationClient.stop();
				}
            	answer(PluginResult.Status.ERROR, jo);
            }
        }

        // Success and error close the page's callback unless requestOnce asks for more than one report.
        private void answer(PluginResult.Status status, JSONObject jo) {
            PluginResult pluginResult = new PluginResult(status, jo);
            pluginResult.setKeepCallback(requestOnce != 1);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

}
