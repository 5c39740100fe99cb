/*
 * Footer row with one report button. createView inflates the layout and wires the button so each
 * tap calls onReport on the listener given to setListener, or does nothing when none is set. The
 * row shows no data, so setData ignores its argument.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;

public class ReportFooterViewHolder extends AbstractViewHolder<Object> {
    ReportListener listener = null;
    public ReportFooterViewHolder(Context context) {
        super(context);
    }

    public void setListener(ReportListener listener) {
        this.listener = listener;
    }

    @Override
    public void setData(Object data) {
    }

    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_item_scene_foot_report_new, null);
        // The listener is read when the tap happens, so setListener works whether it is called
        // before or after the view is created.
        Button buttonReport = (Button) view.findViewById(R.id.button);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReport();
                }
            }
        });
        return view;
    }
    public interface ReportListener {
        void onReport();
    }
}
