package unnamed;

import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.EventLoop;
import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.core.UrlBuilder;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrRecord;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

import java.util.Vector;

/**
 * Dispatcher thread that takes queued packets, groups them by the URL key from the UrlBuilder, and
 * hands each group to a connection. It keeps counters for active and discretionary connections.
 */
public final class ConnectionManager extends RequestThread
{
	String extraQuery = "";
	String screenWidth = "";
	String screenHeight = "";
	AppEngine sink;
	String platform;
	private EventLoop sender;
	protected int activeCount = 0;
	public int jadId = -1;
	public int userId = -1;
	public long sessionId = -1;
	private MessageSender callback;
	
	private UrlBuilder keyExtractor;
	private Vector activeConnections;
	private long uploadBytes;
	private long downloadBytes;
	private int responseCount;
	private int activeSpecial;
	private int queuedBudget;
	private Vector pendingWorkers;
	
	protected String tcpAddress;
	private int mode;
	private boolean cancelling;
	private final RecordFilter expiredFilter = new PendingFilter(this);
	private final RecordFilter readyFilter = new NotResourceFilter();
	private final RecordFilter fallbackFilter = new FlaggedRecordFilter();
	

	public ConnectionManager(EventLoop sender, UrlBuilder keyExtractor)
	{
		this.sender = sender;
		this.keyExtractor = keyExtractor;
		platform = System.getProperty("microedition.platform");
		activeConnections = new Vector();
		pendingWorkers = new Vector();
	}
	
	/** Stamps the packet with its enqueue time before queueing it. */
	public final void enqueue(MitrObject message)
	{
		((Packet)message).startTime = System.currentTimeMillis();
		// The start time is what the queue timeout in nextRequest measures against.
		// cancelOldSessionRequest moves it forward.
		super.enqueue(message);
	}
	
	public final void setExtraQuery(String extraQuery)
	{
		this.extraQuery = extraQuery;
	}
	
	public final void setTcpAddress(String tcpAddress)
	{
		this.tcpAddress = tcpAddress;
	}
	
    public static void setMaxConnections(int max)
    {
        if (max > 0)
        {
        	maxConnections =  max;
        }
    }

	
	public static void setTimeout(int millis)
	{
		if (millis > 0)
		{
			timeout = millis;
		}
	}
    
	/* Defines valid region for in-progress and retry counts. */
    public static void setLimits(int minInProgress, int maxRetries)
    {
        // Only accepted when strictly between 0 and maxConnections, so set the maximum first. Both
        // values are static and shared by every instance.
        if (minInProgress < maxConnections && minInProgress > 0)
        {
        	ConnectionManager.maxInFlight =  minInProgress;
        }
        if (maxRetries > 0)
        {
        	ConnectionManager.maxRetries = maxRetries;
        }
    }
	
	public final void stripProtocol(String url)
	{
		if (url != null)
		{
			int slashes = url.indexOf("://");
			if (slashes != -1)
				url = url.substring(slashes + 3, url.length());
		}
	}
	
	
	public final void setMode(int mode, String proxy)
	{
		switch (mode) {
		case 1:
			this.mode = 1;
			// The next dispatched group first triggers cancelOldSessionRequest, once only.
			cancelling = true;
			break;
		case 2:
			this.mode = 2;
			break;
		case 4:
			this.mode = 4;
			break;
		case 16:
			// These are static, so they affect every instance. Mode 16 then runs as mode 8.
			legacyMode = true;
			maxConnections = 2;
			// fall through
		default:
			this.mode = 8;
		}
		this.proxy = proxy;
	}
	
	public String proxy;

	public final void setScreenSize(int width, int height)
	{
		screenHeight = height + "";
		screenWidth = width + "";
	}
	
	
	public final void setSink(AppEngine sink)
	{
		this.sink = sink;
	}

	public final MitrVector cancelQueued(String name, int id)
	{		
		return takeMatching(new NameAndTypeFilter(name, id), true);
	}

	/**
	 * Takes the queued requests for the given resource and fails them.
	 */
	public final MitrVector cancelResources(String name)
	{
		MitrVector group = takeMatching(new ResourceFilter(name), true);
		failAll(group, 4);
		return group;
	}
	
	public final void setSession(int userId, int jadId, long sessionId)
	{
		this.userId = userId;
		this.jadId = jadId;
		this.sessionId = sessionId;
		if (callback != null)
		{
			callback.setUserId(userId);
			callback.setSessionId(sessionId);
			callback.setJadId(jadId);
		}
	}
	
	
	public final synchronized void acknowledge(MitrRecord msg)
	{
		// Adopts the server's user id only while none is known; a null first field leaves it
		// unset.
		if (userId == -1 || userId == 0)
		{
			if (msg.first != null)
			{
				userId = msg.first.getValue();
				sink.saveUserId(msg.first);
				if (callback != null)
				{
					callback.setUserId(userId);
				}
			}
		}
	}
	
	public final void setCallback(MessageSender callback)
	{
		this.callback = callback;
	}
	
	private static final long CONNECTION_DELAY = 200;
	private static int maxConnections = 4;
	static int timeout = 25000;
	public static String bearer = "gprs";
	
	private static int maxRetries = 5;
	private static int maxInFlight = 2;
	private static boolean legacyMode = false;

	private synchronized MitrVector nextRequest() throws InterruptedException
	{
		Packet next = null;
		MitrVector group = null;
		while (next == null && running)
		{
			// Fail requests that have waited too long
			failAll(takeMatching(expiredFilter, true), 4);
			
			// Grab one entity to process
			next = (Packet) takeFirst(readyFilter, false);
			// Ready packets take priority; the fallback filter is tried only when none is ready.
			// Here the packet is only looked at; the group is taken below with the flag set.
			boolean readyMatch = (next != null);
			if (!readyMatch)
			{
				// Found anything yet?
				next = (Packet) takeFirst(fallbackFilter, false);
			}

			if (next == null)
			{
				wait(); // sleep until new requests arrive
			}
			else
			{
				boolean discretionary = !readyFilter.matches(next);
				String key = keyExtractor.resolveUrl(next);
				TransferTask existing = findConnection(key);
				// Allow in-progress counter to be repaired if it is incorrect
				if (queuedBudget < 0 || activeConnections.size() == 0)
				{
					queuedBudget = 0;
				}
				
				// An available connection for the same key is reused regardless of limits.
				// Otherwise a new one needs a free slot, and a discretionary one also needs
				// activeSpecial below maxInFlight and queuedBudget below maxRetries.
				if (existing != null || activeCount < maxConnections
						&& !(discretionary && (activeSpecial >= maxInFlight || queuedBudget >= maxRetries)))
				{
					if (legacyMode)
					{
						// Return one request at a time
						group = new MitrVector();
						group.add(takeFirst(readyMatch ? readyFilter : fallbackFilter, true));
						return group;
					}
					if (existing == null)
					{
						// Only new connections pay the 200 ms delay. The monitor stays held during
						// the sleep.
						Thread.sleep(CONNECTION_DELAY);
					}
					if (!discretionary)
					{
						group = takeMatching(
							new TypeMatchFilter(this, keyExtractor, key), true);
					}
					else
					{
						// Caps the group at the remaining budget; with maxRetries 5 and
						// queuedBudget 3, at most 2 requests are taken.
						int retryLimit = maxRetries - queuedBudget;
						group = takeMatching(new CountLimitedFilter(
								this, retryLimit, keyExtractor, key), true);
					}
					return group;
				}
				else
				{
					// All connections are active or have queued enough requests 
					long roomRemaining = timeout - (System.currentTimeMillis() - next.startTime);
					if (roomRemaining > 0)
					{
						wait(roomRemaining);
					}
				}
			}
		}
		return null;
	}
	
	
	private synchronized TransferTask findConnection(String key)
	{
		for (int i = 0; i < activeConnections.size(); i++)
		{
			TransferTask existing = (TransferTask)activeConnections.elementAt(i);
			if (key.equals(existing.url) && existing.isAvailable())
			{
				return existing;
			}
		}
		return null;
	}
	

	public final void run()
	{
		running = true;
		while (running)
		{
			MitrVector requests = null;
			try
			{
				requests = nextRequest();
				// Null comes back when the thread stops.
				if (requests == null || requests.size() <= 0)
				{
					continue;
				}
				// Start new connection
				final String key = keyExtractor.resolveUrl((Packet) requests.get(0));
				
				
				if (cancelling && mode == 1 && tcpAddress != null)
				{
					cancelOldSessionRequest(requests, key);
				}

				TransferTask existing = findConnection(key);
				
				if (existing != null)
				{
					// Availability is checked again under the connection's lock, since it can
					// change after nextRequest returned.
					synchronized (existing)
					{
						if (existing.isAvailable())
						{
							existing.enqueue(requests);
							continue;
						}
					}
				}
				
				
				synchronized (this)
				{
					boolean discretionary = !readyFilter.matches((Packet) requests.get(0)); 

					TransferTask started;
					TransferTask second = null;
					switch (mode)
					{
						case 4: 
							started = new NetworkConnection(this, key);
							break;
						case 2: 
							started = new GprsHttpConnection(this, key, discretionary);
							break;
						case 8:
							started = new HttpTransfer(this, key, discretionary);
							break;
						// Mode 1 starts both connection types with the same requests.
						default: 
							started = new GprsHttpConnection(this, key, discretionary);
							second = new HttpTransfer(this, key, discretionary);
					}
					launch(started, second, requests);
			
				}
			} catch (Exception e)
			{
				// Any failure fails the whole group with level 2, which is status -4.
				failAll(requests, 2);
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Sends a cancel request over both connection types and waits until
	 * they finish or the timeout passes. The waiting time is added to the
	 * start time of the given requests.
	 */
	private void cancelOldSessionRequest(MitrVector requests, final String key)
	{
		// Both workers must be removed from this list, by removeConnection or rescheduleTimeout,
		// before the wait below ends early. The wait also ends if the mode leaves 1 or the timeout
		// passes.
		pendingWorkers.removeAllElements();

		Packet offlineReq = null;
		offlineReq = new Packet(110, "data");
		offlineReq.id = -1;
		offlineReq.text = "cancel";
		TransferTask secondary = new NetworkConnection(this, key);
		TransferTask degraded = new HttpTransfer(this, key, false);

		pendingWorkers.addElement(secondary);
		pendingWorkers.addElement(degraded);
		MitrVector offline = new MitrVector();
		offline.add(offlineReq);
		launch(secondary, degraded, offline);
		long end = System.currentTimeMillis() + timeout;
		
		long roomRemaining = timeout;
		synchronized (this)
		{
			while (mode == 1 && pendingWorkers.size() > 0 && running && roomRemaining > 0)
			{
				try
				{
					wait(roomRemaining);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				roomRemaining = end - System.currentTimeMillis();
			}
		}
		// Requests should not time out because of the time spent waiting
		for (int i = 0, size = requests.size(); i < size; i++)
		{
			Packet request = (Packet) requests.get(i);
			// Adds the time spent waiting. With timeout 25000 and 5000 left, each start time moves
			// forward by 20000.
			request.startTime += timeout - roomRemaining;
		}
		cancelling = false;
	}

	/** 
	 * Atomically records connection as being started and starts it.
	 */
	private synchronized void launch(TransferTask started,
			TransferTask second, MitrVector requests)
	{
		// activeCount counts both connections; queuedBudget grows by the group size for each
		// discretionary connection. Both connections get the same vector.
		int size = second != null ? 2 : 1;
		int special = 0;
		if (started.isDiscretionary())
		{
			special++;
		}
		if (second != null && second.isDiscretionary())
		{
			special++;
		}
		if (special != 0)
		{
			activeSpecial += special;
			queuedBudget += requests.size() * special;
		}
		activeCount += size;
		activeConnections.addElement(started);
		if (requests != null)
		{
			started.enqueue(requests);
		}
		started.start();
		if (second != null)
		{
			activeConnections.addElement(second);
			second.enqueue(requests);
			second.start();
		}
		return;
	}
	


    private void failAll(MitrVector requests, int failLevel)
    {
		if (running && requests != null)
		{
			for (int i = 0; i < requests.size(); i++)
			{
				Packet p = (Packet) requests.get(i);
				if (p != null)
				{
					failRequest(p, failLevel);
				}
			}
		}
    }
	
    
	/** Fails a request with a status that depends on the given level */
	protected final void failRequest(Packet p, int level)
	{
		// Discretionary requests were counted into queuedBudget at launch, so each one leaving
		// gives one back.
		if (!readyFilter.matches(p))
		{
			synchronized (this)
			{
				queuedBudget--;
			}
		}
		// Level 1 gives -2, levels 2 and 3 give -4, level 4 gives -5, and any other level gives
		// -3.
		int status = -3;
		switch (level)
		{
		case 1:
			status = -2;
			break;
		case 2:
		case 3:
			status = -4;
			break;
		case 4:
			status = -5;
		}
		p.type = status;
		sendPacket(p);
	}
	

	
	public final void rescheduleTimeout(final String key, Object cref) {
		sink.postMessage(bearer, key);
		TransferTask c = (TransferTask) cref;
		int elapsed = (int) (System.currentTimeMillis() - c.getLastActiveTime());
		// Idle for the full timeout: the connection is stopped, and a waiting
		// cancelOldSessionRequest is woken.
		if (elapsed >= timeout)
		{
			c.terminate();
			pendingWorkers.removeElement(c);
			synchronized (this)
			{
				notifyAll();
			}
			return;
		}// Else - it is still active
		int delay = timeout - elapsed;
		// Never reschedules sooner than 500 ms; with timeout 25000 and 24800 elapsed, the delay is
		// 500, not 200.
		if (delay < 500)
			delay = 500;
		sink.schedule(bearer, key, delay, 0x7fffffff, true, cref);
	}

	/**
	 * Handles a response received by a connection.
	 */
	public final void completeRequest(Packet r, MitrRecord response,
			long stamp, TransferTask c) {
		
		countResponse();
		
		// Estimated size with some overhead for headers
		int size = 48;
		if (response.data != null) size += response.data.length;
		if (response.payload != null) size += response.payload.length;
		if (response.title != null) size += response.title.getText().getBytes().length;
		if (response.label != null) size += response.label.getText().getBytes().length;
		addDownloadBytes(size);
		
		// Forward with timestamp
		if (r != null)
		{
			if (!readyFilter.matches(r))
			{
				synchronized (this)
				{
					queuedBudget--;
				}
			}
			
			r.payload = null;
			r.extra = response.data;
			r.length =  response.data == null ? 0 : response.data.length;
			r.type = response.size == null ? 0 : response.size.getValue();
			r.timestamp = stamp;
			r.errorCode = c.getTaskId();
			sendPacket(r);
		}
		else
		{
			// Unsolicited responses are forwarded only for kinds 3 and 6, as op 60 or 100.
			if (response.children.getValue() == 3 ||
				response.children.getValue() == 6)
			{
				int errCode = c.getTaskId();
				long timestamp = stamp;
				MitrRecord result = response;
				MitrString title = result.title;
				MitrString label = result.label;
				int responseOp = 60;
				if (result.children.getValue() == 6)
				{
					responseOp = 100;
				}
				Packet cloned = new Packet(responseOp, title == null ? null : title.toString());
				cloned.text = label == null ? null : result.label.toString();
				cloned.data = result.payload;
				cloned.child = null;
				cloned.payload = null;
				cloned.length = result.data.length;
				cloned.extra = result.data;
				cloned.type = result.size == null ? 0 : result.size.getValue();
				cloned.errorCode = errCode;
				cloned.timestamp = timestamp;
				sendPacket(cloned);
			}
		}
	}

	
	/**
	 * Hands a packet to the sender.
	 */
	private void sendPacket(Packet cloned) 
	{
		// A negative type marks a failure, so its data is dropped before sending.
		if (cloned.type < 0)
		{
			// failed requests carry no data
			cloned.extra = null;
			cloned.payload = null;
		}
		sender.enqueue(cloned);
	}


	/**
	 * Marks a connection as finished and wakes up waiting threads.
	 */
	public synchronized final void removeConnection(TransferTask connection)
	{
		activeCount--;
		activeConnections.removeElement(connection);
		pendingWorkers.removeElement(connection);
		if (connection.isDiscretionary())
		{
			activeSpecial--;
		}
		
		// In mode 4 a persistent connection is reopened unless its status is 1 or another
		// connection already serves its URL.
		if (running && connection.isPersistent() && mode == 4 
				&& connection.getStatus() != 1 
				&& findConnection(connection.url) == null)
		{
			launch(connection.reopen(), null, null);
		}
		
		// Wakes nextRequest and cancelOldSessionRequest, which wait on this monitor.
		notifyAll();
	}
	
	private synchronized int pendingRequestCount()
	{
		int count = 0;
		for (int i = 0; i < activeConnections.size(); i++)
		{
			TransferTask connection = (TransferTask)activeConnections.elementAt(i);
			count += connection.getPendingCount();
		}
		return count;
	}
	
	public final MitrVector getStatusReport()
	{
		MitrVector report = new MitrVector();
		report.add(new MitrString("Current Connections: " + activeCount));
		report.add(new MitrString("Upload Data: " + uploadBytes));
		report.add(new MitrString("Download Data: " + downloadBytes));

		int requestCount = 0;
		report.add(new MitrString("Requests: " + requestCount));
		report.add(new MitrString("Responses: " + responseCount));
		report.add(new MitrString("Queued Requests: " + pendingCount()));
		
		report.add(new MitrString("Pending Requests: " + pendingRequestCount()));
		
		report.add(new MitrString("Next Connection: " + TransferTask.getIdCounter()));
		
		return report;
	}
	
	public final synchronized void addUploadBytes(long size)
	{
		uploadBytes += size;
	}
	
	private synchronized void addDownloadBytes(long size)
	{
		downloadBytes += size;
	}
	
	private synchronized void countResponse()
	{
		responseCount++;
	}
	
	public final void terminate()
	{
		super.terminate();
		for (int i = 0; i < activeConnections.size(); i++) {
			TransferTask conn = ((TransferTask)activeConnections.elementAt(i));
			conn.terminate();
		}
	}

	/** The filter telling ordinary requests from discretionary ones */
	static RecordFilter getReadyFilter(ConnectionManager manager)
	{
		return manager.readyFilter;
	}

	final void setModeFromEvent(int net)
	{
		// Mode 4 is always taken; any other switch happens only from mode 1.
		if (4 == net)
			mode = 4;
		if (mode != 1)
			return;
		if (8 == net)
			mode = 8;
		else if (2 == net)
			mode = 2;
	}
}
