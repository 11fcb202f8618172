/*
 * Stand-in for the maker's cloud service (CloudApi.BaseUrl + index.php), which cannot be had here:
 * a small working replacement on the JDK's HttpServer, with its state in memory. Action comes from
 * the query, other fields from the query or the form body; each answer is JSON with Ret, 0 or an
 * IFishTankError code. SignIn sets the session cookie. AuthCntRequest, a licence-style run-count
 * check, is always refused.
 */
package stubs;

import static com.daltenix.iFishTank.IFishTankError.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CloudServer implements HttpHandler {

    static class Account {
        String Pwd, Tel;
        final Map<String, JSONObject> DevCfgs = new LinkedHashMap<>();
        final Map<String, String> PushInfo = new HashMap<>();
    }

    static final Map<String, String[]> REQUIRED = Map.of(
            "SmsSendVerifyCode", new String[] {"Tel", "VerifyCode"}, "SmsGetVerifyCode", new String[] {"Tel"},
            "Register", new String[] {"User", "Pwd", "Tel", "VerifyCode"}, "CheckUser", new String[] {"User"},
            "SignIn", new String[] {"User", "Pwd"}, "Modify", new String[] {"Pwd", "OldPwd"},
            "ResetPwd", new String[] {"User", "Pwd", "Tel", "VerifyCode"}, "AddOrUpdateDevCfg", new String[] {"Uid"},
            "RemoveDevCfg", new String[] {"Uid"}, "RegPushInfo", new String[] {"Vendor", "PushId"});
    static final String[] DEVCFG_FIELDS = {"Type", "Vendor", "Model", "Uid", "User", "Pwd", "Data", "Custom"};

    final Map<String, Account> mAccounts = new HashMap<>();
    final Map<String, String> mVerifyCodes = new HashMap<>();   // Tel -> code
    final Map<String, String> mSessions = new HashMap<>();      // cookie -> user
    final SecureRandom mRandom = new SecureRandom();
    final int mVerCode;
    final byte[] mUpdateFile;

    /** Serves on 127.0.0.1:Port; GetLatestVersion answers VerCode and the URL of UpdateFile. */
    public CloudServer(int Port, int VerCode, byte[] UpdateFile) throws IOException {
        mVerCode = VerCode;
        mUpdateFile = UpdateFile;
        HttpServer Server = HttpServer.create(new InetSocketAddress("127.0.0.1", Port), 0);
        Server.createContext("/", this);
        Server.start();
    }

    static Map<String, String> Params(String Encoded) {
        Map<String, String> Params = new HashMap<>();
        if (Encoded != null) {
            for (NameValuePair Pair : URLEncodedUtils.parse(Encoded, StandardCharsets.UTF_8)) Params.put(Pair.getName(), Pair.getValue());
        }
        return Params;
    }

    public void handle(HttpExchange Exchange) throws IOException {
        String Path = Exchange.getRequestURI().getPath();
        if (Path.endsWith("/update.apk")) {
            Send(Exchange, 200, mUpdateFile);
            return;
        }
        Map<String, String> Query = Params(Exchange.getRequestURI().getRawQuery());
        String Action = Query.getOrDefault("Action", "");
        if (!Path.endsWith("/index.php") || Action.equals("AuthCntRequest")) {
            Send(Exchange, 403, new byte[0]);
            return;
        }
        Map<String, String> Fields = Params(new String(Exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Fields.putAll(Query);
        String Cookie = Exchange.getRequestHeaders().getFirst("Cookie");
        String Session = Cookie == null ? null : Cookie.replaceFirst(".*SID=([^;]*).*", "$1");

        JSONObject Rsp = new JSONObject();
        try {
            Rsp.put("Ret", Do(Exchange, Action, Fields, Session, Rsp));
        } catch (Exception e) {
            throw new IOException(e);
        }
        Send(Exchange, 200, Rsp.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void Send(HttpExchange Exchange, int Code, byte[] Body) throws IOException {
        Exchange.sendResponseHeaders(Code, Body.length == 0 ? -1 : Body.length);
        try (OutputStream Out = Exchange.getResponseBody()) {
            Out.write(Body);
        }
    }

    synchronized int Do(HttpExchange Exchange, String Action, Map<String, String> F, String Session, JSONObject Rsp) throws Exception {
        for (String Name : REQUIRED.getOrDefault(Action, new String[0])) {
            if (F.get(Name) == null) return ERR_PARAM_MISSING;
        }
        Account Acc = mAccounts.get(F.get("User"));
        switch (Action) {
            case "SmsSendVerifyCode":
                mVerifyCodes.put(F.get("Tel"), F.get("VerifyCode"));
                return SUCCESS;
            case "SmsGetVerifyCode":
                String Code = String.format("%06d", mRandom.nextInt(1000000));
                mVerifyCodes.put(F.get("Tel"), Code);
                System.out.println("SMS to " + F.get("Tel") + ": verification code " + Code);
                return SUCCESS;
            case "Register":
                if (!F.get("VerifyCode").equals(mVerifyCodes.get(F.get("Tel"))) || Acc != null) return ERR_PARAM_ERROR;
                mVerifyCodes.remove(F.get("Tel"));
                Acc = new Account();
                Acc.Pwd = F.get("Pwd");
                Acc.Tel = F.get("Tel");
                mAccounts.put(F.get("User"), Acc);
                return SUCCESS;
            case "CheckUser":
                return Acc == null ? ERR_UNKNOW_USER : SUCCESS;
            case "SignIn":
                if (Acc == null) return ERR_UNKNOW_USER;
                if (!Acc.Pwd.equals(F.get("Pwd"))) return ERR_AUTH_FAIL;
                String Sid = UUID.randomUUID().toString();
                mSessions.put(Sid, F.get("User"));
                Exchange.getResponseHeaders().add("Set-Cookie", "SID=" + Sid + "; Path=/");
                return SUCCESS;
            case "ResetPwd":
                if (Acc == null) return ERR_UNKNOW_USER;
                if (!Acc.Tel.equals(F.get("Tel")) || !F.get("VerifyCode").equals(mVerifyCodes.get(Acc.Tel))) return ERR_PARAM_ERROR;
                mVerifyCodes.remove(Acc.Tel);
                Acc.Pwd = F.get("Pwd");
                return SUCCESS;
            case "GetLatestVersion":
                Rsp.put("VerCode", mVerCode);
                Rsp.put("Url", "http://" + Exchange.getRequestHeaders().getFirst("Host")
                        + Exchange.getRequestURI().getPath().replace("index.php", "update.apk"));
                return SUCCESS;
        }

        // The rest are for the signed-in user
        Acc = Session == null || !mSessions.containsKey(Session) ? null : mAccounts.get(mSessions.get(Session));
        if (Acc == null) return ERR_AUTH_FAIL;
        switch (Action) {
            case "SignOut":
                mSessions.remove(Session);
                return SUCCESS;
            case "Modify":
                if (!Acc.Pwd.equals(F.get("OldPwd"))) return ERR_AUTH_FAIL;
                Acc.Pwd = F.get("Pwd");
                return SUCCESS;
            case "GetDevCfg":
                Rsp.put("DevCfg", new JSONArray(Acc.DevCfgs.values()));
                return SUCCESS;
            case "AddOrUpdateDevCfg":
                JSONObject Cfg = new JSONObject();
                for (String Name : DEVCFG_FIELDS) Cfg.putOpt(Name, F.get(Name));
                Acc.DevCfgs.put(F.get("Uid"), Cfg);
                return SUCCESS;
            case "RemoveDevCfg":
                return Acc.DevCfgs.remove(F.get("Uid")) == null ? ERR_PARAM_ERROR : SUCCESS;
            case "RegPushInfo":
                for (String Name : new String[] {"Vendor", "PushId", "Os"}) Acc.PushInfo.put(Name, F.get(Name));
                return SUCCESS;
        }
        return ERR_PARAM_ERROR;
    }
}
