/*
 * Stand-in for appcompat-v7's ActionBar, which no reachable registry serves: the members the app
 * calls, each handed on to the platform android.app.ActionBar.
 */
package android.support.v7.app;

import android.content.Context;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    /**
     * Unlike appcompat, whose ActionBar is abstract, this stub is a concrete wrapper built around
     * the platform action bar.
     */
    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @SuppressWarnings("deprecation")
    public void setNavigationMode(int mode) {
        actionBar.setNavigationMode(mode);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        actionBar.setSubtitle(subtitle);
    }

    public Context getThemedContext() {
        return actionBar.getThemedContext();
    }
}
