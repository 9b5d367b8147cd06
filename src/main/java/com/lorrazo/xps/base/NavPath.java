/*
 * Keeps a per-tab navigation stack of title and intent entries for an ActivityGroup. Pages are
 * shown by starting an intent through the group's LocalActivityManager under the tab's tag and
 * swapping the resulting decor view into the tab content frame. pushActivity records the current
 * page; popActivity drops it, finishes that page through its delegate and restarts the previous
 * intent. Parent links chain nested paths for isRoot and getRootGroup.
 */
package com.lorrazo.xps.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import java.io.Serializable;
import java.util.ArrayList;

public final class NavPath implements Serializable {
    private ActivityGroup group;
    private ArrayList entries;
    private String tag;
    private int tabIndex = -1;
    private TabHost.TabSpec tabSpec;
    private NavPath parent;

    public NavPath(TabHost.TabSpec tabSpec, ActivityGroup group) {
        this.group = null;
        this.tabSpec = tabSpec;
        this.tag = tabSpec.getTag();
        this.group = group;
        entries = new ArrayList(4);
    }

    public final void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }
    
    public final void pushActivity(Activity activity) {
        String title = activity.getTitle().toString();
        Intent intent = activity.getIntent();
        NavEntry navEntry = new NavEntry(this);
        navEntry.title = title;
        navEntry.intent = intent;
        entries.add(navEntry);
        if (tabSpec != null) {
            Intent savedIntent = activity.getIntent();
            // The tab's content intent is stored without FLAG_ACTIVITY_CLEAR_TOP; startInTab and
            // popActivity add that flag only to the intents they launch. The stored entry shares
            // this same Intent object.
            savedIntent.setFlags(savedIntent.getFlags() & (~Intent.FLAG_ACTIVITY_CLEAR_TOP));
            tabSpec.setContent(savedIntent);
        }
    }    

    public final void startInTab(Intent intent) {
        FrameLayout frameLayout;
        View decorView;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Carries this path in the intent so the started page's delegate can resolve it via
        // getNavPath.
        intent.putExtra("x_navpath", this);
        decorView = group.getLocalActivityManager().startActivity(tag, intent).getDecorView();
        frameLayout = (FrameLayout)group.findViewById(android.R.id.tabcontent);
        // With a tab content frame, the new page replaces the frame's children; otherwise it
        // becomes the group's whole content.
        if (frameLayout != null) {
            frameLayout.removeAllViews();
            decorView.setFocusable(true);
            frameLayout.addView(decorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            group.getWindow().getDecorView().invalidate();
        }
        else
            group.setContentView(decorView);
    }

    public final void setParent(NavPath parent) {
        this.parent = parent;
    }
    
    public final void setCurrentTitle(String title) {
        if (entries.size() > 0)
            ((NavEntry)entries.get(entries.size() - 1)).title = title;
    }
    
    /**
     * True only when this path and every ancestor sit at tab index 0; an unset index of -1 is
     * never root. A tab-0 path under a tab-1 parent gives false.
     */
    public final boolean isRoot() {
        NavPath navPath = this;
        do {
            if (navPath.tabIndex != 0)
                return false;
            if (navPath.parent == null)
                return true;
            navPath = navPath.parent;
        } while(true);
    }
    
    public final String getPreviousTitle() {
        // Second-to-last title, or null with fewer than two entries.
        int index = entries.size() - 2;
        if (index >= 0 && index < entries.size())
            return ((NavEntry)entries.get(index)).title;
        else
            return null;
    }

    public final Intent getCurrentIntent() {
        int index = entries.size() - 1;
        if (index >= 0 && index < entries.size()) {
            return ((NavEntry)entries.get(index)).intent;
        } else
            return null;
    }

    public final int getDepth() {
        return entries.size();
    }

    public final ActivityGroup getGroup() {
        return group;
    }
    
    public final ActivityGroup getRootGroup() {
        NavPath navPath = this;
        while (navPath.parent != null)
            navPath = navPath.parent;
        return navPath.group;
    }

    public final void popActivity() {
        // The order is: remove the top entry, point the tab content at the new top, finish the
        // page being left (releasing its cache reference), then restart the new top intent.
        int count = entries.size();
        if (count > 0) {
            entries.remove(count - 1);
            // count > 1 is needed because count - 2 is the index of the new top; popping the last
            // entry leaves the tab content unchanged.
            if (tabSpec != null && count > 1) {
                Intent savedIntent = ((NavEntry)entries.get(count - 2)).intent;
                savedIntent.setFlags(savedIntent.getFlags() & (~Intent.FLAG_ACTIVITY_CLEAR_TOP));
                tabSpec.setContent(savedIntent);
            }
        }
        Activity activity = group.getCurrentActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity)activity).mImpl.finishPage();
        }
        Intent intent = getCurrentIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        View decorView = group.getLocalActivityManager().startActivity(tag, intent).getDecorView();
        FrameLayout frameLayout = (FrameLayout)group.findViewById(android.R.id.tabcontent);
        if (frameLayout != null) {
            frameLayout.removeAllViews();
            decorView.setFocusable(true);
            frameLayout.addView(decorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            group.getWindow().getDecorView().invalidate();
        } else {
            group.setContentView(decorView);
        }
    }
}
