package ie.evsavia.provato.snmp;

import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.VivatoBuildInformation;
import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponentException;

import org.snmp4j.Snmp;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.mo.snmp.CoexistenceInfo;
import org.snmp4j.agent.mo.snmp.CoexistenceInfoProvider;
import org.snmp4j.agent.mo.snmp.SNMPv2MIB;
import org.snmp4j.agent.mo.snmp.SysUpTime;
import org.snmp4j.agent.security.VACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP agent (v1 and v2c) on the loopback address: answers reads of the system group, with the
 * build information as sysDescr and the platform's uptime as sysUpTime, to its community.
 */
public class SnmpAgentComponent extends AbstractVivatoComponent implements ContainerConfigurable {

    /**
     * Prefix of the system group; Access allows a read only of OIDs that begin with it.
     */
    private static final OID SYSTEM = new OID("1.3.6.1.2.1.1");

    /**
     * The names the container may configure, one for each getter and setter pair at the end of the
     * class.
     */
    private static final String[] properties = {"port", "community"};

    private int port = 1161;
    private String community = "public";
    private Snmp snmp;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public synchronized void start() throws VivatoComponentException {
        DefaultMOServer server = new DefaultMOServer();
        SysUpTime upTime = new SysUpTime() {
            public TimeTicks get() {
                // TimeTicks count hundredths of a second, so the bootstrap's uptime value is
                // divided by 10, e.g. 123456 gives 12345 ticks.
                return new TimeTicks(VivatoBootstrap.getUptime() / 10);
            }
        };
        SNMPv2MIB mib = new SNMPv2MIB(new OctetString(VivatoBuildInformation.getBuildInformation()), new OID("0.0"),
                new Integer32(72), upTime) {};
        mib.setName(new OctetString(VivatoBootstrap.getNodeName()));
        // A fresh local engine ID is made on each start and handed to Access, so every coexistence
        // entry carries this processor's engine ID.
        CommandProcessor processor = new CommandProcessor(new OctetString(MPv3.createLocalEngineID()));
        Access access = new Access(processor.getContextEngineID());
        processor.setCoexistenceProvider(access);
        processor.setVacm(access);
        // If any step fails, stop() closes whatever Snmp was already created and clears the
        // started flag before the exception is wrapped and thrown.
        try {
            mib.registerMOs(server, null);
            processor.addMOServer(server);
            snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port)));
            snmp.addCommandResponder(processor);
            snmp.listen();
        } catch (Exception e) {
            stop();
            throw new VivatoComponentException("Cannot start the SNMP agent on 127.0.0.1 port " + port + ": " + e.getMessage(), e);
        }
        // The started flag is set only after listen() has returned.
        setStarted(true);
        logger.info("SNMP agent on 127.0.0.1 port " + port);
    }

    public synchronized void stop() {
        // The null check lets stop run before start or twice in a row; a failed close is only
        // logged and the field is cleared anyway.
        if (snmp != null) {
            try {
                snmp.close();
            } catch (Exception e) {
                logger.warn("While closing the SNMP agent", e);
            }
            snmp = null;
        }
        setStarted(false);
    }

    /**
     * Lets the community read the system group, and nothing else.
     */
    private class Access implements CoexistenceInfoProvider, VACM {
        private final OctetString engineId;

        Access(OctetString engineId) {
            this.engineId = engineId;
        }

        /**
         * Only the exact configured community string gets an entry, with an empty context name;
         * any other community gets null.
         */
        public CoexistenceInfo[] getCoexistenceInfo(OctetString name) {
            return name.toString().equals(community) ? new CoexistenceInfo[] {new CoexistenceInfo(name, engineId, new OctetString())} : null;
        }

        public OctetString getCommunity(OctetString securityName, OctetString contextEngineId, OctetString contextName) {
            return new OctetString(community);
        }

        /**
         * Requests from every source address pass this filter.
         */
        public boolean passesFilter(Address address, CoexistenceInfo info) {
            return true;
        }

        /**
         * Only the read view is granted, whatever the security name, model or level; every other
         * view type gets VACM_NO_SUCH_VIEW.
         */
        public int isAccessAllowed(OctetString context, OctetString securityName, int model, int level, int viewType, OID oid) {
            return viewType == VIEW_READ ? isAccessAllowed(null, oid) : VACM_NO_SUCH_VIEW;
        }

        /**
         * The view name is ignored, e.g. 1.3.6.1.2.1.1.3.0 (sysUpTime.0) starts with SYSTEM and
         * gets VACM_OK, while 1.3.6.1.2.1.2.1.0 gets VACM_NOT_IN_VIEW.
         */
        public int isAccessAllowed(OctetString viewName, OID oid) {
            return oid.startsWith(SYSTEM) ? VACM_OK : VACM_NOT_IN_VIEW;
        }

        public OctetString getViewName(OctetString context, OctetString securityName, int model, int level, int viewType) {
            // Names the view "system" for reads and gives null for any other view type, as
            // isAccessAllowed does.
            return viewType == VIEW_READ ? new OctetString("system") : null;
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }
}
