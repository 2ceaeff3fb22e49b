/*
 * Tracks the state of the play/pause button and swaps its background drawable to match. setState
 * logs the request, then runs the change on the UI thread. There, previousState is saved first,
 * and the new state is applied only if the move from that state is allowed. A move that is not
 * allowed logs an error and leaves currentState and the drawable as they were. The loading
 * AnimationDrawable is captured at construction, fetched again each time buffering begins, and
 * stopped when buffering turns into playing.
 */
package net.dravera.infowars.listenlive;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.widget.ImageView;

/**
 * Manages the state of the playback control button which
 * can be based on the state of the media player system. 
 */
public class StateController {

	private ImageView controlButton;
	
	private MergeMain activity;
	
	private AnimationDrawable loadingAnimation;

	/**
	 * Both states start at DISABLED to match the disabled drawable that initButton leaves on the
	 * button.
	 */
	private int previousState = DISABLED;
	private int currentState = DISABLED;
	
	/**
	 * The values are distinct powers of two, but they are only ever compared in switch cases. An
	 * unknown value gets an empty name and causes no state change.
	 */
	public final static int WAITING_FOR_PLAY = 1;
	public final static int PLAYING = 2;
	public final static int BUFFERING = 4;
	public final static int PAUSED = 8;
	public final static int DISABLED = 16;
	
	public StateController(MergeMain activity)
	{
		this.activity = activity;
		
		controlButton = (ImageView) activity.findViewById(R.id.control_button_view);
		
		initButton();
		
	}

	/**
	 * Setting the loading animation first makes getBackground return its AnimationDrawable, so
	 * loadingAnimation is never null. The disabled drawable then replaces it on screen.
	 */
	private void initButton()
	{
		controlButton.setBackgroundResource(R.anim.loading);
		
		loadingAnimation = (AnimationDrawable) controlButton.getBackground();
		
		controlButton.setBackgroundResource(R.drawable.disabled);		
	}
	
	public int getCurrentState()
	{
		return currentState;
	}
	
	/**
	 * Used only for log output. Any value other than the five constants returns the empty string.
	 */
	public String stateName(int state)
	{
		String stateName = "";
		switch (state)
		{
			case WAITING_FOR_PLAY:
				stateName = "Waiting for play.";
				break;
			case BUFFERING:
				stateName = "Buffering.";
				break;
			case PLAYING:
				stateName = "Playing.";
				break;
			case PAUSED:
				stateName = "Paused.";
				break;
			case DISABLED:
				stateName = "Disabled.";
				break;
		}
		return stateName;
	}
	
	/**
	 * Sets the state of view.  Based on this state, the play-pause button can be rendered
	 * at different states (play, pause, disabled, and buffering) to provide a suitable visual
	 * aid for the current status of the app's play characteristics.
	 * 
	 * For example, the button will only pause if the current state is PLAYING, BUFFERING
	 * or PAUSED and will only set to play from the BUFFERING, PLAYING or
	 * PAUSED states.   
	 * 
	 * @param state - WAITING_FOR_PLAY, PLAYING, BUFFERING, PAUSED, DISABLED
	 */
	public void setState(final int state)
	{

 		// These logs read currentState on the caller's thread, before the posted change runs, so
 		// an earlier change still queued for the UI thread can make the logged previous state out
 		// of date.
 		Log.d("StateController" , "Next State : " + stateName(state));
 		Log.d("StateController", "Previous State : " + stateName(currentState));
		
 		// Both state fields are written only inside this runnable, so every transition happens on
 		// the UI thread, where the button view may be changed.
 		activity.runOnUiThread(new Runnable() {
        	public void run() {
        		
        		// This assignment happens before the check, so a rejected transition still leaves
        		// previousState equal to the unchanged currentState.
        		previousState = currentState;
        		
        		switch (state)
        		{   
        			case WAITING_FOR_PLAY:
        				currentState = WAITING_FOR_PLAY;
        				controlButton.setBackgroundResource(R.drawable.start);
        				break;
        				
        			case PLAYING:
        				// Playing is accepted from PLAYING, BUFFERING or PAUSED. For example,
        				// WAITING_FOR_PLAY to PLAYING falls to default, and the button keeps its
        				// start drawable.
        				switch (previousState)
        				{
        					case PLAYING:
        						currentState = PLAYING;
            					controlButton.setBackgroundResource(R.drawable.pause);
        						break;
        						
        					case BUFFERING:
        						currentState = PLAYING;
            					controlButton.setBackgroundResource(R.drawable.pause);
            					
        						// The pause drawable has already replaced the animation on screen;
        						// this stops the drawable captured when buffering began.
        						loadingAnimation.stop();
        						break;
        					
        					case PAUSED:
        						currentState = PLAYING;
            					controlButton.setBackgroundResource(R.drawable.pause);
        						break;
        					
        					default:
        						Log.e("MusicStream", "Must only play through BUFFERING or PAUSED states.");
        						break;
        				}
        				break;
        				
        			case BUFFERING:
        				switch (previousState)
        				{
        					case PLAYING:
        						currentState = BUFFERING;
            					controlButton.setBackgroundResource(R.anim.loading);
            					
            					// getBackground returns the drawable just set, so start runs on
            					// the animation that is actually shown.
            					loadingAnimation = (AnimationDrawable) controlButton.getBackground();
            					loadingAnimation.start();
        						break;
        					
        					case WAITING_FOR_PLAY:
        						currentState = BUFFERING;
            					controlButton.setBackgroundResource(R.anim.loading);
            					
            					loadingAnimation = (AnimationDrawable) controlButton.getBackground();
            					loadingAnimation.start();
        						break;        					
        						
        					case PAUSED:
        						currentState = BUFFERING;
            					controlButton.setBackgroundResource(R.anim.loading);
            					
            					loadingAnimation = (AnimationDrawable) controlButton.getBackground();
            					loadingAnimation.start();
        						break;
        					
        					// The button is left untouched, so an animation already running keeps
        					// going.
        					case BUFFERING:
        						currentState = BUFFERING;
        						break;  						
        					
        					default:
        						Log.e("MusicStream", "Must only buffer through WAITING_FOR_PLAY,PLAYING or PAUSED states.");
        						break;
        				}
        				break;
        			
        			case PAUSED:
        				// Pausing is accepted from PLAYING, BUFFERING or PAUSED. From
        				// WAITING_FOR_PLAY or DISABLED it is rejected.
        				switch (previousState)
        				{
        					case PLAYING:
        						currentState = PAUSED;
        						controlButton.setBackgroundResource(R.drawable.start);
        						break;
        					case BUFFERING:
        						currentState = PAUSED;
        						controlButton.setBackgroundResource(R.drawable.start);
        						break;
        					case PAUSED:
        						currentState = PAUSED;
        						controlButton.setBackgroundResource(R.drawable.start);
        						break;
        					default:
        						Log.e("MusicStream", "Must only pause through PLAYING state.");
        						break;
        				}
        				break;
        			
        			// Like WAITING_FOR_PLAY, DISABLED is accepted from any previous state.
        			case DISABLED:
        				currentState = DISABLED;
        				controlButton.setBackgroundResource(R.drawable.disabled);
        				break;
        		}
        		
           }
        });
		
		
		
	
	}
	
}
