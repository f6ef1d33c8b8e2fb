/*
 * Connects a native game layer to XiPuSDK. Each public method receives a JSON command string,
 * parses it with helper.GetMapByJson, and answers through helper.CallNativeFun with that same map
 * plus result fields, so the caller gets its own keys back. The reg* methods only store their
 * command. The callback object built in onCreate later reuses those stored strings as reply
 * templates, so each registration must come before the event it answers. ReportData fills the
 * shared mRoleEntity that recharge hands to pay, and the lifecycle methods forward the host
 * activity's events to the SDK.
 */
package com.sdk.agent;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.help.api.helper;
import com.valtavo.msdk.XiPuSDK;
import com.valtavo.msdk.callback.XiPuSDKCallback;
import com.valtavo.msdk.model.RoleModel;
import com.valtavo.msdk.util.ParamUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class sdkagent
{
  /**
   * Role data built by ReportData and passed to pay; it stays null until ReportData has run once.
   */
  private RoleModel mRoleEntity;
  /**
   * Sent as identity_status in the login ext data; loginSuccess sets it to "2" and identityStatus
   * overwrites it with the SDK's value.
   */
  private String mIdentity_status;
  /**
   * Returned by getplatform and prefixed to the openid to form the username, e.g. openid "abc"
   * gives username "30001abc".
   */
  public String sdk ="30001";
  /**
   * Each *cmd field keeps the last JSON command received for its operation; callbacks parse it
   * again as the reply template, so a newer command replaces the older one before a pending reply
   * is sent.
   */
  String regloginListencmd = null;
  String logincmd = null;
  String regloginoutListencmd = null;
  String loginoutcmd = null;
  String getUniqueIDCmd = null;
  String rechargecmd = null;
  String regswitchUserListencmd = null;

  String regSessionfailListencmd = null;
  String regAntiAddictioncmd = null;

  String identityUsercmd = null;


  public void getplatform(String msg)
  {
    Map<String, String> iMap = helper.GetMapByJson(msg);
    // Fields are added to the parsed request map, so any keys the caller sent come back alongside
    // platform and sdk.
    iMap.put("platform","android");
    iMap.put("sdk",sdk);
    helper.CallNativeFun(iMap);
  }

  public void regloginListen(String msg)
  {
    regloginListencmd = msg;
  }
  public void login(String msg) {
    logincmd = msg;
    // The result arrives later through loginSuccess, which replies using regloginListencmd rather
    // than logincmd.
    XiPuSDK.getInstance().login(helper.Instance);


  }

  public void regloginoutListen(String msg){

    regloginoutListencmd = msg;
  }
  public void loginout(String msg){
    loginoutcmd = msg;
    // The floating ball is hidden before logout, and the reply with res "0" is sent right away
    // without any SDK confirmation; it is skipped when no logout listener was registered.
    XiPuSDK.getInstance().hideBallMenu();
    XiPuSDK.getInstance().logout();
    if(regloginoutListencmd!=null) {
      Map<String, String> iMap = helper.GetMapByJson(regloginoutListencmd);
      iMap.put("res", "0");

      helper.CallNativeFun(iMap);
    }
  }


  public void getGetUniqueID(String msg)
  {
    getUniqueIDCmd = msg;
    Map<String, String> iMap = helper.GetMapByJson(getUniqueIDCmd);
    // The OAID is stored under the key "sdk", replacing any "sdk" value the caller sent.
    iMap.put("sdk",ParamUtil.getOaid());
    helper.CallNativeFun(iMap);
  }



  public void recharge(String msg){

    rechargecmd=msg;
    HashMap<String,String> iMap = helper.GetMapByJson(msg);
    // A missing itemrmb becomes 0 and a missing callback becomes an empty string; the role passed
    // is whatever ReportData last stored.
    int itemrmb = helper.GetValue(iMap,"itemrmb",0);
    String callbackUrl =helper.GetValue(iMap,"callback","");
    // The outcome comes back through paySuccess or payFailure, which read rechargecmd at that
    // moment.
    XiPuSDK.getInstance().pay(helper.Instance, mRoleEntity ,itemrmb,callbackUrl);
  }
  public void regswitchUserListen(String msg){

    regswitchUserListencmd = msg;
  }

  public void regSessionfailListen(String msg){
    regSessionfailListencmd=msg;
  }

  public void regAntiAddiction(String msg){
    // Template for the antiAddiction callback, which adds the "hour" field.
    regAntiAddictioncmd = msg;
  }

  public void identityUser(String msg){
    // Only stored here; the reply is sent when the SDK calls identityStatus.
    identityUsercmd = msg;
  }


  //隐藏球
  public void HideBall(){
    XiPuSDK.getInstance().hideBallMenu();
  }
  //展示球
  public void ShowBall(){
    XiPuSDK.getInstance().showBallMenu(helper.Instance,104);
  }
  //论坛
  public void OpenForum(String url){
    Map<String,String> iMap = helper.GetMapByJson(url);
    // With a "url" key the forum opens at that address; otherwise a null bundle is passed.
    if(iMap.containsKey("url")) {
      Bundle bundle = new Bundle();
      bundle.putString("url", iMap.get("url"));
      XiPuSDK.getInstance().openForumView(helper.Instance,bundle);
    }else
      XiPuSDK.getInstance().openForumView(helper.Instance,null);
  }

  public void onCreate(Bundle savedInstanceState)
  {
    // welcome is called before init; both receive the host activity from helper.Instance.
    XiPuSDK.getInstance().welcome(helper.Instance, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    XiPuSDK.getInstance().init(helper.Instance, new XiPuSDKCallback() {

              // Empty, so nothing is reported to the native side when init completes.
              public void initFinish() {

              }

              @Override
              public void loginSuccess(HashMap<String, Object> resMaps) {
                //取返回参数
                String sign = (String) resMaps.get("sign");
                String openid = (String) resMaps.get("openid");
                String timestamp = (String) resMaps.get("timestamp");
                // The cast unboxes a Boolean, so the SDK must put a boolean under "is_newuser".
                boolean is_newuser = (boolean) resMaps.get("is_newuser");

                // Reset on every login, replacing any value from an earlier identityStatus call.
                mIdentity_status = "2";

                //显示悬浮球
                XiPuSDK.getInstance().showBallMenu(helper.Instance, 104);

                // The reply carries res "0", username sdk+openid, a fixed password and an ext JSON
                // holding the session values below.
                Map<String, String> iMap = helper.GetMapByJson(regloginListencmd);
                iMap.put("res", "0");
                iMap.put("username", sdk + openid);
                iMap.put("password", "123");
                HashMap<String, String> extdata = new HashMap<String, String>();
                extdata.put("token", openid);
                extdata.put("sign", sign);
                extdata.put("openid", openid);
                extdata.put("timestamp", timestamp);

                extdata.put("platform", sdk);
                extdata.put("userid", openid);
                extdata.put("accountname", openid);
                extdata.put("identity_status", mIdentity_status);

                // The ext map holds only strings, so the flag becomes "1" or "0".
                if (is_newuser) {  //新用户
                  extdata.put("is_newuser", "1");
                } else {
                  extdata.put("is_newuser", "0");
                }

                // ext is a JSON string nested inside the reply map.
                iMap.put("ext", helper.GetJsonByMap(extdata));

                helper.CallNativeFun(iMap);
              }

              @Override
              public void paySuccess() {
                // paySuccess and payFailure share rechargecmd: res "0" means success, while res
                // "1" also carries the SDK's description in "result".
                Map<String, String> iMap = helper.GetMapByJson(rechargecmd);
                iMap.put("res", "0");
                helper.CallNativeFun(iMap);

              }

              @Override
              public void payFailure(String desc) {

                Map<String, String> iMap = helper.GetMapByJson(rechargecmd);
                iMap.put("res", "1");
                iMap.put("result", desc);
                helper.CallNativeFun(iMap);


              }

              @Override
              public void changeAccount() {
                // An account change is reported through the logout listener with res "0", so the
                // native side handles it as a logout.
                XiPuSDK.getInstance().hideBallMenu();

                if(regloginoutListencmd!=null) {
                  Map<String, String> iMap = helper.GetMapByJson(regloginoutListencmd);
                  iMap.put("res", "0");

                  helper.CallNativeFun(iMap);
                }
              }


              public void identityInfo(int fcm_status, String time) {

              }

              public void identityStatus(int status) {
                // The status is kept as a string for the next login's ext data, but only reaches
                // the native side if identityUser was called first.
                mIdentity_status = String.valueOf(status);
                if(identityUsercmd!=null) {
                  Map<String, String> iMap = helper.GetMapByJson(identityUsercmd);
                  iMap.put("identity_status", mIdentity_status);
                  helper.CallNativeFun(iMap);
                }
              }

              public void antiAddiction(String hour) {
                if(regAntiAddictioncmd!=null) {
                  Map<String, String> iMap = helper.GetMapByJson(regAntiAddictioncmd);
                  iMap.put("hour", hour);
                  helper.CallNativeFun(iMap);
                }
              }

              @Override
              public void exit() {
                // The activity is finished and then the process is ended with System.exit.
                helper.Instance.finish();
                System.exit(0);
              }

            }
            ,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            null);
  }



  public void Share(String msg){



    Map<String,String> iMap = helper.GetMapByJson(msg);
    String title = iMap.get("title");
    String img_url = iMap.get("img_url");
    // img_url is a file path; it is turned into a content Uri by helper.getUriFromFile and decoded
    // through the ContentResolver.
    File myShareimage = new File(img_url);
    //获取路径
    Context context = helper.Instance.getBaseContext();
    Uri photouri = helper.getUriFromFile(context,myShareimage);
    ContentResolver cr = helper.Instance.getApplicationContext().getContentResolver();
    try{
      Bitmap bm;

      // Android 10 and later use ImageDecoder; older versions use MediaStore's getBitmap.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ImageDecoder.Source source = ImageDecoder.createSource(cr, photouri);

        bm = ImageDecoder.decodeBitmap(source);

      } else {
        //过时的方法
        bm = MediaStore.Images.Media.getBitmap(cr, photouri);
      }

      List<Bitmap> bitmaps = new ArrayList<Bitmap>();
      bitmaps.add(bm);
      XiPuSDK.getInstance().getShare().shareImage(context,title,bitmaps);
    }catch (Exception e){
      // Any failure, such as a missing file or a decode error, is only logged, and no reply is
      // sent to the native side.
      Log.e("xp","shareFailed");
    }

  }


  public void ReportData(String msg){


    // Created lazily and then reused; every setter below runs on each call, so a key missing from
    // the message sets that field to null.
    if (mRoleEntity == null) {

      mRoleEntity = new RoleModel();
    }
    Map<String,String> iMap = helper.GetMapByJson(msg);

    mRoleEntity.setServerid(iMap.get("serverid"));
    mRoleEntity.setServername(iMap.get("servername"));
    mRoleEntity.setRoleid(iMap.get("roleid"));
    mRoleEntity.setRolename(iMap.get("rolename"));
    mRoleEntity.setRolelevel(iMap.get("rolelevel"));
    mRoleEntity.setViplevel(iMap.get("viplevel"));
    mRoleEntity.setRemainder(iMap.get("remainder"));

    String reportType = iMap.get("reportType");
    // reportType picks the SDK report; any other value only updates mRoleEntity.
    if (reportType.equalsIgnoreCase("createRole")) {
      XiPuSDK.getInstance().createRole(helper.Instance,mRoleEntity);
    } else if (reportType.equalsIgnoreCase("loginRole")) {
      XiPuSDK.getInstance().loginRole(helper.Instance,mRoleEntity);
    } else if (reportType.equalsIgnoreCase("upgradeRole")) {
      XiPuSDK.getInstance().upgradeRole(helper.Instance,mRoleEntity);
    }
  }

  public void onStart()
  {
    XiPuSDK.getInstance().onStart();
  }

  public void onRestart()
  {
    XiPuSDK.getInstance().onRestart(helper.Instance);
  }

  public void onResume()
  {
    XiPuSDK.getInstance().onResume(helper.Instance);
  }

  public void onNewIntent(Intent intent)
  {
    XiPuSDK.getInstance().onNewIntent(intent);
  }
  public void onPause()
  {
    XiPuSDK.getInstance().onPause(helper.Instance);
  }

  public void onBackPressed() {
    XiPuSDK.getInstance().exitShow();
  }

  public void onStop()
  {
    XiPuSDK.getInstance().onStop(helper.Instance);
  }

  public void onDestroy()
  {
    XiPuSDK.getInstance().onDestroy(helper.Instance);
  }
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    XiPuSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    // Returns false whatever the SDK does with the result.
    return false;
  }
}
