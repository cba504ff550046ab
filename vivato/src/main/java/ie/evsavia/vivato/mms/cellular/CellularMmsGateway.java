package ie.evsavia.vivato.mms.cellular;

import ie.evsavia.vivato.container.VivatoComponentException;
import ie.evsavia.vivato.gateway.Gateway;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.wapstack.WapStack;
import ie.evsavia.wapstack.serial.LocalSerialPort;
import ie.evsavia.wapstack.wsp.WspPacket;
import ie.evsavia.wapstack.wsp.WspReplyPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Sends MMS through a phone's WAP connection: connecting brings up a WapStack on the serial port of
 * the device properties device and speed (default 115200), with the SIM's pin; each message goes as
 * an M-Send.req (OMA MMS encapsulation) in a WSP POST to mmscUrl through the WAP gateway. The
 * access point and WAP gateway default to the stack's WapStack.properties. A failed post leaves the
 * message queued and connects again.
 */
public class CellularMmsGateway extends Gateway {

    private static final String[] properties = withProperties(new String[] {"mmscUrl", "accessPointName",
            "wapGateway"});

    private String mmscUrl;
    private String accessPointName;
    private String wapGateway;
    private WapStack wapStack;

    public String[] getConfigurableProperties() {
        return properties;
    }

    protected void connectLink() throws Exception {
        Properties p = copyDeviceProperties();
        if (p.getProperty("device", "").trim().length() == 0) {
            throw new VivatoComponentException("No serial device");
        }
        WapStack stack = new WapStack(new LocalSerialPort(p.getProperty("device").trim(),
                Integer.parseInt(p.getProperty("speed", "115200").trim())));
        stack.setSimPinCode(p.getProperty("pin"));
        if (accessPointName != null && accessPointName.trim().length() > 0) {
            stack.setAccessPointName(accessPointName.trim());
        }
        if (wapGateway != null && wapGateway.trim().length() > 0) {
            stack.setWapGatewayAddress(wapGateway.trim());
        }
        try {
            stack.connectToNetwork();
        } catch (Exception e) {
            // the stack's timers and port go with the failed attempt
            stack.disconnectFromNetwork();
            throw e;
        }
        wapStack = stack;
    }

    protected void disconnectLink() {
        wapStack.disconnectFromNetwork();
    }

    protected boolean isLinkUp() {
        return false;
    }

    protected String sendOverLink(VivatoMessage message) throws Exception {
        WspReplyPacket reply = wapStack.getWspNetworkLayer().post(mmscUrl, "application/vnd.wap.mms-message",
                sendReq(message));
        if (reply.getStatus() / 100 != 2) {
            throw new IOException("The MMSC answered HTTP " + reply.getStatus());
        }
        return null;
    }

    /**
     * @return the M-Send.req: from the phone's own number, to the destination, the content as its
     *         one part (text in UTF-8)
     */
    private static byte[] sendReq(VivatoMessage m) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) 0x8C, (byte) 0x80, (byte) 0x98}); // message type m-send-req, transaction id
        WspPacket.writeText(b, m.getMessageId() == null ? String.valueOf(System.currentTimeMillis()) : m.getMessageId());
        b.write(new byte[] {(byte) 0x8D, (byte) 0x90, (byte) 0x89, 1, (byte) 0x81}); // version 1.0, from: insert
        String to = m.getDestination() == null ? "" : m.getDestination();
        b.write(0x97);
        WspPacket.writeText(b, to.indexOf('@') >= 0 ? to : to + "/TYPE=PLMN");
        b.write(new byte[] {(byte) 0x84, (byte) 0xA3, 1}); // application/vnd.wap.multipart.mixed, one part
        String type = m.getContentType() == null ? "text/plain" : m.getContentType().split(";")[0].trim();
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        if (type.startsWith("text/")) {
            t.write(0x1F); // value length, then the type and charset utf-8
            WspPacket.writeUintvar(t, type.length() + 3);
            WspPacket.writeText(t, type);
            t.write(new byte[] {(byte) 0x81, (byte) 0xEA});
        } else {
            WspPacket.writeText(t, type);
        }
        byte[] data = (m.getContent() == null ? "" : m.getContent()).getBytes("UTF-8");
        WspPacket.writeUintvar(b, t.size());
        WspPacket.writeUintvar(b, data.length);
        t.writeTo(b);
        b.write(data);
        return b.toByteArray();
    }

    public String getMmscUrl() {
        return mmscUrl;
    }

    public void setMmscUrl(String mmscUrl) {
        this.mmscUrl = mmscUrl;
    }

    public String getAccessPointName() {
        return accessPointName;
    }

    public void setAccessPointName(String accessPointName) {
        this.accessPointName = accessPointName;
    }

    public String getWapGateway() {
        return wapGateway;
    }

    public void setWapGateway(String wapGateway) {
        this.wapGateway = wapGateway;
    }
}
