/*
 * Drives the VK bridge from start to finish under Robolectric, in the order a game would. It makes
 * a plain Activity the Unity current activity and gives its package a signature. Then it logs in,
 * reads the fingerprints, runs two API calls and logs out. Login takes the intent the bridge
 * starts from the game, builds VKLogin from it, and answers VKLogin's own sign-in request with an
 * access token. API calls go to a MockWebServer that serves its two queued answers in order: a
 * user list, then an authorization error.
 */
package ru.rallara.vkmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import ru.rallara.vkmobile.core.VKActivity;
import ru.rallara.vkmobile.core.VKLogin;
import ru.rallara.vkmobile.core.VKUserActivity;

/**
 * Plays the Unity game that uses the VK bridge: it sets UnityPlayer.currentActivity and calls the bridge's
 * static methods; it also plays the VK sign-in page (answering the sign-in intent) and, with a local
 * MockWebServer, the VK API server. Prints each step's result.
 */
@RunWith(RobolectricTestRunner.class)
public class VkBridgeExample {

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        // Gives the package one signature so that the fingerprint loop below has a signature to
        // read.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};

        System.out.println("isLoggedIn: " + VKActivity.isLoggedIn());
        VKActivity.addTokenExpiredHandler(result -> System.out.println("token expired handler: " + result));

        VKActivity.login("{\"Items\":[\"friends\",\"photos\"]}", result -> System.out.println("login: " + result));
        // The bridge's login starts VKLogin for a result from the game activity. Robolectric only
        // records that intent, so VKLogin is built from it here.
        VKLogin login = Robolectric.buildActivity(VKLogin.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        System.out.println("sign-in asked for scope: " + signIn.intent.getStringExtra("scope"));
        // Answers VKLogin's sign-in request the way the sign-in page would, with RESULT_OK and an
        // access_token extra. It passes back the same intent so that the result matches the
        // request.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "example-token"));
        System.out.println("isLoggedIn: " + VKActivity.isLoggedIn());

        for (String fingerprint : VKActivity.getCertificateFingerprint()) {
            System.out.println("fingerprint: " + fingerprint);
        }

        MockWebServer api = new MockWebServer();
        api.enqueue(new MockResponse().setBody("{\"response\":[{\"id\":1,\"first_name\":\"Pavel\"}]}"));
        api.enqueue(new MockResponse().setBody("{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}"));
        api.start();
        VK.apiHost = api.url("").toString().replaceAll("/$", "");

        executeUsers(game, "users.get", "{\"user_ids\":\"1\"}");
        // takeRequest returns the first request the server got, which is the users.get call, so
        // this prints the parameters as they were sent.
        System.out.println("API server got: " + api.takeRequest().getBody().readUtf8());
        executeUsers(game, "friends.get", "{}");
        System.out.println("isLoggedIn after the expired token: " + VKActivity.isLoggedIn());
        api.shutdown();

        VKActivity.logout();
        System.out.println("isLoggedIn after logout: " + VKActivity.isLoggedIn());
    }

    /**
     * Starts an API call and plays VKUserActivity from the intent the bridge started. It then
     * waits up to 250 rounds of 20 ms (about 5 s) for the callback, idling the main looper each
     * round so that work posted there can run.
     */
    private static void executeUsers(Activity game, String method, String params) throws InterruptedException {
        // A one-element array lets the lambda set the flag, because Java lambdas capture only
        // effectively final locals.
        boolean[] answered = {false};
        VKActivity.executeUsers(method, params, result -> {
            answered[0] = true;
            System.out.println(method + ": " + result);
        });
        Robolectric.buildActivity(VKUserActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        for (int i = 0; i < 250 && !answered[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
