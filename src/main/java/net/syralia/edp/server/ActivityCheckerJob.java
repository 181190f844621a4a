package net.syralia.edp.server;

import java.util.Hashtable;

import net.syralia.protocol.server.TrafficReport;
import net.syralia.util.log.Log;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.StatefulJob;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Quartz Job that checks for device activity on the traffic report.
 * If stalled, it closes the connection.
 */
public class ActivityCheckerJob
		implements Job, StatefulJob
{


	private static Hashtable protocols = new Hashtable();

	private static long key = 0;

	/**
	 * Store protocol object for later lookup.
	 *
	 * @param dp is an instance of the device protocol to watch.
	 * @return a handle to pass into the data map of the job detail.
	 */
	static synchronized public long storeProtocol( DeviceProtocol dp )
	{
		long retval = key++;
		protocols.put( "" + retval, dp );
		return retval;
	}
	
	static public void dropProtocol( long key )
	{
	    protocols.remove( "" + key );
	    try
	    {
	        Scheduler sched = new StdSchedulerFactory().getScheduler();
	        sched.unscheduleJob( DeviceProtocol.getTriggerName( key ), "Protocol" );
	    }
	    catch ( Exception e )
	    {
	        Log.log( null, "Unable to unschedule ActivityCheckerJob: " + e.toString(), 4, 513 );
	    }
	}

	public void execute( JobExecutionContext ctx )
	throws JobExecutionException
	{
		JobDataMap jdm = ctx.getJobDetail().getJobDataMap();
		long key = jdm.getLong( "Key" );
		try
		{
			DeviceProtocol dp = (DeviceProtocol) protocols.get( "" + key );
			TrafficReport tr = dp.getTrafficReport();
			int in = tr.getBytesIn();
			int out = tr.getBytesOut();
			if ( jdm.containsKey( "in" ) )
			{
				int cin = jdm.getInt( "in" );
				int cout = jdm.getInt( "out" );
				if ( ( cin == in ) && ( cout == out ) )
				{
					// This guy's not responding - drop the connection.
					dp.closeTransport();
					dropProtocol( key );

					return ;

				}

			}
			// Keep'em up here to the next go-round
			jdm.put( "in", in );
			jdm.put( "out", out );
		}
		catch ( Exception e )
		{
 			Log.log( this, "Unable to execute ActivityCheckerJob: " + e.toString(), 4, 513 );
		}
	}

}
