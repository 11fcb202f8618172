/*
 * Connects to an MQTT broker through Paho's asynchronous client and finds devices on the LAN by
 * UDP broadcast, passing everything received to the one LSIotInterface set by SetInterface. Init
 * must run before Connect, Subscribe and Publish, since it creates the client and options they
 * use. Connect only starts the attempt, and the result arrives later in connectComplete. Paho
 * calls connectComplete, connectionLost and messageArrived on its own threads, and messageArrived
 * strips a length-prefixed sender UID before calling DataInCb. ScanDev starts a background thread
 * that owns a broadcast socket and repeats the request until StopScanDev closes that socket.
 */
package com.daltenix.LSIotLib;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * IoT client: MQTT to the cloud broker through Eclipse Paho, and device discovery on the LAN over
 * UDP. Events go to EvtCb: 0 connected, 1 connection lost, 4096 a scan answer (whole datagram).
 */
public class LSIot implements MqttCallbackExtended {

    //扫描端口; 请求 = SCAN_REQ + 要找的UID(空为任意); 回应 = SCAN_RSP + 设备信息, 共SCAN_RSP_LEN字节
    public static final int SCAN_PORT = 9530;
    public static final byte[] SCAN_REQ = "LSIotScan".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] SCAN_RSP = "LSIotResp".getBytes(StandardCharsets.US_ASCII);
    /**
     * Adds up to 82 bytes, and the first 9 are the length of SCAN_RSP; ScanDev drops shorter
     * datagrams and passes longer ones whole.
     */
    public static final int SCAN_RSP_LEN = 9+32+1+2+4+4+4+6+16+2+2;

    /**
     * LSIot ignores the boolean both callbacks return; they are called on Paho's threads or on the
     * scan thread.
     */
    public interface LSIotInterface {
        boolean DataInCb(String Uid, byte[] Data);
        boolean EvtCb(int EvtId, byte[] Data);
    }

    /**
     * Read at the moment each event fires, so it can be set or replaced at any time; while it is
     * null, events and data are dropped.
     */
    LSIotInterface mLSIotInterface;
    MqttAsyncClient mMqttClient;
    MqttConnectOptions mConnectOptions;
    DatagramSocket mScanSocket;

    public void SetInterface(LSIotInterface If){
        mLSIotInterface=If;
    }

    /**
     * Returns -1 if Paho rejects the URI or the client id, else 0 without touching the network.
     * Automatic reconnect is on only when Reconnect is exactly 1, and Pwd must not be null because
     * toCharArray is called on it.
     */
    public int Init(String Host, int Port, String ClientId, String User, String Pwd, boolean Ssl, int KeepAlive, int Reconnect){
        try {
            mMqttClient=new MqttAsyncClient((Ssl?"ssl://":"tcp://")+Host+":"+Port, ClientId, new MemoryPersistence());
        } catch (MqttException e) {
            Log.i("TAG", e.toString());
            return -1;
        }
        // Registered before any connect, so the first connectComplete is not missed.
        mMqttClient.setCallback(this);

        mConnectOptions=new MqttConnectOptions();
        mConnectOptions.setUserName(User);
        mConnectOptions.setPassword(Pwd.toCharArray());
        mConnectOptions.setKeepAliveInterval(KeepAlive);
        mConnectOptions.setAutomaticReconnect(Reconnect==1);
        return 0;
    }

    //不阻塞, 连接结果由connectComplete报告
    public int Connect(){
        // 0 means Paho accepted the request; it throws here only for problems it finds at once,
        // such as a client that is already connected or connecting.
        try {
            mMqttClient.connect(mConnectOptions);
            return 0;
        } catch (MqttException e) {
            Log.i("TAG", e.toString());
            return -1;
        }
    }

    /**
     * Returns 0 once the request is queued, without waiting for the broker's acknowledgement; a
     * call while disconnected fails with -1.
     */
    public int Subscribe(String Topic, int Qos){
        try {
            mMqttClient.subscribe(Topic, Qos);
            return 0;
        } catch (MqttException e) {
            Log.i("TAG", e.toString());
            return -1;
        }
    }

    /**
     * Data goes out unchanged, so any sender UID frame that messageArrived expects must already be
     * in it. Any nonzero Retained sets the retained flag.
     */
    public int Publish(String Topic, byte[] Data, int Qos, int Retained){
        try {
            mMqttClient.publish(Topic, Data, Qos, Retained!=0);
            return 0;
        } catch (MqttException e) {
            Log.i("TAG", e.toString());
            return -1;
        }
    }

    /**
     * Reconnect and ServerUri are not used, so the first connect and every automatic reconnect
     * both give event 0.
     */
    public void connectComplete(boolean Reconnect, String ServerUri) {
        if( mLSIotInterface!=null ) mLSIotInterface.EvtCb(0, null);
    }

    public void connectionLost(Throwable Cause) {
        if( mLSIotInterface!=null ) mLSIotInterface.EvtCb(1, null);
    }

    /**
     * Topic is not used, so every message on any subscribed topic is treated as a framed one.
     * Example: payload {3, 0, 'G', '1', '2', 9, 9} gives Uid "G12" and data {9, 9}.
     */
    public void messageArrived(String Topic, MqttMessage Message) {
        //帧格式: [UID长度 2字节小端][发送者UID][数据]
        byte[] Payload=Message.getPayload();
        try {
            // Little-endian: the length bytes {0x05, 0x01} give 5 + 1*256 = 261.
            int UidLen=(Payload[0]&0xff)+(Payload[1]&0xff)*256;
            String Uid=new String(Payload, 2, UidLen, StandardCharsets.UTF_8);
            // The catch below also takes exceptions thrown inside DataInCb. A payload under two
            // bytes, or a UidLen past its end, raises an index exception that lands there too.
            if( mLSIotInterface!=null ) mLSIotInterface.DataInCb(Uid, Arrays.copyOfRange(Payload, 2+UidLen, Payload.length));
        } catch (RuntimeException e) {
            //异常会断开MQTT连接, 只丢弃这一帧
            Log.i("TAG", "数据格式不对 "+e);
        }
    }

    /**
     * Publish completions are not passed on to the interface.
     */
    public void deliveryComplete(IMqttDeliveryToken Token) {
    }

    /**
     * Returns -1 if the socket cannot be opened or the address cannot be resolved, else 0 before
     * anything is sent. Calling it again first stops the previous scan, whose thread ends when its
     * socket closes.
     */
    public int ScanDev(String Uid){
        StopScanDev();
        try {
            final DatagramSocket Socket=new DatagramSocket();
            Socket.setBroadcast(true);
            // After every 500 ms without a datagram, the receive times out and the request is sent
            // again, so a device can answer more than once per scan.
            Socket.setSoTimeout(500);

            // Uid "" gives a request of SCAN_REQ alone, 9 bytes; a UID adds its UTF-8 bytes after
            // that.
            byte[] UidBytes=Uid.getBytes(StandardCharsets.UTF_8);
            byte[] Req=Arrays.copyOf(SCAN_REQ, SCAN_REQ.length+UidBytes.length);
            System.arraycopy(UidBytes, 0, Req, SCAN_REQ.length, UidBytes.length);
            // The system property LSIot.ScanAddr can point the request at another address; the
            // default is the limited broadcast address.
            final DatagramPacket ReqPacket=new DatagramPacket(Req, Req.length,
                    InetAddress.getByName(System.getProperty("LSIot.ScanAddr", "255.255.255.255")), SCAN_PORT);

            // Stored before the thread starts, so StopScanDev can always find and close this
            // socket.
            mScanSocket=Socket;
            new Thread(new Runnable() {
                public void run() {
                    // One buffer is reused for every receive, so each answer is copied out before
                    // the callback.
                    byte[] Buf=new byte[1024];
                    try {
                        Socket.send(ReqPacket);
                        while( !Socket.isClosed() ){
                            DatagramPacket Rsp=new DatagramPacket(Buf, Buf.length);
                            try {
                                Socket.receive(Rsp);
                            } catch (SocketTimeoutException e) {
                                //一段时间没有回应, 重发扫描请求
                                Socket.send(ReqPacket);
                                continue;
                            }
                            // A datagram needs at least SCAN_RSP_LEN bytes and the SCAN_RSP prefix
                            // to be reported; any other datagram is skipped.
                            if( Rsp.getLength()>=SCAN_RSP_LEN && Arrays.equals(Arrays.copyOf(Buf, SCAN_RSP.length), SCAN_RSP)
                                    && mLSIotInterface!=null ){
                                // Passes the datagram from its first byte up to its reported
                                // length, prefix included.
                                mLSIotInterface.EvtCb(4096, Arrays.copyOf(Buf, Rsp.getLength()));
                            }
                        }
                    } catch (IOException e) {
                        //StopScanDev关闭了socket
                    }
                }
            }).start();
            return 0;
        } catch (IOException e) {
            Log.i("TAG", e.toString());
            return -1;
        }
    }

    /**
     * Closing the socket makes the blocked receive throw, which ends the scan thread through its
     * IOException catch. A second call does nothing.
     */
    public void StopScanDev(){
        if( mScanSocket!=null ){
            mScanSocket.close();
            mScanSocket=null;
        }
    }
}
