/*
 * Checks sdkagent end to end under Robolectric against a local SdkServer. Each test starts the
 * server, points the SDK's environment setting at it and builds a fresh agent. Calls go in through
 * the agent's methods as JSON strings, and results are read from helper.replies, toasts, the
 * latest dialog and the activity's content view. Server answers arrive on background threads and
 * are posted to the main looper, so await drains that looper until a condition holds.
 */
package com.sdk.agent;

import static com.valtavo.msdk.config.XiPuConfigInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.help.api.helper;
import com.valtavo.server.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class sdkagentTest {
    private final SdkServer server = new SdkServer();
    private String base;
    private Activity activity;
    private SharedPreferences sp;
    private sdkagent agent;

    @Before
    public void setUp() throws Exception {
        base = server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sp = activity.getSharedPreferences(SDK_SP_NAME, 0);
        // Set before onCreate, so init's config call, the very first request, already goes to the
        // local server.
        sp.edit().putString(SP_ENVIRONMENT, base).commit();
        helper.Instance = activity;
        // The replies list outlives each test, so it is emptied before each one.
        helper.replies.clear();
        agent = new sdkagent();
        agent.onCreate(null);
    }

    @After
    public void tearDown() {
        // onDestroy removes the ball and the window before the server stops.
        agent.onDestroy();
        server.stop();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds; on timeout it returns quietly and
        // leaves the failure to the assertion that follows.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Map<String, String> reply(String cb) {
        // The last reply for that cb, since reduce keeps the later of each pair; null when none
        // has come.
        return helper.replies.stream().filter(r -> cb.equals(r.get("cb"))).reduce((a, b) -> b).orElse(null);
    }

    /** Opens the login window and presses login; a null account keeps the one the window shows. */
    private Dialog submitLogin(String account, String password) {
        agent.regloginListen("{\"cb\":\"login\"}");
        agent.login("{}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content holds the form, whose children 0, 1 and 2 are the account field,
        // the password field and the button, in the order login added them.
        ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        if (account != null) {
            ((EditText) form.getChildAt(0)).setText(account);
        }
        ((EditText) form.getChildAt(1)).setText(password);
        form.getChildAt(2).performClick();
        return dialog;
    }

    private JSONObject login(String account, String password) throws Exception {
        // Counted before submitting, so the wait ends at the first new reply.
        int before = helper.replies.size();
        Dialog dialog = submitLogin(account, password);
        await(() -> helper.replies.size() > before);
        assertFalse(dialog.isShowing());
        Map<String, String> reply = reply("login");
        JSONObject ext = new JSONObject(reply.get("ext"));
        assertEquals("0", reply.get("res"));
        // The agent reports the username as 30001 followed by the openid and the password as 123,
        // whatever was typed.
        assertEquals("30001" + ext.getString("openid"), reply.get("username"));
        assertEquals("123", reply.get("password"));
        return ext;
    }

    private WebView webView() {
        // The WebView is the content child that openWeb gave the latest dialog.
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** What a tap on a link of the page in the web window does. */
    private void tap(String link) {
        WebView web = webView();
        // true means onLink took the link as an agreement link instead of letting it load.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
    }

    private String page() throws Exception {
        // Reads the page straight from the local server at the last loaded URL, to check its text
        // and links.
        return new String(new URL(loadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private View ball() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // showBallMenu adds the ball last, so it is the last child; null when the content is
        // empty.
        return content.getChildCount() == 0 ? null : content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void onCreateSetsOrientationAndDeviceId() {
        // Checks onCreate's effect on the orientation and the device id that ParamUtil.init
        // stores.
        assertEquals(6, activity.getRequestedOrientation());
        assertNotNull(sp.getString(SP_DERVICE_ID, null));
    }

    @Test
    public void getplatformKeepsCallerKeys() {
        agent.getplatform("{\"cb\":\"platform\",\"sdk\":\"x\"}");
        // The caller's sdk value x is replaced by 30001, its cb is kept and platform is added,
        // with no other key.
        assertEquals(Map.of("cb", "platform", "platform", "android", "sdk", "30001"), reply("platform"));
    }

    @Test
    public void getGetUniqueIDStaysTheSameAcrossStarts() {
        agent.getGetUniqueID("{\"cb\":\"id\"}");
        String id = reply("id").get("sdk");
        // A second agent runs init again, which finds the stored id, so the reply keeps the same
        // value.
        new sdkagent().onCreate(null);
        agent.getGetUniqueID("{\"cb\":\"id\"}");
        assertEquals(id, reply("id").get("sdk"));
    }

    @Test
    public void loginRegistersANewAccountThenSignsItIn() throws Exception {
        JSONObject first = login("alice", "pw");
        // alice is new, so the server registers her and flags is_newuser 1; the ext object carries
        // nine keys.
        assertEquals("1", first.getString("is_newuser"));
        assertEquals("2", first.getString("identity_status"));
        assertEquals(9, first.length());
        assertEquals(first.getString("openid"), sp.getString(SP_LAST_LOGIN_OPENID, null));
        // A null account keeps the one the window prefilled from the first login, so the same
        // openid comes back with is_newuser 0.
        JSONObject again = login(null, "pw");
        assertEquals("0", again.getString("is_newuser"));
        assertEquals(first.getString("openid"), again.getString("openid"));
    }

    @Test
    public void loginKeepsTheWindowOnEmptyOrWrongPassword() throws Exception {
        login("bob", "right");
        helper.replies.clear();
        // An empty password is turned away locally with a toast, and no request is sent.
        Dialog empty = submitLogin("bob", "");
        assertEquals("Please enter account and password", ShadowToast.getTextOfLatestToast());
        Dialog wrong = submitLogin("bob", "wrong");
        // A wrong password reaches the server, whose msg shows as the toast; the window stays open
        // and no login reply is sent.
        await(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isShowing());
        assertTrue(wrong.isShowing());
        assertTrue(helper.replies.isEmpty());
    }

    @Test
    public void identityUserAndAntiAddictionAnswerAfterLogin() throws Exception {
        // Both listeners are registered before login, and the identity query that follows login
        // answers both.
        agent.identityUser("{\"cb\":\"identity\"}");
        agent.regAntiAddiction("{\"cb\":\"anti\"}");
        login("carol", "pw");
        await(() -> reply("anti") != null);
        assertEquals("0", reply("identity").get("identity_status"));
        assertEquals("1", reply("anti").get("hour"));
    }

    @Test
    public void showBallThenHideBall() {
        agent.ShowBall();
        // The second call finds the ball already in this activity and adds nothing, so the parent
        // still has one child.
        agent.ShowBall();
        View ball = ball();
        assertNotNull(ball);
        assertEquals(1, ((ViewGroup) ball.getParent()).getChildCount());
        agent.HideBall();
        assertNull(ball());
    }

    @Test
    public void openForumAtTheGivenUrlOrTheConfiguredOne() throws Exception {
        agent.OpenForum("{\"url\":\"" + base + "forum?page=2\"}");
        assertEquals(base + "forum?page=2", loadedUrl());
        // forumUrl stays null until init's config answer arrives, so OpenForum without a url is
        // retried inside await until the configured forum loads.
        await(() -> {
            agent.OpenForum("{}");
            return (base + "forum").equals(loadedUrl());
        });
        assertEquals(base + "forum", loadedUrl());
    }

    @Test
    public void loginoutRepliesOnlyWhenAListenerIsRegistered() {
        agent.ShowBall();
        // With no listener, loginout sends no reply but still removes the ball.
        agent.loginout("{}");
        assertTrue(helper.replies.isEmpty());
        assertNull(ball());
        agent.regloginoutListen("{\"cb\":\"logout\"}");
        agent.loginout("{}");
        assertEquals("0", reply("logout").get("res"));
    }

    @Test
    public void switchAccountInTheUserCentreReachesTheLogoutListener() throws Exception {
        agent.regloginoutListen("{\"cb\":\"logout\"}");
        login("erin", "pw");
        // The ball opens the user centre for the logged-in openid; its page names the account and
        // offers the switch link.
        ball().performClick();
        Dialog window = ShadowDialog.getLatestDialog();
        String page = page();
        assertTrue(page.contains("erin"));
        assertTrue(page.contains("kwsdk://switch_account"));
        // Switching account logs out and closes the window, and through the logout listener the
        // ball is removed.
        tap("kwsdk://switch_account");
        assertEquals("0", reply("logout").get("res"));
        assertNull(sp.getString(SP_LAST_LOGIN_OPENID, null));
        assertFalse(window.isShowing());
        assertNull(ball());
    }

    @Test
    public void reportDataSendsTheRole() throws Exception {
        String openid = login("fay", "pw").getString("openid");
        agent.ReportData("{\"reportType\":\"createRole\",\"serverid\":\"s1\",\"roleid\":\"r1\",\"rolename\":\"Hero\"}");
        // SdkServer keys roles by openid, a space and the endpoint path.
        await(() -> server.roles.containsKey(openid + " user/create_role"));
        assertEquals("Hero", server.roles.get(openid + " user/create_role").get("rolename"));
    }

    @Test
    public void rechargeEndsInPaySuccessOrFailure() throws Exception {
        // The role comes from ReportData, and its rolename must show up on every order.
        agent.ReportData("{\"reportType\":\"loginRole\",\"rolename\":\"Hero\"}");
        Pattern confirm = Pattern.compile("kwsdk://close_window_pay_confirm\\?order_id=(\\d+)");

        agent.recharge("{\"cb\":\"pay\",\"itemrmb\":\"6\"}");
        Matcher unpaid = confirm.matcher(page());
        assertTrue(unpaid.find());
        assertEquals("Hero", server.orders.get(unpaid.group(1)).get("rolename"));
        // Confirming an unpaid order gives res 1, with the server's msg as the result.
        tap(unpaid.group());
        await(() -> reply("pay") != null);
        assertEquals(Map.of("cb", "pay", "itemrmb", "6", "res", "1", "result", "order is not paid"), reply("pay"));

        helper.replies.clear();
        agent.recharge("{\"cb\":\"pay\",\"itemrmb\":\"6\"}");
        Matcher paid = confirm.matcher(page());
        assertTrue(paid.find());
        // Marking the order paid on the server before the tap makes the confirm query succeed.
        server.orders.get(paid.group(1)).put("paid", "1");
        tap(paid.group());
        await(() -> reply("pay") != null);
        assertEquals("0", reply("pay").get("res"));

        agent.recharge("{\"cb\":\"pay\",\"itemrmb\":\"6\"}");
        Dialog window = ShadowDialog.getLatestDialog();
        // A cancel closes the window and replies at once, with no server call.
        tap("kwsdk://close_window_pay_cancel");
        assertEquals("1", reply("pay").get("res"));
        assertFalse(window.isShowing());
    }

    @Test
    public void shareSendsTheDecodedImageToTheShareSheet() throws Exception {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        image.setPixel(1, 2, Color.BLUE);
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers a stream for the Uri the insert is expected to give, so the PNG that XiPuShare
        // writes can be read back.
        Uri stored = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(stored, written);

        agent.Share("{\"title\":\"Look\",\"img_url\":\"" + file + "\"}");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of(stored), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        // sameAs compares size, config and pixels, so the blue pixel at (1,2) must survive the
        // round trip.
        assertTrue(image.sameAs(BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size())));

        agent.Share("{\"title\":\"Look\",\"img_url\":\"" + new File(file.getParent(), "missing.png") + "\"}");
        // A missing file starts no share sheet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backPressedAsksBeforeLeaving() {
        agent.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // No only dismisses the question; idle lets the dismissal run.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(question.isShowing());
    }

    @Test
    public void lifecycleFollowsTheHostActivity() {
        agent.ShowBall();
        View ball = ball();
        agent.onPause();
        agent.onStop();
        // Pause and stop hide the ball but keep it in the layout.
        assertEquals(View.GONE, ball.getVisibility());
        agent.onRestart();
        agent.onStart();
        agent.onResume();
        assertEquals(View.VISIBLE, ball.getVisibility());

        agent.OpenForum("{\"url\":\"" + base + "forum\"}");
        tap("kwsdk://jump_url?url=" + Uri.encode(base + "forum"));
        // The request code of the browser that jump_url started; handing it back reloads the web
        // view exactly once.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        agent.onActivityResult(requestCode, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        Dialog window = ShadowDialog.getLatestDialog();
        // A close_window link that arrives as a new intent closes the window just as a tap would.
        agent.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kwsdk://close_window")));
        assertFalse(window.isShowing());
        agent.onDestroy();
        assertNull(ball.getParent());
    }
}
