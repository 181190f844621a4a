/*
 * Runs one device connection as a stack of protocol layers. The constructor chains multiplexer,
 * discovery, security, version and traffic, and run() attaches the bottom traffic layer to the
 * transport and reads until an exception ends the loop. The layers call back into this object as
 * version, device identity, discovery, destination and reports arrive. After discovery, a
 * connection report or a redirect report, a chain of notification filters is re-checked; the first
 * time all pass, state listeners are told the connection is complete and it is registered with
 * DeviceConnectionManager. setTransport must come before run(), and a facility named "Facility_CC"
 * must be added before versionDone, disconnect or redirect, which look it up.
 */
package net.syralia.edp.server;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.syralia.edp.common.ConnectionReportMessage;
import net.syralia.edp.common.MT;
import net.syralia.edp.common.Multiplexer;
import net.syralia.edp.common.OverloadException;
import net.syralia.edp.common.SecurityEnforcer;
import net.syralia.edp.common.SecurityEnforcerMP;
import net.syralia.edp.common.SecurityEnforcerNonMP;
import net.syralia.edp.common.SecurityListener;
import net.syralia.edp.common.SecuritySchemeSettings;
import net.syralia.edp.common.SecuritySchemeSource;
import net.syralia.edp.common.SecuritySettings;
import net.syralia.edp.common.Traffic;
import net.syralia.edp.common.Transport;
import net.syralia.edp.common.TransportWriteErrorListener;
import net.syralia.edp.common.message.IncomingMessageEnd;
import net.syralia.edp.common.message.MessageEndUtil;
import net.syralia.edp.common.security.Security;
import net.syralia.protocol.common.ConnectionStateListener;
import net.syralia.protocol.common.DeviceID;
import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.protocol.common.EventTracker;
import net.syralia.protocol.common.ProtocolContext;
import net.syralia.protocol.common.ProtocolEvent;
import net.syralia.protocol.common.ProtocolEventImpl;
import net.syralia.protocol.common.ProtocolTransport;
import net.syralia.protocol.server.ConnectionReport;
import net.syralia.protocol.server.DeviceConnectionManager;
import net.syralia.protocol.server.TrafficReport;
import net.syralia.util.PropertiesManager;
import net.syralia.util.lang.ThrowableUtil;
import net.syralia.util.log.Log;
import net.syralia.util.net.IPAddress;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Implements the listener interface of each layer it drives, so one object receives discovery,
 * report, version, security and transport write-error callbacks.
 */
public class  DeviceProtocol
    implements Runnable
             , EDPDeviceConnection
             , DiscoveryListener
             , ConnectionReportListener
             , RedirectReportListener
             , VersionListener
             , SecurityListener
    		 , TransportWriteErrorListener 
{



	/**
	 * the name of the system property which is looked up to see whether to add or not to the scheduler the task
	 * which checks if a connection is inactive, after a configured period of time.
	 * If the property is not specified, then this task is not added.
	 */
	private static final String STOP_INACTIVE_CONNECTIONS = "server.stop.inactive.connections";
	
	/**
	 * the name of the system property which is looked up to specify as a count (in millisecs) a period of time to wait between tests for find out whether a connection is idle for too long.
	 */
	private static final String INACTIVE_WAIT_PERIOD = "server.inactive.wait";

	/**
	 * the default value (used when is not specified {@link #INACTIVE_WAIT_PERIOD}) for waiting until checking again if the connection is idle.
	 */
	private static final int INACTIVE_WAIT_MSEC = 10 * 1000;

	/**
	 * the default value (used when is not specified {@link #INACTIVE_WAIT_PERIOD}) for waiting until checking again if the connection is idle.
	 */
	private static final String INACTIVE_WAIT_PERIOD_DEF = new Integer(INACTIVE_WAIT_MSEC).toString();
	
	/** close the transport on shutdown if a certain system property is set to 'true' */
	private static final String FORCE_CONNECTION_REMOVAL = "server.force.connection.removal";

	/**
	 * Read once per instance; only the exact string "true" turns on event tracking and debug
	 * logging, and any other value or an absent property leaves both off.
	 */
	private boolean debugEnabled = "true".equals(PropertiesManager.getInstance().getProperty("server.debug.messages"));
    /**
     * Defaults to "true" when the property is absent, so write errors remove the connection unless
     * the property holds some other value.
     */
    private boolean removeOnErrors = "true".equals(PropertiesManager.getInstance().getProperty("server.remove.on.errors","true"));

	public static final boolean DEBUG = false;
    public static final String PROT_GROUP = "Protocol";

    /**
     * the job created when scheduling to find whether the connection is active or not.
     */
    protected static final String JOB_PROT = "Protocol";
    
	/**
	 * the trigger created that schedules when a certain activity check should take
	 * place, to determine if the connection is idle for too long.
	 * 
	 */
	protected static final String TRIGGER_PROT = "Protocol";

	/**
	 * Key under which accKey is put into the Quartz job data map, so the scheduled job carries
	 * this protocol's key.
	 */
	protected static final String ACCKEY = "Key";

    protected static final String IN = "in";
    protected static final String OUT = "out";

    /**
     * Facilities by the name given to add(); getFacility looks them up here and
     * informFacilitiesOfDeviceID walks every entry.
     */
    private Map facilities = new HashMap();
    private Multiplexer multiplexer = new Multiplexer();
    private Security security = new Security();
    private Discovery discovery = new Discovery();
    private Version version = new Version();
    private Traffic traffic = new Traffic();
    private Transport transport;
    /**
     * Lowest layer of the chain built in the constructor; configureProtocol attaches it to the
     * transport when run() starts.
     */
    private IncomingMessageEnd stackBottom;
	/**
	 * Zero until versionDone stores the negotiated version; the version filters and discoveryDone
	 * branch on it.
	 */
	private int connVersion;
    private DeviceIdentifier id;
    private DiscoveryInformation di;
    private boolean redirectReportReceived = false;

    /**
     * Null until a report arrives or getConnectionReport builds a default one; NotVersionOneFilter
     * counts any non-null value as received.
     */
    private ConnectionReport connectionReport;
    
    /**
     * Set once the connection is handed to DeviceConnectionManager;
     * InDeviceConnectionManagerFilter then fails, which prevents a second registration.
     */
    private boolean inDeviceConnectionManager = false;
    /**
     * Set by disconnect and redirect before they send. It makes closed() true, keeps run() from
     * treating the ending exception as a device closure, and makes shutdownConnection stop the
     * transport.
     */
    private boolean expectingRemoteClose = false;
	private boolean receivedDiscoveryDone  = false;
	private NotificationFilter filter;
	/**
	 * Required security settings, given to each enforcer created in add() and overwritten from the
	 * scheme source once a destination is known.
	 */
	private SecuritySettings settings = null;
	private SecuritySchemeSource securitySchemeSource = null;
	private List stateListeners;
	private ProtocolContext context;
	private boolean connectionClosedByDevice = false;
	private Date startTime;
	private EventTracker eventTracker;

	/**
	 * the key that identifies the JOB that schedules the check for finding out if the connection is idle for too long.
	 */
	long accKey = -1;

    /**
     * Installs four filters, so completion needs discovery done and a device ID. Versions other
     * than 1 also need both reports, and the connection must not already be registered.
     */
    public DeviceProtocol(ProtocolContext context)
    {
		this.context = context;
		stateListeners = new ArrayList();
		eventTracker = new EventTracker();
		
		// Create security settings object and set default values.
		settings       = new SecuritySettings();
		
        version.setVersionListener(this);
        discovery.setDiscoveryListener(this);

        // The order fixes the chain: multiplexer, discovery, security, version, traffic; the last
        // layer attached becomes stackBottom.
        MessageEndUtil.attach( multiplexer,  discovery );
        MessageEndUtil.attach( discovery,    security  );
        MessageEndUtil.attach( security,     version   );
        MessageEndUtil.attach( version,      traffic  );
        stackBottom = traffic;
        filter = new NotificationFilter();
        addNotificationFilter( new InDeviceConnectionManagerFilter() );
        addNotificationFilter( new VersionOneFilter() );
        addNotificationFilter( new NotVersionOneFilter() );
        addNotificationFilter( new DiscoveryDoneFilter() );
        security.setContext( context );
		security.addSecurityListener(this);
		
		startTime = new Date();
		

		// Like every event given to addEvent, this is recorded only when debug is enabled.
		addEvent( new ProtocolConstructed() );
    }

	/**
	 * adds this event to the event tracker.
	 * 
	 * @param event
	 */
	public void addEvent(ProtocolEvent event)
	{
		if (debugEnabled)
		{
			eventTracker.add(event);
		}
	}

	public void dumpEventList()
	{
		if (debugEnabled)
		{
			Log.log(this, eventTracker.toString(), 1, 8196);
		}
	}
		
	public EventTracker getEventTracker()
	{
		return eventTracker;
	}

    /**
     * Builds the full stack through the other constructor first, so the flag is set on an already
     * configured security layer.
     */
    public DeviceProtocol(ProtocolContext context, boolean isAic )
    {
		this(context);
        security.setAICFlag(isAic);
    }

    public void setTransport(ProtocolTransport t)
    {
		// Only Transport instances are accepted because run() attaches the layer stack to the
		// transport and registers for its write errors; any other type throws RuntimeException and
		// leaves the field unchanged.
		if (! (t instanceof Transport))
		{
			throw new RuntimeException("The ProtocolTransport must "
			                           + "implement the 'Transport' interface "
                                       + "to be part of the Embrace Device Protocol.");
		}
		else
		{
            this.transport = (Transport)t;
		}
    }

	public String getTransportName()
	{
		if (transport == null)
		    return "None";
		return (transport.toString());
	}

	public ConnectionReport getConnectionReport()
	{
        // Lazily builds a report from an empty ConnectionReportMessage and caches it until
        // connectionReportArrived replaces it; calling this early also satisfies
        // NotVersionOneFilter's report check.
        if (connectionReport == null)
        {
           	ConnectionReportMessage message = new ConnectionReportMessage();
    	    connectionReport = EDPConnectionReportMessage.create(message);
        }
		return connectionReport;
	}

	public int getVersion()
	{
		return connVersion;
	}

	public DeviceIdentifier getDeviceID()
	{
		return id;
	}

	public String getDeviceType()
	{
		// Throws NullPointerException while di is still null, that is before discovery or a
		// destination URL has been delivered.
		return di.getDeviceType();
	}

	public URL getDestination()
	{
		// Same precondition as getDeviceType: di must already be set.
		return di.getDestination();
	}

	public Security getSecurityLayer()
	{
	    return security;
	}

	public Multiplexer getMultiplexerLayer()
	{
	    return multiplexer;
	}

	public Version getVersionLayer()
	{
	    return version;
	}

	public Discovery getDiscoveryLayer()
	{
	    return discovery;
	}

	public ProtocolTransport getTransportLayer()
	{
	    return transport;
	}


	public boolean closed()
	{
		// True once the device ended the connection unexpectedly in run(), or once this side asked
		// for a disconnect or redirect.
		return ( connectionClosedByDevice || expectingRemoteClose );
	}

	public boolean closedByDevice()
	{
		return connectionClosedByDevice;
	}

	public Date getStartTime()
	{
		return startTime;
	}
    /**
     * Builds the path from the facility through a security enforcer to multiplexer subchannel
     * scid. The enforcer type follows the facility's isMPschema flag and receives this protocol's
     * settings object. A later add under the same name replaces the earlier map entry.
     */
    public void add( int       scid
                   , Facility  facility
                   , String    name)
    {
        SecurityEnforcer security;
        if (facility.isMPschema() )
            security = new SecurityEnforcerMP(this.settings);
        else
            security = new SecurityEnforcerNonMP(this.settings);

        MessageEndUtil.attach((IncomingMessageEnd)facility, security);
        MessageEndUtil.attach(security, multiplexer.getSubchannel(scid));
        facilities.put(name,facility);
    }

    public void discoveryDestination(DiscoveryInformation di)
	{
		// di is stored before validating because validateUsedSecurity reads the destination from
		// it.
		this.di=di;
		validateUsedSecurity();
	}

    public void destinationURLArrived(URL destinationURL)
    {
        // An empty DiscoveryInformation is created when none exists yet, so the destination can
        // arrive before discovery is done; discoveryDone later replaces di as a whole.
        if ( di==null )
        {
            di=new DiscoveryInformation();
        }
        di.setDestination(destinationURL);
        validateUsedSecurityNew(destinationURL);
        addEvent( new DestinationProcessed() );
    }

	public void discoveryDone(DiscoveryInformation di)
	{
		// Replaces di with the final discovery data, marks discovery done and re-checks the
		// filters; this is the only place DiscoveryDoneFilter becomes satisfied.
		this.di = di;
		// Newer protocol versions take the destination from the security layer.
		if (getVersion()> 256)
		{
		// For example, a negotiated version of 257 takes this branch, while 256 or lower keeps the
		// destination that discovery supplied.
		URL url = null;
			try
			{
				url = new URL(getSecurityLayer().getDestinationURL());
			}
			catch (Exception e)
			{
			}
			// If the URL could not be built, url is still null here, so the destination is
			// cleared.
			this.di.setDestination(url);
		}
		debug("Discovery done message received for: " + id);
		receivedDiscoveryDone = true;
		receivedNewInformation();
		addEvent( new DiscoveryProcessed() );
	}

	public void versionDone(int version)
	{
		// Needs the "Facility_CC" facility, because informLayersOfVersion passes the version to it
		// before the security and discovery layers.
		connVersion = version;
        informLayersOfVersion();
	}

	private void disconnectPrivate()
	{
		// Stops the transport without catching exceptions, unlike closeTransport.
		transport.stop();
	}

	public void versionFailure()
	{
		// Listeners hear of the failure before the transport is stopped.
		informConnectionStateListenersOfFailure();
		disconnectPrivate();
	}
	
	public void addConnectionStateListener(ConnectionStateListener listener)
	{
		stateListeners.add(listener);
	}

	private void informConnectionStateListenersOfFailure()
	{
		for (Iterator i = stateListeners.iterator(); i.hasNext();)
		{
			((ConnectionStateListener)(i.next())).connectionFailed(id);
		}
	}

	private void informConnectionStateListenersOfCompletion()
	{
		for (Iterator i = stateListeners.iterator(); i.hasNext();)
		{
			((ConnectionStateListener)(i.next())).connectionComplete(id);
		}
	}

	public void setSecuritySchemeSource( SecuritySchemeSource securitySchemeSource )
	{
		this.securitySchemeSource = securitySchemeSource;
	}

	/**
	 * Copies the scheme source's settings for the destination when there are any, then compares
	 * them with what was used. An authentication mismatch is reported with violation(true). A
	 * discovery scheme mismatch is checked only when authentication matched, and is reported with
	 * violation(false). With no scheme source, the existing settings are compared unchanged.
	 */
	private void validateUsedSecurity()
	{
		// Update Security Settings Information.
		SecuritySchemeSettings sss = null;
		
		// Get the settings from the scheme source.
		URL destination = di.getDestination();
		if ( securitySchemeSource != null )
		{
			sss = securitySchemeSource.getSecuritySchemeSettings( destination );
		}
		if ( sss != null )
		{
			settings.setIdVerification( sss.getAuthenticationScheme() );
			settings.setNonMpSchema( sss.getDiscoveryScheme() );
			settings.setMpSchema( sss.getMessagePassingScheme() );
		}
		
		if ( settings.getAuthenticationScheme() != security.getUsedAuthentication() )
		{
			Log.log(this, 
			     "The authentication scheme used did not match the "
			     + " authentication scheme required.\n"
			     + "The settings require '"
			     + settings.getAuthenticationScheme()
			     + "' but '"
			     + security.getUsedAuthentication()
			     + "' was used."
			     , 4
			     , 8196);

			security.violation(true);
		}
		else if( settings.getDiscoveryScheme()
		      != discovery.getUsedSchema() )
		{
			Log.log(this,
			     "Discovery did not match the required security.\n"
			     + "Settings require '"
			     + settings.getDiscoveryScheme()
			     + "' but '"
			     + discovery.getUsedSchema()
			     + "' was used."
			     , 4
			     , 8196);

			security.violation(false);
		}
	}
	
	/**
	 * Also copies the application-enforced message-passing flag and the key size, and runs both
	 * checks independently, so one call can report two violations; no discovery scheme check is
	 * made here.
	 */
	private void validateUsedSecurityNew( URL destination )
	{
		// Update Security Settings Information.
		SecuritySchemeSettings sss = null;
		
		// Get the settings from the scheme source.
		if ( securitySchemeSource != null )
		{
			sss = securitySchemeSource.getSecuritySchemeSettings( destination );
		}
		if ( sss != null )
		{
			settings.setIdVerification( sss.getAuthenticationScheme() );
			settings.setNonMpSchema( sss.getDiscoveryScheme() );
			settings.setMpSchema( sss.getMessagePassingScheme() );
			settings.setApplicationEnforcedMessagePassingSecurity( sss.isApplicationEnforcedMessagePassingSecurity() );
			settings.setKeySize( sss.getEncryptionKeySize() );
		}
		
		debug( "Using application security settings: " + settings );
		
		if ( settings.getAuthenticationScheme() != security.getUsedAuthentication() )
		{
			Log.log(this, 
			     "Authentication did not match the required security.\n"
			     + "Settings require '"
			     + settings.getAuthenticationScheme()
			     + "' but '"
			     + security.getUsedAuthentication()
			     + "' was used."
			     , 4
			     , 8196);

			security.violation(true);
		}
		// Key size is checked only when some authentication scheme is required, so a required
		// scheme of 0 skips it. For example, a required size of 16 bytes with 8 used logs the
		// mismatch and reports a violation.
		if
		(
		           settings.getAuthenticationScheme() != 0
		        && settings.getEncryptionKeySize() != security.getKeySize()
		)
		{
			Log.log
			(
			     this,
			     "Encryption key did not have the required size.\n"
			     + "Settings require a size of "
			     + settings.getEncryptionKeySize()
			     + " bytes but a size of "
			     + security.getKeySize()
			     + " bytes was used."
			     , 4
			     , 8196
			);

			security.violation(true);
		}
	}

    /**
     * Combines filters with AND. Using &= instead of && means every filter is still evaluated
     * after one fails, and an empty list counts as satisfied.
     */
    public class NotificationFilter implements ConnectionNotificationFilter {
		
        private List filters = new ArrayList();

        public boolean satisfied() {
            boolean result = true;
            for (Iterator it = filters.iterator() ; it.hasNext() ;)
            {
                result &= ((ConnectionNotificationFilter) it.next()).satisfied();
             }
            return result;
        }
        public void add( ConnectionNotificationFilter f ) {
            filters.add(f);
        }
    }

    /**
     * Fails once the connection is registered, so completion happens at most once per protocol
     * object.
     */
    public class InDeviceConnectionManagerFilter implements ConnectionNotificationFilter {
        public boolean satisfied()
        {
            return !DeviceProtocol.this.inDeviceConnectionManager;
        }
    }
    /**
     * For version 1 the device ID is the only extra requirement; other versions pass here and are
     * handled by NotVersionOneFilter.
     */
    public class VersionOneFilter implements ConnectionNotificationFilter
 {
        public boolean satisfied()
        {
            if (DeviceProtocol.this.connVersion != 1)
                return true;
            return DeviceProtocol.this.id != null;
        }
    }
    /**
     * For any version except 1, completion also needs the device ID, a connection report and a
     * redirect report; version 1 passes here.
     */
    public class NotVersionOneFilter implements ConnectionNotificationFilter
    {
        public boolean satisfied()
        {
            if (DeviceProtocol.this.connVersion == 1)
                return true;
            return DeviceProtocol.this.id != null &&
                   DeviceProtocol.this.connectionReport != null &&
                   DeviceProtocol.this.redirectReportReceived;
        }
    }

	public class DiscoveryDoneFilter implements ConnectionNotificationFilter
	{
		public boolean satisfied()
			{
				return receivedDiscoveryDone;
			}
	}

	/**
	 * Builds the report from the message and adds protocol name and version, plus keep-alive and
	 * address properties depending on the transport type, then re-checks the filters. The version
	 * recorded is whatever versionDone stored, which is 0 if it has not yet run.
	 */
	public void connectionReportArrived(ConnectionReportMessage connectionReportMessage)
	{
		connectionReport = EDPConnectionReportMessage.create(connectionReportMessage);
		connectionReport.setProperty("protname", "CDP");
		connectionReport.setProperty("protvers", new Integer(getVersion()));

		//add properties to connectionreport that are not transported via the connectionreport, but are accessible from the transport.
		if (transport instanceof MT)
		{
			MT myT = (MT) getTransportLayer();
			InetAddress lastKnownAddress = myT.getPeerIPAddress();
			if (lastKnownAddress != null)
			{
				IPAddress lastKnownIPAddress = new IPAddress(lastKnownAddress.getHostAddress());
				IPAddress lastReportedIP = connectionReportMessage.getIPAddress();
				// lastknownaddress is set only when the peer address seen by the transport equals
				// the IP address the device reported; otherwise the property is left out.
				if (lastKnownIPAddress != null)
				{
					if (lastKnownIPAddress.equals(lastReportedIP))
					{
						connectionReport.setProperty("lastknownaddress", lastReportedIP);
					}
				}
			}
			connectionReport.setProperty("commlayername", "MT");
			connectionReport.setProperty("commlayervers", new Integer(myT.getVersion()));
			connectionReport.setProperty("commlayerrx", new Integer(myT.getKeepAliveRx()));
			connectionReport.setProperty("commlayertx", new Integer(myT.getKeepAliveTx()));
			connectionReport.setProperty("commlayerwait", new Integer(myT.getKeepAliveWait()));
			connectionReport.setProperty("devnetaddr", myT.getRemoteAddr());

		}
		else if (transport instanceof MDHConnection)
		{
			MDHConnection myT = (MDHConnection) transport;
			connectionReport.setProperty("commlayername", "MDH");
			connectionReport.setProperty("commlayervers", new Integer(myT.getVersion()));
			connectionReport.setProperty("commlayerrx", new Integer(myT.getKeepAliveRx()));
			connectionReport.setProperty("commlayertx", new Integer(myT.getKeepAliveTx()));
			connectionReport.setProperty("commlayerwait", new Integer(myT.getKeepAliveWait()));
			connectionReport.setProperty("devnetaddr", myT.getRemoteAddr());
			connectionReport.setProperty("viaheader", myT.getViaHeader());

		}
		receivedNewInformation();
		addEvent( new ConnectionReportProcessed() );
	}

	public void redirectReportArrived()
	{
		// Only the flag is kept; the report's content is not stored.
		redirectReportReceived = true;
		receivedNewInformation();
		addEvent( new RedirectReportProcessed() );
	}

    private void receivedNewInformation()
	{
		// When every filter passes, this notifies listeners, marks the connection registered and
		// adds it to DeviceConnectionManager under the current id.
		if (filter.satisfied())
		{
			informConnectionStateListenersOfCompletion();
			inDeviceConnectionManager = true;
			debug("Notifying DCM of new connection: " + id);
			DeviceConnectionManager.getInstance().addDeviceConnection(id, this);
			Log.log(this, "Connection opened.", 1, 8196);
		}
	}

	public void addNotificationFilter(ConnectionNotificationFilter filter)
	{
		// Appends to the composite filter, so the new check joins those made on the next arrival.
		this.filter.add(filter);
	}

	/**
	 * shutdown this connection.
	 */
	public void shutdownConnection()
	{

		//schedule the checker for inactive connections.
		if ("true".equals(System.getProperty(STOP_INACTIVE_CONNECTIONS)))
		{
			// Registers this protocol with ActivityCheckerJob and schedules the watch; a
			// SchedulerException surfaces as RuntimeException before the transport checks below
			// run.
			startInactiveConnectionChecker();
		}

		// Either the force property or a pending disconnect or redirect stops the transport; with
		// neither, the transport is left open.
		if ("true".equals(System.getProperty(FORCE_CONNECTION_REMOVAL)))
		{
			closeTransport();
		}

		if (expectingRemoteClose)
		{
			closeTransport();
		}
	}

	/**
	 * schedule the checker for inactive connections.
	 * uses the {@link #INACTIVE_WAIT_PERIOD} system property to determine the period used to wait between checks for if the connection is idle for too long.
	 */
	private void startInactiveConnectionChecker()
	{
		try
		{
			Scheduler scheduler = new StdSchedulerFactory().getScheduler();

			// The returned key names both the job and the trigger, for example key 3 gives
			// "Protocol_3" for each.
			accKey = ActivityCheckerJob.storeProtocol(this);

			String jobName = getJobName(accKey);
			String triggerName = getTriggerName(accKey);
			
			//determine the period of time to wait between scheduled checker tests for whether connection is idle for too long.
			int period = DeviceProtocol.INACTIVE_WAIT_MSEC;
			String property = System.getProperty
			    ( DeviceProtocol.INACTIVE_WAIT_PERIOD
			    , DeviceProtocol.INACTIVE_WAIT_PERIOD_DEF
			    );
			try
			{
				// A value such as "5000" gives 5000 ms between checks. An unparsable value falls
				// back to 10000 ms, and so does an absent property, through the default string.
				period = Integer.parseInt(property);
			}
			catch (NumberFormatException e1)
			{
				period = INACTIVE_WAIT_MSEC;
			}
			
			JobDetail jobDetail;

			//make sure the Job does not exist
			scheduler.unscheduleJob(triggerName, TRIGGER_PROT);
				
			// The trigger defined next starts now, has no end time and repeats indefinitely at the
			// chosen period in milliseconds.
			jobDetail = new JobDetail(jobName, JOB_PROT
					, ActivityCheckerJob.class);
				
			//Here is a watchdog
			SimpleTrigger trigger = new SimpleTrigger(
								   triggerName
								  ,TRIGGER_PROT
								  ,jobName
								  ,JOB_PROT
								  ,new Date()
								  ,null
								  ,SimpleTrigger.REPEAT_INDEFINITELY
								  ,period
						  	);

			
			// Puts the key into the job's data map under "Key", so the job has it whenever it
			// fires.
			jobDetail.getJobDataMap().put
					     ( ACCKEY
					     , accKey
					     );
			scheduler.scheduleJob(jobDetail,trigger);
		}
		catch (SchedulerException e)
		{
			// Failures are logged and rethrown unchecked, so shutdownConnection stops at this
			// point.
			String errorDescription = "Unable to start InactiveConnectionChecker: "
									  + e.toString();
			Log.log(this, errorDescription, 4, 4 );
			throw new RuntimeException( errorDescription );
		}
	}


	private void stopInactiveConnectionChecker()
	{
		// accKey stays -1 unless the checker was started, so a connection that never scheduled one
		// skips this; the key is not reset afterwards.
		if(accKey>=0)
		{
			try
			{
				ActivityCheckerJob.dropProtocol(accKey);
				
				//now unschedule the Job
				Scheduler scheduler = new StdSchedulerFactory().getScheduler();
				scheduler.unscheduleJob(DeviceProtocol.getTriggerName(accKey), JOB_PROT);
			}
			catch (SchedulerException e)
			{
				String errorDescription = "Unable to stop InactiveConnectionChecker: " + e.toString();
				Log.log(this, errorDescription, 4, 4 );
				throw new RuntimeException( errorDescription );
			}
		}
	}
	
    protected static String getTriggerName( long key )
	{
		// Trigger and job names use the same pattern and the same group string, so one key gives
		// identical names for both.
		return TRIGGER_PROT+"_"+key;
	}

	protected static String getJobName( long key )
	{
		return JOB_PROT+"_"+key;
	}

	public void disconnect()
	{
		// The flag is set before the disconnect is sent, so the transport failure that follows is
		// not treated as the device closing the connection.
		expectingRemoteClose = true;
		getControl().sendDisconnect();
	}

    private ConnectionControl getControl()
    {
        // getFacility throws RuntimeException when no facility was added under "Facility_CC".
        return (ConnectionControl) getFacility("Facility_CC");
    }

    public Facility getFacility(String name)
    {
        Facility facility = (Facility)facilities.get(name);
        if (facility==null)
            throw new RuntimeException("The facility \""+name+"\" is not" +
                                       " registered with the Device Protocol");
        return facility;
    }

	public void redirect(List urls)
	{
		// Same ordering as disconnect: the flag is raised before the redirect is sent.
		expectingRemoteClose = true;
		getControl().sendRedirect(urls);
	}

	
	/**
	 *  Expects that the transport has already been opened.
	 */
	public void run()
	{
		// The stack is attached and the write-error listener registered before the transport
		// starts.
		configureProtocol(transport);
		transport.addWriteErrorListener(this);
		transport.start();
		try
		{
			// This loop will be ended when an exception is thrown.
			while (true)
			{
				// Each receive blocks, and only an exception leaves the loop.
				transport.receive(true);
			}
		}
		catch (EOFException e) 
		{
		}
		catch (OverloadException e)
		{
			// End of stream ends the loop silently and an overload is only logged; neither path
			// stops the transport or informs listeners here.
			Log.log(this, e.getMessage(), 2, 8192);
		}
		catch (Exception e)
		{
			// An exception after disconnect or redirect is expected. Otherwise it counts as a
			// closure by the device, is logged with its stack trace and is reported to listeners
			// as a failure.
			if (!expectingRemoteClose)
			{
				connectionClosedByDevice = true;
				Log.log
				    ( this
					, "Unhandled exception while running device protocol:\n"
					  + ThrowableUtil.getStackTrace(e)
					, 2
					, 9220
					);
				unexpectedConnectionClosure();
			}
			// The transport is stopped in both cases, and any failure while stopping is ignored.
			try { transport.stop(); } catch (Exception e1) {}
		}
	}

	public void transportClosed()
	{
		// Removes the scheduled activity check, takes the connection out of
		// DeviceConnectionManager only if it was registered, then dumps the events when debug is
		// on.
		Log.log(this, "Connection closed.", 1, 8196);
		stopInactiveConnectionChecker();
		if (inDeviceConnectionManager)
		{
			DeviceConnectionManager.getInstance().removeDeviceConnection(id);
		}
		addEvent(new TransportClosed());
		dumpEventList();
	}

	public void writeError(IOException e)
	{
		if (removeOnErrors)
		{
			// Removal runs on a new thread, so the caller returns without waiting; with
			// removeOnErrors false, write errors are ignored.
			new Thread(new Runnable()
				{
					public void run()
						{
							DeviceConnectionManager.getInstance().removeDeviceConnection(id);
						}
				}).start();
		}
	}

	public void closeTransport()
	{
		try
		{
			// Any exception from stopping is swallowed, unlike in disconnectPrivate.
			transport.stop();
		}
		catch (Exception e) {}
	}

    public String toString()
    {
        return "Embrace Device Protocol";
    }

	private void logException(Exception e, int level)
	{
		Log.log(this, e.getMessage(), level, 8196);
	}

	private void debug(String message)
	{
		if (debugEnabled)
			Log.log(this, message, 1, 8708);
	}

	private void configureProtocol(Transport transport)
	{
		MessageEndUtil.attach( stackBottom
                             , transport
                             );
	}

	private void informFacilitiesOfDeviceID()
	{
		// Pushes the id to each registered facility; facilities added after securityDone do not
		// receive it from add().
		for (Iterator i = facilities.keySet().iterator(); i.hasNext();)
		{
			((Facility)facilities.get(i.next())).setDeviceID(id);
		}
	}

	private void informLayersOfVersion()
	{
		/*
		 * Many of the layers will have to be notified of the connection version.
		 */
		getControl().setVersion(connVersion);
                getSecurityLayer().setProtocolVersion(connVersion);
                getDiscoveryLayer().setProtocolVersion(connVersion);
	}

    private void unexpectedConnectionClosure()
	{
		informConnectionStateListenersOfFailure();
	}

	public void securityDone(DeviceID id)
	{
		// Stores the id and passes it to the facilities but does not re-check the filters, so
		// completion waits for the next discovery or report arrival.
		this.id=id;
		informFacilitiesOfDeviceID();
	}
	
	public void securityFailure()
	{
		// Handled the same way as versionFailure: listeners first, then the transport is stopped.
		informConnectionStateListenersOfFailure();
		disconnectPrivate();
	}

	public void deviceIDArrived(DeviceID id)
	{
	}

	public TrafficReport getTrafficReport()
	{
		// Builds a new report from the traffic layer's byte counts on each call.
		return new TrafficReport(traffic.getBytesIn(), traffic.getBytesOut());
	}

	/**
	 * These named events are stored by addEvent when debug is enabled and printed by dumpEventList
	 * when the transport closes.
	 */
	class ProtocolConstructed extends ProtocolEventImpl
	{
		public ProtocolConstructed()
		{
			super("Protocol constructed");
		}
	}
	
	class DiscoveryProcessed extends ProtocolEventImpl
	{
		public DiscoveryProcessed()
		{
			super("Discovery processed");
		}
	}
	
	class DestinationProcessed extends ProtocolEventImpl
	{
		public DestinationProcessed()
		{
			super("Destination processed");
		}
	}
	
	class RedirectReportProcessed extends ProtocolEventImpl
	{
		public RedirectReportProcessed()
		{
			super("Redirect report processed");
		}
	}
	
	class ConnectionReportProcessed extends ProtocolEventImpl
	{
		public ConnectionReportProcessed()
		{
			super("Connection report processed");
		}
	}
	
	class TransportClosed extends ProtocolEventImpl
	{
		public TransportClosed()
		{
			super("Transport closed");
		}
	}
    
}
