/*
 * Implements a client for aquarium controllers that exchanges TLV-encoded commands with each
 * device over an MQTT connection managed by LSIot. The constructor opens the connection. LSIot
 * then calls EvtCb for connection events and scan results, and DataInCb for device replies.
 * Outgoing requests (FtLogin, FtSetParam, FtGetParam) build TLV lists and frame them with
 * ProctolPublish onto the device's topic. Per-device credentials and the session token live in
 * mDevCfgMap, so FtLogin must run for a UID before the other requests are accepted. Results reach
 * the app through the IFishTankApiInterface set with SetIFishTankApiInterface.
 */
package com.daltenix.iFishTank;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;

import com.daltenix.LSIotLib.LSIot;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class IFishTankApi  implements LSIot.LSIotInterface {

    /**
     * Event ids passed to IFishTankApiInterface.Event; EvtCb reports LSIot events 0 and 1 with
     * these same numbers.
     */
    public static final int EVT_ID_SERVER_CONNECTED = 0;
    public static final int EVT_ID_SERVER_CONNECT_LOST = 1;
    public static final int EVT_ID_DEV_UPDATE = 0x100;

    /**
     * Command codes carried as the single value byte of the TAG_CMD item; DataInCb dispatches
     * replies on the same byte.
     */
    private static final int CMD_GET_SYSINFO = 1;

    private static final int CMD_LOGIN = 17;
    private static final int CMD_GET_PARAM = 18;
    private static final int CMD_SET_PARAM = 19;
    private static final int CMD_UPLOAD_PARAM = 20;

    /**
     * Tag numbers for the TLV items exchanged with the device; the ones below 48 carry protocol
     * fields and the ones from 48 up carry tank parameters.
     */
    private static final int TAG_CMD=1;
    private static final int TAG_STATUS=2;
    private static final int TAG_SEQ=3;
    private static final int TAG_RAND=4;
    private static final int TAG_TOKEN=5;
    private static final int TAG_USER=6;
    private static final int TAG_PWD=7;
    private static final int TAG_CUSTOM=8;
    private static final int TAG_TIME=9;

    /**
     * Parameter tags: 2-byte values are little-endian, temperatures are in tenths and pH values in
     * hundredths, as encoded in FtSetParam and decoded in GetParamRsp.
     */
    private static final int TAG_SW=48;
    private static final int TAG_TEMP=49;
    private static final int TAG_TEMPMIN=50;
    private static final int TAG_TEMPMAX=51;
    private static final int TAG_PH=52;
    private static final int TAG_PHMIN=53;
    private static final int TAG_PHMAX=54;
    private static final int TAG_PHCAL=55;
    private static final int TAG_WL=56;
    private static final int TAG_ALARM=57;
    private static final int TAG_WARNNING=58;
    private static final int TAG_TELLIST=59;

    Context mContext;
    LSIot mLSIot;
    /**
     * Set true on LSIot event 0 and false on event 1 in EvtCb; read by IsConnectedToServer.
     */
    boolean mIsConnectedToServer;
    /**
     * One discovered device, filled by EvtCb from an LSIot scan event; HWVer and SWVer hold the
     * decimal form of 16-bit version numbers.
     */
    public static class MsgScanDevRsp{
        public String Uid;
        public String Ip;
        public int Port;
        public String Model;
        public String HWVer;
        public String SWVer;
    }

    /**
     * Scan results for the current scan; ScanDev replaces it with an empty list, and EvtCb adds
     * each new UID only once.
     */
    public List<MsgScanDevRsp> mMsgScanDevRspList;

    public static class MsgGetSysInfoRsp{
        public String Uid;
        public String Ip;
        public int Port;
        public String Model;
        public String HWVer;
        public String SWVer;
    }

    public static class MsgLoginCmd{
        public String User;
        public String Pwd;
    }

    /**
     * Boolean switch fields stay null and numeric fields stay 0 when the reply lacks their tag, so
     * callers can tell absent switches from off ones.
     */
    public static class MsgGetParamRsp{
        public Time Time;
        public Boolean Light1;
        public Boolean Light2;
        public Boolean Heater1;
        public Boolean Heater2;
        public Boolean OxygenPump;
        public Boolean Pump;
        public Boolean Rfu1;
        public Boolean Rfu2;
        public float Temp;
        public float TempMin;
        public float TempMax;
        public float Ph;
        public float PhMin;
        public float PhMax;
        public float[] PhCal;
        public Alarm[] Alarms;
        public String[] Tel;
        public int ViewMode;
    }

    /**
     * Each true flag sets one bit of the mask byte that FtGetParam sends under TAG_CUSTOM.
     */
    public static class MsgGetParamCmd{
        public boolean Sw=false;
        public boolean Temp=false;
        public boolean Ph=false;
        public boolean TempParam=false;
        public boolean PhParam=false;
        public boolean Alarms=false;
        public boolean Tel=false;
        public boolean Time=false;
    }

    /**
     * Only non-null fields are sent, so a caller changes just the settings it fills in and leaves
     * the rest of the device state untouched.
     */
    public static class MsgSetParamCmd{
        public Time Time;
        public Boolean Light1;
        public Boolean Light2;
        public Boolean Heater1;
        public Boolean Heater2;
        public Boolean OxygenPump;
        public Boolean Pump;
        public Boolean Rfu1;
        public Boolean Rfu2;
        public Float TempMin;
        public Float TempMax;
        public Float PhMin;
        public Float PhMax;
        public Float[] PhCal;
        public Alarm[] Alarms;
        public String[] Tel;
        public String Pwd;
    }

    /**
     * On the wire an alarm takes five bytes, with OnOff and SwNo packed into the fifth; toBytes
     * and fromBytes use a separate layout with one byte per field.
     */
    public static class Alarm {
        public byte WeekMask;
        public byte Hour;
        public byte Min;
        public byte Sec;
        public byte SwNo;
        public boolean OnOff;

        public byte[] toBytes()
        {
            byte[] Alarm=new byte[7] ;

            Alarm[0]=WeekMask;
            Alarm[1]=Hour;
            Alarm[2]=Min;
            Alarm[3]=Sec;
            Alarm[4]=SwNo;
            Alarm[5]=(byte)(OnOff ? 1:0);

            return Alarm;
        }

        /**
         * Reads the layout written by toBytes, so the array needs at least six bytes; any non-zero
         * byte 5 counts as on.
         */
        public void fromBytes( byte[] Alarm )
        {
            WeekMask=Alarm[0];
            Hour=Alarm[1];
            Min=Alarm[2];
            Sec=Alarm[3];
            SwNo=Alarm[4];
            OnOff=(Alarm[5]!=0);
        }
    }

    /**
     * Per-device login state: the credentials given to FtLogin, the token attached to every
     * request, and how many automatic re-logins LoginRsp may still make.
     */
    class DevCfg{
        String Uid;
        String User;
        String Pwd;
        /**
         * Token byte 0 is copied from the device's login reply and bytes 1 to 4 hold the 4-byte
         * MAC computed in LoginRsp; the array is sent as-is with every request.
         */
        byte[] Token=new byte[5];
        int LoginCnt;
    };

    /**
     * Keyed by device UID; an entry is created only by FtLogin, and FtSetParam and FtGetParam
     * refuse UIDs without one.
     */
    HashMap<String,DevCfg> mDevCfgMap=new HashMap<String,DevCfg>();

    /**
     * Prefix of every MQTT topic, which has the form prefix/uid/I: the client subscribes to its
     * own UID and publishes to the device UID.
     */
    String MqttDomain="Aquarium";
    /**
     * This client's identity, sent ahead of every payload by ProctolPublish and used for the
     * subscription topic.
     */
    String mUid;

    /**
     * The callback is registered and mUid is resolved before Init, because Init takes the UID and
     * the connection raises events that must reach EvtCb.
     */
    public IFishTankApi(Context context){
        mContext=context;
        //初始化LsIot
        mLSIot=new LSIot();
        //设置回调
        mLSIot.SetInterface(this);
        //生成本机的UID
        mUid = GetMyUid();
        //初始化LSIot引擎
        mLSIot.Init(System.getProperty("iFishTank.MqttHost", "mqtt0.device-cloud.example"), 61613, mUid, "User", "Password", false , 120, 1);

        mLSIot.Connect();
    }


    /**
     * Called by LSIot with a device's payload. It returns false when the TLV decode fails or no
     * command item is present, and true otherwise, even for commands it ignores.
     */
    public boolean DataInCb(String Uid, byte[] Data) {

        List<Tlv.TlvItem> TlvItemList=Tlv.Decode(Data);

        if( TlvItemList==null ){
            Log.i( "TAG", "数据格式不对" );
            return false;
        }

        Tlv.TlvItem Item=Tlv.GetTlvItem(TlvItemList,TAG_CMD);

        if(Item==null){
            Log.i( "TAG", "找不到命令" );
            return false;
        }

        // The first byte of the command item picks the handler; command codes other than login,
        // get and set fall through and are ignored.
        switch(Item.Value[0]){
            case CMD_LOGIN:
                LoginRsp(Uid,TlvItemList);
                break;
            case CMD_GET_PARAM:
                GetParamRsp(Uid,TlvItemList);
                break;
            case CMD_SET_PARAM:
                if( mIFishTankApiInterface!=null ){
                    mIFishTankApiInterface.FtSetParamRsp( Uid, Tlv.GetTlvItem(TlvItemList,TAG_STATUS).Value[0] );
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Handles LSIot events: 0 is connected, 1 is connection lost, 4096 is a device scan reply. It
     * returns true only when a scan reply repeats a UID already seen.
     */
    public boolean EvtCb(int EvtId, byte[] Data) {

        switch( EvtId ){
            // The client subscribes to its own topic on each connect, so device replies arrive
            // again after a reconnect.
            case 0:
                mIsConnectedToServer=true;
                //设置订阅
                mLSIot.Subscribe(MqttDomain+"/"+mUid+"/I", 0);
                if( mIFishTankApiInterface!=null ){
                    mIFishTankApiInterface.Event(EVT_ID_SERVER_CONNECTED, null);
                }
                break;
            case 1:
                mIsConnectedToServer=false;
                if( mIFishTankApiInterface!=null ){
                    mIFishTankApiInterface.Event(EVT_ID_SERVER_CONNECT_LOST,null);
                }
                break;
            // Fixed layout from offset 9: UID 32 bytes NUL-padded at 9, DHCP flag at 41, port at
            // 42, IP at 44, subnet mask at 48, gateway at 52, MAC at 56, model 16 bytes at 62, SW
            // version at 78 and HW version at 80. All 2-byte values are little-endian.
            case 4096:
                //设备扫描回应
                //Uid
                String strUid="";
                for(int i=0 ; i< 32 ; i++){
                    if( Data[9+i]==0 ) break;
                    strUid+=String.format("%c",Data[9+i]);
                }

                int DhcpEnable=Data[9+32]&255;
                // Little-endian 16-bit port, for example bytes 0x50 0x1F give 0x50 + 256 * 0x1F =
                // 8016.
                int Port=(Data[9+32+1]&255)+256*(Data[9+32+2]&255);

                byte[] LocalIp=new byte[4];
                System.arraycopy(Data, 9+32+3, LocalIp, 0, 4);

                byte[] Submask=new byte[4];
                System.arraycopy(Data, 9+32+3+4, Submask, 0, 4);

                byte[] Gateway=new byte[4];
                System.arraycopy(Data, 9+32+3+4+4, Gateway, 0, 4);

                byte[] MacAddr=new byte[6];
                System.arraycopy(Data, 9+32+3+4+4+4, MacAddr, 0, 6);

                //Model
                String strModel="";
                for(int i=0 ; i< 16 ; i++){
                    if( Data[9+32+3+4+4+4+6+i]==0 ) break;
                    strModel+=String.format("%c",Data[9+32+3+4+4+4+6+i]);
                }

                int SwVer = (Data[9+32+3+4+4+4+6+16]&255)+(Data[9+32+3+4+4+4+6+16+1]&255)*256;
                int HwVer = (Data[9+32+3+4+4+4+6+16+1+1]&255)+(Data[9+32+3+4+4+4+6+16+1+1+1]&255)*256;

                MsgScanDevRsp msgScanDevRsp=new MsgScanDevRsp();

                msgScanDevRsp.Model=strModel;
                msgScanDevRsp.HWVer=String.format("%d",HwVer);
                msgScanDevRsp.SWVer=String.format("%d",SwVer);
                msgScanDevRsp.Uid=strUid;

                msgScanDevRsp.Ip=String.format("%d.%d.%d.%d",
                        LocalIp[0]&0xff,
                        LocalIp[1]&0xff,
                        LocalIp[2]&0xff,
                        LocalIp[3]&0xff);

                msgScanDevRsp.Port=Port;

                // The list is assigned only in ScanDev, so ScanDev must have been called before
                // scan replies arrive.
                boolean bFound=false;

                //寻找是否已经存在了
                for ( MsgScanDevRsp t : mMsgScanDevRspList ){
                    if( t.Uid.equals(msgScanDevRsp.Uid) ){
                        bFound=true;
                        break;
                    }
                }

                // A repeated UID returns early, so the app sees each device once per scan.
                if(bFound){
                    return true;
                }

                mMsgScanDevRspList.add(msgScanDevRsp);

                if( mIFishTankApiInterface!=null ){
                    mIFishTankApiInterface.ScanDevRsp(msgScanDevRsp);
                }

                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Runs the challenge-response login. A zero status, or a non-zero status with no retries left,
     * is passed straight to FtLoginRsp. Otherwise the reply token is answered with a MAC and Login
     * is sent again, spending one retry.
     */
    void LoginRsp(String Uid,List<Tlv.TlvItem> TlvItemList)
    {
        if( mIFishTankApiInterface==null ){
            return;
        }

        // Replies for UIDs that never went through FtLogin are dropped without any callback.
        DevCfg Cfg=mDevCfgMap.get(Uid);

        if(Cfg==null){
            Log.i( "TAG", "找不到此UID()" );
            return ;
        }

        byte Status=Tlv.GetTlvItem(TlvItemList,TAG_STATUS).Value[0];

        if( Status==0||Cfg.LoginCnt==0){
            mIFishTankApiInterface.FtLoginRsp( Uid, Status );
            return;
        }

        // FtLogin sets the count to 1, so exactly one automatic re-login follows a non-zero
        // status; the reply to that re-login is then always reported.
        --Cfg.LoginCnt;

        // Byte 0 of the device token is echoed back unchanged, and the remaining bytes are the
        // challenge that gets encrypted.
        byte[] Token=Tlv.GetTlvItem(TlvItemList,TAG_TOKEN).Value;
        byte[] Challenge=new byte[Token.length-1];
        System.arraycopy(Token, 1, Challenge, 0, Challenge.length);

        byte[] key=new byte[16];
        // The AES key is the password's default-charset bytes, cut to 16 or zero-padded to 16; for
        // example a 6-byte password fills key[0..5] and leaves key[6..15] zero.
        System.arraycopy(Cfg.Pwd.getBytes(), 0, key, 0, Math.min(Cfg.Pwd.getBytes().length, key.length));

        // Four MAC bytes fill Token[1..4], matching the 5-byte Token array in DevCfg.
        byte[] Mac=GenMac(Challenge,key,4);

        Cfg.Token[0]=Token[0];
        System.arraycopy(Mac, 0, Cfg.Token,1, Cfg.Token.length-1);
        Login(Cfg);
    }

    /**
     * Builds a MsgGetParamRsp from a get-parameter reply. A missing status gives ERR_PARAM_MISSING
     * and a non-zero status is forwarded, both with an empty Rsp. Otherwise each field is filled
     * only when its tag is present.
     */
    void GetParamRsp(String Uid,List<Tlv.TlvItem> TlvItemList)
    {
        MsgGetParamRsp Rsp = new MsgGetParamRsp();

        Tlv.TlvItem Item=Tlv.GetTlvItem(TlvItemList,TAG_STATUS);

        if(Item==null){
            if( mIFishTankApiInterface!=null ){
                mIFishTankApiInterface.FtGetParamRsp(Uid,IFishTankError.ERR_PARAM_MISSING,Rsp);
            }
            return;
        }

        if(Item.Value[0]!=0){
            if( mIFishTankApiInterface!=null ){
                mIFishTankApiInterface.FtGetParamRsp(Uid,Item.Value[0],Rsp);
            }
            return;
        }

        Item=Tlv.GetTlvItem(TlvItemList,TAG_SW);
        if(Item!=null){
            byte Sw=Item.Value[0];
            // One bit per switch, from bit 0 (Light1) to bit 7 (Rfu2); for example 0x21 sets
            // Light1 and Pump and clears the rest.
            Rsp.Light1=(Sw&1)!=0;
            Rsp.Light2=(Sw&2)!=0;
            Rsp.Heater1=(Sw&4)!=0;
            Rsp.Heater2=(Sw&8)!=0;
            Rsp.OxygenPump=(Sw&0x10)!=0;
            Rsp.Pump=(Sw&0x20)!=0;
            Rsp.Rfu1=(Sw&0x40)!=0;
            Rsp.Rfu2=(Sw&0x80)!=0;
        }

        Item=Tlv.GetTlvItem(TlvItemList,TAG_TEMP);
        if(Item!=null){
            // Little-endian tenths: bytes 0xFF 0x00 give 255 / 10.0 = 25.5.
            Rsp.Temp = (float)(((Item.Value[1]&0xff)*256+(Item.Value[0]&0xff))/10.0);
        }

        Item=Tlv.GetTlvItem(TlvItemList,TAG_TEMPMIN);
        if(Item!=null){
            Rsp.TempMin = (float)(((Item.Value[1]&0xff)*256+(Item.Value[0]&0xff))/10.0);
        }

        Item=Tlv.GetTlvItem(TlvItemList,TAG_TEMPMAX);
        if(Item!=null){
            Rsp.TempMax = (float)(((Item.Value[1]&0xff)*256+(Item.Value[0]&0xff))/10.0);
        }

        Item=Tlv.GetTlvItem(TlvItemList,TAG_PH);
        if(Item!=null){
            // Little-endian hundredths: bytes 0xBE 0x02 give (2 * 256 + 190) / 100.0 = 7.02.
            Rsp.Ph = (float)(((Item.Value[1]&0xff)*256+(Item.Value[0]&0xff))/100.0);
        }

        Item=Tlv.GetTlvItem(TlvItemList,TAG_PHMIN);
        if(Item!=null){
            Rsp.PhMin = (float)(((Item.Value[1]&0xff)*256+(Item.Value[0]&0xff))/100.0);
        }

        Item=Tlv.GetTlvItem(TlvItemList,TAG_PHMAX);
        if(Item!=null){
            Rsp.PhMax = (float)(((Item.Value[1]&0xff)*256+(Item.Value[0]&0xff))/100.0);
        }

        // The calibration item is a run of 2-byte hundredths values; an odd trailing byte is
        // ignored because the count is length / 2.
        Item=Tlv.GetTlvItem(TlvItemList,TAG_PHCAL);
        if(Item!=null&& Item.Value.length>=2 ){
            Rsp.PhCal = new float[Item.Value.length/2];
            for( int i=0 ; i<Rsp.PhCal.length ; i++ ){
                Rsp.PhCal[i]= (float)(((Item.Value[i*2+1]&0xff)*256+(Item.Value[i*2+0]&0xff))/100.0);
            }
        }

        Item=Tlv.GetTlvItem(TlvItemList,TAG_ALARM);
        // Parsed only when the length is a non-zero multiple of 5; other lengths leave Alarms
        // null.
        if(Item!=null&& Item.Value.length%5==0 && Item.Value.length>0 ){
            int AlramCnt=Item.Value.length/5;
            Rsp.Alarms = new Alarm[AlramCnt];
            for( int i=0 ; i<AlramCnt ; i++ ){
                Rsp.Alarms[i]=new Alarm();
                Rsp.Alarms[i].WeekMask=Item.Value[i*5+0];
                Rsp.Alarms[i].Hour=Item.Value[i*5+1];
                Rsp.Alarms[i].Min=Item.Value[i*5+2];
                Rsp.Alarms[i].Sec=Item.Value[i*5+3];
                // The low nibble of the fifth byte is the switch number and the high nibble is the
                // state: 0x13 means switch 3 on. High nibbles other than 0x00 and 0x10 leave OnOff
                // at its default false.
                Rsp.Alarms[i].SwNo=(byte) (Item.Value[i*5+4]&0x0f);

                switch(Item.Value[i*5+4]&0xf0)
                {
                    case 0x00:
                        Rsp.Alarms[i].OnOff=false;
                        break;
                    case 0x10:
                        Rsp.Alarms[i].OnOff=true;
                        break;
                }
            }
        }

        // Phone numbers come as NUL-terminated strings, one character per byte, and empty entries
        // are skipped: "123\0\0456\0" yields {"123", "456"}. At most 100 entries are kept, and
        // text after the last NUL is not counted.
        Item=Tlv.GetTlvItem(TlvItemList,TAG_TELLIST);
        if(Item!=null){
            int TelCnt=0;
            String[] TelArray=new String[100];

            for( int i=0 ; i<Item.Value.length&&TelCnt<TelArray.length ; i++ ){
                if( Item.Value[i]!=0 ){
                    if(TelArray[TelCnt]==null) TelArray[TelCnt]="";
                    TelArray[TelCnt]+=String.format("%c",Item.Value[i]);
                }else{
                    if(TelArray[TelCnt]!=null&&TelArray[TelCnt].length()>0){
                        ++TelCnt;
                    }
                }
            }

            Rsp.Tel = new String[TelCnt];

            for( int i=0 ; i<TelCnt ; i++ ){
                Rsp.Tel[i]=TelArray[i];
            }
        }

        Item=Tlv.GetTlvItem(TlvItemList,TAG_TIME);
        // Six bytes of year-minus-2000, month, day, hour, minute and second are formatted as
        // YYYYMMDDTHHMMSS and parsed into a Time; for example 0x11 as the year byte becomes 2017.
        if(Item!=null&& Item.Value.length>=6 ){
            Time time=new Time();
            time.parse(String.format("%04d%02d%02dT%02d%02d%02d",
                    2000+(Item.Value[0]&0xff),
                    Item.Value[1]&0xff,
                    Item.Value[2]&0xff,
                    Item.Value[3]&0xff,
                    Item.Value[4]&0xff,
                    Item.Value[5]&0xff));
            Rsp.Time=time;
        }

        if( mIFishTankApiInterface!=null ){
            mIFishTankApiInterface.FtGetParamRsp(Uid,Tlv.GetTlvItem(TlvItemList,TAG_STATUS).Value[0],Rsp);
        }
    }

    /**
     * Duplicates the 16-byte key into a 32-byte AES key, encrypts Data, and packs the first four
     * output bytes little-endian into a long. It returns 0 if encryption throws, and Key must hold
     * at least 16 bytes.
     */
    long GenMac(byte[] Data,byte[] Key)
    {
        long Res=0;

        try {
            byte[] Key256Bit=new byte[32];
            System.arraycopy(Key, 0, Key256Bit, 0, 16);
            System.arraycopy(Key, 0, Key256Bit, 16, 16);

            byte[] Mac = Aes.Encrypt(Data,Key256Bit);

            Res |= 0xff&Mac[3];
            Res<<=8;
            Res |= 0xff&Mac[2];
            Res<<=8;
            Res |= 0xff&Mac[1];
            Res<<=8;
            Res |= 0xff&Mac[0];
        } catch ( Exception ex ) {
            Log.i( "TAG", "解密异常" );
            ex.printStackTrace();
        }

        return Res&0xffffffff;
    }

    /**
     * Same key expansion as the long overload, but returns the first MacLen bytes of the AES
     * output. It returns null when MacLen is 16 or more, or when encryption throws.
     */
    byte[] GenMac(byte[] Data,byte[] Key, int MacLen)
    {
        if(MacLen>=16) return null;

        try {
            byte[] Key256Bit=new byte[32];
            System.arraycopy(Key, 0, Key256Bit, 0, 16);
            System.arraycopy(Key, 0, Key256Bit, 16, 16);

            byte[] Mac = Aes.Encrypt(Data,Key256Bit);

            byte[] Res=new byte[MacLen];

            System.arraycopy(Mac, 0, Res,0, MacLen);

            return Res;
        } catch ( Exception ex ) {
            Log.i( "TAG", "解密异常" );
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Decodes bytes up to the first NUL, using UTF-8 when no encoding is given: {'a','b',0,'c'}
     * gives "ab". It returns null for null input or an unsupported encoding.
     */
    String ByteToStr( byte[] Data,String Encoding )
    {
        if( Data==null ) return null;

        int i;

        for( i=0 ; i<Data.length ; i++ ){
            if( Data[i]==0 ) break;
        }

        byte[] NewData=new byte[i];
        System.arraycopy(Data, 0, NewData,0, NewData.length);

        String str=null;

        try {
            if( Encoding==null || Encoding.isEmpty() ) Encoding="UTF-8";
            str=new String(NewData,Encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Frames a payload for a device: a 2-byte little-endian length of this client's UID, the UID
     * bytes, then the payload. The frame is published on the device's input topic. It returns -1
     * if UTF-8 encoding fails, and otherwise whatever LSIot.Publish returns, which callers treat
     * as success only when it is 0.
     */
    private int ProctolPublish( String Uid,  byte[]Data ){
        byte[] Buffer=new byte[Data.length+2+mUid.length()];
        byte[] Buf;

        try {
            Buf=mUid.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }

        Buffer[0] = (byte) (Buf.length&0xff);
        Buffer[1] = (byte) ((Buf.length>>8)&0xff);
        System.arraycopy(Buf,0,Buffer,2,Buf.length);
        System.arraycopy(Data,0,Buffer,mUid.length()+2,Data.length);

        return mLSIot.Publish(MqttDomain + "/" + Uid+"/I", Buffer, 0, 0);
    }

    /**
     * Stays null until SetIFishTankApiInterface is called; every callback site checks for null, so
     * replies arriving earlier are silently dropped.
     */
    private IFishTankApiInterface mIFishTankApiInterface= null;

    public interface IFishTankApiInterface {
        void Event( int EvtId, Object Param );
        void ScanDevRsp( MsgScanDevRsp msgScanDevRsp );
        void FtLoginRsp( String Uid, int Status );
        void FtSetParamRsp( String Uid, int Status );
        void FtGetParamRsp( String Uid, int Status, MsgGetParamRsp Rsp);
    }

    public void SetIFishTankApiInterface( IFishTankApiInterface If ){
        mIFishTankApiInterface=If;
    }

    /**
     * Returns the cached UID, or loads it from the IFISHTANK preferences. When the stored value
     * has at most one character, it creates "G" followed by the milliseconds elapsed since a fixed
     * reference instant (for example "G1234567") and saves it with commit, so the identity
     * survives restarts.
     */
    public String GetMyUid(){
        if( mUid==null || (mUid!=null&&mUid.length()<1) ){
            SharedPreferences Sp= mContext.getSharedPreferences("IFISHTANK",0);

            //读取内部的UID
            mUid = Sp.getString("UID", "");

            if( mUid==null || (mUid!=null&&mUid.length()<=1) ) {
                //生成本地UID

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date=new Date();
                try {
                    date = sdf.parse("2017-01-01 00:00:00");
                }catch (ParseException e) {
                    e.printStackTrace();
                }
                Date Now=new Date();
                long Timestamp=Now.getTime()-date.getTime();

                mUid = "G" + Timestamp;
                //保存到内部

                SharedPreferences.Editor editor = Sp.edit();
                editor.putString("UID", mUid);
                editor.commit();
            }
        }

        return mUid;
    };


    public boolean IsConnectedToServer(){
        return mIsConnectedToServer;
    }

    /**
     * A new list is created on every scan, so results from earlier scans are discarded and devices
     * found again are reported again.
     */
    public void ScanDev( String Uid ){
        mMsgScanDevRspList = new ArrayList<MsgScanDevRsp>();
        mLSIot.ScanDev( Uid );
    }

    public void StopScanDev(){
        mLSIot.StopScanDev();
    }


    /**
     * Sends command, user and the current token. On the first attempt the token is whatever DevCfg
     * holds; after a challenge it is the one LoginRsp just built.
     */
    private int Login(DevCfg devCfg)
    {
        List<Tlv.TlvItem> TlvItemList = new ArrayList<Tlv.TlvItem>();
        Tlv.TlvItem Item=new Tlv.TlvItem();

        //添加命令
        Item.Tag=TAG_CMD;
        Item.Value=new byte[1];
        Item.Value[0]=CMD_LOGIN;

        TlvItemList.add(Item);

        //添加用户
        Item=new Tlv.TlvItem();

        Item.Tag=TAG_USER;
        Item.Value=devCfg.User.getBytes();

        TlvItemList.add(Item);

        //添加Token
        Item=new Tlv.TlvItem();

        Item.Tag=TAG_TOKEN;
        Item.Value=devCfg.Token;

        TlvItemList.add(Item);

        byte[] Data=Tlv.Encode(TlvItemList);

        // It returns 0 when the publish succeeds and ERR_SEND_FAIL otherwise; the login outcome
        // itself arrives later through FtLoginRsp.
        if( 0==ProctolPublish(devCfg.Uid,Data) ) return 0;

        return IFishTankError.ERR_SEND_FAIL;
    }

    /**
     * Stores the credentials for this UID before sending, because LoginRsp needs the password to
     * answer the device's challenge. An existing entry is reused, so its token carries over into
     * the new attempt.
     */
    public int FtLogin( String Uid,  MsgLoginCmd Cmd ){
        DevCfg Cfg= mDevCfgMap.get(Uid);
        if(Cfg==null) Cfg=new DevCfg();

        Cfg.Uid=Uid;
        Cfg.User=Cmd.User;
        Cfg.Pwd=Cmd.Pwd;
        Cfg.LoginCnt=1;

        mDevCfgMap.put( Uid, Cfg);
        return Login( Cfg );
    }

    /**
     * Needs a prior FtLogin for this UID, otherwise it returns ERR_AUTH_FAIL without sending. It
     * sends only the fields that are set in Cmd, and the outcome arrives through FtSetParamRsp.
     */
    public int FtSetParam( String Uid,  MsgSetParamCmd Cmd ){
        DevCfg Cfg= mDevCfgMap.get(Uid);

        if( Cfg==null ){
            return IFishTankError.ERR_AUTH_FAIL;
        }

        List<Tlv.TlvItem> TlvItemList = new ArrayList<Tlv.TlvItem>();
        Tlv.TlvItem Item=new Tlv.TlvItem();

        //添加命令
        Item.Tag=TAG_CMD;
        Item.Value=new byte[1];
        Item.Value[0]=CMD_SET_PARAM;

        TlvItemList.add(Item);

        //添加Token
        Item=new Tlv.TlvItem();

        Item.Tag=TAG_TOKEN;
        Item.Value=Cfg.Token;

        TlvItemList.add(Item);

        //生成开关量
        byte[] Sw=new byte[4];

        // Sw[0] carries the wanted on/off states and Sw[2] marks which switches to change:
        // Light1=true with Pump=false gives Sw[0]=0x01 and Sw[2]=0x21. Bytes 1 and 3 are sent as
        // zero.
        Sw[0]=0;
        Sw[1]=0;
        Sw[2]=0;
        Sw[3]=0;

        if( Cmd.Light1!=null ) {
            Sw[0]|=(Cmd.Light1?(1<<0):0);
            Sw[2]|=(1<<0);
        }
        if( Cmd.Light2!=null ) {
            Sw[0]|=(Cmd.Light2?(1<<1):0);
            Sw[2]|=(1<<1);
        }
        if( Cmd.Heater1!=null ) {
            Sw[0]|=(Cmd.Heater1?(1<<2):0);
            Sw[2]|=(1<<2);
        }
        if( Cmd.Heater2!=null ) {
            Sw[0]|=(Cmd.Heater2?(1<<3):0);
            Sw[2]|=(1<<3);
        }
        if( Cmd.OxygenPump!=null ) {
            Sw[0]|=(Cmd.OxygenPump?(1<<4):0);
            Sw[2]|=(1<<4);
        }
        if( Cmd.Pump!=null ) {
            Sw[0]|=(Cmd.Pump?(1<<5):0);
            Sw[2]|=(1<<5);
        }
        if( Cmd.Rfu1!=null ) {
            Sw[0]|=(Cmd.Rfu1?(1<<6):0);
            Sw[2]|=(1<<6);
        }
        if( Cmd.Rfu2!=null ) {
            Sw[0]|=(Cmd.Rfu2?(1<<7):0);
            Sw[2]|=(1<<7);
        }

        // The switch item is sent only if at least one switch was set, so a command with only
        // thresholds leaves the switches as they are.
        if( Sw[2]!=0 ){
            //添加开关量
            Item=new Tlv.TlvItem();

            Item.Tag=TAG_SW;
            Item.Value=Sw;

            TlvItemList.add(Item);
        }

        if( Cmd.TempMin!=null ){
            // Rounds half up to tenths for non-negative values, for example 25.46 * 10 + 0.5 =
            // 255.1, which truncates to 255 and is sent as 0xFF 0x00.
            int tmp=(int)(Cmd.TempMin*10.0f+0.5);
            Item=new Tlv.TlvItem();

            Item.Tag=TAG_TEMPMIN;
            Item.Value=new byte[2];

            Item.Value[0]=(byte)(tmp&0xff);
            Item.Value[1]=(byte)((tmp>>8)&0xff);

            TlvItemList.add(Item);
        }

        if( Cmd.TempMax!=null ){
            int tmp=(int)(Cmd.TempMax*10.0f+0.5);
            Item=new Tlv.TlvItem();

            Item.Tag=TAG_TEMPMAX;
            Item.Value=new byte[2];

            Item.Value[0]=(byte)(tmp&0xff);
            Item.Value[1]=(byte)((tmp>>8)&0xff);

            TlvItemList.add(Item);
        }

        if( Cmd.PhMin!=null ){
            int tmp=(int)(Cmd.PhMin*100.0f+0.5);
            Item=new Tlv.TlvItem();

            Item.Tag=TAG_PHMIN;
            Item.Value=new byte[2];

            Item.Value[0]=(byte)(tmp&0xff);
            Item.Value[1]=(byte)((tmp>>8)&0xff);

            TlvItemList.add(Item);
        }

        if( Cmd.PhMax!=null ){
            int tmp=(int)(Cmd.PhMax*100.0f+0.5);
            Item=new Tlv.TlvItem();

            Item.Tag=TAG_PHMAX;
            Item.Value=new byte[2];

            Item.Value[0]=(byte)(tmp&0xff);
            Item.Value[1]=(byte)((tmp>>8)&0xff);

            TlvItemList.add(Item);
        }

        if( Cmd.PhCal!=null ){
            int tmp;
            Item=new Tlv.TlvItem();

            Item.Tag=TAG_PHCAL;
            Item.Value=new byte[2*Cmd.PhCal.length];

            for(int i=0 ; i< Cmd.PhCal.length ;i++ ){
                // Null calibration entries keep their slot and are sent as two zero bytes, so
                // later entries stay at their index.
                if( Cmd.PhCal[i]!=null ){
                    tmp=(int)(Cmd.PhCal[i]*100.0f+0.5);
                    Item.Value[i*2+0]=(byte)(tmp&0xff);
                    Item.Value[i*2+1]=(byte)((tmp>>8)&0xff);
                }
            }

            TlvItemList.add(Item);
        }

        // Alarms use the 5-byte wire form described in GetParamRsp; a null entry is sent as five
        // zero bytes.
        if( Cmd.Alarms!=null ){
            Item=new Tlv.TlvItem();

            Item.Tag=TAG_ALARM;
            Item.Value=new byte[5*Cmd.Alarms.length];

            for(int i=0 ; i< Cmd.Alarms.length ;i++ ){
                if( Cmd.Alarms[i]!=null ){
                    Item.Value[i*5+0]=Cmd.Alarms[i].WeekMask;
                    Item.Value[i*5+1]=Cmd.Alarms[i].Hour;
                    Item.Value[i*5+2]=Cmd.Alarms[i].Min;
                    Item.Value[i*5+3]=Cmd.Alarms[i].Sec;
                    // The on flag goes into the high nibble and the switch number is masked to 4
                    // bits: SwNo 3 with OnOff true gives 0x13.
                    if( Cmd.Alarms[i].OnOff ){
                        Item.Value[i*5+4]=(byte)(0x10|(Cmd.Alarms[i].SwNo&0x0f));
                    }else {
                        Item.Value[i*5+4]=(byte)((Cmd.Alarms[i].SwNo&0x0f));
                    }
                }
            }

            TlvItemList.add(Item);
        }

        // The first pass sizes the buffer as the default-charset bytes of each non-null number
        // plus one NUL each, and the second pass copies them; null entries are left out entirely.
        if( Cmd.Tel!=null ){
            Item=new Tlv.TlvItem();

            Item.Tag=TAG_TELLIST;

            int bytelen=0;

            for( int i=0 ; i<Cmd.Tel.length ; i++ ){
                if( Cmd.Tel[i]!=null ){
                    bytelen+=Cmd.Tel[i].getBytes().length+1;
                }
            }

            Item.Value=new byte[bytelen];

            int j=0;

            for( int i=0 ; i<Cmd.Tel.length ; i++ ){
                if( Cmd.Tel[i]!=null ){
                    byte[] TelByte=Cmd.Tel[i].getBytes();

                    System.arraycopy(TelByte,0,Item.Value,j,TelByte.length);
                    j+=TelByte.length;
                    Item.Value[j++]=0;
                }
            }

            TlvItemList.add(Item);
        }

        if( Cmd.Time!=null ){
            Item=new Tlv.TlvItem();

            Item.Tag=TAG_TIME;
            Item.Value=new byte[7];

            // The year is sent as an offset from 2000; month gets +1 because Time.month counts
            // from 0, and byte 6 adds the weekday, which the 6-byte decode in GetParamRsp does not
            // read.
            Item.Value[0]=(byte)((Cmd.Time.year-2000)&0xff);
            Item.Value[1]=(byte)(Cmd.Time.month+1);
            Item.Value[2]=(byte)(Cmd.Time.monthDay);
            Item.Value[3]=(byte)(Cmd.Time.hour);
            Item.Value[4]=(byte)(Cmd.Time.minute);
            Item.Value[5]=(byte)(Cmd.Time.second);
            Item.Value[6]=(byte)(Cmd.Time.weekDay);

            TlvItemList.add(Item);
        }

        if( Cmd.Pwd!=null ){
            // A password over 15 bytes rejects the whole command with ERR_PARAM_ERROR before
            // anything is published.
            if( Cmd.Pwd.getBytes().length<=15 ){
                Item=new Tlv.TlvItem();

                Item.Tag=TAG_PWD;
                Item.Value=Cmd.Pwd.getBytes();

                TlvItemList.add(Item);
            }
            else {
                Log.i( "TAG", "密码长度不能超过15字节" );
                return IFishTankError.ERR_PARAM_ERROR;
            }
        }

        byte[] Data=Tlv.Encode(TlvItemList);

        if( 0==ProctolPublish(Uid,Data) ) return 0;

        return IFishTankError.ERR_SEND_FAIL;
    }

    /**
     * Sends only the command and token, without the TAG_CUSTOM mask that the other overload adds.
     */
    public int FtGetParam( String Uid){

        DevCfg Cfg= mDevCfgMap.get(Uid);

        if( Cfg==null ){
            return IFishTankError.ERR_AUTH_FAIL;
        }

        List<Tlv.TlvItem> TlvItemList = new ArrayList<Tlv.TlvItem>();
        Tlv.TlvItem Item=new Tlv.TlvItem();

        //添加命令
        Item.Tag=TAG_CMD;
        Item.Value=new byte[1];
        Item.Value[0]=CMD_GET_PARAM;

        TlvItemList.add(Item);

        //添加Token
        Item=new Tlv.TlvItem();

        Item.Tag=TAG_TOKEN;
        Item.Value=Cfg.Token;

        TlvItemList.add(Item);

        byte[] Data=Tlv.Encode(TlvItemList);

        if( 0== ProctolPublish(Uid,Data) ) return 0;

        return IFishTankError.ERR_SEND_FAIL;
    }

    /**
     * Same request as the one-argument FtGetParam, plus a one-byte mask listing the wanted
     * parameter groups; the reply arrives through FtGetParamRsp.
     */
    public int FtGetParam( String Uid, MsgGetParamCmd Cmd ){
        DevCfg Cfg= mDevCfgMap.get(Uid);

        if( Cfg==null ){
            return IFishTankError.ERR_AUTH_FAIL;
        }

        List<Tlv.TlvItem> TlvItemList = new ArrayList<Tlv.TlvItem>();
        Tlv.TlvItem Item=new Tlv.TlvItem();

        //添加命令
        Item.Tag=TAG_CMD;
        Item.Value=new byte[1];
        Item.Value[0]=CMD_GET_PARAM;

        TlvItemList.add(Item);

        //添加Token
        Item=new Tlv.TlvItem();

        Item.Tag=TAG_TOKEN;
        Item.Value=Cfg.Token;

        TlvItemList.add(Item);

        byte[] ParamMask=new byte[1];

        ParamMask[0]=0;

        // Bits follow the field order from Sw (0x01) to Time (0x80): Sw and Temp set alone give
        // 0x03.
        if(Cmd.Sw) ParamMask[0] |= 1;
        if(Cmd.Temp) ParamMask[0] |= 2;
        if(Cmd.Ph) ParamMask[0] |= 4;
        if(Cmd.TempParam) ParamMask[0] |= 8;
        if(Cmd.PhParam) ParamMask[0] |= 0x10;
        if(Cmd.Alarms) ParamMask[0] |= 0x20;
        if(Cmd.Tel) ParamMask[0] |= 0x40;
        if(Cmd.Time) ParamMask[0] |= 0x80;

        //添加参数掩码
        Item=new Tlv.TlvItem();

        Item.Tag=TAG_CUSTOM;
        Item.Value=ParamMask;

        TlvItemList.add(Item);

        byte[] Data=Tlv.Encode(TlvItemList);

        if( 0== ProctolPublish(Uid,Data) ) return 0;

        return IFishTankError.ERR_SEND_FAIL;
    }

    /**
     * Formats nLen bytes from StartPos as uppercase hex, each followed by a space: {0x0A, 0xFF}
     * gives "0A FF ". The range must lie inside Buffer.
     */
    public static String ByteArray2String( byte[] Buffer, int StartPos, int nLen )
    {
        String text="";

        for( int i=StartPos ; i < StartPos+nLen; i++ )
        {
            text+=String.format("%02X ",Buffer[i]);
        }

        return text;
    }


}
