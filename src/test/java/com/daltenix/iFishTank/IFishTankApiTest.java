/*
 * Tests IFishTankApi against the broker and device brought up by StandIns.Start. SetUp builds a
 * fresh API, and Callbacks queues every callback as {name, values} so Next can check that the
 * expected one comes next. The helpers Login, GetParam and SetParam check that the call is
 * accepted by returning 0 at once, then wait for the matching answer, so calls and answers must
 * stay in step. Device calls return -2 until an FtLogin has been made.
 */
package com.daltenix.iFishTank;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.format.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class IFishTankApiTest {

    /** Each callback as {name, value}, in the order they arrive. */
    static class Callbacks implements IFishTankApi.IFishTankApiInterface {
        final BlockingQueue<Object[]> Queue = new LinkedBlockingQueue<>();
        public void Event(int EvtId, Object Param) { Queue.add(new Object[] {"Event", EvtId}); }
        public void ScanDevRsp(IFishTankApi.MsgScanDevRsp Rsp) { Queue.add(new Object[] {"ScanDevRsp", Rsp}); }
        public void FtLoginRsp(String Uid, int Status) { Queue.add(new Object[] {"FtLoginRsp", Status}); }
        public void FtSetParamRsp(String Uid, int Status) { Queue.add(new Object[] {"FtSetParamRsp", Status}); }
        public void FtGetParamRsp(String Uid, int Status, IFishTankApi.MsgGetParamRsp Rsp) {
            Queue.add(new Object[] {"FtGetParamRsp", Status, Rsp});
        }

        /**
         * Fails after 15 seconds without a callback, or at once if a different callback is ahead
         * in the queue.
         */
        Object[] Next(String Name) throws InterruptedException {
            Object[] Callback = Queue.poll(15, TimeUnit.SECONDS);
            assertNotNull("no " + Name, Callback);
            assertEquals(Name, Callback[0]);
            return Callback;
        }
    }

    Context mContext;
    IFishTankApi mApi;
    Callbacks mCallbacks = new Callbacks();

    @Before
    public void SetUp() throws Exception {
        StandIns.Start();
        mContext = RuntimeEnvironment.getApplication();
        mApi = new IFishTankApi(mContext);
        mApi.SetIFishTankApiInterface(mCallbacks);
        // The connection is reported before any test step, so every test starts from a connected
        // API.
        assertEquals(IFishTankApi.EVT_ID_SERVER_CONNECTED, mCallbacks.Next("Event")[1]);
    }

    int Login(String Pwd) throws InterruptedException {
        IFishTankApi.MsgLoginCmd Cmd = new IFishTankApi.MsgLoginCmd();
        Cmd.User = StandIns.DEV_USER;
        Cmd.Pwd = Pwd;
        assertEquals(0, mApi.FtLogin(StandIns.DEV_UID, Cmd));
        // Status 0 means the device accepted the password.
        return (Integer) mCallbacks.Next("FtLoginRsp")[1];
    }

    IFishTankApi.MsgGetParamRsp GetParam(IFishTankApi.MsgGetParamCmd Cmd) throws InterruptedException {
        // A null Cmd uses the one-argument FtGetParam, which reads every parameter.
        assertEquals(0, Cmd == null ? mApi.FtGetParam(StandIns.DEV_UID) : mApi.FtGetParam(StandIns.DEV_UID, Cmd));
        Object[] Rsp = mCallbacks.Next("FtGetParamRsp");
        assertEquals(0, Rsp[1]);
        return (IFishTankApi.MsgGetParamRsp) Rsp[2];
    }

    int SetParam(IFishTankApi.MsgSetParamCmd Cmd) throws InterruptedException {
        assertEquals(0, mApi.FtSetParam(StandIns.DEV_UID, Cmd));
        return (Integer) mCallbacks.Next("FtSetParamRsp")[1];
    }

    @Test
    public void ConnectKeepsUidAndReportsLoss() throws Exception {
        assertTrue(mApi.IsConnectedToServer());
        assertTrue(mApi.GetMyUid().matches("G\\d+"));
        try {
            StandIns.StopBroker();
            assertEquals(IFishTankApi.EVT_ID_SERVER_CONNECT_LOST, mCallbacks.Next("Event")[1]);
            assertFalse(mApi.IsConnectedToServer());
            // A second IFishTankApi on the same Context reports the same UID, so the UID outlives
            // the instance and the connection.
            assertEquals(mApi.GetMyUid(), new IFishTankApi(mContext).GetMyUid());
        } finally {
            // Restarted in finally, so later tests still have a broker even when an assertion
            // above fails.
            StandIns.StartBroker();
        }
        assertEquals(IFishTankApi.EVT_ID_SERVER_CONNECTED, mCallbacks.Next("Event")[1]);
        // Polls up to 150 times at 100 ms each, 15 seconds in all, for the device to reconnect
        // too.
        for (int i = 0; i < 150 && !StandIns.Device.IsReady(); i++) Thread.sleep(100);
        assertTrue(StandIns.Device.IsReady());
    }

    @Test
    public void ScanReportsEachDeviceOnce() throws Exception {
        mApi.ScanDev("");
        IFishTankApi.MsgScanDevRsp Rsp = (IFishTankApi.MsgScanDevRsp) mCallbacks.Next("ScanDevRsp")[1];
        Thread.sleep(1500);   // the scan is sent again and answered again meanwhile
        mApi.StopScanDev();
        assertEquals(StandIns.DEV_UID, Rsp.Uid);
        assertEquals("127.0.0.1", Rsp.Ip);
        assertTrue(Rsp.Port > 0);
        assertEquals(StandIns.Device.Model, Rsp.Model);
        // SWVer and HWVer arrive as strings of the device's numeric versions.
        assertEquals(StandIns.Device.SwVer + "", Rsp.SWVer);
        assertEquals(StandIns.Device.HwVer + "", Rsp.HWVer);
        // The repeated answers that follow each resend must not reach ScanDevRsp again; the queue
        // is empty only if each UID is reported once.
        assertTrue(mCallbacks.Queue.isEmpty());
    }

    @Test
    public void LoginChecksPassword() throws Exception {
        assertEquals(0, Login(StandIns.DEV_PWD));
        assertNotEquals(0, Login("wrong"));
        assertNotEquals(0, Login("12345678901234567890"));   // longer than the 16-byte key
        // the failed login's token is no session: the device refuses it
        assertEquals(0, mApi.FtGetParam(StandIns.DEV_UID));
        assertEquals(IFishTankError.ERR_AUTH_FAIL, mCallbacks.Next("FtGetParamRsp")[1]);
    }

    @Test
    public void GetParamReadsDeviceAndHonoursMask() throws Exception {
        // Before any login, both overloads refuse at once with -2.
        assertEquals(-2, mApi.FtGetParam(StandIns.DEV_UID));
        assertEquals(-2, mApi.FtGetParam(StandIns.DEV_UID, new IFishTankApi.MsgGetParamCmd()));
        assertEquals(0, Login(StandIns.DEV_PWD));

        IFishTankApi.MsgGetParamRsp Rsp = GetParam(null);
        assertEquals(25.5f, Rsp.Temp, 0.001);
        assertEquals(7.2f, Rsp.Ph, 0.001);
        assertEquals(6.5f, Rsp.PhMin, 0.001);
        assertArrayEquals(new float[] {4.0f, 7.0f, 10.0f}, Rsp.PhCal, 0.001f);
        assertNotNull(Rsp.Light1);
        assertNotNull(Rsp.Time);
        assertTrue(Rsp.Time.year >= 2026);

        IFishTankApi.MsgGetParamCmd Cmd = new IFishTankApi.MsgGetParamCmd();
        Cmd.Temp = true;
        Cmd.PhParam = true;
        // Only Temp and PhParam are asked for. Temp and PhMax come back, while Light1, Alarms and
        // Time stay null and Ph stays 0, so Ph is not part of PhParam.
        Rsp = GetParam(Cmd);
        assertEquals(25.5f, Rsp.Temp, 0.001);
        assertEquals(7.8f, Rsp.PhMax, 0.001);
        assertNull(Rsp.Light1);
        assertEquals(0, Rsp.Ph, 0);
        assertNull(Rsp.Alarms);
        assertNull(Rsp.Time);
    }

    @Test
    public void GetParamAnswerWithoutStatusIsMissingParam() throws Exception {
        Tlv.TlvItem Cmd = new Tlv.TlvItem();
        Cmd.Tag = 1;
        Cmd.Value = new byte[] {18};
        // DataInCb is fed a one-item TLV frame directly, as if it came from the device. Tag 1
        // without a status item gives ERR_PARAM_MISSING, and true means the frame was handled.
        assertTrue(mApi.DataInCb(StandIns.DEV_UID, Tlv.Encode(Arrays.asList(Cmd))));
        assertEquals(IFishTankError.ERR_PARAM_MISSING, mCallbacks.Next("FtGetParamRsp")[1]);
        // The one-byte frame is not handled, so DataInCb returns false.
        assertFalse(mApi.DataInCb(StandIns.DEV_UID, new byte[] {1}));
    }

    @Test
    public void SetParamIsReadBack() throws Exception {
        assertEquals(-2, mApi.FtSetParam(StandIns.DEV_UID, new IFishTankApi.MsgSetParamCmd()));
        assertEquals(0, Login(StandIns.DEV_PWD));
        // Read first so the check below can prove that a field left unset in Cmd keeps its value.
        boolean Light1 = GetParam(null).Light1;

        IFishTankApi.MsgSetParamCmd Cmd = new IFishTankApi.MsgSetParamCmd();
        Cmd.Light2 = true;
        Cmd.Heater1 = false;
        Cmd.TempMax = 29.5f;
        IFishTankApi.Alarm Alarm = new IFishTankApi.Alarm();
        Alarm.WeekMask = 0x3E;
        Alarm.Hour = 7;
        Alarm.Min = 30;
        Alarm.SwNo = 2;
        Alarm.OnOff = true;
        // The second alarm keeps its defaults, so it must read back with OnOff false.
        Cmd.Alarms = new IFishTankApi.Alarm[] {Alarm, new IFishTankApi.Alarm()};
        Cmd.Tel = new String[] {"13900000001", "13900000002"};
        Cmd.Time = new Time();
        // Time.set takes second, minute, hour, monthDay, month counted from 0, and year, as the
        // readback of hour 3, monthDay 2 and month 0 shows.
        Cmd.Time.set(5, 4, 3, 2, 0, 2030);
        Cmd.Time.normalize(true);
        assertEquals(0, SetParam(Cmd));

        IFishTankApi.MsgGetParamRsp Rsp = GetParam(null);
        assertEquals(Light1, Rsp.Light1);
        assertTrue(Rsp.Light2);
        assertFalse(Rsp.Heater1);
        assertEquals(29.5f, Rsp.TempMax, 0.001);
        assertEquals(2, Rsp.Alarms.length);
        assertEquals(7, Rsp.Alarms[0].Hour);
        assertEquals(30, Rsp.Alarms[0].Min);
        assertEquals(2, Rsp.Alarms[0].SwNo);
        assertTrue(Rsp.Alarms[0].OnOff);
        assertFalse(Rsp.Alarms[1].OnOff);
        assertArrayEquals(Cmd.Tel, Rsp.Tel);
        assertEquals(2030, Rsp.Time.year);
        assertEquals(0, Rsp.Time.month);
        assertEquals(2, Rsp.Time.monthDay);
        assertEquals(3, Rsp.Time.hour);

        Cmd = new IFishTankApi.MsgSetParamCmd();
        Cmd.Pwd = "123456789012345";   // 15 bytes, the longest allowed
        assertEquals(0, SetParam(Cmd));
        assertEquals(0, Login("123456789012345"));
        Cmd.Pwd = "1234567890123456";
        // A 16-byte password is refused at once with ERR_PARAM_ERROR, so no answer is queued, and
        // SetParam is not used here.
        assertEquals(IFishTankError.ERR_PARAM_ERROR, mApi.FtSetParam(StandIns.DEV_UID, Cmd));
        Cmd.Pwd = StandIns.DEV_PWD;
        // Restores DEV_PWD so the device's password is back where the test found it.
        assertEquals(0, SetParam(Cmd));
    }

    @Test
    public void ByteArray2StringPrintsHex() {
        // Offset 1 and length 3 select 10, -1 and 16, each printed as two uppercase hex digits
        // followed by a space; -1 prints as FF.
        assertEquals("0A FF 10 ", IFishTankApi.ByteArray2String(new byte[] {1, 10, -1, 16, 2}, 1, 3));
    }
}
