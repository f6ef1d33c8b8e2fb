/*
 * Holds fixed SDK configuration: server and endpoint URLs, SharedPreferences key names, names for
 * saved files, UI style ids, user callback types, and the scheme and action strings matched
 * against pay-page links. Endpoint constants are built from SERVER_URL when the class initializes,
 * so their values are fixed once the class loads.
 */
package com.valtavo.msdk.config;

public class XiPuConfigInfo {

    /**
     * Identifies this SDK build and platform in requests that include them.
     */
    public static final String SDK_CODE = "128";
    public static final String PLATFORM = "android";


    /**
     * UI 风格标识
     */
    public class UI{
        /**
         * Distinct ids, 1 to 4, for the UI styles the SDK can choose between.
         */
        public static final int SDK_UI_XP = 1;
        public static final int SDK_UI_CQ = 2;
        public static final int SDK_UI_MR = 3;
        public static final int SDK_UI_QG = 4;
    }


    /**
     * Report host, separate from the API base in SERVER_URL.
     */
    public static final String SERVER_REPORT_URL = "https://rd.gamevendor.example/";





    /**
     * 配置信息保存相关常量
     */
    public static final String SDK_FOLDER_LOCATION = "sysgem";
    /**
     * Folder, path and file names for data the SDK saves; the leading dot in ".info" hides that
     * file in normal listings on Unix-like file systems.
     */
    public static final String SDK_NEW_PATH = "android/data/com.valtavo.msdk";
    public static final String SDK_FILENAME = ".info";
    public static final String SDK_LOG_FILENAME = "log.info";
    public static final String SDK_ID_FILENAME = "android_id";
    public static final String SDK_ID_JRTT_REPORT = "report_jrtt";
    public static final String SDK_DEVICE_ID = "monkey";

    /**
     * Both the API version and the encryption version are "v1".
     */
    public static final String SDK_VERSION = "v1";
    public static final String SDK_ENCRYPT_VERSION = "v1";
    /**
     * Name of the SharedPreferences file; the SP_* values below are the keys inside it, all
     * prefixed "xp_" except SP_ENVIRONMENT.
     */
    public static final String SDK_SP_NAME = "kwd_info";
    public static final String SP_LOGIN_MARK = "xp_login_mark";
    public static final String SP_CHANNEL = "xp_channel";
    public static final String SP_ENVIRONMENT = "api_environment";
    public static final String SP_ISFIRST = "xp_isfirst";
    public static final String SP_KID = "xp_kid";
    public static final String SP_TUIAID = "xp_tuiaid";
    public static final String SP_LAST_PHONE = "xp_last_phone";
    public static final String SP_NOTREMIND_BINDPHONE = "xp_notremind_bindphone";
    public static final String SP_ACCOUNT = "xp_account";
    public static final String SP_ISACTIVATE = "xp_activate";
    public static final String SP_JUMP_PERMISSIONS = "xp_jump_permissions";
    public static final String SP_DERVICE_ID = "xp_device_id";
    public static final String SP_POLICY_TITLE = "xp_policy_title";
    public static final String SP_POLICY_URL = "xp_policy_url";
    public static final String SP_SAVE_MENU_LOCATION = "xp_save_menu_location";
    public static final String SP_SAVE_ORDER = "xp_save_order";
    public static final String SP_SHOW_IDENTITY = "xp_show_identity";
    public static final String SP_IS_SHOW_POLICY = "xp_is_show_policy";
    public static final String SP_IS_GET_POLICY_CONFIG = "xp_is_get_policy_config";
    public static final String SP_LAST_LOGIN_OPENID = "xp_last_login_openid";

    /**
     * Not final, but the endpoint constants below copy its value during class initialization, so
     * changing it later does not change them.
     */
    public static String SERVER_URL = "https://api.gamevendor.example/v1/";

    /**
     * ========================================================================================================
     *
     * 应用相关
     *
     * =========================================================================================================
     */
    public static final String PRIVACYPOLICY_URL = SERVER_URL + "privacy_policy/config";
    /**
     * Every endpoint is SERVER_URL plus a path, e.g. LOGIN_URL is SERVER_URL followed by
     * "user/login".
     */
    public static final String LOGIN_URL =  SERVER_URL + "user/login";
    public static final String TOKEN_LOGIN_URL =  SERVER_URL + "user/login/token";
    public static final String REGISTERACCOUNT_URL =  SERVER_URL + "user/register";
    public static final String REGISTERPHONE_URL =  SERVER_URL + "user/phone_register";
    public static final String LOGINPHONE_URL =  SERVER_URL + "user/login/phone";
    public static final String CONTACTINFO_URL =  SERVER_URL + "user/contact";
    public static final String SENDVERIFYCODE_URL =  SERVER_URL + "user/send_verifycode";
    public static final String FORGOTPASSWD_URL =  SERVER_URL + "user/forgot_password";
    public static final String FORGET_PWD_URL =  SERVER_URL + "user/forgot_modifypwd";
    public static final String MODIFYPASSWD_URL =  SERVER_URL + "user/modify_password";
    public static final String BINDPHONE_URL =  SERVER_URL + "user/bind_phone";
    public static final String QUERY_BINDIDENTITY_INFO =  SERVER_URL + "user/identity_status";
    public static final String BINDIDENTITY =  SERVER_URL + "user/identity";
    public static final String CREATE_RANDOM_ACCOUNT =  SERVER_URL + "user/anonymous_account";
    public static final String CREATEROLE_URL =  SERVER_URL + "user/create_role";
    public static final String LOGINROLE_URL =  SERVER_URL + "user/role_login";
    public static final String ROLEUPGRADE_URL =  SERVER_URL + "user/role_upgrade";
    public static final String CHANGEUSERNAME_URL =  SERVER_URL + "user/modify_username";
    public static final String ACTIVATE_URL =  SERVER_URL + "device/activate";
    public static final String AGREEMENT_URL =  SERVER_URL + "agreement";
    public static final String GET_BALANCE_URL = SERVER_URL + "user/get_balance";

    /**
     * Trade endpoint, separate from the h5pay order endpoints below.
     */
    public static final String TRADE_URL = SERVER_URL + "pay/trades";


    /**
     * Order creation and order query form a pair under the h5pay path.
     */
    public static final String MAKE_ORDER_URL = SERVER_URL + "h5pay/make_order";
    public static final String QUERY_ORDER_URL = SERVER_URL + "h5pay/query_order";
    public static final String GET_UESRNAME_URL = SERVER_URL + "user/get_username";
    public static final String APPCONFIG_URL = SERVER_URL + "app/config";

    public static final String UPGRADE_URL = SERVER_URL + "app/upgrade";
    public static final String USERCENTER = SERVER_URL + "usercenter/start_page";
    /**
     * Unlike the other paths, this one begins with "red/".
     */
    public static final String CHANGE_PASSWORD = SERVER_URL + "red/usercenter/modify_password";
    public static final String QUERY_JRTT_CONFIG = SERVER_URL + "device/check_activate";

    public static final String QUERY_PAY_REPORT = SERVER_URL + "h5pay/query_pay_report";
    public static final String JPUSH_RID = SERVER_URL + "jpush/rid";




    /**
     * =========================================================================================================
     * 第三方接口地址
     * =========================================================================================================
     */
    public static final String REPORT_JRTT_REGISTER_URL = "https://rd.gamevendor.example/jrtt/jrtt_register_log.php";
    /**
     * Absolute addresses that do not use SERVER_URL, so they are independent of it.
     */
    public static final String REPORT_JRTT_PAY_URL = "https://rd.gamevendor.example/jrtt/jrtt_trade_log.php";
    public static final String REPORT_UC_PAY_URL = "https://rd.gamevendor.example/uc/uc_trade_log.php";
    public static final String REPORT_GDT_REGISTER_URL = "https://rd.gamevendor.example/gdt/gdt_register_log.php";
    public static final String THIRD_API_TUIA_URL = "https://activity.tuia.cn/log/effect/v2";


    /**
     * 用户回调类型
     */
    public enum USERCALLBACK_TYPE {
        /**
         * Kinds of user callbacks: identity verification, phone binding, user upgrade and
         * announcement.
         */
        USERCALLBACK_BIND_IDENTITY,//实名认证
        USERCALLBACK_BIND_PHONE,//绑定手机
        USERCALLBACK_UPGRADEUSER,//升级用户
        USERCALLBACK_ANNOUNCEMENT//公告
    }

    /**
     * pay界面匹配协议
     */
    public static final String AGREEMENT_SCHEME = "kwsdk";
    /**
     * Action names that follow the scheme in pay-page links; several start with "close_window", so
     * matching must compare whole strings, or a prefix check would take the pay variants for
     * AGREEMENT_CLOSE_WINDOW.
     */
    public static final String AGREEMENT_SWITCH_ACCOUNT = "switch_account"; //切换账户
    public static final String AGREEMENT_PAY_CONFIRM = "close_window_pay_confirm";   //支付确认
    public static final String AGREEMENT_PAY_SUCCESS = "close_window_pay_success";   //支付成功
    public static final String AGREEMENT_PAY_FAILED = "close_window_pay_failed";     //支付失败
    public static final String AGREEMENT_CLOSE_WINDOW = "close_window";      //关闭窗口
    public static final String AGREEMENT_PAY_CANCEL = "close_window_pay_cancel";      //取消支付
    public static final String AGREEMENT_REFRESH_WINDOW = "refresh_window";
    public static final String AGREEMENT_JUMP_URL = "jump_url";
    /**
     * Actions that show or hide the floating ball and open the forum, the same operations sdkagent
     * exposes to the native side.
     */
    public static final String AGREEMENT_SHOW_BALL = "show_ball";   //显示球
    public static final String AGREEMENT_CLOSE_BALL = "close_ball";    //隐藏球
    public static final String AGREEMENT_OPEN_FORUM = "open_forum";   //打开论坛

}
