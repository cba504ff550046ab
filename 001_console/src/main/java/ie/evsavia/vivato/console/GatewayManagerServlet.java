/*
 * Serves the console's gateway administration pages. GET requests pick a template by path; pages
 * about one gateway first place that gateway, named by the id parameter, in the request as the
 * "gateway" attribute. POST requests create, modify or delete a gateway or send a test message
 * through it, and then call saveConfig. Creation is a two-step wizard: the "continue" action adds
 * the component with protocol-specific defaults, and a later "createstart" or "createnostart"
 * action applies the details form and starts it. Form fields reach components through two
 * updateGateway overloads, one for Gateway and one for WebServiceGateway, and each copies only the
 * parameters present in the request.
 */
package ie.evsavia.vivato.console;

import ie.evsavia.vivato.DialingDomain;
import ie.evsavia.vivato.MessageDestinationComponent;
import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.container.VivatoContainerException;
import ie.evsavia.vivato.gateway.Gateway;
import ie.evsavia.vivato.gateway.MobileNetwork;
import ie.evsavia.vivato.gateway.email.PopGateway;
import ie.evsavia.vivato.gateway.email.SmtpGateway;
import ie.evsavia.vivato.gateway.http.MigGateway;
import ie.evsavia.vivato.gateway.provato.InterProvatoGateway;
import ie.evsavia.vivato.gateway.tmobile.AtkGateway;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.messaging.VivatoMessageQueue;
import ie.evsavia.vivato.mms.MmsHostedServerComponent;
import ie.evsavia.vivato.mms.cellular.CellularMmsGateway;
import ie.evsavia.vivato.mms.mm7.Mm7Gateway;
import ie.evsavia.vivato.mms.mm7.Mm7PduFactory;
import ie.evsavia.vivato.mms.mm7.ericsson.EricssonMm7PduFactory;
import ie.evsavia.vivato.mms.mm7.threegpp.ThreeGppMm7PduFactory;
import ie.evsavia.vivato.mms.smtp.MmsGateway;
import ie.evsavia.vivato.mms.win.WinGateway;
import ie.evsavia.vivato.sms.SmsGateway;
import ie.evsavia.vivato.transactionlog.TransactionLog;
import ie.evsavia.vivato.webservices.WebServiceDestinationComponent;
import ie.evsavia.vivato.webservices.WebServiceGateway;
import ie.evsavia.vivato.webservices.ZteWebServiceGateway;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Takes vivatoContainer and the forward, redirect, getAction and error helpers from
 * ConsoleServlet, and keeps no request state of its own beyond the logger.
 */
public class GatewayManagerServlet extends ConsoleServlet {

    /**
     * Named after the runtime class, so a subclass would log under its own name.
     */
    Logger logger = Logger.getLogger(this.getClass());

    /**
     * Matches exact paths for the page names and path prefixes for /Connect and /Close. Any other
     * path, including none, falls back to the list page.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String pathInfo = request.getPathInfo();

        // getPathInfo returns null when the request has no path after the servlet mapping; mapping
        // that to empty sends it to the list page.
        if (pathInfo == null) {
            pathInfo = "";
        }

        if (pathInfo.equals("/Add")) {
            forward(request, response, "/gateway/add.vm");
        } else if (pathInfo.equals("/List")) {
            forward(request, response, "/gateway/list.vm");
        } else if (pathInfo.equals("/View")) {
            // Single-gateway pages need an id; without one the list is shown instead of running
            // the lookup.
            if (request.getParameter("id") == null) {
                forward(request, response, "/gateway/list.vm");
            } else {
                putGatewayInRequestScope(request);
                forward(request, response, "/gateway/view.vm");
            }
        } else if (pathInfo.equals("/TestMessage")) {
            if (request.getParameter("id") == null) {
                forward(request, response, "/gateway/list.vm");
            } else {
                putGatewayInRequestScope(request);
                forward(request, response, "/gateway/test_message.vm");
            }
        } else if (pathInfo.equals("/Modify")) {
            if (request.getParameter("id") == null) {
                forward(request, response, "/gateway/list.vm");
            } else {
                putGatewayInRequestScope(request);
                forward(request, response, "/gateway/modify.vm");
            }
        } else if (pathInfo.equals("/Delete")) {
            if (request.getParameter("id") == null) {
                forward(request, response, "/gateway/list.vm");
            } else {
                putGatewayInRequestScope(request);
                forward(request, response, "/gateway/confirm_delete.vm");
            }
        } else if (pathInfo.equals("/ViewProperties")) {
            putGatewayInRequestScope(request);
            forward(request, response, "/gateway/view_properties.vm");
        } else if (pathInfo.startsWith("/Connect")) {
            // The container lookup decides the kind of component. A Gateway goes through
            // connectGateway, and any other component is cast to WebServiceGateway and started
            // directly before the list is shown.
            VivatoComponent component = vivatoContainer.getComponent(request.getParameter("id"));
            if (component instanceof Gateway) {
                connectGateway(request, response);
            } else {
                ((WebServiceGateway) component).start();
                forward(request, response, "/gateway/list.vm");
            }
        } else if (pathInfo.startsWith("/Close")) {
            // Mirrors /Connect: a Gateway goes through disconnectGateway, and any other component
            // is cast to WebServiceGateway and stopped.
            VivatoComponent component = vivatoContainer.getComponent(request.getParameter("id"));
            if (component instanceof Gateway) {
                disconnectGateway(request, response);
            } else {
                ((WebServiceGateway) component).stop();
                forward(request, response, "/gateway/list.vm");
            }
        } else {
            forward(request, response, "/gateway/list.vm");
        }
    }
    /**
     * Clears the connection wish on the proxy that getDynamicProxy returns for the gateway's
     * current preferred node. Anything thrown by that call is swallowed, so the list page is shown
     * in every case.
     */
    private void disconnectGateway(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {


        Gateway gateway = putPreferredNodeGatewayInScope(request);
        try {
            gateway.setWantToBeConnected(false);
        } catch (Throwable ee) {
        }
        forward(request, response, "/gateway/list.vm");
    }

    /**
     * Puts the preferred-node proxy in the request for the connect page. The connection wish
     * itself is set on the component fetched from the container under the proxy's name, not on the
     * proxy. Unlike disconnect, a failure here propagates out of doGet.
     */
    private void connectGateway(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {


        Gateway gateway = putPreferredNodeGatewayInScope(request);
        Gateway realGateway = (Gateway) vivatoContainer.getComponent(gateway.getName());
        realGateway.setWantToBeConnected(true);
        forward(request, response, "/gateway/connect.vm");
    }

    /**
     * Looks up the named component, asks it for its current preferred node, and stores the
     * container's dynamic proxy for that name and node as the "gateway" attribute. The component
     * must be a Gateway, or the cast throws ClassCastException.
     */
    private Gateway putPreferredNodeGatewayInScope(HttpServletRequest request) {

        String connectionName = request.getParameter("id");
        VivatoComponent connection = vivatoContainer.getComponent(connectionName);
        Gateway gateway = (Gateway) vivatoContainer.getDynamicProxy(connectionName, ((Gateway) connection).getCurrentPreferredNode());
        request.setAttribute("gateway", gateway);

        return (gateway);
    }

    /**
     * Read-only pages get the container's local instance of the component rather than a node
     * proxy.
     */
    private void putGatewayInRequestScope(HttpServletRequest request) {

        String connectionName = request.getParameter("id");

        VivatoComponent connection = vivatoContainer.getComponent(connectionName);

        request.setAttribute("gateway", vivatoContainer.getLocalInstance(connection));
    }

    /**
     * /Add is matched as a prefix while the other paths must match exactly, and unmatched paths
     * are handled as a GET. saveConfig runs after every branch that returns normally, including
     * cancels and failures that the handlers pass to handleActionException themselves.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String pathInfo = getPathInfo(request);

        if (pathInfo.startsWith("/Add")) {
            handleAddAction(request, response);
        } else if (pathInfo.equals("/Modify")) {
            handleModifyAction(request, response);
        } else if (pathInfo.equals("/TestMessage")) {
            handleTestMessageAction(request, response);

        } else if (pathInfo.equals("/Delete")) {
            handleDeleteAction(request, response);
        } else {
            doGet(request, response);
        }

        saveConfig();
    }

    /**
     * Builds a message from the form and puts it on the gateway's consumed queue, then shows the
     * sent page with the message id. Every field goes through emptyNull first. A cancel redirects
     * back to the gateway's view page and sends nothing.
     */
    private void handleTestMessageAction(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        if (getAction(request).equals("cancel")) {
            redirect(request, response, "/Gateway/View?id=" + request.getParameter("id"));
        } else {

            try {

                VivatoMessage message = new VivatoMessage();
                message.setDestination(emptyNull(request.getParameter("destination")));
                message.setSource(emptyNull(request.getParameter("source")));
                message.setCorrelationId(emptyNull(request.getParameter("correlationId")));
                // Boolean.valueOf is true only for "true" in any letter case; any other text, or
                // null, gives false.
                message.setRegistered(Boolean.valueOf(emptyNull(request.getParameter("registered"))));
                message.setContentType(emptyNull(request.getParameter("contentType")));
                message.setUserAgent(emptyNull(request.getParameter("userAgent")));
                message.setContent(emptyNull(request.getParameter("content")));

                // Addresses are internationalised only if the local node has a DialingDomain;
                // without one they are queued exactly as entered.
                DialingDomain dialingDomain = vivatoContainer.getLocalNode().getComponentOfType(DialingDomain.class);

                if (dialingDomain != null) {
                    dialingDomain.internationaliseAllAddresses(message);
                }

                String id = request.getParameter("id");

                // The gateway is looked up on the local node rather than through
                // vivatoContainer.getComponent, and it must be a Gateway for the cast to succeed.
                Gateway gateway = (Gateway) vivatoContainer.getLocalNode().getComponent(id);
                VivatoMessageQueue vmq = gateway.getConsumedQueue();

                logger.info("Queuing test message " + message);

                vmq.sendMessage(message);

                // The id is read back only after sendMessage has been called, and that value is
                // what the sent page displays.
                String messageId = message.getMessageId();

                logger.info("Message queued. Id is " + messageId);

                request.setAttribute("messageId", messageId);

                putGatewayInRequestScope(request);

                forward(request, response, "/gateway/test_message_sent.vm");

            } catch (Throwable e) {
                // Catches Throwable, so errors as well as exceptions end in handleActionException
                // instead of leaving the servlet.
                handleActionException(e, request, response, "Error modifying gateway:");
            }
        }
    }

    private void handleDeleteAction(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Only the "delete" action removes anything; any other action, such as a cancel, returns
        // to the list.
        if (getAction(request).equals("delete")) {

            try {

                String gatewayName = request.getParameter("id");
                VivatoComponent component = vivatoContainer.getComponent(gatewayName);
                // The destination is cleared before removal for either gateway kind. A component
                // that is neither kind fails the cast, and the catch reports it.
                if (component instanceof Gateway) {

                    ((Gateway) component).setDestination(null);
                } else {

                    ((WebServiceGateway) component).setDestination(null);
                }
                // Removal comes after the destination is detached; the configuration is written
                // afterwards by saveConfig in doPost.
                vivatoContainer.removeComponent(component);
                forward(request, response, "/gateway/list.vm");

            } catch (Exception e) {
                handleActionException(e, request, response, "Error while deleting");
            }

        } else {
            forward(request, response, "/gateway/list.vm");
        }
    }

    /**
     * Applies the web-service form. Description is always set, to null when absent. Destination
     * and no-route error are applied only when non-blank, and mobile network whenever the
     * parameter is present. The throttle goes through the WebServiceGateway overload of
     * updateThrottleValue.
     */
    private void updateGateway(WebServiceGateway webGateway, HttpServletRequest request) {

        String description = request.getParameter("description");
        webGateway.setDescription(description);

        String webserviceDestination = request.getParameter("webserviceDestination");
        if (webserviceDestination != null) {
            if (webserviceDestination.trim().length() != 0) {
                // An unknown destination name stops the update with a RuntimeException. The
                // component is then fetched again and cast, so an existing component that is not a
                // WebServiceDestinationComponent fails with ClassCastException.
                VivatoComponent component = vivatoContainer.getComponent(webserviceDestination);
                if (component == null) {
                    throw new RuntimeException("Vivato component not found with name " + webserviceDestination);
                }
                logger.warn("DESTINATION is ");
                WebServiceDestinationComponent wsdc = (WebServiceDestinationComponent) vivatoContainer.getComponent(webserviceDestination);
                System.out.println("Route is of instance of " + wsdc.getClass().getName());
                webGateway.setDestination(wsdc);
            }
        }


        String mobileNetwork = request.getParameter("mobileNetwork");
        if (mobileNetwork != null) {
            webGateway.setMobileNetwork((MobileNetwork) vivatoContainer.getComponent(mobileNetwork));
        }

        String noRouteError = request.getParameter("noRouteError");
        if (noRouteError != null) {
            if (noRouteError.trim().length() != 0) {
                // Blank text keeps the current no-route error rather than clearing it.
                webGateway.setNoRouteError(noRouteError);
            }
        }


        String throttleMaxPerHourValue = request.getParameter("throttleMaxPerHour");
        updateThrottleValue(throttleMaxPerHourValue, webGateway);
    }

    /**
     * Reached from handleModifyAction when the id names a WebServiceGateway. It trims the id,
     * applies the form with no details step, and returns to the list.
     */
    private void handleModifyWebService(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, VivatoContainerException {
        String id = request.getParameter("id").trim();
        WebServiceGateway webGateway = (WebServiceGateway) vivatoContainer.getComponent(id);

        updateGateway(webGateway, request);

        forward(request, response, "/gateway/list.vm");

    }

    /**
     * Creates a web-service gateway in one step, with no details page. The "zteussd" protocol
     * picks its own subclass and every other value the plain WebServiceGateway. The form is
     * applied straight after the component is added.
     */
    private void handleAddWebService(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, VivatoContainerException {
        String protocolType = request.getParameter("protocol");
        String id = request.getParameter("id").trim();
        checkComponentName(id);
        WebServiceGateway webGateway = null;
        if ("zteussd".equals(protocolType)) {
            webGateway = (WebServiceGateway) vivatoContainer.addComponent(id, ZteWebServiceGateway.class);
        } else {
            webGateway = (WebServiceGateway) vivatoContainer.addComponent(id, WebServiceGateway.class);
        }

        updateGateway(webGateway, request);

        forward(request, response, "/gateway/list.vm");
    }

    /**
     * Drives the add wizard by action. "continue" creates the component with defaults and shows
     * the details form; "createstart" and "createnostart" apply that form to the now existing
     * component and start it; anything else returns to the list. Any exception, including a
     * rejected name, goes to handleActionException.
     */
    private void handleAddAction(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        try {

            if (getAction(request).equals("continue")) {
                // The id is trimmed before the name check. A missing id throws
                // NullPointerException, which the catch below reports.
                String id = request.getParameter("id").trim();
                checkComponentName(id);

                String protocol = request.getParameter("protocol");

                // Web-service protocols branch off before the Gateway handling below, because they
                // are not Gateway components and finish entirely in handleAddWebService.
                if ("webservice".equals(protocol) || "zteussd".equals(protocol)) {
                    handleAddWebService(request, response);
                    return;
                }

                // This check must precede isSmsProtocol, which calls equals on the protocol and
                // would otherwise throw NullPointerException.
                if (protocol == null) {
                    throw new Exception("You must specify the type of gateway.");
                }

                Gateway gateway;

                if (isSmsProtocol(protocol)) {
                    gateway = configureSmsDevice(id, protocol);
                    SmsGateway smsGateway = (SmsGateway) gateway;
                    // A new SMS gateway's receipt database group is its own name, the same value
                    // that "$name" resolves to in updateGateway.
                    smsGateway.setReceiptDatabaseGroup(id);
                } else if ("smtp".equals(protocol)) {
                    // Email and HTTP-style gateways are seeded with empty strings and fixed
                    // defaults: port 25 for SMTP, and port 110 with a poll timer of 60 for POP.
                    SmtpGateway smtpGateway = (SmtpGateway) vivatoContainer.addComponent(id, SmtpGateway.class);
                    smtpGateway.setDefaultFromAddress("");
                    smtpGateway.setPort(25);
                    smtpGateway.setMailHost("");

                    gateway = smtpGateway;

                } else if ("pop".equals(protocol)) {
                    PopGateway popGateway = (PopGateway) vivatoContainer.addComponent(id, PopGateway.class);
                    popGateway.setEmailAddress("");
                    popGateway.setPort(110);
                    popGateway.setPollTimer(60);
                    popGateway.setHost("");
                    popGateway.setUser("");
                    popGateway.setPassword("");

                    gateway = popGateway;
                } else if ("provato".equals(protocol)) {
                    InterProvatoGateway ipg = (InterProvatoGateway) vivatoContainer.addComponent(id, InterProvatoGateway.class);
                    ipg.setServerUrl("");

                    gateway = ipg;
                } else if ("atk".equals(protocol)) {
                    AtkGateway atk = (AtkGateway) vivatoContainer.addComponent(id, AtkGateway.class);
                    gateway = atk;

                } else if ("mig".equals(protocol)) {
                    MigGateway mig = (MigGateway) vivatoContainer.addComponent(id, MigGateway.class);
                    mig.setServerUrl("");
                    mig.setSocketTimeout(0);
                    mig.setConnectionTimeout(0);

                    gateway = mig;
                } else {
                    // Every protocol not matched above is tried as an MMS type; configureMmsDevice
                    // returns null for a name it does not know, and that null is passed on
                    // unchanged.
                    gateway = configureMmsDevice(id, protocol);
                }

                // Fields already on the first form are applied straight after creation, and the
                // details page then shows the component's local instance.
                updateGateway(gateway, request);

                request.setAttribute("gateway", vivatoContainer.getLocalInstance(gateway));

                forward(request, response, "/gateway/add_details.vm");

            } else if (getAction(request).equals("createstart")) {
                String id = request.getParameter("id");

                // By this step the component was created during "continue", so it is only looked
                // up here and must be a Gateway.
                Gateway gateway = (Gateway) vivatoContainer.getComponent(id);
                updateGateway(gateway, request);

                // connectAtStartup is switched off while startUnstartedComponents runs, so
                // starting does not act on that flag, then restored so the saved setting survives.
                // This branch then asks for a connection explicitly.
                boolean restore = gateway.getConnectAtStartup();
                gateway.setConnectAtStartup(false);
                vivatoContainer.startUnstartedComponents();
                gateway.setConnectAtStartup(restore);

                gateway.setWantToBeConnected(true);

                request.setAttribute("gateway", vivatoContainer.getLocalInstance(gateway));
                request.setAttribute("displaystartupinfo", "true");

                forward(request, response, "/gateway/added.vm");

            } else if (getAction(request).equals("createnostart")) {

                String id = request.getParameter("id");

                Gateway gateway = (Gateway) vivatoContainer.getComponent(id);
                updateGateway(gateway, request);

                // Same start sequence as "createstart", but without setWantToBeConnected(true) and
                // without the startup-info flag for the page.
                boolean restore = gateway.getConnectAtStartup();
                gateway.setConnectAtStartup(false);
                vivatoContainer.startUnstartedComponents();
                gateway.setConnectAtStartup(restore);

                forward(request, response, "/gateway/added.vm");

            } else {
                forward(request, response, "/gateway/list.vm");
            }

        } catch (Exception e) {
            handleActionException(e, request, response, "Could not create gateway:");
        }
    }

    /**
     * Exactly four protocol names map to the generic SmsGateway; the protocol must be non-null.
     */
    private boolean isSmsProtocol(String protocol) {
        return (protocol.equals("modem") ||
                protocol.equals("smpp") ||
                protocol.equals("cimd") ||
                protocol.equals("ucp"));
    }

    /**
     * Creates one of four MMS gateway types by protocol name. mm7 starts with an empty server URL
     * and mmssmtp with SMTP port "25", passed as a string. Any other name creates nothing and
     * returns null.
     */
    private Gateway configureMmsDevice(String id, String protocol) throws VivatoContainerException {
        if (protocol.equals("mm7")) {
            Mm7Gateway mm7Gateway = (Mm7Gateway) vivatoContainer.addComponent(id, Mm7Gateway.class);
            mm7Gateway.setServerUrl("");
            return (mm7Gateway);
        } else if (protocol.equals("mmssmtp")) {
            MmsGateway mmsGateway = (MmsGateway) vivatoContainer.addComponent(id, MmsGateway.class);
            mmsGateway.setSmtpPort("25");
            return (mmsGateway);
        } else if (protocol.equals("win")) {
            WinGateway win = (WinGateway) vivatoContainer.addComponent(id, WinGateway.class);
            return (win);
        } else if (protocol.equals("cellular")) {
            CellularMmsGateway modem = (CellularMmsGateway) vivatoContainer.addComponent(id, CellularMmsGateway.class);
            return (modem);
        }
        return (null);
    }

    /**
     * Every SMS protocol uses the same SmsGateway class and differs only in device class name and
     * starting properties. modem and smpp get preset properties, while cimd and ucp get a device
     * class only. The component is added before the protocol is checked, so it exists even if no
     * branch matches.
     */
    private SmsGateway configureSmsDevice(String id, String protocol) throws VivatoContainerException {
        SmsGateway smsGateway = (SmsGateway) vivatoContainer.addComponent(id, SmsGateway.class);

        if (protocol.equals("modem")) {
            smsGateway.setDeviceClass("ie.evsavia.sms.modem.GsmModem");

            smsGateway.setProperties("loopbackAllowed", "true");
            smsGateway.setProperties("deliveryReports", "true");
            smsGateway.setProperties("type", "serial");
            smsGateway.setProperties("speed", "19200");
            smsGateway.setProperties("sendRetries", "3");
            smsGateway.setProperties("sendRetryPauseSeconds", "1");
        } else if (protocol.equals("smpp")) {
            smsGateway.setDeviceClass("ie.evsavia.sms.smpp.SmppConnection");

            smsGateway.setProperties("version", "51");
            smsGateway.setProperties("retryMessagesOnQueueFull", "false");
            smsGateway.setProperties("smscResponseTimeoutSeconds", "120");

            smsGateway.setProperties("flowControlTimerSeconds", "5");

        } else if (protocol.equals("cimd")) {
            smsGateway.setDeviceClass("ie.evsavia.sms.cimd.CimdConnection");
        } else if (protocol.equals("ucp")) {
            smsGateway.setDeviceClass("ie.evsavia.sms.ucp.UCPConnection");
        }
        return (smsGateway);
    }

    /**
     * Web-service gateways go to handleModifyWebService. For other gateways the form is applied
     * first and the action then picks the next page. "continue" and "advanced" lead to further
     * forms, "savestart" starts and reconnects, and any other non-cancel action just saves and
     * lists.
     */
    private void handleModifyAction(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logger.debug("Handle Modify Action: " + request);
        if (!getAction(request).equals("cancel")) {
            try {
                String id = request.getParameter("id");
                VivatoComponent component = vivatoContainer.getComponent(id);
                // The first lookup only decides the kind; the Gateway branch fetches the component
                // again by the same id.
                if (!(component instanceof WebServiceGateway)) {
                    Gateway gateway = (Gateway) vivatoContainer.getComponent(id);
                    logger.debug("Got device - updating gateway: " + request);


                    updateGateway(gateway, request);

                    request.setAttribute("gateway", vivatoContainer.getLocalInstance(gateway));

                    if (getAction(request).equals("continue")) {
                        logger.debug("Continue action: ");
                        forward(request, response, "/gateway/modify_details.vm");
                    } else if (getAction(request).equals("advanced")) {
                        logger.debug("ADVANCED action: ");
                        forward(request, response, "/gateway/modify_advanced.vm");
                    } else {
                        logger.debug("SAVE START action: ");
                        if (getAction(request).equals("savestart")) {
                            vivatoContainer.startUnstartedComponents();

                            // A connected gateway is first told it no longer wants a connection,
                            // so the true request below always follows a false one. Anything
                            // thrown by the check or the call is ignored.
                            try {
                                if (gateway.isConnected())
                                    gateway.setWantToBeConnected(false);
                            } catch (Throwable ignored) {
                            }
                            gateway.setWantToBeConnected(true);
                            request.setAttribute("displaystartupinfo", "true");
                            forward(request, response, "/gateway/connect.vm");
                        } else {
                            logger.debug("DEFAULT action(save no start): ");
                            forward(request, response, "/gateway/list.vm");
                        }
                    }
                } else {
                    handleModifyWebService(request, response);
                    return;
                }
            } catch (Throwable e) {
                handleActionException(e, request, response, "Error modifying gateway:");
            }
        } else {
            logger.debug("Forward to list modify: " + request);
            forward(request, response, "/gateway/list.vm");
        }
    }

    /**
     * Applies every recognised form field to the gateway. A parameter missing from the request
     * leaves its setting untouched, so each wizard page can submit only its own fields.
     * Type-specific properties go first, through modifyGatewaySpecificProperties. References such
     * as destination, network, dialing domain and transaction log are resolved by name through the
     * container.
     */
    private void updateGateway(Gateway gateway, HttpServletRequest request) {
        logger.debug("UPDATE gateway called: " + request);
        modifyGatewaySpecificProperties(request, gateway);

        String description = request.getParameter("description");
        if (description != null) {
            gateway.setDescription(description);
        }

        String destination = request.getParameter("destination");
        if (destination != null) {
            gateway.setDestination((MessageDestinationComponent)
                    vivatoContainer.getComponent(destination));
        }

        String mobileNetwork = request.getParameter("mobileNetwork");
        if (mobileNetwork != null) {
            gateway.setMobileNetwork((MobileNetwork)
                    vivatoContainer.getComponent(mobileNetwork));
        }

        String dialingDomain = request.getParameter("dialingDomain");
        if (dialingDomain != null) {
            gateway.setDialingDomain((DialingDomain)
                    vivatoContainer.getComponent(dialingDomain));
        }

        String numberFormat = request.getParameter("numberFormat");
        // numberFormat, convertNumbersToNational and mmsHostedServer apply only to SmsGateway; on
        // other gateway types those parameters are ignored.
        if (numberFormat != null && gateway instanceof SmsGateway) {
            ((SmsGateway) gateway).setNumberFormat(numberFormat);
        }

        String transactionLog = request.getParameter("transactionLog");
        if (transactionLog != null) {
            gateway.setTransactionLog((TransactionLog)
                    vivatoContainer.getComponent(transactionLog));
        }

        String failoverGateway = request.getParameter("failoverGateway");
        if (failoverGateway != null) {
            // An empty failover name keeps the current failover gateway rather than clearing it.
            if (failoverGateway.length() != 0) {
                gateway.setFailoverGateway((Gateway)
                        vivatoContainer.getComponent(failoverGateway));
            }
        }

        String transactionLogValue = request.getParameter("transactionLogValue");
        if (transactionLogValue != null) {
            gateway.setTransactionLogValue(transactionLogValue);
        }

        String receiptDatabaseGroup = request.getParameter("receiptDatabaseGroup");
        if (receiptDatabaseGroup != null) {
            // Blank text clears the group to null, and "$name" stands for the gateway's own name.
            // For example, " $name " on a gateway named sms1 sets group sms1, while any other text
            // is stored untrimmed.
            if (receiptDatabaseGroup.trim().equals("")) {
                receiptDatabaseGroup = null;
            } else if (receiptDatabaseGroup.trim().equals("$name")) {
                receiptDatabaseGroup = gateway.getName();
            }

            gateway.setReceiptDatabaseGroup(receiptDatabaseGroup);
        }

        String numberOfReceiptsPerMessage = request.getParameter("numberOfReceiptsPerMessage");
        if (numberOfReceiptsPerMessage != null) {
            // A non-numeric value throws NumberFormatException out of updateGateway, unlike the
            // throttle field, which falls back to zero.
            gateway.setNumberOfReceiptsPerMessage(Integer.parseInt(numberOfReceiptsPerMessage));
        }

        String preferredNode = request.getParameter("preferredNode");
        if (preferredNode != null) {
            // "#ALL", in any letter case, runs the gateway on all nodes and leaves the stored
            // preferred node as it was; any other value names a single preferred node.
            if (preferredNode.equalsIgnoreCase("#ALL")) {
                gateway.setStartedOnAllNodes(true);
            } else {
                gateway.setStartedOnAllNodes(false);
                gateway.setPreferredNode(preferredNode);
            }
        }


        String reconnectEverySeconds = request.getParameter("reconnectEverySeconds");
        if (reconnectEverySeconds != null) {
            // Parsed like numberOfReceiptsPerMessage, so bad input aborts the rest of the update
            // and the caller's catch handles it.
            gateway.setReconnectEverySeconds(Integer.parseInt(reconnectEverySeconds));
        }

        String connectAtStartup = request.getParameter("connectAtStartup");
        if (connectAtStartup != null) {
            // Flag fields go through stringIsTrue, so a field that is present with any value other
            // than "true" turns the setting off.
            gateway.setConnectAtStartup(stringIsTrue(connectAtStartup));
        }

        String sendingEnrouteMessages = request.getParameter("sendingEnrouteMessages");
        if (sendingEnrouteMessages != null) {
            gateway.setSendingEnrouteMessages(stringIsTrue(sendingEnrouteMessages));
        }

        String originalMessageStoredInReceiptDatabase = request.getParameter("originalMessageStoredInReceiptDatabase");
        if (originalMessageStoredInReceiptDatabase != null) {
            gateway.setOriginalMessageStoredInReceiptDatabase(stringIsTrue(originalMessageStoredInReceiptDatabase));
        }

        String mobileNumberNotUsedToRetrieveReceiptMapping = request.getParameter("mobileNumberNotUsedToRetrieveReceiptMapping");
        if (mobileNumberNotUsedToRetrieveReceiptMapping != null) {
            gateway.setMobileNumberNotUsedToRetrieveReceiptMapping(stringIsTrue(mobileNumberNotUsedToRetrieveReceiptMapping));
        }


        String convertToNationalValue = request.getParameter("convertNumbersToNational");
        if (convertToNationalValue != null) {
            if (gateway instanceof SmsGateway) {
                ((SmsGateway) gateway).setConvertNumbersToNational(stringIsTrue(convertToNationalValue));
            }
        }

        String removeSourceAddressesMTValue = request.getParameter("removeSourceAddressesMT");
        if (removeSourceAddressesMTValue != null) {
            gateway.setRemoveSourceAddressesMT(stringIsTrue(removeSourceAddressesMTValue));
        }

        String mmsHostedServerName = request.getParameter("mmsHostedServer");
        if (mmsHostedServerName != null) {
            if (gateway instanceof SmsGateway) {
                ((SmsGateway) gateway).setMmsHostedServer(
                        (MmsHostedServerComponent) vivatoContainer.getComponent(mmsHostedServerName));
            }
        }

        logger.debug("Message rules " + request.getParameter("messageRules"));
        String messageRules = request.getParameter("messageRules");
        if (messageRules != null) {
            gateway.setMessageRules(messageRules);
        }

        logger.debug("Inbound rules " + request.getParameter("inboundMessageRules"));
        String inboundMsgRules = request.getParameter("inboundMessageRules");
        if (inboundMsgRules != null) {
            gateway.setInboundMessageRules(inboundMsgRules);
        }


        // The throttle is set last and is reset whenever the field is present, even if it is
        // blank.
        String throttleMaxPerHourValue = request.getParameter("throttleMaxPerHour");
        updateThrottleValue(throttleMaxPerHourValue, gateway);
    }

    /**
     * True only for "true" in any letter case; null, empty text and every other value give false.
     */
    private boolean stringIsTrue(String value) {
        return (value != null) &&
                value.length() != 0 && value.equalsIgnoreCase("true");
    }

    /**
     * A present but empty or non-numeric limit is stored as 0, so "abc" gives 0 and "120" gives
     * 120. An absent field leaves the limit unchanged.
     */
    private void updateThrottleValue(String throttleMaxPerHourValue, Gateway gateway) {
        if (throttleMaxPerHourValue != null) {
            int i = 0;
            try {
                i = Integer.parseInt(throttleMaxPerHourValue);
            } catch (NumberFormatException e) {
            }
            gateway.setThrottleMaximumPerHour(i);
        }
    }

    /**
     * Same parsing as the Gateway overload, needed because WebServiceGateway is handled as a
     * separate type here.
     */
    private void updateThrottleValue(String throttleMaxPerHourValue, WebServiceGateway webGateway) {
        if (throttleMaxPerHourValue != null) {
            int i = 0;
            try {
                i = Integer.parseInt(throttleMaxPerHourValue);
            } catch (NumberFormatException e) {
            }
            webGateway.setThrottleMaximumPerHour(i);
        }
    }

    /**
     * Copies the generic device fields into the gateway's property map, then lets the container
     * bind the request onto the MMS, email and other typed gateways. SmsGateway has no branch
     * below, so in this method it is configured through the property map alone.
     */
    private void modifyGatewaySpecificProperties(HttpServletRequest request, Gateway gateway) {

        modifyPropery(request, gateway, "device");
        modifyPropery(request, gateway, "pin");
        modifyPropery(request, gateway, "speed");
        modifyPropery(request, gateway, "ownNumber");
        modifyPropery(request, gateway, "loopbackAllowed");
        modifyPropery(request, gateway, "sendRetries");
        modifyPropery(request, gateway, "sendRetryPauseSeconds");
        modifyPropery(request, gateway, "host");
        modifyPropery(request, gateway, "port");
        // The form field "smppid" is stored as property "id", because the "id" parameter already
        // carries the gateway's name in these forms.
        modifyPropery(request, gateway, "smppid", "id");
        modifyPropery(request, gateway, "type");
        modifyPropery(request, gateway, "pass");
        modifyPropery(request, gateway, "bindType");
        modifyPropery(request, gateway, "queryLinkEverySeconds");
        modifyPropery(request, gateway, "version");
        modifyPropery(request, gateway, "registeredMessageBits");
        modifyPropery(request, gateway, "receiptDecoding");
        modifyPropery(request, gateway, "emsReceiptBits");
        modifyPropery(request, gateway, "generateFailedReceiptIfErrorCodeIn");
        modifyPropery(request, gateway, "range");

        // Failures setting the dotted range properties are logged and skipped, so the fields after
        // them are still applied.
        try {
            modifyPropery(request, gateway, "range.ton");
            modifyPropery(request, gateway, "range.npi");
        } catch (Exception e) {
            logger.error("Failed to set property. Need patched commons-beanutils", e);
        }
        modifyPropery(request, gateway, "expectNullTerminateDeliver");
        // One form field can feed two properties: use7BitEncoding sets both use7BitEncoding and
        // use7BitEncodingOctetLength to the same value, and use7BitDecoding does the same below.
        modifyPropery(request, gateway, "use7BitEncoding", "use7BitEncoding");
        modifyPropery(request, gateway, "use7BitEncoding", "use7BitEncodingOctetLength");
        modifyPropery(request, gateway, "use7BitDecoding", "use7BitDecoding");
        modifyPropery(request, gateway, "use7BitDecoding", "use7BitDecodingOctetLength");
        modifyPropery(request, gateway, "sourceNumber");
        modifyPropery(request, gateway, "sourceTon");
        modifyPropery(request, gateway, "sourceNpi");
        modifyPropery(request, gateway, "transmitterBindSourceAddressAllowed");
        modifyPropery(request, gateway, "useReceiptedMessageIds");
        modifyPropery(request, gateway, "defaultTon");
        modifyPropery(request, gateway, "defaultNpi");
        modifyPropery(request, gateway, "flowControlTimerSeconds");
        modifyPropery(request, gateway, "smscResponseTimeoutSeconds");
        modifyPropery(request, gateway, "defaultAlphabetEncoding");
        modifyPropery(request, gateway, "insertPlusOnMODestination");
        modifyPropery(request, gateway, "insertPlusOnMOSource");
        modifyPropery(request, gateway, "ucpLogin", "sessionLogin");
        modifyPropery(request, gateway, "ucpPassword", "sessionPassword");

        // Only Mm7Gateway gets extra handling before the generic binding; the other listed types
        // go straight to configureFromServletRequest.
        if (gateway instanceof MmsGateway) {
            vivatoContainer.configureFromServletRequest(gateway, request);
        } else if (gateway instanceof Mm7Gateway) {
            Mm7Gateway mm7Gateway = (Mm7Gateway) gateway;

            String mm7Config = request.getParameter("mm7Config");
            if (mm7Config != null) {

                Mm7PduFactory factory = null;

                // Three mm7Config values are recognised. Two of them build ThreeGppMm7PduFactory
                // with different schema namespaces, and one of those two also turns off short
                // codes. Any other value that is present sets a null factory.
                if (mm7Config.equals("ericsson")) {
                    factory = new EricssonMm7PduFactory();
                }
                if (mm7Config.equals("nokia")) {
                    ThreeGppMm7PduFactory nokiaFactory = new ThreeGppMm7PduFactory();
                    nokiaFactory.setNamespace("http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-5-MM7-1-2");
                    nokiaFactory.setDontUseShortCode(true);
                    factory = nokiaFactory;
                }
                if (mm7Config.equals("3gpp")) {
                    ThreeGppMm7PduFactory threeGppFactory = new ThreeGppMm7PduFactory();
                    threeGppFactory.setNamespace("http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-5-MM7-1-0");
                    factory = threeGppFactory;
                }

                mm7Gateway.setMm7PduFactory(factory);
            }

            vivatoContainer.configureFromServletRequest(gateway, request);
        } else if (gateway instanceof WinGateway) {
            vivatoContainer.configureFromServletRequest(gateway, request);
        } else if (gateway instanceof CellularMmsGateway) {
            vivatoContainer.configureFromServletRequest(gateway, request);
        } else if (gateway instanceof SmtpGateway) {
            vivatoContainer.configureFromServletRequest(gateway, request);
        } else if (gateway instanceof PopGateway) {
            vivatoContainer.configureFromServletRequest(gateway, request);
        } else if (gateway instanceof InterProvatoGateway) {
            vivatoContainer.configureFromServletRequest(gateway, request);
        } else if (gateway instanceof AtkGateway) {
            vivatoContainer.configureFromServletRequest(gateway, request);

        } else if (gateway instanceof MigGateway) {
            vivatoContainer.configureFromServletRequest(gateway, request);
        }
    }

    /**
     * Form field and property share the same name.
     */
    private void modifyPropery(HttpServletRequest request, Gateway gateway, String param) {
        modifyPropery(request, gateway, param, param);
    }

    /**
     * A present field is trimmed only to test whether it is blank. A blank value removes the
     * property; otherwise the original untrimmed value is stored, so " 9600 " keeps its spaces. An
     * absent field leaves the property alone.
     */
    private void modifyPropery(HttpServletRequest request, Gateway gateway, String param, String property) {

        String value = request.getParameter(param);
        if (value != null) {
            value = value.trim();
            if (value.length() > 0) {
                gateway.setProperties(property, request.getParameter(param));
            } else {
                gateway.removeProperty(property);
            }
        }
    }

}
