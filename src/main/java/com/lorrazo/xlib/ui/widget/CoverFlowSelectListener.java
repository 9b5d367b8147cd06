/*
 * Forwards every selection event of a CoverFlow to its userListener when one is set; on a
 * selection made while the CoverFlow's widthAdjusted flag is raised, it first lowers the flag and
 * asks the CoverFlow for a new layout.
 */
package com.lorrazo.xlib.ui.widget;

import android.view.View;
import android.widget.AdapterView;

class CoverFlowSelectListener implements AdapterView.OnItemSelectedListener {
    final CoverFlow coverFlow;
    
    CoverFlowSelectListener(CoverFlow coverFlow){
        this.coverFlow = coverFlow;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(this.coverFlow.widthAdjusted){
            // The flag is cleared before requestLayout, so later selections skip the relayout
            // until something raises the flag again.
            this.coverFlow.widthAdjusted = false;
            coverFlow.requestLayout();
        }
        if(null != this.coverFlow.userListener){
            this.coverFlow.userListener.onItemSelected(parent, view, position, id);
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if(null != this.coverFlow.userListener){
            this.coverFlow.userListener.onNothingSelected(parent);
        }
    }
};
