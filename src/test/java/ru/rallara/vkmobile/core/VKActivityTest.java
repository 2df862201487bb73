/*
 * Drives the VKActivity plug-in under Robolectric through sign-in, logout, user API calls, token
 * expiry and the certificate fingerprint. A MockWebServer plays the VK API host, and the test
 * plays the sign-in service by answering the intent the plug-in starts. Every plug-in call hands
 * its JSON answer to results::add, and the helpers take the first answer off that list, so each
 * call is expected to produce exactly one answer. setUp must make the game activity current and
 * clear the token before each test, because VK keeps its token in a static field.
 */
package ru.rallara.vkmobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class VKActivityTest {
    /**
     * Answers in arrival order; each helper removes index 0, so an answer left over from an
     * earlier call would be read by the next one.
     */
    private final List<JSONObject> results = new ArrayList<>();
    private final MockWebServer api = new MockWebServer();
    /**
     * The activity that plug-in calls launch from; its shadow records the intents they start,
     * which the helpers then build into real activities.
     */
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in's activities are started from this activity, so the helpers find them in its
        // shadow.
        UnityPlayer.currentActivity = game;
        // The token is static, so a sign-in from an earlier test would otherwise still be in
        // effect here.
        VK.logout();
        api.start();
        VK.apiHost = api.url("").toString().replaceAll("/$", "");
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
    }

    /**
     * Launches VKLogin from the game's started intent, checks that its sign-in request asked for
     * "friends", feeds it the given result code and answer, and expects it to finish; returns the
     * single answer.
     */
    private JSONObject login(int resultCode, Intent answer) {
        VKActivity.login("{\"Items\":[\"friends\"]}", results::add);
        VKLogin login = Robolectric.buildActivity(VKLogin.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("friends", signIn.intent.getStringExtra("scope"));
        shadowOf(login).receiveResult(signIn.intent, resultCode, answer);
        assertTrue(login.isFinishing());
        // Throws if no answer arrived, which fails the test.
        return results.remove(0);
    }

    private JSONObject executeUsers(String method, String params) throws Exception {
        VKActivity.executeUsers(method, params, results::add);
        VKUserActivity activity = Robolectric.buildActivity(VKUserActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // VK.execute answers through a post to the main looper, which runs only when the test
        // idles it here; 250 rounds of 20 ms give the background HTTP call up to about 5 seconds.
        for (int i = 0; i < 250 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return results.remove(0);
    }

    @Test
    public void loginAnswersSuccessAndLogoutEndsIt() throws Exception {
        JSONObject result = login(Activity.RESULT_OK, new Intent().putExtra("access_token", "t1"));

        // Comparing the exact text also pins the key order, and shows that success carries an
        // empty ValueStr and a ValueInt of 0.
        assertEquals("{\"Success\":true,\"ValueStr\":\"\",\"ValueInt\":0}", result.toString());
        assertTrue(VKActivity.isLoggedIn());
        VKActivity.logout();
        assertFalse(VKActivity.isLoggedIn());
    }

    @Test
    public void refusedSignInAnswersFailure() throws Exception {
        assertFalse(login(Activity.RESULT_CANCELED, new Intent()).getBoolean("Success"));
        assertFalse(VKActivity.isLoggedIn());
        // A null answer intent must also give a failure, not an exception.
        assertFalse(login(Activity.RESULT_CANCELED, null).getBoolean("Success"));
    }

    @Test
    public void unknownScopeNameKeepsTheScopesBeforeIt() {
        VKActivity.login("{\"Items\":[\"friends\",\"no_such_scope\"]}", results::add);
        VKLogin login = Robolectric.buildActivity(VKLogin.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();

        // The started sign-in asks only for the names before the unknown one, so the bad name does
        // not fail the login.
        assertEquals("friends", shadowOf(login).getNextStartedActivityForResult().intent.getStringExtra("scope"));
    }

    @Test
    public void executeUsersRunsTheMethodWithItsParams() throws Exception {
        // Signing in first makes VK.call add access_token=t1 to the form.
        login(Activity.RESULT_OK, new Intent().putExtra("access_token", "t1"));
        api.enqueue(new MockResponse().setBody("{\"response\":[{\"id\":1}]}"));

        JSONObject result = executeUsers("users.get", "{\"user_ids\":\"1\",\"fields\":\"photo_100\"}");

        assertTrue(result.getBoolean("Success"));
        assertEquals("[{\"id\":1}]", result.getString("ValueStr"));
        RecordedRequest request = api.takeRequest();
        assertEquals("/method/users.get", request.getPath());
        // Follows VK.call's order: the version, then the token, then the request's params in the
        // order they were added.
        assertEquals("v=5.131&access_token=t1&user_ids=1&fields=photo_100", request.getBody().readUtf8());
    }

    @Test
    public void failedApiCallAnswersItsErrorCode() throws Exception {
        // No sign-in here, so the request carries no access_token.
        api.enqueue(new MockResponse().setBody("{\"error\":{\"error_code\":18,\"error_msg\":\"User was deleted\"}}"));

        JSONObject apiError = executeUsers("users.get", "{}");

        assertFalse(apiError.getBoolean("Success"));
        assertEquals("User was deleted", apiError.getString("ValueStr"));
        // ValueInt carries error_code and ValueStr carries error_msg.
        assertEquals(18, apiError.getInt("ValueInt"));
        assertFalse(executeUsers("users.get", "not json").getBoolean("Success"));
    }

    @Test
    public void expiredTokenReachesTheHandlerWithNull() throws Exception {
        login(Activity.RESULT_OK, new Intent().putExtra("access_token", "t1"));
        // Starts as a non-null object, so assertNull proves the handler ran and passed null.
        JSONObject[] expired = {new JSONObject()};
        VKActivity.addTokenExpiredHandler(result -> expired[0] = result);
        // Code 5 is VKApiExecutionException.USER_AUTHORIZATION_FAILED, which VK.execute treats as
        // an expired token: it clears the token and runs the handlers before calling fail.
        api.enqueue(new MockResponse().setBody("{\"error\":{\"error_code\":5,\"error_msg\":\"expired\"}}"));

        executeUsers("users.get", "{}");

        assertNull(expired[0]);
        assertFalse(VKActivity.isLoggedIn());
    }

    @Test
    public void certificateFingerprintIsTheSignaturesSha1() throws Exception {
        // Any bytes serve as the certificate; the expected value is built the way VKUtils builds
        // it, as two upper-case hex digits per SHA-1 byte, so 40 characters.
        byte[] certificate = {1, 2, 3, 4};
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
            expected.append(String.format("%02X", b));
        }

        // Only one signature is set, so only the first fingerprint is checked.
        assertEquals(expected.toString(), VKActivity.getCertificateFingerprint()[0]);
    }
}
