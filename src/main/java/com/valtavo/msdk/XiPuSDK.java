/*
 * The game SDK that sdkagent drives: login, the web window and its kwsdk:// links, the floating
 * ball, role reports, pay, share and the exit question. Server calls answer on the main thread.
 */
package com.valtavo.msdk;

import static com.valtavo.msdk.config.XiPuConfigInfo.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valtavo.msdk.callback.XiPuSDKCallback;
import com.valtavo.msdk.model.RoleModel;
import com.valtavo.msdk.share.XiPuShare;
import com.valtavo.msdk.util.ParamUtil;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Wraps a game's SDK calls on one shared instance. init loads the app config, and login and the
 * floating ball lead into a WebView dialog. Links with the agreement scheme, from that page or
 * from a new intent, come back through onLink to close or refresh the window, switch account or
 * end a payment. Every server call goes through request, which posts form fields on a new thread
 * and hands the JSON answer to the main thread, where the XiPuSDKCallback given to init hears the
 * results. The activity field, set by init, onRestart and onResume, is used for preferences,
 * dialogs and main-thread posting, so init must run before anything that reads preferences or
 * calls the server.
 */
public class XiPuSDK {
    /** Request code of the browser that a jump_url link starts; its result reloads the web window. */
    private static final int JUMP_URL_REQUEST = 7301;
    /**
     * Created by the first getInstance call and reused after it; all the state below lives on this
     * one object.
     */
    private static XiPuSDK instance;

    private final XiPuShare share = new XiPuShare();
    private Activity activity;
    private XiPuSDKCallback callback;
    /**
     * Set from the config answer's data.forum_url only when its code is 0, and used wherever a
     * forum is opened without a url.
     */
    private String forumUrl;
    /**
     * Set by a successful login and cleared by logout; sent as openid in the identity, role and
     * pay requests and added to the user-centre URL.
     */
    private String openid;
    /** The floating ball while it is in an activity's content; null once removed. */
    private Button ball;
    /**
     * The y given to the last showBallMenu, kept so the show_ball link can put the ball back at
     * the same top margin.
     */
    private int ballY;
    /**
     * The open web window and its WebView; web goes null in closeWeb, and onActivityResult reloads
     * only while it is set.
     */
    private Dialog web;
    private WebView webView;

    public static XiPuSDK getInstance() {
        if (instance == null) {
            instance = new XiPuSDK();
        }
        return instance;
    }

    public void welcome(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
        Toast.makeText(activity, "Welcome", Toast.LENGTH_SHORT).show();
    }

    public void init(Activity activity, XiPuSDKCallback callback, int orientation, Bundle bundle) {
        this.activity = activity;
        this.callback = callback;
        ParamUtil.init(activity);
        // Map.of() posts an empty body. initFinish is called whatever the code is, including the
        // code -1 that request builds on failure, so every init ends in initFinish.
        request(APPCONFIG_URL, Map.of(), answer -> {
            if (answer.optInt("code", -1) == 0) {
                forumUrl = answer.optJSONObject("data").optString("forum_url");
            }
            callback.initFinish();
        });
    }

    public void login(Activity activity) {
        // Prefilled with the account of the last successful login, which is saved under
        // SP_ACCOUNT.
        EditText account = new EditText(activity);
        account.setHint("Account");
        account.setText(sp().getString(SP_ACCOUNT, ""));
        EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button ok = new Button(activity);
        ok.setText("Login");
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(account);
        form.addView(password);
        form.addView(ok);
        Dialog dialog = new Dialog(activity);
        dialog.setTitle("Login");
        dialog.setContentView(form);
        // The dialog stays open on empty fields and on a non-zero code so the player can retry;
        // only a code of 0 dismisses it.
        ok.setOnClickListener(v -> {
            String user = account.getText().toString();
            String pass = password.getText().toString();
            if (user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(activity, "Please enter account and password", Toast.LENGTH_SHORT).show();
                return;
            }
            request(LOGIN_URL, Map.of("username", user, "password", pass), answer -> {
                if (answer.optInt("code", -1) != 0) {
                    Toast.makeText(activity, answer.optString("msg"), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject data = answer.optJSONObject("data");
                openid = data.optString("openid");
                // The last openid and account are kept across restarts, so the next login window
                // is prefilled.
                sp().edit().putString(SP_LAST_LOGIN_OPENID, openid).putString(SP_ACCOUNT, user).apply();
                dialog.dismiss();
                HashMap<String, Object> res = new HashMap<>();
                res.put("openid", openid);
                res.put("sign", data.optString("sign"));
                res.put("timestamp", data.optString("timestamp"));
                res.put("is_newuser", data.optBoolean("is_newuser"));
                // loginSuccess runs before queryIdentity starts, so the game hears of the login
                // before any identity callback, which comes on a later main-thread turn.
                callback.loginSuccess(res);
                queryIdentity();
            });
        });
        dialog.show();
    }

    private void queryIdentity() {
        // Failures, a failed request included, are dropped silently. On code 0, identityInfo and
        // identityStatus both fire, and antiAddiction follows only when data carries an hour key.
        request(QUERY_BINDIDENTITY_INFO, Map.of("openid", openid), answer -> {
            if (answer.optInt("code", -1) != 0) {
                return;
            }
            JSONObject data = answer.optJSONObject("data");
            callback.identityInfo(data.optInt("fcm_status"), data.optString("time"));
            callback.identityStatus(data.optInt("status"));
            if (data.has("hour")) {
                callback.antiAddiction(data.optString("hour"));
            }
        });
    }

    public void logout() {
        // Clears the openid in memory and in preferences but keeps SP_ACCOUNT, so the next login
        // window still shows the account.
        openid = null;
        sp().edit().remove(SP_LAST_LOGIN_OPENID).apply();
        closeWeb();
    }

    public void showBallMenu(Activity activity, int y) {
        // A ball already in this same activity is left as it is, so repeated calls add nothing; a
        // ball in another activity is removed first and rebuilt here.
        if (ball != null && ball.getContext() == activity) {
            return;
        }
        hideBallMenu();
        ballY = y;
        ball = new Button(activity);
        ball.setText("SDK");
        ball.setTextColor(Color.WHITE);
        // The pressed state must be added before the empty state set, because StateListDrawable
        // uses the first matching entry and an empty set matches every state.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF0D47A1));
        background.addState(new int[0], new ColorDrawable(0xFF1E88E5));
        ball.setBackground(background);
        // Reads openid at click time, not when the ball is built, so a login made after
        // showBallMenu is picked up.
        ball.setOnClickListener(v -> openWeb(activity, url(USERCENTER) + "?openid=" + openid));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        // START|TOP gravity plus this margin puts the ball at the left edge, y pixels below the
        // top of the content view.
        params.topMargin = y;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(ball, params);
    }

    public void hideBallMenu() {
        if (ball != null) {
            ((ViewGroup) ball.getParent()).removeView(ball);
            // Nulling the field lets the next showBallMenu build a fresh ball and turns
            // setBallVisible into a no-op.
            ball = null;
        }
    }

    public void openForumView(Activity activity, Bundle bundle) {
        // A null bundle means the forum from the app config; otherwise the bundle's url entry is
        // loaded.
        openWeb(activity, bundle == null ? forumUrl : bundle.getString("url"));
    }

    public void createRole(Activity activity, RoleModel role) {
        // The answer is ignored; the call only sends the role through roleParams, as do loginRole
        // and upgradeRole.
        request(CREATEROLE_URL, roleParams(role), answer -> { });
    }

    public void loginRole(Activity activity, RoleModel role) {
        request(LOGINROLE_URL, roleParams(role), answer -> { });
    }

    public void upgradeRole(Activity activity, RoleModel role) {
        request(ROLEUPGRADE_URL, roleParams(role), answer -> { });
    }

    public void pay(Activity activity, RoleModel role, int amount, String callbackUrl) {
        Map<String, String> params = roleParams(role);
        params.put("amount", String.valueOf(amount));
        params.put("callback", callbackUrl);
        // The outcome comes back as a pay link handled in onLink, not through this method.
        // Example: openid ab, rolename Hero, amount 6 and callback c give
        // ?openid=ab&rolename=Hero&amount=6&callback=c, with unset role fields left out.
        openWeb(activity, url(MAKE_ORDER_URL) + "?" + query(params));
    }

    /** The openid and, when ReportData has given one, the role's fields. */
    private Map<String, String> roleParams(RoleModel role) {
        // LinkedHashMap keeps insertion order, so query lists openid first and pay's amount and
        // callback last; null values stay in the map and query drops them.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("openid", openid);
        if (role != null) {
            params.put("serverid", role.getServerid());
            params.put("servername", role.getServername());
            params.put("roleid", role.getRoleid());
            params.put("rolename", role.getRolename());
            params.put("rolelevel", role.getRolelevel());
            params.put("viplevel", role.getViplevel());
            params.put("remainder", role.getRemainder());
        }
        return params;
    }

    public XiPuShare getShare() {
        return share;
    }

    public void exitShow() {
        // Built on the activity field, the one set last by init, onRestart or onResume; Yes calls
        // exit and No only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage("Leave the game?")
                .setPositiveButton("Yes", (dialog, which) -> callback.exit())
                .setNegativeButton("No", null)
                .show();
    }

    public void onStart() {
        // Start, restart and resume show a hidden ball again, while pause and stop only hide it,
        // so it stays in the layout.
        setBallVisible(true);
    }

    public void onRestart(Activity activity) {
        // Stored so that preferences, dialogs and main-thread posting use the activity now in
        // front.
        this.activity = activity;
        setBallVisible(true);
    }

    public void onResume(Activity activity) {
        this.activity = activity;
        setBallVisible(true);
    }

    public void onPause(Activity activity) {
        setBallVisible(false);
    }

    public void onStop(Activity activity) {
        setBallVisible(false);
    }

    public void onDestroy(Activity activity) {
        // Removes the ball from its parent and dismisses the web window, so neither outlives the
        // destroyed activity.
        hideBallMenu();
        closeWeb();
    }

    public void onNewIntent(Intent intent) {
        // A link with the agreement scheme acts as if it were tapped in the web window; onLink
        // returns false for other data, and nothing else happens.
        if (intent.getData() != null) {
            onLink(intent.getData());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result of the browser started by jump_url reloads, and only while the web
        // window is still open.
        if (requestCode == JUMP_URL_REQUEST && web != null) {
            webView.reload();
        }
    }

    private void setBallVisible(boolean visible) {
        if (ball != null) {
            // GONE rather than INVISIBLE, so the hidden ball takes no space in the layout.
            ball.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The web window: one Dialog with a WebView; kwsdk:// links go to onLink. */
    private void openWeb(Activity activity, String url) {
        // Any open window is dismissed first, so only one web window exists at a time and webView
        // refers to the one shown.
        closeWeb();
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Returning true stops the WebView from loading an agreement-scheme link; false
                // lets any other link load in the page.
                return onLink(Uri.parse(link));
            }
        });
        web = new Dialog(activity);
        web.setContentView(webView);
        web.show();
        webView.loadUrl(url);
    }

    private void closeWeb() {
        if (web != null) {
            web.dismiss();
            web = null;
        }
    }

    /** Acts on a kwsdk://ACTION link; any other link loads as usual. */
    private boolean onLink(Uri link) {
        // Checked first, so ordinary links from the page go back to the WebView untouched.
        if (!AGREEMENT_SCHEME.equals(link.getScheme())) {
            return false;
        }
        // Only jump_url and open_forum read this parameter; it is null when the link has none.
        String url = link.getQueryParameter("url");
        switch (link.getHost()) {
            case AGREEMENT_CLOSE_WINDOW:
                closeWeb();
                break;
            case AGREEMENT_REFRESH_WINDOW:
                webView.reload();
                break;
            case AGREEMENT_JUMP_URL:
                // Started from the activity field with JUMP_URL_REQUEST, so its result reaches
                // onActivityResult, which reloads the window.
                activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), JUMP_URL_REQUEST);
                break;
            case AGREEMENT_SWITCH_ACCOUNT:
                // logout closes the window and clears the openid before the game is told to change
                // account.
                logout();
                callback.changeAccount();
                break;
            case AGREEMENT_SHOW_BALL:
                showBallMenu(activity, ballY);
                break;
            case AGREEMENT_CLOSE_BALL:
                hideBallMenu();
                break;
            case AGREEMENT_OPEN_FORUM:
                // A link without url reopens the configured forum; openWeb replaces the current
                // window.
                openWeb(activity, url == null ? forumUrl : url);
                break;
            // Each pay link closes the window before its callback runs.
            case AGREEMENT_PAY_SUCCESS:
                closeWeb();
                callback.paySuccess();
                break;
            case AGREEMENT_PAY_FAILED:
                closeWeb();
                callback.payFailure(link.getQueryParameter("desc"));
                break;
            case AGREEMENT_PAY_CANCEL:
                closeWeb();
                // A cancel is reported as a failure with the fixed text cancelled.
                callback.payFailure("cancelled");
                break;
            case AGREEMENT_PAY_CONFIRM:
                closeWeb();
                // String.valueOf turns a missing order_id into the text null, since Map.of rejects
                // null values. The paid status then comes from the server's answer, not from the
                // link.
                request(QUERY_ORDER_URL, Map.of("order_id", String.valueOf(link.getQueryParameter("order_id"))), answer -> {
                    // Success needs both code 0 and data.paid true; any other answer, a failed
                    // request included, passes its msg to payFailure.
                    if (answer.optInt("code", -1) == 0 && answer.optJSONObject("data").optBoolean("paid")) {
                        callback.paySuccess();
                    } else {
                        callback.payFailure(answer.optString("msg"));
                    }
                });
                break;
        }
        // Returns true for every agreement-scheme link, including a host with no case, which then
        // does nothing.
        return true;
    }

    private SharedPreferences sp() {
        // Reads the activity field on each call, so it follows the activity set last.
        return activity.getSharedPreferences(SDK_SP_NAME, Context.MODE_PRIVATE);
    }

    /** The endpoint, with SERVER_URL replaced by the environment setting when one is set. */
    private String url(String endpoint) {
        // Example: with the environment set to B and the endpoint SERVER_URL + user/login, the
        // result is B + user/login, which needs each endpoint to start with SERVER_URL. With no
        // setting the endpoint is used as it is.
        String base = sp().getString(SP_ENVIRONMENT, null);
        return base == null ? endpoint : base + endpoint.substring(SERVER_URL.length());
    }

    private static String query(Map<String, String> params) {
        // Pairs with null values are skipped, and & goes only between pairs; values are
        // URL-encoded as UTF-8, keys are not. Example: openid=ab, rolename=null, amount=6 gives
        // openid=ab&amount=6.
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            }
        }
        return query.toString();
    }

    /** Posts the form parameters off the main thread; the JSON answer {code, msg, data} comes back on it. */
    private void request(String endpoint, Map<String, String> params, Consumer<JSONObject> then) {
        // The URL is fixed before the thread starts, so a later change to the environment setting
        // does not affect this request.
        String url = url(endpoint);
        // Each call gets a new thread, so answers to several calls can come back in any order.
        new Thread(() -> {
            JSONObject answer;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Setting doOutput and writing a body makes HttpURLConnection send a POST.
                connection.setDoOutput(true);
                connection.getOutputStream().write(query(params).getBytes(StandardCharsets.UTF_8));
                answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure, in the network or in parsing the JSON, becomes code -1 with the
                // exception text as msg, so each caller's code check sees a failed answer and its
                // callback still runs.
                answer = new JSONObject(Map.of("code", -1, "msg", String.valueOf(e)));
            }
            // A final copy, because the lambda below can only capture an effectively final
            // variable.
            JSONObject result = answer;
            // Posted through the activity field as it stands when the answer arrives, so every
            // callback runs on the main thread.
            activity.runOnUiThread(() -> then.accept(result));
        }).start();
    }
}
