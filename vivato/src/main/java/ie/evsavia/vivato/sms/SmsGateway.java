package ie.evsavia.vivato.sms;

import ie.evsavia.vivato.DialingDomain;
import ie.evsavia.vivato.container.VivatoComponentException;
import ie.evsavia.vivato.gateway.Gateway;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.mms.MmsHostedServerComponent;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Sends and receives SMS through a device (modem, SMPP, CIMD or UCP) of the class named, created
 * by name. The device class has a public no-arg constructor and these methods:
 * <pre>
 * void connect(java.util.Properties gatewayProperties)   throws when the link cannot be made
 * String submit(String destination, String source, String text)   returns the id given
 * java.util.List receive()   Properties each with source, destination and text; empty if none
 * boolean isConnected()
 * void close()
 * </pre>
 * Numbers sent are "+" and digits; numberFormat "noplus" drops the "+", and convertNumbersToNational
 * writes those of the dialing domain's country in national form.
 */
public class SmsGateway extends Gateway {

    private static final String[] properties = withProperties(new String[] {"deviceClass",
            "convertNumbersToNational", "mmsHostedServer", "numberFormat"});

    private String deviceClass;
    private boolean convertNumbersToNational;
    private MmsHostedServerComponent mmsHostedServer;
    private String numberFormat;
    private volatile Object device;

    public String[] getConfigurableProperties() {
        return properties;
    }

    protected void connectLink() throws Exception {
        Object d;
        try {
            d = Class.forName(deviceClass).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new VivatoComponentException("No device class " + deviceClass, e);
        }
        call(d, "connect", new Class[] {Properties.class}, new Object[] {copyDeviceProperties()});
        device = d;
    }

    protected void disconnectLink() {
        Object d = device;
        device = null;
        try {
            call(d, "close", new Class[0], new Object[0]);
        } catch (Exception e) {
            logger.warn("Could not close the device of " + getName(), e);
        }
    }

    protected boolean isLinkUp() {
        try {
            return Boolean.TRUE.equals(call(device, "isConnected", new Class[0], new Object[0]));
        } catch (Exception e) {
            return false;
        }
    }

    protected String sendOverLink(VivatoMessage message) throws Exception {
        return (String) call(device, "submit", new Class[] {String.class, String.class, String.class},
                new Object[] {format(message.getDestination()), format(message.getSource()), message.getContent()});
    }

    /**
     * Takes what the device received, unless there is no destination yet.
     */
    protected void pollLink() throws Exception {
        if (getDestination() == null) {
            return;
        }
        List list = (List) call(device, "receive", new Class[0], new Object[0]);
        for (Iterator i = list.iterator(); i.hasNext();) {
            Properties p = (Properties) i.next();
            VivatoMessage message = new VivatoMessage();
            message.setSource(p.getProperty("source"));
            message.setDestination(p.getProperty("destination"));
            message.setContentType("text/plain");
            message.setContent(p.getProperty("text"));
            received(message);
        }
    }

    private static Object call(Object device, String method, Class[] types, Object[] args) throws Exception {
        try {
            return device.getClass().getMethod(method, types).invoke(device, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * "+35387..." gives "087..." when converting to national numbers in a domain with code 353
     * and trunk prefix 0, else "35387..." for the format "noplus"; other addresses are left alone.
     */
    String format(String address) {
        if (address == null || !address.matches("\\+[0-9]+")) {
            return address;
        }
        DialingDomain d = getDialingDomain();
        if (convertNumbersToNational && d != null && d.getInternationalCode() != null
                && d.getInternationalCode().length() > 0 && address.startsWith("+" + d.getInternationalCode())) {
            String trunk = d.getNationalDirectDialingCode() == null ? "" : d.getNationalDirectDialingCode();
            return trunk + address.substring(1 + d.getInternationalCode().length());
        }
        return "noplus".equals(numberFormat) ? address.substring(1) : address;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    public boolean isConvertNumbersToNational() {
        return convertNumbersToNational;
    }

    public void setConvertNumbersToNational(boolean convertNumbersToNational) {
        this.convertNumbersToNational = convertNumbersToNational;
    }

    public MmsHostedServerComponent getMmsHostedServer() {
        return mmsHostedServer;
    }

    public void setMmsHostedServer(MmsHostedServerComponent mmsHostedServer) {
        this.mmsHostedServer = mmsHostedServer;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }
}
