/*
 * Stand-in for the aquarium controller, a device this machine cannot have. It keeps its state in
 * memory and works it for real: it talks to the app over the MQTT broker in IFishTankApi's framing
 * and TLV (login challenge, parameter read and write), and answers LSIot's LAN scan on UDP.
 */
package stubs;

import com.daltenix.LSIotLib.LSIot;
import com.daltenix.iFishTank.Aes;
import com.daltenix.iFishTank.IFishTankError;
import com.daltenix.iFishTank.Tlv;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class FishTankDevice implements MqttCallbackExtended {

    // The protocol's numbers, as IFishTankApi has them
    static final int CMD_LOGIN = 17, CMD_GET_PARAM = 18, CMD_SET_PARAM = 19;
    static final int TAG_CMD = 1, TAG_STATUS = 2, TAG_TOKEN = 5, TAG_USER = 6, TAG_PWD = 7, TAG_CUSTOM = 8, TAG_TIME = 9;
    static final int TAG_SW = 48, TAG_TEMP = 49, TAG_TEMPMIN = 50, TAG_TEMPMAX = 51, TAG_PH = 52, TAG_PHMIN = 53,
            TAG_PHMAX = 54, TAG_PHCAL = 55, TAG_ALARM = 57, TAG_TELLIST = 59;
    // The groups of FtGetParam's mask, bit 0 first
    static final int[][] MASK_GROUPS = {{TAG_SW}, {TAG_TEMP}, {TAG_PH}, {TAG_TEMPMIN, TAG_TEMPMAX},
            {TAG_PHMIN, TAG_PHMAX, TAG_PHCAL}, {TAG_ALARM}, {TAG_TELLIST}, {TAG_TIME}};

    public final String Uid, User, Model = "FT-Demo";
    public final int SwVer = 102, HwVer = 3;
    String mPwd;
    // Parameters as they travel: switches one byte of bits, temperatures in tenths and pH in hundredths
    // (16 bits little-endian), alarms 5 bytes each, phones NUL-terminated
    final TreeMap<Integer, byte[]> mParams = new TreeMap<>();
    Duration mClockOffset = Duration.ZERO;
    byte[] mChallenge, mSession;
    final SecureRandom mRandom = new SecureRandom();
    MqttAsyncClient mMqttClient;
    DatagramSocket mScanSocket;
    volatile boolean mReady;

    public FishTankDevice(String Uid, String User, String Pwd) {
        this.Uid = Uid;
        this.User = User;
        mPwd = Pwd;
        mParams.put(TAG_SW, new byte[] {0x21});
        mParams.put(TAG_TEMP, Le16(255));
        mParams.put(TAG_PH, Le16(720));
        mParams.put(TAG_TEMPMIN, Le16(240));
        mParams.put(TAG_TEMPMAX, Le16(280));
        mParams.put(TAG_PHMIN, Le16(650));
        mParams.put(TAG_PHMAX, Le16(780));
        mParams.put(TAG_PHCAL, new byte[] {(byte) 0x90, 0x01, (byte) 0xBC, 0x02, (byte) 0xE8, 0x03});
        mParams.put(TAG_ALARM, new byte[] {0x7F, 8, 0, 0, 0x10});
        mParams.put(TAG_TELLIST, "13800000000\0".getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] Le16(int Value) {
        return new byte[] {(byte) Value, (byte) (Value >> 8)};
    }

    public void Start(String BrokerUri) throws Exception {
        mMqttClient = new MqttAsyncClient(BrokerUri, Uid, new MemoryPersistence());
        mMqttClient.setCallback(this);
        MqttConnectOptions Options = new MqttConnectOptions();
        Options.setAutomaticReconnect(true);
        mMqttClient.connect(Options).waitForCompletion();
        mScanSocket = new DatagramSocket(LSIot.SCAN_PORT, InetAddress.getByName("127.0.0.1"));
        Thread Scan = new Thread(this::AnswerScans);
        Scan.setDaemon(true);
        Scan.start();
    }

    /** Connected and subscribed, so that commands reach it. */
    public boolean IsReady() {
        return mReady;
    }

    public void connectComplete(boolean Reconnect, String ServerUri) {
        try {
            mMqttClient.subscribe("Aquarium/" + Uid + "/I", 0, null, new IMqttActionListener() {
                public void onSuccess(IMqttToken Token) { mReady = true; }
                public void onFailure(IMqttToken Token, Throwable Cause) { }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connectionLost(Throwable Cause) {
        mReady = false;
    }

    public void deliveryComplete(IMqttDeliveryToken Token) {
    }

    public void messageArrived(String Topic, MqttMessage Message) throws Exception {
        byte[] Payload = Message.getPayload();
        int UidLen = (Payload[0] & 0xff) + (Payload[1] & 0xff) * 256;
        String From = new String(Payload, 2, UidLen, StandardCharsets.UTF_8);
        List<Tlv.TlvItem> Cmd = Tlv.Decode(Arrays.copyOfRange(Payload, 2 + UidLen, Payload.length));
        byte[] Command = Value(Cmd, TAG_CMD);
        if (Command == null) return;

        List<Tlv.TlvItem> Rsp = new ArrayList<>();
        Add(Rsp, TAG_CMD, Command);
        Tlv.TlvItem Status = Add(Rsp, TAG_STATUS, new byte[1]);
        int Result;
        if (Command[0] == CMD_LOGIN) Result = Login(Cmd, Rsp);
        else if (mSession == null || !Arrays.equals(mSession, Value(Cmd, TAG_TOKEN))) Result = IFishTankError.ERR_AUTH_FAIL;
        else if (Command[0] == CMD_GET_PARAM) Result = GetParam(Cmd, Rsp);
        else if (Command[0] == CMD_SET_PARAM) Result = SetParam(Cmd);
        else return;
        Status.Value[0] = (byte) Result;

        byte[] Data = Tlv.Encode(Rsp);
        byte[] Me = Uid.getBytes(StandardCharsets.UTF_8);
        ByteBuffer Frame = ByteBuffer.allocate(2 + Me.length + Data.length).order(ByteOrder.LITTLE_ENDIAN);
        Frame.putShort((short) Me.length).put(Me).put(Data);
        mMqttClient.publish("Aquarium/" + From + "/I", Frame.array(), 0, false);
    }

    static byte[] Value(List<Tlv.TlvItem> Items, int Tag) {
        Tlv.TlvItem Item = Items == null ? null : Tlv.GetTlvItem(Items, Tag);
        return Item == null ? null : Item.Value;
    }

    static Tlv.TlvItem Add(List<Tlv.TlvItem> Items, int Tag, byte[] Value) {
        Tlv.TlvItem Item = new Tlv.TlvItem();
        Item.Tag = Tag;
        Item.Value = Value;
        Items.add(Item);
        return Item;
    }

    // A token of [session byte][first 4 bytes of AES-256 of the challenge] answers the pending
    // challenge; any other starts a login with a new challenge.
    int Login(List<Tlv.TlvItem> Cmd, List<Tlv.TlvItem> Rsp) throws Exception {
        byte[] Token = Value(Cmd, TAG_TOKEN), Challenge = mChallenge;
        mChallenge = null;
        if (Challenge != null && Token != null && Token.length == 5 && Token[0] == Challenge[0]) {
            if (!User.equals(new String(Value(Cmd, TAG_USER), StandardCharsets.UTF_8))) return IFishTankError.ERR_UNKNOW_USER;
            byte[] Key = new byte[32], Pwd = mPwd.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(Pwd, 0, Key, 0, Pwd.length);
            System.arraycopy(Pwd, 0, Key, 16, Pwd.length);
            byte[] Mac = Aes.Encrypt(Arrays.copyOfRange(Challenge, 1, 17), Key);
            if (!Arrays.equals(Mac, 0, 4, Token, 1, 5)) return IFishTankError.ERR_AUTH_FAIL;
            mSession = Token;
            return IFishTankError.SUCCESS;
        }
        mChallenge = new byte[17];
        mRandom.nextBytes(mChallenge);
        mChallenge[0] = (byte) (1 + mRandom.nextInt(255));
        Add(Rsp, TAG_TOKEN, mChallenge);
        return IFishTankError.ERR_AUTH_FAIL;
    }

    int GetParam(List<Tlv.TlvItem> Cmd, List<Tlv.TlvItem> Rsp) {
        byte[] Custom = Value(Cmd, TAG_CUSTOM);
        int Mask = Custom == null ? 0xff : Custom[0] & 0xff;
        for (int i = 0; i < MASK_GROUPS.length; i++) {
            if ((Mask & (1 << i)) == 0) continue;
            for (int Tag : MASK_GROUPS[i]) {
                Add(Rsp, Tag, Tag == TAG_TIME ? Clock() : mParams.get(Tag));
            }
        }
        return IFishTankError.SUCCESS;
    }

    byte[] Clock() {
        LocalDateTime Now = LocalDateTime.now().plus(mClockOffset);
        return new byte[] {(byte) (Now.getYear() - 2000), (byte) Now.getMonthValue(), (byte) Now.getDayOfMonth(),
                (byte) Now.getHour(), (byte) Now.getMinute(), (byte) Now.getSecond(), (byte) (Now.getDayOfWeek().getValue() % 7)};
    }

    int SetParam(List<Tlv.TlvItem> Cmd) {
        for (Tlv.TlvItem Item : Cmd) {
            byte[] V = Item.Value;
            if (Item.Tag == TAG_SW) {
                // values, -, mask, -: only the masked switches change
                mParams.put(TAG_SW, new byte[] {(byte) ((mParams.get(TAG_SW)[0] & ~V[2]) | (V[0] & V[2]))});
            } else if (Item.Tag == TAG_TIME) {
                mClockOffset = Duration.between(LocalDateTime.now(),
                        LocalDateTime.of(2000 + (V[0] & 0xff), V[1], V[2], V[3], V[4], V[5]));
            } else if (Item.Tag == TAG_PWD) {
                mPwd = new String(V, StandardCharsets.UTF_8);
            } else if (mParams.containsKey(Item.Tag)) {
                mParams.put(Item.Tag, V);
            }
        }
        return IFishTankError.SUCCESS;
    }

    // Scan answer: LSIot's header, then UID 32, DHCP 1, port 2, IP 4, mask 4, gateway 4, MAC 6,
    // model 16, SW version 2, HW version 2
    void AnswerScans() {
        byte[] Buf = new byte[256];
        while (true) {
            DatagramPacket Req = new DatagramPacket(Buf, Buf.length);
            try {
                mScanSocket.receive(Req);
                int HeadLen = LSIot.SCAN_REQ.length;
                String Sought = new String(Buf, HeadLen, Math.max(0, Req.getLength() - HeadLen), StandardCharsets.UTF_8);
                if (!Arrays.equals(Buf, 0, HeadLen, LSIot.SCAN_REQ, 0, HeadLen) || !(Sought.isEmpty() || Sought.equals(Uid))) continue;
                byte[] Ip = mScanSocket.getLocalAddress().getAddress();
                ByteBuffer Rsp = ByteBuffer.allocate(LSIot.SCAN_RSP_LEN).order(ByteOrder.LITTLE_ENDIAN);
                Rsp.put(LSIot.SCAN_RSP).put(Arrays.copyOf(Uid.getBytes(StandardCharsets.US_ASCII), 32)).put((byte) 0)
                        .putShort((short) mScanSocket.getLocalPort()).put(Ip).put(new byte[] {(byte) 255, 0, 0, 0}).put(Ip)
                        .put(new byte[] {0x02, 0, 0, 0, 0, 0x01}).put(Arrays.copyOf(Model.getBytes(StandardCharsets.US_ASCII), 16))
                        .putShort((short) SwVer).putShort((short) HwVer);
                mScanSocket.send(new DatagramPacket(Rsp.array(), Rsp.capacity(), Req.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }
}
