/*
 * Debug screen with six tabs that shows live location-manager data and offers test actions for the
 * rest of the app. The listener fields and a once-per-second timer turn their events into text
 * messages for one Handler, which is created in onCreate on the main thread and is the only code
 * that writes to the text views and the update log. onCreate must create that handler before
 * starting the timer and registering the listeners, because both post to it at once. onDestroy
 * unregisters both listeners and cancels the timer so that nothing posts to the handler after the
 * screen is gone. The buttons act on shared app state (purchases, the pending-sync and registered
 * flags, the cloud service choice, point-statement upload and the AutoPlayService), and three
 * passcode images switch on a special mode.
 */
package com.teltania.android.app_core.activity;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.model.PointStatement;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.service.AutoPlayService;
import com.teltania.android.app_core.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationDebugActivity extends TabActivity {
    TabHost tabHost;
    Timer timer;

    TextView lastLocationText;

    /**
     * Message "what" codes for LocationHandler; each sender picks one and the handler dispatches
     * on it, so the values must stay distinct.
     */
    int lastLocationMsg = 1;
    int locationUpdateMsg = 2;
    int gpsStatusMsg = 3;
    TextView gpsStatusText;

    TextView lmStatusText;

    ListView locationListView;

    TextView satelliteText;

    int satelliteMsg = 5;
    /**
     * Backs the Loc UP tab's list; only LocationHandler adds to it, on the main thread.
     */
    LocationLogAdapter logAdapter = new LocationLogAdapter();

    Handler handler = null;

    String intentAction=null;
    /**
     * States of the three-tap passcode; only the exact order image 1, image 2, image 3 reaches
     * PASSCODE_UNLOCKED.
     */
    static int PASSCODE_IDLE = 0;
    static int PASSCODE_STEP1 = 1;
    static int PASSCODE_STEP2 = 2;
    static int PASSCODE_UNLOCKED = 3;

    int passcodeState = PASSCODE_IDLE;

    TextView cloudServiceText;

    /**
     * Builds "<ts>(<n><unit>)" using the largest unit that keeps n nonzero: for example
     * now=1,000,000 and ts=820,000 gives 180 seconds, which is not under 60 but is under 3600, so
     * the minutes branch gives 180/60 = 3. Integer division truncates, so 119 seconds shows as 1
     * minute, and a ts later than now gives a negative seconds count.
     */
    String formatTimeAgo(long now, long ts) {
        String result="";
        result = Long.toString(ts)+"(";
        long secondsAgo = (now-ts)/1000;
        if (secondsAgo < 60) {
            result += Long.toString(secondsAgo)+"秒前";
        } else if (secondsAgo < 60*60) {
            result += Long.toString(secondsAgo/60)+"分钟前";
        } else if (secondsAgo < 60*60*24) {
            result += Long.toString(secondsAgo/3600)+"小时前";
        } else {
            result += Long.toString(secondsAgo/(60*60*24))+"天前";
        }
        result+=")";
        return result;
    }

    /**
     * Dispatches by msg.what and writes the text carried in msg.obj into the matching view; the
     * timer thread and the location callbacks reach the UI only through this class.
     */
    class LocationHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Sent every second by the timer; this branch re-reads the sync manager's locations
            // itself instead of taking data from the message.
            if (msg.what==lastLocationMsg) {
                Date now = new Date();
                String str = "";
                ArrayList<Location> locations = AppContext.getInstance().getSyncManager().getLastKnownLocations();
                // A null list means no locations are available; an empty, non-null list prints
                // only the header line.
                if (locations==null) {
                    str += "last location is not available, ts:"+
                            now.getTime()+"\n";
                } else {
                    str += "last location, ts:"+ now.getTime() +"\n";
                    for (Location location : locations) {
                        str+="***\n"+
                               "provider:" + location.getProvider() + "\n" +
                               "lat:" + location.getLatitude() + "\n" +
                               "lon:"+ location.getLongitude() + "\n" +
                               "acc:"+location.getAccuracy() + "\n" +
                               "alt:"+location.getAltitude() + "\n" +
                               "spd:" + location.getSpeed() + "\n" +
                               "bearing:" + location.getBearing() + "\n" +
                               "elp:" + location.getElapsedRealtimeNanos()  + "\n" +
                               "ts:"+  formatTimeAgo(now.getTime(), location.getTime()) +"\n";
                    }
                }
                lastLocationText.setText(str);

            } else if (msg.what==locationUpdateMsg) {
                // New entries go to the top of the log, and notifyDataSetChanged makes the
                // ListView redraw.
                logAdapter.addItem((String)msg.obj);
                logAdapter.notifyDataSetChanged();
            } else if (msg.what==gpsStatusMsg) {
                gpsStatusText.setText((String)msg.obj);
            }  else if (msg.what == satelliteMsg) {
                satelliteText.setText( (String)msg.obj );

            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onBackPressed() {
        Log.d("LocationDebugActivity", "onBackPressed()");
        super.onBackPressed();

        if ("com.teltania.android.action.TEST".equals(intentAction)) {
            Intent intent = new Intent(this, MainContentActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_location_debug);

        String dataStr = getIntent().getDataString();
        String action = getIntent().getAction();
        Uri uri = getIntent().getData();
        ComponentName componentName = getIntent().getComponent();
        String type = getIntent().getType();
        int taskId = this.getTaskId();

        // Kept for onBackPressed, which checks it to decide whether to open the main screen.
        this.intentAction = action;

        Log.d("LocationDebugActivity", "dataStr:"+ dataStr + ",action:"+action+",uri:"+uri+",cn:"+componentName+",type:"+type+",taskid:"+taskId);

        lmStatusText = (TextView)findViewById(R.id.textViewLMStatus);
        lastLocationText = (TextView)findViewById(R.id.textViewLastLocation);
        satelliteText = (TextView)findViewById(R.id.textViewGPSSat);
        gpsStatusText = (TextView)findViewById(R.id.textViewGPSStatus);
        locationListView = (ListView)findViewById(R.id.listViewLocationUpdate);
        // Binds the list to the adapter before any listener is registered, so the first update
        // already has somewhere to go.
        locationListView.setAdapter(logAdapter);


        tabHost = getTabHost();
        // Each tab shows a page view from the layout, selected by the id passed to setContent.
        TabHost.TabSpec spec = tabHost.newTabSpec("tab1").setIndicator("LM状态").setContent(R.id.pageLMStatus);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tab2").setIndicator("GPS状态").setContent(R.id.pageGPSStatus);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tab3").setIndicator("Last LOC").setContent(R.id.pageLastLocation);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tab4").setIndicator("Loc UP").setContent(R.id.pageLocationUpdate);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tab5").setIndicator("操作").setContent(R.id.pageSetting);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tab6").setIndicator("本地钱币").setContent(R.id.pageLocalPointStatement);
        tabHost.addTab(spec);

        String str="";
        // The provider list is read only when the sync manager reports the location permission;
        // this status text is built once and is not refreshed later.
        if (AppContext.getInstance().getSyncManager().hasLocationPermission()==true) {
            str += "Location Permission: yes\n";
            ArrayList<String> providers = AppContext.getInstance().getSyncManager().getProviderInfo();
            str+="Providers\n";
            for (String provider : providers) {
                str+=provider+"\n";
            }
        } else{
            str += "Location Permission: no\n";
        }
        lmStatusText.setText(str);


        // Must come before the timer and the listener registration below, because the timer task
        // and the listener fields post straight to this handler.
        handler = new LocationHandler();


        // Tapping the three passcode images in order turns debug mode on
        View imageViewPasscode1 = (View) this.findViewById(R.id.imageViewPasscode1);
        imageViewPasscode1.setClickable(true);
        imageViewPasscode1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Image 1 restarts the sequence from any state, so tapping it again at any point
                // begins a new attempt.
                passcodeState = PASSCODE_STEP1;
            }
        });

        View imageViewPasscode2 = (View) this.findViewById(R.id.imageViewPasscode2);
        imageViewPasscode2.setClickable(true);
        imageViewPasscode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Image 2 only advances from STEP1; any other state goes back to IDLE, so 2-2 or
                // 1-3-2 will not count.
                if (passcodeState==PASSCODE_STEP1) {
                    passcodeState = PASSCODE_STEP2;
                } else {
                    passcodeState = PASSCODE_IDLE;
                }
            }
        });

        View imageViewPasscode3 = (View) this.findViewById(R.id.imageViewPasscode3);
        imageViewPasscode3.setClickable(true);
        imageViewPasscode3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Image 3 unlocks only from STEP2. Tapping it again after unlocking resets the
                // state to IDLE, but special mode stays on because nothing here turns it off.
                if (passcodeState==PASSCODE_STEP2) {
                    passcodeState=PASSCODE_UNLOCKED;
                    AppContext.getInstance().setSpecialMode(true);
                    Toast.makeText(LocationDebugActivity.this, "Debug Mode On", Toast.LENGTH_SHORT).show();
                } else {
                    passcodeState = PASSCODE_IDLE;
                }
            }
        });


        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so it only posts a message; the view is
                // updated in LocationHandler on the main thread.
                Message msg = handler.obtainMessage(lastLocationMsg);
                handler.sendMessage(msg);
            }
        };
        // Fires at once and then every 1000 ms until onDestroy cancels the timer.
        timer.schedule(task, 0, 1000);

        // The listener fields are set up when the object is built, but they are only registered
        // here, after the handler exists.
        AppContext.getInstance().getSyncManager().addGpsListener(gpsStatusListener);
        AppContext.getInstance().getSyncManager().addLocationListener(locationListener);



        Button button = (Button)findViewById(R.id.buttonCleanLocalPurchase);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CityDao.cancelAllPurchases();
            }
        });


        button = (Button)findViewById(R.id.buttonInCity);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the app-wide pending-sync flag; nothing here starts a sync.
                AppContext.getInstance().setPendingSync(true);
            }
        });

        button = (Button)findViewById(R.id.buttonToggleLocationDebugInfoDispaly);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the registered flag, and the toast then reads the new value back to report
                // ON or OFF.
                AppContext.getInstance().setRegistered(!AppContext.getInstance().isRegistered());

                Toast.makeText(LocationDebugActivity.this, "Location Debug Info Display:"+(AppContext.getInstance().isRegistered()? "ON":"OFF"), Toast.LENGTH_SHORT).show();
            }
        });


        cloudServiceText = (TextView)findViewById(R.id.textViewCloudService);
        // Shows the stored preference value when the screen opens; the buttons below overwrite
        // this label with the name they chose.
        cloudServiceText.setText(AppContext.getInstance().getPrefs().getTimedString(7200));

        button = (Button)findViewById(R.id.buttonUseAWS);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the service through SiteApi and sets the label directly, without
                // reading the preference back.
                SiteApi.useCloudService("AWS", false);
                cloudServiceText.setText("AWS");
                Toast.makeText(LocationDebugActivity.this, "已经切换使用AWS", Toast.LENGTH_SHORT).show();

            }
        });

        button = (Button)findViewById(R.id.buttonUseALIYUN);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SiteApi.useCloudService("ALIYUN", false);
                cloudServiceText.setText("ALIYUN");
                Toast.makeText(LocationDebugActivity.this, "已经切换使用阿里云", Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout linearLayoutLocalPointStatement = (LinearLayout)findViewById(R.id.layoutLocalPointStatement);

        button = (Button)findViewById(R.id.buttonUploadPointStatement);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only queues the upload; the list below is built once in onCreate, so it does not
                // change after an upload until the activity is recreated.
                PointStatementStore.getInstance().enqueueUploadWork();
            }
        });

        ArrayList<PointStatement> statements = PointStatementStore.getInstance().getPendingStatements();

        TextView textView = new TextView(this);
        textView.setText("ID / UserId / Point / Notes / ProdID / ProdType / TS");
        linearLayoutLocalPointStatement.addView(textView);
        // One row per pending statement, under the header row, with fields in header order
        // separated by "/". With no pending statements only the header is shown.
        for (PointStatement statement : statements) {
            textView = new TextView(this);
            // The %d slots need integer-valued getters for local id, user id, points and product
            // type; a value of another type there makes String.format throw.
            String text = String.format("%1$d/%2$d/%3$d/%4$s/%5$s/%6$d/%7$s", statement.getLocalId(), statement.getUserId(), statement.getPoints(), statement.getNotes(), statement.getProductId(), statement.getProductType(), TimeFormatter.formatShortDate(statement.getCreateTime()));
            textView.setText(text);
            linearLayoutLocalPointStatement.addView(textView);
        }


        button = (Button)findViewById(R.id.buttonEnableOngoingUpdate);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built against the application object instead of this activity, with the
                // START_AUTO_PLAY action and a SITE_TITLE extra.
                Intent intent = new Intent(AppContext.getInstance().getApp(), AutoPlayService.class);
                intent.putExtra("SITE_TITLE", "测试");
                intent.setAction("START_AUTO_PLAY");

                AppContext.getInstance().getApp().startService(intent);
            }
        });

        button = (Button)findViewById(R.id.buttonDisableOngoingUpdate);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Stopping also goes through startService; the service is expected to tell the two
            // requests apart by the STOP_AUTO_PLAY action.
            Intent intent = new Intent(AppContext.getInstance().getApp(), AutoPlayService.class);
            intent.setAction("STOP_AUTO_PLAY");

            AppContext.getInstance().getApp().startService(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the timer is cancelled and before super.onDestroy, so no callback or
        // tick posts to the handler of a destroyed activity.
        AppContext.getInstance().getSyncManager().removeGpsListener(gpsStatusListener);
        AppContext.getInstance().getSyncManager().removeLocationListener(locationListener);
        timer.cancel();
        super.onDestroy();
    }



    /**
     * Every callback formats one text entry and posts it as locationUpdateMsg, so fixes and
     * provider events share the same newest-first log.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            // Shows the raw fix time in milliseconds, not formatTimeAgo, and ends with a separator
            // line between entries in the log.
            String str = "" +
                    "ts:"+location.getTime()+"\n"+
                    "provider:"+location.getProvider()+"\n"+
                    "lat:"+location.getLatitude()+"\n"+
                    "lon:"+location.getLongitude()+"\n"+
                    "acc:"+location.getAccuracy()+"\n"+
                    "============================";


            Message msg = handler.obtainMessage(locationUpdateMsg);
            msg.obj = (Object)str;
            handler.sendMessage(msg);
        }

        @Override
        public void onProviderDisabled(String provider) {
            String str = "";
            Date now = new Date();
            str+="onProviderDisabled, provider:"+provider+" "+now.getTime();
            Message msg = handler.obtainMessage(locationUpdateMsg);
            msg.obj = (Object)str;
            handler.sendMessage(msg);
        }

        @Override
        public void onProviderEnabled(String provider) {
            String str = "";
            Date now = new Date();
            str+="onProviderEnabled, provider:"+provider+" "+now.getTime();
            Message msg = handler.obtainMessage(locationUpdateMsg);
            msg.obj = (Object)str;
            handler.sendMessage(msg);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Date now = new Date();
            String str="";
            // Maps the LocationProvider status constants to names; any other value is logged as
            // unknown.
            if (status==LocationProvider.OUT_OF_SERVICE) {
                str+="onStatusChanged, provider:"+provider+", OUT_OF_SERVICE "+now.getTime();
            } else if (status== LocationProvider.TEMPORARILY_UNAVAILABLE) {
                str+="onStatusChanged, provider:"+provider+", TEMPORARILY_UNAVAILABLE "+now.getTime();
            } else if (status==LocationProvider.AVAILABLE) {
                str+="onStatusChanged, provider:"+provider+", AVAILABLE "+now.getTime();
            } else {
                str+="onStatusChanged, provider:"+provider+", unknown "+now.getTime();
            }
            Message msg = handler.obtainMessage(locationUpdateMsg);
            msg.obj = (Object)str;
            handler.sendMessage(msg);
        }
    };

    /**
     * Each GPS event sends two messages: the event name for the GPS status text, then a satellite
     * table built from the sync manager's current GpsStatus.
     */
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            String str="";
            Date now = new Date();
            if (event==GpsStatus.GPS_EVENT_STARTED) {
                str+="onGpsStatusChanged, GPS_EVENT_STARTED \n"+now.getTime();
            } else if (event==GpsStatus.GPS_EVENT_STOPPED) {
                str+="onGpsStatusChanged, GPS_EVENT_STOPPED \n"+now.getTime();
            } else if (event==GpsStatus.GPS_EVENT_FIRST_FIX) {
                str+="onGpsStatusChanged, GPS_EVENT_FIRST_FIX \n"+now.getTime();
            } else if (event==GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                str+="onGpsStatusChanged, GPS_EVENT_SATELLITE_STATUS \n"+now.getTime();
            } else {
                // Unknown events are reported without a timestamp, unlike the named ones.
                str+="onGpsStatusChanged, unknown";
            }
            Message msg = handler.obtainMessage(gpsStatusMsg);
            msg.obj = (Object)str;
            handler.sendMessage(msg);

            // When the sync manager returns null, only the event text is sent and the satellite
            // text keeps its last value.
            GpsStatus status = AppContext.getInstance().getSyncManager().getGpsStatus();
            if (status!=null) {
                int maxSatnum = status.getMaxSatellites();
                Iterable<GpsSatellite> sats = status.getSatellites();
                Iterator<GpsSatellite> it = sats.iterator();
                int count = 0;

                String satStr="Max # Sats: "+maxSatnum+", ts:"+now.getTime()+"\n";

                // Numbers the satellites from 1 and prints azimuth, elevation, PRN and SNR for
                // each; the loop stops when the iterator runs out or the count check fails.
                while (it.hasNext() && count<=maxSatnum) {
                    ++count;
                    satStr+="#"+Integer.toString(count) + ":";
                    GpsSatellite satellite = it.next();
                    satStr+="a:"+satellite.getAzimuth()+",e:"+satellite.getElevation()+",p:"+satellite.getPrn()+",s:"+satellite.getSnr()+"\n";
                }

                // Sets what after obtainMessage(); this has the same effect as
                // obtainMessage(satelliteMsg).
                Message msgSat = handler.obtainMessage();
                msgSat.what = satelliteMsg;
                msgSat.obj = (Object) satStr;
                handler.sendMessage(msgSat);
            }

        }
    };

    /**
     * List adapter over log strings with the newest first; every row is a plain TextView.
     */
    class LocationLogAdapter extends BaseAdapter {
        List<String> items=new ArrayList<String>();

        public void addItem(String str) {
            // Inserting at index 0 puts the newest entry first, so position 0 always shows the
            // latest event.
            items.add(0, str);
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, so ids shift by one each time an entry is added at the
            // top.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Creates a TextView only when there is no recycled row. The cast below holds because
            // this adapter only ever makes TextViews.
            if (view==null) {
                view = new TextView(LocationDebugActivity.this);
            }
            TextView textView = (TextView)view;
            textView.setText(items.get(i));

            return view;
        }
    };
}
