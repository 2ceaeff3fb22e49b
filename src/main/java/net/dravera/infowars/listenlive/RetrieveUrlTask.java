package net.dravera.infowars.listenlive;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

/**
 * AsyncTask which handles the stream url retrieval and applies the
 * result to the view.
 */
class RetrieveUrlTask extends AsyncTask<MergeMain, Void, MergeMain> {
	/**
	 * Errors caught in the background are kept here so applyResult can report them on the UI
	 * thread.
	 */
	private Exception exception = null;
	public String streamUrl = null;
	public String proxyUrl = null;
	/**
	 * 0 means success, 1 means no network or a failed fetch; applyResult also handles 2, though
	 * fetchStream never sets it.
	 */
	private int errorState = 0;

	/**
	 * Does the work of the AsyncTask.  Tries to retrieve the streamUrl by connecting
	 * to the live stream server.
	 * 
	 * If no network is available we will flag an error state.    
	 */
	protected MergeMain fetchStream(MergeMain... activity) {
		try {
			if(activity[0].networkState.isNetworkAvailable())
			{ 
				// A stream URL is only fetched for the default station id; for any other station
				// streamUrl and proxyUrl stay null and errorState stays 0.
				if (activity[0].getString(R.string.Def_mid).equals(activity[0].stationId)){
			
					//If the default stream is set, Open the URL and retrieve the stream.
					final String queryUrl = "http://stream.example/" + activity[0].serverFileName;
					Log.d("RetreiveURLTask", "Opening URL: " + queryUrl);
				
					streamUrl = activity[0].networkState.readUrl(queryUrl);

					//A null stream may be returned;
					//we will try again before falling back.
					if(streamUrl == null)
						streamUrl = activity[0].networkState.readUrl(queryUrl);
					
					//If stream is still null, populate with last saved stream or regular stream if none saved.
					if(streamUrl == null)
						if(activity[0].lastWorkingStreamUrl.equals(" "))
							streamUrl = activity[0].favStreamUrl;
						else 
							streamUrl = activity[0].lastWorkingStreamUrl;
					
					Log.d("RetreiveURLTask", "Found Stream: " + streamUrl);
				
					//Sets proxyUrl to "http://127.0.0.1:PORT/[streamUrl]".    
					if(activity[0].proxyEnabled && activity[0].proxy != null)
					{
						proxyUrl = String.format("http://127.0.0.1:%d/%s", activity[0].proxy.getPort(), streamUrl);
						Log.d("RetreiveURLTask", "Proxy Stream : " + proxyUrl);					
					}
					//Without the proxy, proxyUrl stays null.    
					else
					{
						proxyUrl = null;
					}
				}
			}
			else 
			{
				errorState = 1;
			}
		
			return activity[0];
		
        }
		catch (Exception e) {
			// The exception is swallowed so the activity is still returned and onPostExecute
			// always runs; it is reported like a missing network.
			this.exception = e;
			errorState = 1;
			
			Log.w("RetreiveURLTask", "Exception");
			Log.w("RetreiveURLTask", e);
        }
		
		return activity[0];
	}
	
	/**
	 * Acknowledges the results of the AsyncTask and modifies the view
	 * based on the results obtained from the task.
	 */
	protected void applyResult(MergeMain activity)
	{
		// This runs on the UI thread after fetchStream, so every activity field change below
		// happens off the background thread.
		if (exception != null)
	         exception.printStackTrace();

		try
		{
			if(errorState == 0)
			{
				// On success the activity gets both URLs, even when they are null because a
				// non-default station was selected.
				activity.streamUrl = streamUrl;
				activity.proxyUrl = proxyUrl;
				activity.playbackState.setState(StateController.WAITING_FOR_PLAY);
				activity.errorViewHelper.setViewVisibility(R.id.internet_error_view, View.GONE);
			}
			else if(errorState == 1)
			{
				activity.playbackState.setState(StateController.WAITING_FOR_PLAY);
				activity.errorViewHelper.setViewVisibility(R.id.internet_error_view, View.VISIBLE);
			}
			else if(errorState == 2)
			{
				activity.playbackState.setState(StateController.WAITING_FOR_PLAY);
				
				// A cancelled task must not start a retry or show the firewall error messages.
				if(!isCancelled())
				{
					activity.retryConnection();
					activity.errorViewHelper.setTextAndVisibility(R.id.firewall_error_view, View.VISIBLE, activity.errorViewHelper.firewallError(streamUrl));
					activity.errorViewHelper.setTextAndVisibility(R.id.fix_this_error_view, View.VISIBLE, activity.getString(R.string.fix_this_link));
					activity.errorViewHelper.setTextAndVisibility(R.id.extra_info_error_view, activity.errorViewHelper.getViewVisibility(R.id.extra_info_error_view) , activity.getString(R.string.extra_info));
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 *  Overrides so that our custom methods can manage stream retrieval.
	 */
	@Override
	protected MergeMain doInBackground(MergeMain... activity) {
        return fetchStream(activity);
    }
    
	/**
	 * Overrides so that our custom methods can manage post-processing.
	 */ 
    @Override
    protected void onPostExecute(MergeMain activity) {
        applyResult(activity);
    }
}
