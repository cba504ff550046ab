package ie.evsavia.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for a device of the SMS library, which is not in the project, together with the SMSC
 * or phone network behind it, which can't be had. connect checks the properties the device needs;
 * submit records each message, with a fresh id, as the file &lt;id&gt;.properties (messageId, to,
 * from, text, device, and the properties checked) in the folder of the system property
 * sms.record.folder (default: &lt;tmp&gt;/sms-records); receive takes the files *.properties dropped
 * in its subfolder inbox (keys source, destination, text) as received messages.
 */
public abstract class SmsDeviceStandIn {

    private Properties properties;
    private File folder;
    private boolean connected;

    /**
     * @return the properties the device needs; "port" and "speed" must be numbers
     */
    protected abstract String[] getRequiredProperties();

    public synchronized void connect(Properties gatewayProperties) throws IOException {
        String[] names = getRequiredProperties();
        for (int i = 0; i < names.length; i++) {
            String v = gatewayProperties.getProperty(names[i], "").trim();
            if (v.length() == 0) {
                throw new IOException(getClass().getSimpleName() + " needs the property " + names[i]);
            }
            if ((names[i].equals("port") || names[i].equals("speed")) && !v.matches("[1-9][0-9]{0,5}")) {
                throw new IOException(getClass().getSimpleName() + ": " + names[i] + " is not a number: " + v);
            }
        }
        folder = new File(System.getProperty("sms.record.folder", new File(System.getProperty("java.io.tmpdir"), "sms-records").getPath()));
        new File(folder, "inbox").mkdirs();
        if (!folder.isDirectory()) {
            throw new IOException("Cannot make the folder " + folder);
        }
        properties = gatewayProperties;
        connected = true;
    }

    public synchronized String submit(String destination, String source, String text) throws IOException {
        if (!connected) {
            throw new IOException("Not connected");
        }
        if (destination == null) {
            throw new IOException("No destination number");
        }
        String id = UUID.randomUUID().toString();
        Properties record = new Properties();
        String[] names = getRequiredProperties();
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals("pass")) {
                record.setProperty(names[i], properties.getProperty(names[i]).trim());
            }
        }
        record.setProperty("device", getClass().getName());
        record.setProperty("messageId", id);
        record.setProperty("to", destination);
        record.setProperty("from", source == null ? "" : source);
        record.setProperty("text", text == null ? "" : text);
        File temp = new File(folder, id + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            record.store(out, null);
        }
        Files.move(temp.toPath(), new File(folder, id + ".properties").toPath(), StandardCopyOption.ATOMIC_MOVE);
        return id;
    }

    /**
     * @return the messages dropped in the inbox since the last call, oldest file name first
     */
    public synchronized List receive() throws IOException {
        List list = new ArrayList();
        File[] files = connected ? new File(folder, "inbox").listFiles() : null;
        if (files == null) {
            return list;
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(".properties")) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(files[i])) {
                    p.load(in);
                }
                files[i].delete();
                list.add(p);
            }
        }
        return list;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void close() {
        connected = false;
    }
}
