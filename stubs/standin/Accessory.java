// Stand-in for the Bluetooth audio accessory (a device, not rebuilt): paired at a Bluetooth address
// with a model, serial number and software version, it answers GAIA requests over the stand-in link
// and takes upgrade images. It answers the device-info request (vendor 0x04ec, command 0x0001) with
// status, length-prefixed model and serial, size 6 and major, minor, build as little-endian shorts;
// any other command with "not supported".
package standin;

import com.qualcomm.qti.gaiacontrol.services.BluetoothService;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Accessory {

    private static final int VENDOR = 0x04ec;
    private static final int COMMAND_GET_DEVICE_INFO = 0x0001;
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_NOT_SUPPORTED = 1;
    private static final Map<String, Accessory> PAIRED = new HashMap<>();

    private final String mModel;
    private final String mSerial;
    private String mVersion;
    private BluetoothService mLink;
    private byte[] mReceivedImage;

    private Accessory(String model, String serial, String version) {
        mModel = model;
        mSerial = serial;
        mVersion = version;
    }

    public static synchronized Accessory pair(String address, String model, String serial, String version) {
        Accessory accessory = new Accessory(model, serial, version);
        PAIRED.put(address.toUpperCase(), accessory);
        return accessory;
    }

    public static synchronized Accessory at(String address) {
        return address == null ? null : PAIRED.get(address.toUpperCase());
    }

    /** The version the accessory reports, as after a restart into new firmware: "major.minor.build". */
    public void setVersion(String version) {
        mVersion = version;
    }

    /** The last upgrade image transferred to it. */
    public byte[] getReceivedImage() {
        return mReceivedImage;
    }

    public void attach(BluetoothService link) {
        mLink = link;
    }

    /** The link to the accessory drops, as when it is switched off or restarts. */
    public void disconnect() {
        BluetoothService link = mLink;
        mLink = null;
        if (link != null) {
            link.onAccessoryLost();
        }
    }

    public void receiveImage(byte[] image) {
        mReceivedImage = image;
    }

    /** The acknowledgement to a request, or null for bytes that are no GAIA request. */
    public byte[] answer(byte[] request, boolean ble) {
        GaiaPacket packet;
        if (ble) {
            if (request.length < 4) {
                return null;
            }
            packet = new GaiaPacketBLE(request);
        } else {
            if (!GaiaPacketBREDR.isValid(request)) {
                return null;
            }
            packet = new GaiaPacketBREDR(request);
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        if (packet.getVendorId() == VENDOR && packet.getCommand() == COMMAND_GET_DEVICE_INFO) {
            payload.write(STATUS_SUCCESS);
            writeString(payload, mModel);
            writeString(payload, mSerial);
            String[] parts = mVersion.split("[.]");
            payload.write(2 * parts.length);
            for (String part : parts) {
                int value = Integer.parseInt(part);
                payload.write(value);
                payload.write(value >> 8);
            }
        } else {
            payload.write(STATUS_NOT_SUPPORTED);
        }
        int ack = packet.getCommand() | GaiaPacket.ACKNOWLEDGMENT_MASK;
        GaiaPacket answer = ble ? new GaiaPacketBLE(packet.getVendorId(), ack, payload.toByteArray())
                : new GaiaPacketBREDR(packet.getVendorId(), ack, payload.toByteArray(), false);
        return answer.getBytes();
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
