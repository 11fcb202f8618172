/*
 * Walks IFishTankApi and CloudApi through one app session, printing every callback and handler
 * message and queueing its value in mArrived. Each step issues one call, and then Await takes
 * exactly one arrival, so the sequence relies on each call producing one callback. Await returns
 * null after 15 seconds, and nothing is asserted. The device steps find a device by scan, log in,
 * read, change two parameters and read again. The cloud steps register, sign in and store that
 * device's details.
 */
package com.daltenix.iFishTank;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StandIns;

/**
 * The library as an app uses it, against the stand-ins: mvn -B test -Dtest=Example
 * Prints each callback and handler message as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements IFishTankApi.IFishTankApiInterface {

    BlockingQueue<Object> mArrived = new LinkedBlockingQueue<>();

    void Arrived(String Text, Object Value) {
        System.out.println(Text);
        mArrived.add(Value);
    }

    Object Await() throws InterruptedException {
        return mArrived.poll(15, TimeUnit.SECONDS);
    }

    public void Event(int EvtId, Object Param) { Arrived("Event " + EvtId, EvtId); }
    public void ScanDevRsp(IFishTankApi.MsgScanDevRsp Rsp) {
        Arrived("ScanDevRsp Uid=" + Rsp.Uid + " Ip=" + Rsp.Ip + " Port=" + Rsp.Port + " Model=" + Rsp.Model
                + " SWVer=" + Rsp.SWVer + " HWVer=" + Rsp.HWVer, Rsp);
    }
    public void FtLoginRsp(String Uid, int Status) { Arrived("FtLoginRsp " + Uid + " status=" + Status, Status); }
    public void FtSetParamRsp(String Uid, int Status) { Arrived("FtSetParamRsp " + Uid + " status=" + Status, Status); }
    public void FtGetParamRsp(String Uid, int Status, IFishTankApi.MsgGetParamRsp Rsp) {
        Arrived("FtGetParamRsp " + Uid + " status=" + Status + " Light1=" + Rsp.Light1 + " Light2=" + Rsp.Light2
                + " Heater1=" + Rsp.Heater1 + " Pump=" + Rsp.Pump + " Temp=" + Rsp.Temp + " TempMin=" + Rsp.TempMin
                + " TempMax=" + Rsp.TempMax + " Ph=" + Rsp.Ph + " Time=" + (Rsp.Time == null ? null : Rsp.Time.format2445()), Rsp);
    }

    @Test
    public void Run() throws Exception {
        StandIns.Start();

        IFishTankApi Api = new IFishTankApi(RuntimeEnvironment.getApplication());
        Api.SetIFishTankApiInterface(this);
        // Takes the server-connected Event that follows SetIFishTankApiInterface.
        Await();
        Api.ScanDev("");
        // Assumes the next arrival is a scan answer; any other value fails the cast.
        IFishTankApi.MsgScanDevRsp Dev = (IFishTankApi.MsgScanDevRsp) Await();
        // Stopped at once, so no further scan answers arrive between later steps.
        Api.StopScanDev();

        IFishTankApi.MsgLoginCmd Login = new IFishTankApi.MsgLoginCmd();
        Login.User = "admin";
        Login.Pwd = "123456";
        Api.FtLogin(Dev.Uid, Login);
        Await();
        Api.FtGetParam(Dev.Uid);
        Await();
        IFishTankApi.MsgSetParamCmd Set = new IFishTankApi.MsgSetParamCmd();
        // Only these two fields are set, and the read that follows shows the change.
        Set.Light2 = true;
        Set.TempMax = 29.0f;
        Api.FtSetParam(Dev.Uid, Set);
        Await();
        Api.FtGetParam(Dev.Uid);
        Await();

        HandlerThread Thread = new HandlerThread("cloud");
        Thread.start();
        CloudApi Cloud = new CloudApi();
        Cloud.SetHandler(new Handler(Thread.getLooper()) {
            public void handleMessage(Message Msg) {
                Arrived("CloudApi " + Msg.arg1 + " Ret=" + Msg.arg2 + " " + Msg.obj, Msg.arg2);
            }
        });
        // Register must carry the same code that was given to SmsSendVerifyCode.
        Cloud.SmsSendVerifyCode("13900000000", "2468");
        Await();
        Cloud.Register("alice", "secret", "13900000000", "2468");
        Await();
        Cloud.SignIn("alice", "secret");
        Await();
        // Stores the scanned device's Uid and Model together with the login used above.
        CloudApi.DevCfg Cfg = new CloudApi.DevCfg();
        Cfg.Type = CloudApi.DevCfg.TYPE_IFISHTANK;
        Cfg.Uid = Dev.Uid;
        Cfg.Model = Dev.Model;
        Cfg.User = Login.User;
        Cfg.Pwd = Login.Pwd;
        Cloud.AddOrUpdateDevCfg(Cfg);
        Await();
        Cloud.GetDevCfg();
        Await();
        // Ends the cloud looper; any answers arriving later are lost.
        Thread.quit();
    }
}
