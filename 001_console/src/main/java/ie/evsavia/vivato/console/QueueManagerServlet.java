/*
 * Serves the console pages for inspecting and operating on the local node's message queues: GET
 * picks a Velocity template or streams one part of a message, and POST sends, deletes, moves or
 * clears messages. Each request finds its queue from the "id" parameter through the local message
 * service and stores it as the "queue" request attribute for the templates. Browsing receives the
 * head message, stores it in a cache keyed by message id, and a later /Content request renders
 * parts of that cached message. init must have run first, since every handler relies on the cache,
 * the content handler or the container it sets up.
 */
package ie.evsavia.vivato.console;

import ie.evsavia.vivato.DialingDomain;
import ie.evsavia.vivato.cache.CacheManagerComponent;
import ie.evsavia.vivato.container.VivatoComponentException;
import ie.evsavia.vivato.message.MimeContent;
import ie.evsavia.vivato.message.ResourceNotAvailableException;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.message.VivatoMessageContentHandler;
import ie.evsavia.vivato.messaging.MessageServiceException;
import ie.evsavia.vivato.messaging.VivatoMessageQueue;
import ie.evsavia.vivato.messaging.VivatoMessageService;
import ie.evsavia.vivato.messaging.VivatoQueueReceiver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class QueueManagerServlet extends ConsoleServlet {


	
	Logger logger = Logger.getLogger(getClass());

	/**
	 * Resolved once in init and shared by all requests; cache holds browsed messages keyed by
	 * message id, and lookups treat a null cache as "nothing cached".
	 */
	private transient CacheManagerComponent cacheManager;
	private transient Cache cache;
	private VivatoMessageContentHandler vivatoMessageContentHandler;

	/**
	 * Get the local instances of the cache manager and message content handler, and the cache
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		cacheManager = vivatoContainer.getComponentOfType(CacheManagerComponent.class);
        // getComponentOfType may return a component copied from another cluster node, so it is
        // mapped to this node's own instance before use.
        cacheManager =   (CacheManagerComponent)vivatoContainer.getLocalInstance(cacheManager);
        vivatoMessageContentHandler = vivatoContainer.getComponentOfType(VivatoMessageContentHandler.class);
        // Same local-instance mapping as for the cache manager.
        vivatoMessageContentHandler = (VivatoMessageContentHandler)vivatoContainer.getLocalInstance(vivatoMessageContentHandler);
        try {
			// The cache is named after this servlet class; a failure to obtain it aborts servlet
			// start-up.
			cache = cacheManager.getCache(ie.evsavia.vivato.console.QueueManagerServlet.class.getName());
		} catch (VivatoComponentException e) {
			throw new ServletException(e);
		}
  	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
		try {
			String pathInfo = request.getPathInfo();
			// A missing path is treated as empty so the startsWith and equals checks below cannot
			// throw; an empty path gives the list page or, with an id, the view page.
			if (pathInfo == null) {
				pathInfo = "";
			}
			VivatoMessageQueue queue = putQueueInRequestScope(request);
			if (queue == null) {
				// Content requests are only served when no valid queue id is given; with a valid
				// id the same path falls through to view.vm.
				if (pathInfo.startsWith("/Content")) {
					handleMessageContentRequest(request, response);
				} else {
					forward(request, response, "/system/queues/list.vm");
				}
			} else {
				// We are displaying single queues or actioning a queue command
				if (pathInfo.equals("/SendMessage")) {
					forward(request, response, "/system/queues/send.vm");
				} else if (pathInfo.equals("/Clear")) {
					forward(request, response, "/system/queues/confirm_clear.vm");
				} else if (pathInfo.equals("/Browse")) {
					handleQueueBrowseRequest(request, response, queue);
				} else {
					forward(request, response, "/system/queues/view.vm");
				}
			}
		} catch (MessageServiceException e) {
			handleActionException(e, request, response);
		}
	}
	/**
	 * Write one content part of the cached message to the response
	 * @param request
	 * @param response
	 * @throws IOException 
	 */
	private void handleMessageContentRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String path = request.getPathInfo();
		if (path == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		// The limit of 3 keeps any further slashes in the part name, e.g. "Content/abc/x/y" gives
		// id "abc" and part "x/y"; "Content/abc" has only two pieces and is rejected.
		String[] strings = path.split("/", 3);
		if (strings.length != 3) {
			throw new ServletException("Invalid URL '"+path+"'");
		}
		String id = strings[1];
		String part = strings[2];
		logger.debug("Rendering content for " + id + ", " + part);
		// Only messages cached earlier by a browse request can be rendered; anything else, or an
		// expired entry, answers 404.
		VivatoMessage message = retrieveFromCache(id);
		if (message == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} else {
			try {
				MimeContent content = vivatoMessageContentHandler.getContent(message, part);
				response.setContentType(content.getContentType());
				content.writeTo(response.getOutputStream());
			} catch (ResourceNotAvailableException e) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	}

	private void handleQueueBrowseRequest(
			HttpServletRequest request, HttpServletResponse response,
			VivatoMessageQueue queue) throws ServletException, IOException, MessageServiceException {
		// TODO shouldn't we use a browser?
		VivatoQueueReceiver receiver = queue.createReceiver();
		try {
			// The head message is not acknowledged here, unlike in the delete, move and clear
			// actions.
			VivatoMessage message = receiver.receive(0);
			if (message != null) {
				request.setAttribute("message", message);
				// Caching lets the browse page link to /Content URLs for this message's parts.
				putInCache(message);
			}
		} finally {
			receiver.close();
		}
		forward(request, response, "/system/queues/browse.vm");
	}

	private void putInCache(VivatoMessage message) {
		// If there's no cache, we can't allow them to browse messages
		if (cache != null && message != null) {
			Element e = new Element(message.getMessageId(),
						   message);
			cache.put(e);
		}	
	}
	
	private VivatoMessage retrieveFromCache(String id) {
		// If there's no cache, we can't allow them to browse messages
		if (cache == null) {
			return null;
		} else {
			VivatoMessage message = null;
			try {
				// A CacheException is logged and treated as a miss, so the caller answers 404.
				net.sf.ehcache.Element e = cache.get(id);
				if (e != null) {
					message = (VivatoMessage)e.getValue();
				}
			} catch (CacheException e) {
				logger.error("Cache problem for " + id, e);
			}
			return message;
		}	
	}

	private VivatoMessageQueue putQueueInRequestScope(HttpServletRequest request) {
		// The message service is looked up from the container on every call rather than cached.
		VivatoMessageQueue queue = getQueueFromParameter(request, "id");
		if (queue != null) {
			request.setAttribute("queue", queue);
		}
		return queue;
	}

	private VivatoMessageQueue getQueueFromParameter(
			HttpServletRequest request, String parameterName) {
		String queueName = emptyNull(request.getParameter(parameterName));
		VivatoMessageService vivatoMessageService = vivatoContainer
				.getLocalNode().getComponentOfType(
						VivatoMessageService.class);
		return vivatoMessageService
				.getActiveQueue(queueName);
	}
	
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException   {
    	try {
			String pathInfo = getPathInfo(request);
			if (pathInfo.equals("/SendMessage")) {
				handleSendMessageAction(request, response);
			} else if (pathInfo.equals("/ReceiveMessage")) {
				handleReceiveMessageAction(request, response);
			} else if (pathInfo.equals("/Clear")) {
				handleClearAction(request, response);
			} else {
				// Any other POST path is handled exactly as a GET.
				doGet(request, response);
			}
		} catch (MessageServiceException e) {
			handleActionException(e, request, response);
		}
		
    }

	private void handleClearAction(HttpServletRequest request,
			HttpServletResponse response) throws MessageServiceException, IOException, ServletException {
    	// With no matching queue the method returns without redirecting or writing a response.
    	VivatoMessageQueue queue = putQueueInRequestScope(request);
    	if (queue == null) {
    		// Silently fail
    		return;
    	}
    	String action = request.getParameter("action");
    	if ("clear".equals(action)) {
    		VivatoQueueReceiver receiver = queue.createReceiver();
    		// A missing or non-numeric max keeps 1000; max=50 removes at most 50 messages.
    		int max = 1000; // default
			String maxStr = request.getParameter("max");
			if (maxStr != null) {
				try {
					max = Integer.parseInt(maxStr);
				} catch (NumberFormatException e) {
					// leave as 1000
				}
			}
			try {
				logger.warn("Removing up to " + max + " messages from " + queue);
				int i = 0;
				// The loop stops early when receive returns null, so i ends as the number
				// acknowledged: a queue holding 3 messages logs "Removed 3" after the fourth
				// receive returns null.
				for (; i < max; i++) {
					VivatoMessage message = receiver.receive(0);
					if (message == null) {
						break;
					}
					receiver.acknowledge(message);
				}
				logger.warn("Removed " + i + " messages from " + queue);
			} finally {
				receiver.close();
			}
    	}
		redirect(request, response, "/System/Queues/View?id=" + queue.getName());
	}

	private void handleReceiveMessageAction(HttpServletRequest request,
			HttpServletResponse response) throws MessageServiceException, IOException, ServletException {
    	VivatoMessageQueue queue = putQueueInRequestScope(request);
    	if (queue == null) {
    		throw new MessageServiceException("Non-existant queue");
    	}
    	String mainCommand = request.getParameter("action");
    	// Any other action value removes nothing and only redirects back to the browse page.
    	if ("delete".equals(mainCommand) || "move".equals(mainCommand)) {
    		// The latter is a "move to a new queue" command
    		VivatoQueueReceiver receiver = queue.createReceiver();
    		try {
    			// The messageId ensures that we don't remove the wrong message
    			// if the user has misread which message is at the head of the queue
    			VivatoMessage message = receiver.receive(0);
    			if (message != null) {
    				String messageId = request.getParameter("messageId");
    				// The form's messageId must match the current head, so a stale page cannot
    				// remove a different message; a null head id never matches.
    				if (message.getMessageId() != null && message.getMessageId().equals(messageId)) {
    					logger.info("Removing message from queue: " + message.getMessageId());
    					if ("move".equals(mainCommand)) {
        					// For a move, the copy is sent before acknowledging, so an unknown
        					// target queue throws here and the message stays unacknowledged.
        					VivatoMessageQueue newqueue = getQueueFromParameter(request, "newQueue");
        					if (newqueue == null) {
        						throw new MessageServiceException("Non-existant queue");
        					}
        					newqueue.sendMessage(message);
        					logger.info("Sending message to new queue " + newqueue);
    					}
    					// Acknowledge to remove the message from the queue
    					receiver.acknowledge(message);
    				} else {
    					logger.info("Request to delete old message: " + messageId + ". Current message is " + message.getMessageId());
    				}
    			}
    		} finally {
    			receiver.close();
    		}
    	}
		// Redirecting after the POST shows the new head of the queue.
		redirect(request, response, "/System/Queues/Browse?id=" + queue.getName());
	}

	private void handleSendMessageAction(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException,
			MessageServiceException {
		VivatoMessageQueue queue = putQueueInRequestScope(request);
		if (queue == null) {
			throw new MessageServiceException("Non-existant queue");
		}
		VivatoMessage vivatoMessage = new VivatoMessage();
		vivatoMessage.setDestination(emptyNull(request.getParameter("destination")));
		vivatoMessage.setSource(emptyNull(request.getParameter("source")));
		vivatoMessage.setCorrelationId(emptyNull(request.getParameter("correlationId")));
		// Boolean.valueOf gives true only for "true" in any case; null or other text gives false.
		vivatoMessage.setRegistered(Boolean.valueOf(emptyNull(request.getParameter("registered"))));
		vivatoMessage.setContentType(emptyNull(request.getParameter("contentType")));
		vivatoMessage.setUserAgent(emptyNull(request.getParameter("userAgent")));
		vivatoMessage.setUserField1(emptyNull(request.getParameter("userField1")));
		vivatoMessage.setUserField2(emptyNull(request.getParameter("userField2")));
		vivatoMessage.setUserField3(emptyNull(request.getParameter("userField3")));
		vivatoMessage.setStringAttribute("MobileNetwork", emptyNull(request.getParameter("MobileNetwork")));
		vivatoMessage.setContent(emptyNull(request.getParameter("content")));

        // When a DialingDomain component exists, the message's addresses are rewritten to
        // international form before queuing.
        DialingDomain dialingDomain = vivatoContainer.getLocalNode().getComponentOfType(DialingDomain.class);
		if (dialingDomain != null) {
			dialingDomain.internationaliseAllAddresses(vivatoMessage);
		}
		logger.info("Queuing test message " + vivatoMessage);
		queue.sendMessage(vivatoMessage);
		// The id is read after sendMessage and passed to the send page as the "messageId"
		// attribute.
		String messageId = vivatoMessage.getMessageId();
		logger.info("Message queued. Id is " + messageId);
		request.setAttribute("messageId", messageId);
		forward(request, response, "/system/queues/send.vm");
	}

}
