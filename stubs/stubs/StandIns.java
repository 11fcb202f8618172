/*
 * Starts the stand-ins, once, for the tests and the example: the MQTT broker (the real moquette,
 * in-process on 127.0.0.1:61613, in memory), the aquarium controller (FishTankDevice) and the
 * cloud service (CloudServer on 127.0.0.1:18080).
 */
package stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.util.Properties;
import java.util.Random;

public class StandIns {
    public static final String DEV_UID = "FT00000001", DEV_USER = "admin", DEV_PWD = "123456";
    public static final int LATEST_VER_CODE = 2;
    public static final byte[] UPDATE_FILE = new byte[3000];
    public static FishTankDevice Device;
    static Server Broker;

    public static synchronized void Start() throws Exception {
        if (Device != null) return;
        StartBroker();
        Device = new FishTankDevice(DEV_UID, DEV_USER, DEV_PWD);
        Device.Start("tcp://127.0.0.1:61613");
        // Seed 1 makes the update file the same 3000 bytes on every run, rather than a real
        // firmware image.
        new Random(1).nextBytes(UPDATE_FILE);
        new CloudServer(18080, LATEST_VER_CODE, UPDATE_FILE);
    }

    public static void StartBroker() throws IOException {
        Properties Config = new Properties();
        Config.setProperty("host", "127.0.0.1");
        Config.setProperty("port", "61613");
        Config.setProperty("websocket_port", "disabled");
        Config.setProperty("allow_anonymous", "true");
        Config.setProperty("persistence_enabled", "false");
        Config.setProperty("telemetry_enabled", "false");
        Broker = new Server();
        Broker.startServer(new MemoryConfig(Config));
    }

    public static void StopBroker() {
        Broker.stopServer();
    }
}
