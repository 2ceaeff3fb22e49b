/*
 * Shows error text and toggles error views on the activity passed to the constructor, posting each
 * view change to the UI thread through runOnUiThread; text given to setTextAndVisibility is
 * rendered as HTML first.
 */
package net.dravera.infowars.listenlive;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class ErrorViewController {
    MergeMain activity;
     ArrayList<TextView> textViews = new ArrayList<TextView>();
     ArrayList<String> texts = new  ArrayList<String>();


    /**
     * Reads the visibility directly, with no thread hop; the view with this id must be a TextView
     * or the cast throws.
     */
    public int getViewVisibility(int id){
        TextView tv = (TextView)activity.findViewById(id);
        return tv.getVisibility();
    }
    public ErrorViewController(MergeMain activity){
        this.activity=activity;
    }
    /**
     * Appends both codes to the resource text: what 1 and extra -1004 give the text followed by "
     * 1 (-1004)".
     */
    String mediaError(int what, int extra){
        String str = activity.getString(R.string.media_error);
        return str+ " " + what + " (" +extra+")";
    }
    String firewallError(String str){
        return activity.getString(R.string.firewall_error);
    }
    /**
     * Flips only between VISIBLE and GONE; a view that is INVISIBLE is left as it is.
     */
    void toggleExtraInfo(){
        if(getViewVisibility(R.id.extra_info_error_view)==View.VISIBLE)
        {
            setViewVisibility(R.id.extra_info_error_view, View.GONE);
        } else if(getViewVisibility(R.id.extra_info_error_view)==View.GONE){
            setViewVisibility(R.id.extra_info_error_view, View.VISIBLE);
        }
    }
    public void setTextAndVisibility(int id, final int visibility,String str){
        // The HTML is parsed and the view looked up on the calling thread; only setText and the
        // visibility change run on the UI thread. A visibility other than VISIBLE or GONE sets the
        // text and leaves the visibility unchanged.
        final Spanned source =  Html.fromHtml(str);
        final TextView theView = (TextView) activity.findViewById(id);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                theView.setText(source);
                if(visibility == View.VISIBLE){
                    theView.setVisibility(View.VISIBLE);

                }else if (visibility == View.GONE){
                    theView.setVisibility(View.GONE);
                }
            }
        });


    }

    public void setViewVisibility(int id, final int visibility){
        final TextView theView = (TextView) activity.findViewById(id);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(visibility == View.VISIBLE){
                    theView.setVisibility(View.VISIBLE);
                }else if (visibility == View.GONE){
                    theView.setVisibility(View.GONE);
                }
            }
        });
    }

}
