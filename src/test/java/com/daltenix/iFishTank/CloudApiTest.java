/*
 * Drives CloudApi end to end against the HTTP server started by StandIns.Start, and drives
 * HttpManager directly against the same server. Every CloudApi call answers later with a Message
 * on the cloud HandlerThread. The handler copies each one into mMessages, and Ret takes them one
 * by one, so each call must be followed by exactly one Ret in the same order. Ret also keeps the
 * answer's JSON in mLastJson for helpers that read fields. User names and phone numbers are built
 * from System.nanoTime, so each test registers a fresh account.
 */
package com.daltenix.iFishTank;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {

    /**
     * Read from the system property iFishTank.BaseUrl. HttpManagerReachesServerAndKeepsSession
     * appends index.php to it, so it must end with a slash.
     */
    static final String BASE_URL = System.getProperty("iFishTank.BaseUrl");

    HandlerThread mThread = new HandlerThread("cloud");
    BlockingQueue<Message> mMessages = new LinkedBlockingQueue<>();
    CloudApi mApi = new CloudApi();
    /**
     * mTel keeps the last eight digits of nanoTime: 123456789012345 gives 13989012345. A remainder
     * with leading zeros makes it shorter, such as 1395 for a remainder of 5.
     */
    String mUser = "user" + System.nanoTime(), mTel = "139" + System.nanoTime() % 100000000;

    @Before
    public void SetUp() throws Exception {
        StandIns.Start();
        mThread.start();
        mApi.SetHandler(new Handler(mThread.getLooper()) {
            public void handleMessage(Message Msg) {
                // Copied with Message.obtain because the looper recycles Msg once handleMessage
                // returns, which would clear it while it is still queued.
                mMessages.add(Message.obtain(Msg));
            }
        });
    }

    @After
    public void TearDown() {
        // Stops the looper; any answers still pending for it are dropped.
        mThread.quit();
    }

    /** The next answer, which must be for Code; returns its Ret. */
    int Ret(int Code) throws InterruptedException {
        // Waits up to 15 seconds, so a missing answer fails on assertNotNull instead of blocking
        // the test.
        Message Msg = mMessages.poll(15, TimeUnit.SECONDS);
        assertNotNull(Msg);
        assertEquals(CloudApi.MSG_WHAT_CLOUDAPI, Msg.what);
        // arg1 names the call answered, and arg2 carries Ret: 0 on success or an IFishTankError
        // code.
        assertEquals(Code, Msg.arg1);
        mLastJson = (JSONObject) Msg.obj;
        return Msg.arg2;
    }

    JSONObject mLastJson;

    void SignUpAndIn() throws InterruptedException {
        // The verification code given here is the one Register must carry.
        mApi.SmsSendVerifyCode(mTel, "4321");
        assertEquals(0, Ret(CloudApi.SMSSENDVERIFYCODE));
        mApi.Register(mUser, "pw1", mTel, "4321");
        assertEquals(0, Ret(CloudApi.REGISTER));
        mApi.SignIn(mUser, "pw1");
        assertEquals(0, Ret(CloudApi.SIGNIN));
    }

    @Test
    public void AccountLifecycle() throws Exception {
        mApi.SmsSendVerifyCode(mTel, "1234");
        assertEquals(0, Ret(CloudApi.SMSSENDVERIFYCODE));
        mApi.Register(mUser, "pw1", mTel, "9999");
        // A code other than the one sent is refused with ERR_PARAM_ERROR and leaves the sent code
        // usable, so the next Register succeeds.
        assertEquals(IFishTankError.ERR_PARAM_ERROR, Ret(CloudApi.REGISTER));
        mApi.Register(mUser, "pw1", mTel, "1234");
        assertEquals(0, Ret(CloudApi.REGISTER));
        mApi.CheckUser(mUser);
        assertEquals(0, Ret(CloudApi.CHECKUSER));
        mApi.CheckUser("nobody" + mUser);
        assertEquals(IFishTankError.ERR_UNKNOW_USER, Ret(CloudApi.CHECKUSER));

        mApi.SignIn(mUser, "pw2");
        // A wrong password for a known user gives ERR_AUTH_FAIL, not ERR_UNKNOW_USER.
        assertEquals(IFishTankError.ERR_AUTH_FAIL, Ret(CloudApi.SIGNIN));
        mApi.SignIn(mUser, "pw1");
        assertEquals(0, Ret(CloudApi.SIGNIN));
        // Modify takes the new password first and the old one second, as the next SignIn with pw2
        // shows.
        mApi.Modify("pw2", "pw1");
        assertEquals(0, Ret(CloudApi.MODIFY));
        mApi.SignIn(mUser, "pw2");
        assertEquals(0, Ret(CloudApi.SIGNIN));

        // Register used up the earlier code, so ResetPwd needs a new one.
        mApi.SmsSendVerifyCode(mTel, "5678");
        assertEquals(0, Ret(CloudApi.SMSSENDVERIFYCODE));
        mApi.ResetPwd(mUser, "pw3", mTel, "5678");
        assertEquals(0, Ret(CloudApi.RESETPWD));
        mApi.SignIn(mUser, "pw3");
        assertEquals(0, Ret(CloudApi.SIGNIN));

        mApi.SignOut();
        assertEquals(0, Ret(CloudApi.SIGNOUT));
        mApi.GetDevCfg();
        // With the session ended, calls that need a signed-in user fail with ERR_AUTH_FAIL.
        assertEquals(IFishTankError.ERR_AUTH_FAIL, Ret(CloudApi.GETDEVCFG));
    }

    @Test
    public void SmsGetVerifyCodeBothForms() throws Exception {
        mApi.SmsGetVerifyCode(mTel);
        assertEquals(0, Ret(CloudApi.SMSGETVERIFYCODE));
        mApi.SmsGetVerifyCode(mTel, 2);
        assertEquals(0, Ret(CloudApi.SMSGETVERIFYCODE));
    }

    /**
     * Pwd and the other fields stay unset. Only Uid decides which entry AddOrUpdateDevCfg
     * replaces.
     */
    CloudApi.DevCfg Cfg(String Uid, String Model) {
        CloudApi.DevCfg Cfg = new CloudApi.DevCfg();
        Cfg.Type = CloudApi.DevCfg.TYPE_IFISHTANK;
        Cfg.Uid = Uid;
        Cfg.Model = Model;
        Cfg.User = "admin";
        Cfg.Custom = new byte[] {1, 2, 3};
        return Cfg;
    }

    JSONArray GetDevCfg() throws Exception {
        mApi.GetDevCfg();
        assertEquals(0, Ret(CloudApi.GETDEVCFG));
        return mLastJson.getJSONArray("DevCfg");
    }

    @Test
    public void DevCfgAddUpdateRemove() throws Exception {
        SignUpAndIn();
        // The second A1 entry replaces the first, so two entries remain, and A1 stays first with
        // Model m2.
        for (CloudApi.DevCfg Cfg : Arrays.asList(Cfg("A1", "m1"), Cfg("A1", "m2"), Cfg("B2", "m1"))) {
            mApi.AddOrUpdateDevCfg(Cfg);
            assertEquals(0, Ret(CloudApi.ADDORUPDATEDEVCFG));
        }
        JSONArray List = GetDevCfg();
        assertEquals(2, List.length());
        assertEquals("A1", List.getJSONObject(0).getString("Uid"));
        assertEquals("m2", List.getJSONObject(0).getString("Model"));
        // Custom is compared after trim, so whitespace around the stored text does not fail the
        // check.
        assertEquals("AQID", List.getJSONObject(0).getString("Custom").trim());

        mApi.RemoveDevCfg(Cfg("B2", "m1"));
        assertEquals(0, Ret(CloudApi.REMOVEDEVCFG));
        assertEquals(1, GetDevCfg().length());
    }

    @Test
    public void LatestVersionDownloadsWhole() throws Exception {
        mApi.GetLatestVersion(1);
        assertEquals(0, Ret(CloudApi.GET_LATEST_VERSION));
        assertEquals(StandIns.LATEST_VER_CODE, mLastJson.getInt("VerCode"));

        File Dir = Files.createTempDirectory("update").toFile();
        // DownloadFileFromUrl must return true and write the file byte for byte under the given
        // name.
        assertTrue(mApi.DownloadFileFromUrl(Dir.getPath(), "update.apk", mLastJson.getString("Url")));
        assertArrayEquals(StandIns.UPDATE_FILE, Files.readAllBytes(new File(Dir, "update.apk").toPath()));
        Message Last = null;
        // Drains messages until none arrives for a second; the last one must be DOWNLOAD_DONE with
        // arg2 at 100.
        for (Message Msg; (Msg = mMessages.poll(1, TimeUnit.SECONDS)) != null; ) Last = Msg;
        assertEquals(CloudApi.DOWNLOAD_DONE, Last.arg1);
        assertEquals(100, Last.arg2);
    }

    @Test
    public void RegPushInfoWhenSignedIn() throws Exception {
        SignUpAndIn();
        mApi.RegPushInfo("vendor", "push-id");
        assertEquals(0, Ret(CloudApi.REGPUSHINFO));
    }

    @Test
    public void AuthCntRequestIsRefused() throws Exception {
        mApi.AuthCntRequest("uuid", mUser);
        // Only checks that the answer arrives as CloudApi.ERROR; its Ret is not examined.
        Ret(CloudApi.ERROR);
    }

    @Test
    public void HttpManagerReachesServerAndKeepsSession() throws Exception {
        SignUpAndIn();
        HttpManager Manager = new HttpManager();
        List<NameValuePair> Query = Arrays.asList(new BasicNameValuePair("Action", "CheckUser"), new BasicNameValuePair("User", mUser));
        assertEquals(0, new JSONObject(Manager.HttpGet(BASE_URL + "index.php", Query)).getInt("Ret"));
        assertEquals(IFishTankError.ERR_UNKNOW_USER, new JSONObject(Manager.HttpPost(BASE_URL + "index.php?Action=CheckUser",
                Arrays.asList(new BasicNameValuePair("User", "nobody")))).getInt("Ret"));

        List<NameValuePair> SignIn = Arrays.asList(new BasicNameValuePair("Action", "SignIn"));
        // The raw form carries CloudApi.Md5 of pw1, because that is the value CloudApi.Register
        // sent and the server stored.
        List<NameValuePair> Form = Arrays.asList(new BasicNameValuePair("User", mUser), new BasicNameValuePair("Pwd", CloudApi.Md5("pw1")));
        List<NameValuePair> GetDevCfg = Arrays.asList(new BasicNameValuePair("Action", "GetDevCfg"));
        // HttpRequest takes the query list and then the form list. The cookie from the SignIn
        // answer is kept in Manager, so the following GetDevCfg passes.
        assertEquals(0, new JSONObject(Manager.HttpRequest(BASE_URL + "index.php", SignIn, Form)).getInt("Ret"));
        assertEquals(0, new JSONObject(Manager.HttpRequest(BASE_URL + "index.php", GetDevCfg, null)).getInt("Ret"));

        HttpManager Restored = new HttpManager();
        // A new HttpManager has no cookie and is refused; this also exercises the four-argument
        // form with null as its extra argument.
        assertEquals(IFishTankError.ERR_AUTH_FAIL, new JSONObject(Restored.HttpRequest(BASE_URL + "index.php", GetDevCfg, null, null)).getInt("Ret"));
        // every stored cookie is sent, not only the last
        List<Cookie> Cookies = new ArrayList<>(Manager.GetCookieList());
        // The Lang cookie is added after the session cookie, so a request that sent only the last
        // cookie would be refused.
        Cookies.add(new BasicClientCookie("Lang", "en"));
        Restored.SetCookieList(Cookies);
        assertEquals(0, new JSONObject(Restored.HttpRequest(BASE_URL + "index.php", GetDevCfg, null)).getInt("Ret"));
        assertEquals(0, new JSONObject(Restored.HttpRequest(BASE_URL + "index.php", GetDevCfg, null, null)).getInt("Ret"));
    }
}
