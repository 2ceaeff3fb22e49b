package net.dravera.infowars.listenlive;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Provides the ability to toggle between light-on-dark and dark-on-light
 * interface themes.
 */
public class ThemeSwitcher {

	/**
	 * References the activity so that Views can be resolved
	 * in this class.
	 */
	MergeMain activity;
	
	/**
	 * Text views whose text and background colors are
	 * iteratively inverted.
	 */
	ArrayList<Integer> textIds = new ArrayList<Integer>();
	
	/**
	 * backgroundOnlyIds specifies Views that will not be having their
	 * TextColor inverted.
	 */
	ArrayList<Integer> backgroundOnlyIds = new ArrayList<Integer>();
	
	/**
	 * Views found in the R resource so their
	 * attributes can be changed at runtime.
	 */
	RelativeLayout rootLayout;
	/**
	 * Container views behind the text; their backgrounds are recolored along with the text views
	 * so no stale color shows around them.
	 */
	LinearLayout linearLayout;
	ScrollView scrollView;
	/**
	 * Scratch reference reused by every loop in both theme methods; it only holds whichever text
	 * view was looked up last.
	 */
	TextView currentText;
	
	/**
	 * LightBulb image button which controls the interface theme.
	 */
	ImageView bulbView;

	/**
	 * Constructor for theme switcher.  Obtains pointers to interface
	 * controls and prepares the textIds and backgroundOnlyIds arrays
	 * for future use.
	 * 
	 * Whenever new Views are added to the layout they should also be
	 * added to one or both of these arrays.  This way they can be
	 * properly inverted when the theme is toggled.
	 * 
	 * @param activity - The calling activity.
	 * @param bulbView - The bulb image view that the user clicks to toggle themes.
	 */
	public ThemeSwitcher(MergeMain activity, ImageView bulbView)
	{
		
		this.activity = activity;
		this.bulbView = bulbView;
		
		// These lookups run once here, so the activity's layout must already be set before this
		// constructor is called or the fields end up null.
		rootLayout = (RelativeLayout) activity.findViewById(R.id.layout_view);
		linearLayout = (LinearLayout) activity.findViewById(R.id.linear_layout);
		scrollView = (ScrollView) activity.findViewById(R.id.scrollview);
		
		// Every id in this list must resolve to a TextView in the current layout; a missing id
		// makes the later cast or setTextColor fail when a theme is applied.
		textIds.add(R.id.app_name_view);
		textIds.add(R.id.internet_error_view);
		textIds.add(R.id.dravera_error_view);
		textIds.add(R.id.media_error_view);
		textIds.add(R.id.firewall_error_view);
		textIds.add(R.id.extra_info_error_view);
		textIds.add(R.id.app_name_ver_view);
		textIds.add(R.id.kbps_view);
		textIds.add(R.id.dev_by_view);
		textIds.add(R.id.fill_spacer);
		
		// These views get only a background change, so whatever text color the layout gives them
		// is kept in both themes.
		backgroundOnlyIds.add(R.id.dev_email_view);
		backgroundOnlyIds.add(R.id.fix_this_error_view);
	
	}
	
	/**
	 * Sets interface to a dark theme of black backgrounds
	 * and white text.
	 */
	public void applyDarkTheme()
	{
		// The bulb shows "off" in the dark theme and "on" in the light theme, so its image matches
		// the room it represents.
		bulbView.setBackgroundResource(R.drawable.bulb_off);
		rootLayout.setBackgroundColor(Color.BLACK);
		linearLayout.setBackgroundColor(Color.BLACK);
		scrollView.setBackgroundColor(Color.BLACK);
		
		for(int viewId : textIds)
		{
			// The view is looked up fresh on every call rather than cached, so a theme change also
			// reaches views rebuilt since construction.
			currentText = (TextView) activity.findViewById(viewId);
			currentText.setTextColor(Color.WHITE);
			currentText.setBackgroundColor(Color.BLACK);
		}
		
		for(int viewId : backgroundOnlyIds)
		{
			currentText =  (TextView) activity.findViewById(viewId);
			currentText.setBackgroundColor(Color.BLACK);
		}
		
	}
	
	/**
	 * Sets the interface to a light theme of white backgrounds
	 * and black text.
	 */
	public void applyLightTheme()
	{
		bulbView.setBackgroundResource(R.drawable.bulb_on);
		rootLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setBackgroundColor(Color.WHITE);
		scrollView.setBackgroundColor(Color.WHITE);
		
		for(int viewId : textIds)
		{
			currentText = (TextView) activity.findViewById(viewId);
			currentText.setTextColor(Color.BLACK);
			currentText.setBackgroundColor(Color.WHITE);
		}
		
		for(int viewId : backgroundOnlyIds)
		{
			currentText =  (TextView) activity.findViewById(viewId);
			currentText.setBackgroundColor(Color.WHITE);
		}
	}
	
}
