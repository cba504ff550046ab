/*
 * Serves the system pages of the web console and applies their settings to the running container.
 * GET requests are routed by path prefix to view templates, confirmation pages or the raw
 * configuration XML. POST requests change components, then forward to or redirect back to a page.
 * Most changes follow the same order: change the container's component set or settings, save the
 * configuration, then restart the component. Add and delete actions for networks, service
 * providers and dialing domains work on components named by a type prefix plus the submitted id.
 */
package ie.evsavia.vivato.console;

import ie.evsavia.provato.snmp.SnmpAgentComponent;
import ie.evsavia.vivato.DialingDomain;
import ie.evsavia.vivato.EmailAlerts;
import ie.evsavia.vivato.LicensesComponent;
import ie.evsavia.vivato.LoggingComponent;
import ie.evsavia.vivato.PlatformServices;
import ie.evsavia.vivato.VivatoConsoleSettings;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.container.VivatoContainerException;
import ie.evsavia.vivato.database.DataSourceComponent;
import ie.evsavia.vivato.database.JndiDataSourceComponent;
import ie.evsavia.vivato.database.SimpleDataSourceComponent;
import ie.evsavia.vivato.database.lastnetwork.LastNetworkDatabase;
import ie.evsavia.vivato.gateway.MobileNetwork;
import ie.evsavia.vivato.messaging.VivatoMessageService;
import ie.evsavia.vivato.messaging.envious.EnviousVivatoMessageService;
import ie.evsavia.vivato.messaging.inmemory.InMemoryMessageService;
import ie.evsavia.vivato.messaging.jms.JmsMessageService;
import ie.evsavia.vivato.messaging.jms.JmsMessageServiceWrapperComponent;
import ie.evsavia.vivato.mms.wml.MmsOverWmlComponent;
import ie.evsavia.vivato.receiptdatabase.HibernateReceiptDatabase;
import ie.evsavia.vivato.receiptdatabase.ReceiptDatabase;
import ie.evsavia.vivato.router.ServiceProvider;
import ie.evsavia.vivato.sms.LongMessageReassembler;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SystemManagerServlet extends ConsoleServlet {

    Logger logger = Logger.getLogger(this.getClass());

    /**
     * Routes on the first prefix that matches, so "/StatusAnything" also shows the status page.
     * Any path that matches no prefix falls back to the status page as well. Container errors are
     * passed to handleActionException with an empty message.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String pathInfo = getPathInfo(request);

            if (pathInfo.startsWith("/Status")) {
                forward(request, response, "/system/status.vm");
            }
            else if (pathInfo.startsWith("/Debug")) {
                forward(request, response, "/system/debug_jamon.vm");
            }
            else if (pathInfo.startsWith("/SetDebug")) {
                // Toggles debug mode and saves it. It then redirects instead of forwarding, so
                // reloading the status page does not flip the flag again.
                VivatoConsoleSettings consoleSettings = vivatoContainer.getComponentOfType(VivatoConsoleSettings.class);
                consoleSettings.setDebugMode(! consoleSettings.isDebugMode());
                saveConfig();
                redirect(request, response, "/System/Status");


            }
            else if (pathInfo.startsWith("/Jms")) {
                forward(request, response, "/system/jms.vm");
            }
            else if (pathInfo.startsWith("/MessageService")) {
                forward(request, response, "/system/messageService.vm");
            }
            else if (pathInfo.startsWith("/Platform")) {
                forward(request, response, "/system/platform.vm");
            }
            else if (pathInfo.startsWith("/Database")) {
                forward(request, response, "/system/database.vm");
            }
            else if (pathInfo.startsWith("/MmsOverWml")) {
                forward(request, response, "/system/mmsoverwml.vm");
            }
            else if (pathInfo.startsWith("/LongMessages")) {
                forward(request, response, "/system/longmessages.vm");
            }
            else if (pathInfo.startsWith("/Console")) {
                forward(request, response, "/system/console.vm");
            }
            else if (pathInfo.startsWith("/Logging")) {
                forward(request, response, "/system/logging.vm");
            }
            else if (pathInfo.startsWith("/Snmp")) {
                forward(request, response, "/system/snmp.vm");
            }
            else if (pathInfo.startsWith("/Licenses")) {
                forward(request, response, "/system/licenses.vm");
            }
            else if (pathInfo.startsWith("/DeleteNetwork")) {
                // The delete confirmation only looks up the component by its full name and passes
                // it to the page. The removal itself happens on the matching POST path.
                String networkId = request.getParameter("id");

                request.setAttribute("network", vivatoContainer.getComponent(networkId));
                forward(request, response, "/system/mobilenetwork_confirmdelete.vm");
            }
            else if (pathInfo.startsWith("/DeleteServiceProvider")) {
                String serviceproviderId = request.getParameter("id");

                request.setAttribute("serviceprovider", vivatoContainer.getComponent(serviceproviderId));
                forward(request, response, "/system/serviceprovider_confirmdelete.vm");
            }
            else if (pathInfo.startsWith("/DeleteDialingDomain")) {
                String dialingDomainId = request.getParameter("id");

                request.setAttribute("dialingDomain", vivatoContainer.getComponent(dialingDomainId));
                forward(request, response, "/system/dialingdomains_confirmdelete.vm");
            }
            else if (pathInfo.startsWith("/Config")) {
                // Writes the container configuration XML as the whole response, with no template.
                returnContainerConfig(response);
            }
            else {
                forward(request, response, "/system/status.vm");
            }
        }
        catch (VivatoContainerException e) {
            handleActionException(e, request, response, "");
        }
    }

    /**
     * Closing the writer ends the response body after the XML is written.
     */
    private void returnContainerConfig(HttpServletResponse response) throws IOException, VivatoContainerException {
        response.setContentType("text/xml");
        PrintWriter writer = response.getWriter();
        String configurationXml = vivatoContainer.getConfigurationXml();
        writer.write(configurationXml);
        writer.close();
    }


    /**
     * Each branch checks its path prefix in order, and a POST on an unknown path is handled as a
     * GET. A ServletException or a VivatoContainerException is passed to handleActionException
     * with a generic message. IOExceptions are thrown on to the caller.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String pathInfo = getPathInfo(request);

            if (pathInfo.startsWith("/Jms")) {
                configureComponent(request, JmsMessageService.class);
                forward(request, response, "/system/jms.vm");

            }
            else if (pathInfo.startsWith("/Update")) {
                // Configures the component named in "_componentName" and returns to "_targetPage".
                // The target page is only used once localTargetPage has accepted it.
                configureComponentById(request);
                redirect(request, response, localTargetPage(request.getParameter("_targetPage")));
            }
            else if (pathInfo.startsWith("/MessageService")) {
                handleMessageServiceAction(request, response);
            }
            else if (pathInfo.startsWith("/Platform")) {
                configureComponent(request, PlatformServices.class);
                forward(request, response, "/system/platform.vm");
            }
            else if (pathInfo.startsWith("/MmsOverWml")) {
                configureComponent(request, MmsOverWmlComponent.class);
                forward(request, response, "/system/mmsoverwml.vm");
            }
            else if (pathInfo.startsWith("/Dialing")) {
                configureComponent(request, DialingDomain.class);
                redirect(request, response, "/system/dialing.vm");
            }
            else if (pathInfo.startsWith("/Email")) {
                configureComponent(request, EmailAlerts.class);
                redirect(request, response, "/system/email.vm");
            }
            else if (pathInfo.startsWith("/LongMessages")) {
                configureComponent(request, LongMessageReassembler.class);
                forward(request, response, "/system/longmessages.vm");
            }
            else if (pathInfo.startsWith("/AddNetwork")) {
                String networkId = request.getParameter("networkId");
                if (networkId != null && networkId.length() > 0) {
                    // The component name is the prefix plus the submitted id, so the id "272"
                    // gives "mobilenetwork-272". Posting an id that already exists updates that
                    // network's codes in place and does not add a second one. An empty or absent
                    // id changes nothing, but the page is still redirected.
                    String componentName = "mobilenetwork-" + networkId;
                    MobileNetwork mobileNetwork = (MobileNetwork) vivatoContainer.getComponent(componentName);
                    if (mobileNetwork == null) {
                        // Only the submitted id is checked by checkComponentName, and only before
                        // a new component is created.
                        checkComponentName(networkId);
                        mobileNetwork = (MobileNetwork) vivatoContainer.addComponent(componentName, MobileNetwork.class);
                    }

                    mobileNetwork.setNetworkId(networkId);
                    mobileNetwork.setMcc(request.getParameter("mcc"));
                    mobileNetwork.setMnc(request.getParameter("mnc"));
                    saveConfig();
                }

                redirect(request, response, "/system/mobilenetworks.vm");
            }
            else if (pathInfo.startsWith("/DeleteNetwork")) {
                String id = request.getParameter("id");
                VivatoComponent component = vivatoContainer.getComponent(id);
                // The instanceof test means an id that names some other kind of component, or no
                // component, is ignored. No error is raised in either case.
                if (component instanceof MobileNetwork) {
                    vivatoContainer.removeComponent(component);
                    saveConfig();
                }

                redirect(request, response, "/system/mobilenetworks.vm");
            }
            else if (pathInfo.startsWith("/AddServiceProvider")) {
                String serviceProviderId = request.getParameter("serviceproviderId");
                if (serviceProviderId != null && serviceProviderId.length() > 0) {
                    // Works the same way as adding a network, with the prefix "serviceProvider-".
                    // Re-posting an id updates its description.
                    String componentName = "serviceProvider-" + serviceProviderId;
                    ServiceProvider serviceProvider = (ServiceProvider) vivatoContainer.getComponent(componentName);
                    if (serviceProvider == null) {
                        checkComponentName(serviceProviderId);
                        serviceProvider = (ServiceProvider) vivatoContainer.addComponent(componentName, ServiceProvider.class);
                    }

                    serviceProvider.setServiceProviderId(serviceProviderId);
                    serviceProvider.setDescription(request.getParameter("description"));
                    saveConfig();
                }

                redirect(request, response, "/system/serviceproviders.vm");
            }
            else if (pathInfo.startsWith("/DeleteServiceProvider")) {
                String id = request.getParameter("id");
                VivatoComponent component = vivatoContainer.getComponent(id);
                // Only ServiceProvider components are removed, and nothing is saved unless one
                // was.
                if (component instanceof ServiceProvider) {
                    vivatoContainer.removeComponent(component);
                    saveConfig();
                }
                redirect(request, response, "/system/serviceproviders.vm");
            }
            else if (pathInfo.startsWith("/AddDialingDomain")) {
                String dialingDomainId = request.getParameter("dialingDomainId");
                if (dialingDomainId != null && dialingDomainId.length() > 0) {
                    // Works the same way as adding a network, with the prefix "dialingdomain-".
                    // All four dialing codes are set from the request on every post, even when the
                    // domain already exists.
                    String componentName = "dialingdomain-" + dialingDomainId;
                    DialingDomain dialingDomain = (DialingDomain) vivatoContainer.getComponent(componentName);
                    if (dialingDomain == null) {
                        checkComponentName(dialingDomainId);
                        dialingDomain = (DialingDomain) vivatoContainer.addComponent(componentName, DialingDomain.class);
                    }

                    dialingDomain.setDialingDomainId(dialingDomainId);
                    dialingDomain.setInternationalCode(request.getParameter("internationalCode"));
                    dialingDomain.setInternationalDirectDialingCode(request.getParameter("internationalDirectDialingCode"));
                    dialingDomain.setNationalDirectDialingCode(request.getParameter("nationalDirectDialingCode"));
                    // An absent, blank or non-numeric parameter keeps the default of 6. The value is
                    // trimmed first, so " 8 " gives 8.
                    int minNationalNumberLength = 6;
                    if (request.getParameter("minNationalNumberLength") != null) {
                        try {
                            minNationalNumberLength = Integer.parseInt(request.getParameter("minNationalNumberLength").trim());
                        } catch (NumberFormatException e) {
                            // leave as 6
                        }
                    }
                    dialingDomain.setMinNationalNumberLength(minNationalNumberLength);
                    saveConfig();
                }

                redirect(request, response, "/system/dialingdomains.vm");
            }
            else if (pathInfo.startsWith("/DeleteDialingDomain")) {
                System.out.println("Calling Delete dialing domain");
                String id = request.getParameter("id");
                System.out.println("ID is "+id);
                VivatoComponent component = vivatoContainer.getComponent(id);
                System.out.println("Component is "+component);
                System.out.println("Instance of dialing domain "+(component instanceof DialingDomain));

                // Only DialingDomain components are removed, and the configuration is saved only
                // after a removal.
                if (component instanceof DialingDomain) {
                    vivatoContainer.removeComponent(component);
                    saveConfig();
                }

                redirect(request, response, "/system/dialingdomains.vm");
            }
            else if (pathInfo.startsWith("/Console")) {
                configureComponent(request, VivatoConsoleSettings.class);
                forward(request, response, "/system/console.vm");
            }
            else if (pathInfo.startsWith("/Database")) {
                handleDatabaseAction(request, response);
            }
            else if (pathInfo.startsWith("/Logging")) {
                configureComponent(request, LoggingComponent.class);
                forward(request, response, "/system/logging.vm");
            }
            else if (pathInfo.startsWith("/Snmp")) {

                // Only the exact value "true" turns SNMP on. Any other value, or none, removes the
                // agent. When turning it on, the agent is added under a fixed name if none exists,
                // then configured from the request.
                if ("true".equals(request.getParameter("usesnmp"))) {
                    if (vivatoContainer.getComponentOfType(SnmpAgentComponent.class) == null) {
                        vivatoContainer.addComponent("provato-snmp-agent", SnmpAgentComponent.class);
                    }

                    configureComponent(request, SnmpAgentComponent.class);
                } else {
                    VivatoComponent componentOfType = vivatoContainer.getComponentOfType(SnmpAgentComponent.class);
                    if (componentOfType != null) {
                        vivatoContainer.removeComponent(componentOfType);
                        saveConfig();
                    }
                }
                redirect(request, response, "/system/snmp.vm");
            }
            else if (pathInfo.startsWith("/Licenses")) {
                handleLicensesAction(request, response);
            }
            else {
                doGet(request, response);
            }

        }
        catch (ServletException e) {
            handleActionException(e, request, response, "Action could not be completed");
        }
        catch (VivatoContainerException e) {
            handleActionException(e, request, response, "Action could not be completed");
        }

    }

    /**
     * With no "messageService" parameter, only the page is shown. For "jms", "envious" or
     * "inmemory", the current service is removed and the chosen one added, unless it is already
     * that type. Any other name leaves the service as it is. In every case where a name is given,
     * the cluster controller's system service providers are processed again and the configuration
     * is saved. Any failure is logged and thrown on as a ServletException.
     */
    private void handleMessageServiceAction(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {

            String messageServiceName = request.getParameter("messageService");
            if (messageServiceName == null) {
                forward(request, response, "/system/messageService.vm");
                return;
            }


            VivatoMessageService messageService = vivatoContainer.getComponentOfType(VivatoMessageService.class);
            if (messageServiceName.equals("jms")) {
                if (! (messageService instanceof JmsMessageServiceWrapperComponent)) {
                    vivatoContainer.removeComponent(messageService);
                    vivatoContainer.addComponent("provato-jms-wrapper", JmsMessageServiceWrapperComponent.class);
                }
            }
            else if (messageServiceName.equals("envious")) {
                if (! (messageService instanceof EnviousVivatoMessageService)) {
                    vivatoContainer.removeComponent(messageService);
                    vivatoContainer.addComponent("provato-envious-service", EnviousVivatoMessageService.class);
                }
            }
            else if (messageServiceName.equals("inmemory")) {
                if (!(messageService instanceof InMemoryMessageService)) {
                    vivatoContainer.removeComponent(messageService);
                    vivatoContainer.addComponent("provato-inmemory-mq", InMemoryMessageService.class);
                }
            }

            // Runs after any swap, so the providers are processed against the message service now
            // in the container.
            vivatoContainer.getClusterController().processSystemServiceProviders();
            saveConfig();

            forward(request, response, "/system/messageService.vm");

        }
        catch (Exception e) {
            logger.error("Couldn't configure message service", e);
            throw new ServletException("Couldn't configure message service", e);
        }
    }

    private void handleLicensesAction(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String licenses = request.getParameter("licenses");
        String nodeName = request.getParameter("nodeName");


        // Finds the licences component for the node named in the request. The submitted licence
        // text is then applied to it.
        LicensesComponent licensesComponent = (LicensesComponent) vivatoContainer.getComponentOfType(LicensesComponent.class, nodeName);
        licensesComponent.updateLicenses(licenses);

        // Logs the messages-per-minute limit that results from the new licences, read back from
        // the throughput enforcer.
        logger.info("allow: " + licensesComponent.getThroughputEnforcer().getMessagesPerMinute());

        saveConfig();
        try {
            // The configuration is saved before this restart. A restart failure is ignored, so the
            // saved licences remain and the page is still shown.
            vivatoContainer.restart(licensesComponent);
        }
        catch (VivatoContainerException e) {
            // restart failures are ignored
        }
        forward(request, response, "/system/licenses.vm");
    }

    /**
     * A "switchtype" action replaces the data source with the other kind under the same name,
     * "provato-datasource": JNDI becomes simple, and anything else becomes JNDI. Any other action
     * first makes sure a data source exists, adding a JNDI one by default. It then adds the
     * receipt and last-network databases if they are missing, and configures the data source from
     * the request. Any failure is logged and thrown on as a ServletException.
     */
    private void handleDatabaseAction(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            DataSourceComponent component = vivatoContainer.getComponentOfType(DataSourceComponent.class);

            if ("switchtype".equals(request.getParameter("action"))) {
                // The type is read before the removal, because the choice of replacement depends
                // on the component being removed.
                boolean isJndi = component instanceof JndiDataSourceComponent;
                vivatoContainer.removeComponent(component);
                if (!isJndi) {
                    vivatoContainer.addComponent("provato-datasource", JndiDataSourceComponent.class);
                } else {
                    vivatoContainer.addComponent("provato-datasource", SimpleDataSourceComponent.class);

                }
                saveConfig();
            }
            else {
                if (component == null) {
                    component = (DataSourceComponent) vivatoContainer.addComponent("provato-datasource", JndiDataSourceComponent.class);
                }

                // The receipt database and the last-network database are each created only when
                // absent. Each new one is wired to the data source found or created just above.
                if (vivatoContainer.getComponentOfType(ReceiptDatabase.class) == null) {
                    HibernateReceiptDatabase hibernateReceiptDatabase = (HibernateReceiptDatabase) vivatoContainer.addComponent("provato-receipt-database", HibernateReceiptDatabase.class);
                    hibernateReceiptDatabase.setDataSource(component);
                }

                if (vivatoContainer.getComponentOfType(LastNetworkDatabase.class) == null) {
                    LastNetworkDatabase lastNetworkDatabase = (LastNetworkDatabase) vivatoContainer.addComponent("provato-lastnetwork-database", LastNetworkDatabase.class);
                    lastNetworkDatabase.setDataSource(component);
                }
                // Looks the data source up again by type, so it configures whichever one is now in
                // the container.
                configureComponent(request, DataSourceComponent.class);
            }
            redirect(request, response, "/system/database.vm");
        }
        catch (Exception e) {
            logger.error("Couldn't create datasource", e);
            throw new ServletException("Couldn't create datasource", e);
        }
    }


    /**
     * Does nothing when no component of that type exists, or when it is not ContainerConfigurable.
     * Otherwise the request's parameters are applied, the configuration is saved, and then the
     * component is restarted. Restart failures are ignored, so the saved settings remain.
     */
    private void configureComponent(HttpServletRequest request, Class componentClass) throws ServletException, IOException {
        VivatoComponent component = vivatoContainer.getComponentOfType(componentClass);
        if (component instanceof ContainerConfigurable) {
            vivatoContainer.configureFromServletRequest((ContainerConfigurable) component, request);
            saveConfig();
            try {
                vivatoContainer.restart(component);
            }
            catch (VivatoContainerException e) {
                // restart failures are ignored
            }
        }
    }

    /**
     * Accepts only paths that start with a single "/" and contain no backslash, colon, carriage
     * return or line feed. Anything else becomes the status page. For example, "/system/jms.vm" is
     * kept, while "//host/x" and "/a:b" both give "/System/Status".
     */
    private String localTargetPage(String targetPage) {
        if (targetPage == null || !targetPage.startsWith("/") || targetPage.startsWith("//")
                || targetPage.indexOf('\\') >= 0 || targetPage.indexOf(':') >= 0
                || targetPage.indexOf('\r') >= 0 || targetPage.indexOf('\n') >= 0) {
            return "/System/Status";
        }
        return targetPage;
    }

    /**
     * Does the same as configureComponent, but finds the component by the name in "_componentName"
     * rather than by type. An unknown name or a component that is not configurable is skipped.
     */
    private void configureComponentById(HttpServletRequest request) throws IOException, ServletException {
        String id = request.getParameter("_componentName");
        VivatoComponent component = vivatoContainer.getComponent(id);
        if (component instanceof ContainerConfigurable) {
            vivatoContainer.configureFromServletRequest((ContainerConfigurable) component, request);
            saveConfig();
            try {
                vivatoContainer.restart(component);
            }
            catch (VivatoContainerException e) {
                // restart failures are ignored
            }
        }
    }

}
