/*
 * Wraps a set of account, device-configuration, push-registration and version requests against one
 * HTTP endpoint, plus a blocking file download. Each request method starts its own thread and
 * builds an Action name for the query string and form fields for the body. It hands both to
 * HttpManager.HttpRequest, parses the reply as JSON and reports back through the shared mHandler.
 * That message has what set to MSG_WHAT_CLOUDAPI, arg1 the operation code, arg2 the server's Ret
 * or an error code, and obj the parsed JSONObject. A handler must be set before a reply arrives,
 * because it is read only after the request finishes. Passwords pass through Md5 before they are
 * sent, and a successful SignIn keeps the credentials in fields shared by all calls.
 */
package com.daltenix.iFishTank;

import android.os.Handler;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Holds one HttpManager and one handler for all calls. Several requests can run at once on
 * separate threads, and their replies arrive in whatever order the server answers, so callers tell
 * them apart by arg1.
 */
public class CloudApi {
    /**
     * Used as Message.what on every message this class posts, so a handler shared with other
     * senders can pick out these results before looking at arg1.
     */
    public  static final int MSG_WHAT_CLOUDAPI = 10; 
        
    /**
     * Progress codes for DownloadFileFromUrl, placed in arg1 with the percentage in arg2.
     */
    public  static final int DOWNLOADING = 1;
    public  static final int DOWNLOAD_DONE = 2;
    /**
     * ERROR is posted only by AuthCntRequest when it fails. The other codes name the operation a
     * reply belongs to and go in arg1, while a failure of those operations carries
     * IFishTankError.ERR_TIMEOUT in arg2 instead.
     */
    public  static final int ERROR = 256;
    public  static final int SEARCH = 257;
    public  static final int UPLOAD = 258;
    public  static final int DOWNLOAD = 259;
    public  static final int AUTH_REQUEST = 260;
    public  static final int GET_LATEST_VERSION = 261;
    public  static final int GET_CLASS_MFR = 262;
    public  static final int LOGIN = 263;
    public  static final int LOGOUT = 264;
    public  static final int REGISTER = 265;
    public  static final int SIGNIN = 266;
    public  static final int SIGNOUT = 267;
    public  static final int SMSSENDVERIFYCODE = 268;
    public  static final int GETDEVCFG = 269;
    public  static final int ADDORUPDATEDEVCFG = 270;
    public  static final int REMOVEDEVCFG = 271;
    public  static final int MODIFY = 272;
    public  static final int CHECKUSER = 273;
    public  static final int RESETPWD = 274;
    public  static final int SMSGETVERIFYCODE = 275;
    public  static final int REGPUSHINFO = 276;
    
    /**
     * Read from worker threads after each request completes. When it is null the request still
     * reaches the server but its result is dropped, and DownloadFileFromUrl posts no progress.
     */
    public  Handler           mHandler = null;
    /**
     * Read once when the class loads, with the system property iFishTank.BaseUrl overriding the
     * default. Every request appends index.php directly to this value, so it must end with a
     * slash.
     */
    private static final String      BaseUrl = System.getProperty("iFishTank.BaseUrl", "http://203.0.113.10/sample/app/ifishtank/v10/");
    /**
     * Shared by every worker thread, so concurrent calls all go through this one instance.
     */
    HttpManager       mHttpManager = new HttpManager();
    /**
     * Set by SignIn's worker thread when the server replies with Ret 0. mPwd keeps the plain
     * password given to SignIn, not its Md5 form.
     */
    String            mUser;
    String            mPwd;
    
    /**
     * Replaces the target for all later results, including those of requests already in flight,
     * since each worker reads mHandler only after its reply comes back.
     */
    public void SetHandler(Handler handler)
    {
        mHandler = handler;
    }
    private void AddBaicInfo(List<NameValuePair> GetNameValuePairList,  List<NameValuePair> PostNameValuePairList)
    {
    }
    
    /**
     * Sends Dev_Uuid and UserName in the query string only, with a null form body. On success it
     * posts AUTH_REQUEST with the reply's RunCnt as arg2 and no object.
     */
    public void AuthCntRequest(String Uuid, String Name)
    {
        // Each call gets its own thread that nothing joins or limits, so the method returns at
        // once and overlapping calls run in parallel.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                GetNameValuePairList.add(new BasicNameValuePair("Action", "AuthCntRequest"));               
                GetNameValuePairList.add(new BasicNameValuePair("Dev_Uuid", Uuid));               
                GetNameValuePairList.add(new BasicNameValuePair("UserName", Name));
                
                // Blocks this worker thread until the server answers; a null result is treated as
                // failure below.
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, null);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int RunCnt = jsonObject.getInt("RunCnt");
                            // The return skips the failure message below, so exactly one message
                            // is posted per call when a handler is set.
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, AUTH_REQUEST, RunCnt, null).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    // Reached on a null reply, unparsable JSON or a missing or non-numeric RunCnt.
                    // Unlike the other requests it uses arg1 ERROR with arg2 0, so the message
                    // does not say which request failed.
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, ERROR, 0, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends the current version code as a decimal form field, so 37 becomes "37". It forwards the
     * reply's Ret and the whole JSON object under GET_LATEST_VERSION and leaves any other reply
     * fields for the handler to read from obj.
     */
    public void GetLatestVersion(int CurrentVerCode)
    {
        // Copied into a final local so the anonymous Runnable can capture it.
        final int FuncCurrentVerCode = CurrentVerCode;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "GetLatestVersion"));               
                PostNameValuePairList.add(new BasicNameValuePair("CurrentVerCode", FuncCurrentVerCode + "")); 
                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            // getInt throws JSONException when Ret is missing or not a number.
                            // That lands in the catch and then in the ERR_TIMEOUT message, so a
                            // reply without Ret looks the same as no reply at all.
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, GET_LATEST_VERSION, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    // Sent both when HttpRequest returns null and when the JSON cannot be parsed.
                    // obj is null here, so handlers must check it before reading fields.
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, GET_LATEST_VERSION, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Percentage of the current download, from 0 to 100, rewritten after every read.
     */
    private int mDownloadProgress;
    /**
     * Reset to false at the start of each download and checked after every chunk is written.
     */
    private boolean mCancelDownload;
    /**
     * Runs on the caller's thread, unlike the request methods, so calling it from the main thread
     * blocks that thread until the transfer ends. It streams the body of Url into
     * SavePath/FileName in 1024-byte chunks. It posts DOWNLOADING with the percentage after each
     * chunk and DOWNLOAD_DONE at end of stream, and returns true once the file is closed. A
     * malformed URL or any I/O error prints the stack trace and returns false.
     */
    public boolean DownloadFileFromUrl(String SavePath, String FileName, String Url)
    {
        mCancelDownload = false;
        try {
            URL url = new URL(Url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.connect();
            // getContentLength returns -1 when the server sends no length, and the progress
            // formula below turns that into a constant 0.
            int FileLength = httpURLConnection.getContentLength();
            InputStream is = httpURLConnection.getInputStream();
            File file = new File(SavePath);
            // mkdir creates only the last directory of SavePath. Its parent must already exist,
            // otherwise the FileOutputStream below throws and the method returns false.
            if (!file.exists())
                file.mkdir();
            File apkFile = new File(SavePath, FileName);
            // Opening this stream truncates any existing file of the same name.
            FileOutputStream fos = new FileOutputStream(apkFile);
            int count = 0;
            byte buf[] = new byte[1024];
            do {
                // read returns -1 at end of stream; both the handler branch and the plain check
                // below treat that as completion.
                int numread = is.read(buf);
                if (numread > 0)
                    count += numread;
                // The float division keeps the fraction before scaling. With FileLength 3000 and
                // count 1024 the ratio is about 0.341, giving 34, where integer division would
                // give 0 until the last byte arrives. Once count reaches 3000 the value is 100.
                mDownloadProgress = FileLength > 0 ? (int) (((float) count / FileLength) * 100) : 0;
                if (mHandler != null)
                {
                    if (numread <= 0)
                    {
                        // DOWNLOAD_DONE carries the last computed progress. That is 100 when the
                        // length was known and every byte arrived, and 0 when the length was
                        // unknown.
                        mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, DOWNLOAD_DONE, mDownloadProgress, null).sendToTarget();
                        break;
                    }
                    else
                    {
                        // One message per chunk, so a 1 MiB body produces at least 1024
                        // DOWNLOADING messages on the handler's queue, and more when reads return
                        // partial chunks.
                        mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, DOWNLOADING, mDownloadProgress, null).sendToTarget();
                    }
                }               
                // end of stream also when no handler is set
                if (numread <= 0)
                    break;
                // Only the numread bytes actually filled are written, since a read may return
                // fewer than 1024.
                fos.write(buf, 0, numread);
                // Stopping here leaves a partial file on disk, and the method still closes both
                // streams and returns true.
                if (mCancelDownload == true)
                    break;
            } while (true);
            fos.close();
            is.close();  
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }     
        return false;
    }
    
    /**
     * Sends the user name, the Md5 hex of the password, the telephone number and the verify code
     * as form fields under Action Register. It forwards the reply's Ret under REGISTER, and the
     * verify code is sent exactly as given.
     */
    public void Register(String UserName,  String Pwd,  String Tel,  String VerifyCode)
    {
        // Final copies let the anonymous Runnable capture the arguments.
        final String InnerUserName = UserName;
        final String InnerPwd = Pwd;
        final String InnerTel = Tel;
        final String InnerVerifyCode = VerifyCode;
        
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "Register"));               
                PostNameValuePairList.add(new BasicNameValuePair("User", InnerUserName)); 
                // Register, SignIn, Modify and ResetPwd all hash with the same Md5 call, so the
                // same password always travels as the same 32-character hex text in every request.
                PostNameValuePairList.add(new BasicNameValuePair("Pwd", Md5(InnerPwd)));
                PostNameValuePairList.add(new BasicNameValuePair("Tel", InnerTel)); 
                PostNameValuePairList.add(new BasicNameValuePair("VerifyCode", InnerVerifyCode));
                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, REGISTER, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, REGISTER, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends the Md5 digests of both the new and the old password under Action Modify, with no user
     * name, and forwards Ret under MODIFY.
     */
    public void Modify(String Pwd,  String OldPwd)
    {
        final String InnerPwd = Pwd;
        final String InnerOldPwd = OldPwd;
                
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "Modify"));               
                PostNameValuePairList.add(new BasicNameValuePair("Pwd", Md5(InnerPwd)));
                PostNameValuePairList.add(new BasicNameValuePair("OldPwd", Md5(InnerOldPwd)));
                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, MODIFY, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, MODIFY, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends the user name and the Md5 of the password, then posts SIGNIN with the reply's Ret and
     * JSON object. On Ret 0 it first stores the user and the plain password in mUser and mPwd.
     */
    public void SignIn(String User, String Pwd)
    {
        final String InnerUser = User;
        final String InnerPwd = Pwd;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "SignIn"));               
                PostNameValuePairList.add(new BasicNameValuePair("User", InnerUser)); 
                PostNameValuePairList.add(new BasicNameValuePair("Pwd", Md5(InnerPwd)));
                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            // optInt yields 0 when Ret is absent, so a reply without Ret stores
                            // the credentials here; getInt below then throws and the handler gets
                            // ERR_TIMEOUT. Only a reply that actually carries Ret 0 both stores
                            // them and reports success.
                            if (jsonObject.optInt("Ret") == 0)
                            {
                                // Both are set together only on Ret 0; a failed sign-in leaves any
                                // earlier values in place.
                                mUser = InnerUser;
                                mPwd = InnerPwd;
                            }                   
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, SIGNIN, jsonObject.getInt("Ret"), jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, SIGNIN, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends only Action SignOut with an empty form body and posts SIGNOUT with Ret. mUser and mPwd
     * are left as they were.
     */
    public void SignOut()
    {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "SignOut"));               

                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, SIGNOUT, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, SIGNOUT, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends the telephone number and the code supplied by the caller as form fields and forwards
     * Ret under SMSSENDVERIFYCODE.
     */
    public void SmsSendVerifyCode(String Tel,  String VerifyCode)
    {
        final String InnerTel = Tel;
        final String InnerVerifyCode = VerifyCode;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "SmsSendVerifyCode"));               
                PostNameValuePairList.add(new BasicNameValuePair("Tel", InnerTel)); 
                PostNameValuePairList.add(new BasicNameValuePair("VerifyCode", InnerVerifyCode));
                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, SMSSENDVERIFYCODE, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, SMSSENDVERIFYCODE, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends Tel and Mode as form fields, with Mode as its decimal text, so 2 becomes "2". It
     * forwards Ret and the JSON reply under SMSGETVERIFYCODE.
     */
    public void SmsGetVerifyCode(String Tel,  int Mode)
    {
        final String InnerTel = Tel;
        final int InnerMode = Mode;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "SmsGetVerifyCode"));               
                PostNameValuePairList.add(new BasicNameValuePair("Tel", InnerTel)); 
                PostNameValuePairList.add(new BasicNameValuePair("Mode", InnerMode+""));
                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, SMSGETVERIFYCODE, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, SMSGETVERIFYCODE, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Same request as the two-argument overload with Mode fixed at "1". The reply arrives under
     * the same SMSGETVERIFYCODE code, so a handler cannot tell which overload produced it.
     */
    public void SmsGetVerifyCode(String Tel)
    {
        final String InnerTel = Tel;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "SmsGetVerifyCode"));               
                PostNameValuePairList.add(new BasicNameValuePair("Tel", InnerTel)); 
                PostNameValuePairList.add(new BasicNameValuePair("Mode", "1"));
                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, SMSGETVERIFYCODE, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, SMSGETVERIFYCODE, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends the given Vendor and PushId together with a fixed Os field and forwards Ret under
     * REGPUSHINFO.
     */
    public void RegPushInfo(String Vendor, String PushId)
    {
        final String InnerVendor = Vendor;
        final String InnerPushId = PushId;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "RegPushInfo"));               
                PostNameValuePairList.add(new BasicNameValuePair("Vendor", InnerVendor)); 
                PostNameValuePairList.add(new BasicNameValuePair("PushId", InnerPushId));
                // Fixed value sent on every call, not taken from any argument.
                PostNameValuePairList.add(new BasicNameValuePair("Os", "0"));
                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, REGPUSHINFO, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, REGPUSHINFO, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Plain holder for the fields that AddOrUpdateDevCfg and RemoveDevCfg send. No field is
     * checked before sending.
     */
    public static class DevCfg
    {
        /**
         * Static but not final, so assigning to either one changes the value every reader sees.
         */
        public static int          TYPE_IFISHTANK = 1;
        public static int          TYPE_CAMERA = 2;    
        
        public int                 Type;
        public String              Vendor;
        public String              Model;
        public String              Uid;
        public String              User;
        public String              Pwd;
        public String              Data;
        /**
         * Raw bytes sent Base64-encoded, and only by AddOrUpdateDevCfg; RemoveDevCfg leaves them
         * out.
         */
        public byte[]              Custom;     
    }
    
    /**
     * Requests the device configurations with an empty form and passes the whole JSON reply to the
     * handler under GETDEVCFG, leaving the parsing of its entries to the receiver.
     */
    public void GetDevCfg()
    {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "GetDevCfg"));               

                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, GETDEVCFG, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, GETDEVCFG, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends every DevCfg field as a form value under Action AddOrUpdateDevCfg and posts
     * ADDORUPDATEDEVCFG with Ret. Cfg is read on the worker thread after this method returns, so
     * changing its fields before the request is built changes what is sent.
     */
    public void AddOrUpdateDevCfg(DevCfg Cfg)
    {
        final DevCfg    InnerCfg = Cfg;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "AddOrUpdateDevCfg"));               
                // String concatenation turns Type into decimal text and any null String field into
                // the four letters null. The server therefore receives "null" rather than an empty
                // or missing value.
                PostNameValuePairList.add(new BasicNameValuePair("Type", InnerCfg.Type + "")); 
                PostNameValuePairList.add(new BasicNameValuePair("Vendor", InnerCfg.Vendor + ""));               
                PostNameValuePairList.add(new BasicNameValuePair("Model", InnerCfg.Model + "")); 
                PostNameValuePairList.add(new BasicNameValuePair("Uid", InnerCfg.Uid + "")); 
                PostNameValuePairList.add(new BasicNameValuePair("User", InnerCfg.User + "")); 
                PostNameValuePairList.add(new BasicNameValuePair("Pwd", InnerCfg.Pwd + "")); 
                PostNameValuePairList.add(new BasicNameValuePair("Data", InnerCfg.Data + "")); 
                // Custom is added only when present, so a null Custom leaves the field out
                // entirely rather than sending it empty.
                if (InnerCfg.Custom != null)
                {
                    // Base64.DEFAULT inserts a line break every 76 output characters and ends with
                    // a newline, so the value sent always contains at least one newline.
                    String EncodedCustom = Base64.encodeToString(InnerCfg.Custom, Base64.DEFAULT);
                    PostNameValuePairList.add(new BasicNameValuePair("Custom", EncodedCustom));
                }                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, ADDORUPDATEDEVCFG, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, ADDORUPDATEDEVCFG, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends the same fields as AddOrUpdateDevCfg except Custom, under Action RemoveDevCfg, and
     * posts REMOVEDEVCFG with Ret. Null strings likewise go out as "null".
     */
    public void RemoveDevCfg(DevCfg Cfg)
    {
        final DevCfg    InnerCfg = Cfg;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "RemoveDevCfg"));               
                PostNameValuePairList.add(new BasicNameValuePair("Type", InnerCfg.Type + "")); 
                PostNameValuePairList.add(new BasicNameValuePair("Vendor", InnerCfg.Vendor + ""));               
                PostNameValuePairList.add(new BasicNameValuePair("Model", InnerCfg.Model + "")); 
                PostNameValuePairList.add(new BasicNameValuePair("Uid", InnerCfg.Uid + "")); 
                PostNameValuePairList.add(new BasicNameValuePair("User", InnerCfg.User + "")); 
                PostNameValuePairList.add(new BasicNameValuePair("Pwd", InnerCfg.Pwd + "")); 
                PostNameValuePairList.add(new BasicNameValuePair("Data", InnerCfg.Data + "")); 

                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            int InnerRet = jsonObject.getInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, REMOVEDEVCFG, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, REMOVEDEVCFG, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends one user name under Action CheckUser and posts CHECKUSER with Ret and the JSON reply.
     */
    public void CheckUser(String UserName)
    {
        final String InnerUserName = UserName;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "CheckUser"));               
                PostNameValuePairList.add(new BasicNameValuePair("User", InnerUserName)); 
                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            // optInt gives 0 when Ret is missing or not numeric. Unlike most
                            // requests here, a reply without Ret is therefore reported as Ret 0
                            // instead of ERR_TIMEOUT.
                            int InnerRet = jsonObject.optInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, CHECKUSER, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, CHECKUSER, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    /**
     * Sends the user name, the Md5 of the new password, the telephone number and the verify code
     * under Action ResetPwd, and posts RESETPWD with Ret.
     */
    public void ResetPwd(String UserName, String Pwd, String Tel,  String VerifyCode)
    {
        final String InnerUserName = UserName;
        final String InnerPwd = Pwd;
        final String InnerTel = Tel;
        final String InnerVerifyCode = VerifyCode;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> GetNameValuePairList= new ArrayList<NameValuePair>(); 
                List<NameValuePair> PostNameValuePairList = new ArrayList<NameValuePair>();
                
                AddBaicInfo(GetNameValuePairList, PostNameValuePairList);
                
                GetNameValuePairList.add(new BasicNameValuePair("Action", "ResetPwd"));               
                PostNameValuePairList.add(new BasicNameValuePair("User", InnerUserName)); 
                PostNameValuePairList.add(new BasicNameValuePair("Pwd", Md5(InnerPwd)));
                PostNameValuePairList.add(new BasicNameValuePair("Tel", InnerTel)); 
                PostNameValuePairList.add(new BasicNameValuePair("VerifyCode", InnerVerifyCode));
                
                String StrResponse = mHttpManager.HttpRequest(BaseUrl + "index.php", GetNameValuePairList, PostNameValuePairList);
                
                if (mHandler!= null)
                {
                    if (StrResponse != null)
                    {
                        try {
                            JSONObject jsonObject = new JSONObject(StrResponse);
                            // As in CheckUser, optInt maps a missing Ret to 0 rather than to the
                            // ERR_TIMEOUT path.
                            int InnerRet = jsonObject.optInt("Ret");
                            mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, RESETPWD, InnerRet, jsonObject).sendToTarget();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }       
                    }                           
                    mHandler.obtainMessage(MSG_WHAT_CLOUDAPI, RESETPWD, IFishTankError.ERR_TIMEOUT, null).sendToTarget();
                    
                }               
            }
        });
        thread.start();     
    }
    
    private InputStream GetInputStreamFromUrl(String Url) throws MalformedURLException, IOException
    {
        URL url = new URL(Url);
        HttpURLConnection urlConn=(HttpURLConnection) url.openConnection();      
        InputStream Is= urlConn.getInputStream();
        return Is;
    }
    
    /**
     * Returns the MD5 digest of input as 32 lowercase hex characters. It returns the empty string
     * if the MD5 algorithm cannot be obtained, and a null input throws NullPointerException at
     * toCharArray.
     */
    public static String Md5(String input){

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Each char is cast to one byte, keeping only its low 8 bits. Text made of characters up
        // to U+00FF hashes the same as its ISO-8859-1 bytes, while a character such as U+4E2D
        // contributes only 0x2D.
        char[] charArray = input.toCharArray();
        byte[] byteArray = new byte[charArray.length];  
        for (int i = 0; i < charArray.length; i++)
        {
            byteArray[i] = (byte) charArray[i];
        } 
        byte[] md5Bytes = md5.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++)
        {
           // Masking with 0xff turns the signed byte into 0 to 255; without it, a byte of -1 would
           // print as ffffffff.
           int val = md5Bytes[i] & 0xff;
           // toHexString drops leading zeros, so values below 16 get a 0 in front. For example
           // 0x0a becomes 0a rather than a, which keeps every byte at two characters.
           if (val < 16)
           {
              hexValue.append("0"); 
           }
           hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
