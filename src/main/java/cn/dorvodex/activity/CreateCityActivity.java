/*
 * Lets the user pick a province and then a town from two side-by-side lists, and returns both ids
 * and names to the caller. onCreate reads the current ids and fills the province list through
 * setCityData. When a province is already set, it also fills the town list through setTownData.
 * Both fill methods mark the matching rows by setting cur_pos1 and cur_pos2, which the two
 * adapters read to darken the chosen row. Tapping a province rebuilds the town list for it, and
 * tapping a town ends the screen with RESULT_OK. setCityData must run before setTownData because
 * it creates the parser that setTownData uses.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dorvodex.bean.City;
import cn.dorvodex.config.Env;
import cn.dorvodex.util.CityXmlParser;
import cn.dorvodex.util.Utils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateCityActivity extends Activity {

    private LinearLayout kacity;
    /**
     * Zero means nothing chosen yet; both ids arrive as string extras but go back to the caller as
     * int extras.
     */
    private int mproviceid = 0, mtownid = 0;
    private String mprovicename = "", mtownname = "";
    private CityXmlParser cityxml;
    private SelectedAdapter adapter;
    private SelectedAdapterT adapterT;
    private ListView lvweizhi01, lvweizhi02;
    private List<Map<String, Object>> proviceL = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> townL = new ArrayList<Map<String, Object>>();
    /**
     * The getView overrides read them to decide which row is dark.
     */
    private int cur_pos1 = -1;
    /**
     * -1 means no row is dark; tapping a province resets it so no town stays marked from the old
     * list.
     */
    private int cur_pos2 = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createka_placed);

        // Both extras are parsed directly, so each must be present and numeric; "0" stands for no
        // earlier choice.
        mproviceid = Integer.parseInt(getIntent().getStringExtra("mproviceid"));
        mtownid = Integer.parseInt(getIntent().getStringExtra("mtownid"));

        kacity = (LinearLayout) findViewById(R.id.kacity);
        // The panel fills what is left below a square of screen width and a 50dp strip. For
        // example, on a screen 1920 pixels tall and 1080 wide where dip2px turns 50 into 150, the
        // height is 1920 - 1080 - 150 = 690 px.
        int layheight = Env.MOBILE_HEIGHT_PIXIEL
                - Env.MOBILE_WIDTH_PIXEL
                - Utils.dip2px(this, 50);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, layheight);
        params.leftMargin = 0;
        kacity.setLayoutParams(params);

        lvweizhi01 = (ListView) this.findViewById(R.id.kamake_listview01);
        lvweizhi02 = (ListView) this.findViewById(R.id.kamake_listview02);

        setCityData();

        // With id 0 there is no province to list towns for, so the right list stays without an
        // adapter until a province is tapped.
        if (mproviceid != 0) {
            townL = new ArrayList<Map<String, Object>>();
            setTownData(mproviceid);
            adapterT = new SelectedAdapterT(this, townL, R.layout.createka_town_item,
                    new String[]{"townname"}, new int[]{R.id.kamake_townname});
            lvweizhi02.setAdapter(adapterT);
        }

        adapter = new SelectedAdapter(this, proviceL, R.layout.createka_city_item,
                new String[]{"provicename"}, new int[]{R.id.kamake_provicename});
        lvweizhi01.setAdapter(adapter);

        lvweizhi01.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cur_pos1 = position;
                // This reset happens before the rebuild. setTownData sets cur_pos2 again only if
                // the earlier mtownid is among the new towns, so going back to the starting
                // province marks its town again.
                cur_pos2 = -1;
                adapter.notifyDataSetChanged();
                ListView listView = (ListView) parent;
                // Rows are the HashMaps built in setCityData, keyed "proviceid" and "provicename".
                HashMap<String, Object> item = (HashMap<String, Object>) listView
                        .getItemAtPosition(position);
                mproviceid = (Integer) item.get("proviceid");
                mprovicename = item.get("provicename").toString();
                // A fresh list and adapter replace the old ones because setTownData only appends
                // to townL.
                townL = new ArrayList<Map<String, Object>>();
                setTownData(mproviceid);
                adapterT = new SelectedAdapterT(CreateCityActivity.this, townL,
                        R.layout.createka_town_item, new String[]{"townname"},
                        new int[]{R.id.kamake_townname});
                lvweizhi02.setAdapter(adapterT);
            }
        });

        lvweizhi02.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cur_pos2 = position;
                adapterT.notifyDataSetChanged();
                ListView listViewT = (ListView) parent;
                HashMap<String, Object> item = (HashMap<String, Object>) listViewT
                        .getItemAtPosition(position);
                mtownid = (Integer) item.get("townid");
                mtownname = item.get("townname").toString();

                // The province name comes either from a tap on the left list or from setCityData
                // matching the incoming id, so it is filled even if only a town was tapped.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("mproviceid", mproviceid);
                bundle.putString("mprovicename", mprovicename);
                bundle.putInt("mtownid", mtownid);
                bundle.putString("mtownname", mtownname);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Adds one map per province in the parser's order, so a row's position equals its index i. The
     * row matching the incoming id sets cur_pos1 and mprovicename before the adapter is built. Any
     * exception is printed and leaves the list with whatever rows were added before it.
     */
    private void setCityData() {
        // setTownData uses this same parser instance, so it has to be created here first.
        cityxml = new CityXmlParser();
        try {
            List<City> provinces = cityxml.provinceparse(this);
            if (provinces != null) {
                for (int i = 0; i < provinces.size(); i++) {
                    City city = provinces.get(i);
                    Map map = new HashMap(2);
                    if (mproviceid != 0) {
                        if (mproviceid == city.getId()) {
                            cur_pos1 = i;
                            mprovicename = city.getName();
                        }
                    }
                    map.put("proviceid", city.getId());
                    map.put("provicename", city.getName());
                    proviceL.add(map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one map per town of the given province to townL, so callers hand it a new list each
     * time. The row matching mtownid sets cur_pos2 and mtownname, but only while both ids are
     * non-zero.
     */
    private void setTownData(int provinceid) {
        try {
            List<City> towns = cityxml.itemparseByid(this, provinceid);
            if (towns != null) {
                for (int i = 0; i < towns.size(); i++) {
                    City city = towns.get(i);
                    if (mproviceid != 0 && mtownid != 0) {
                        if (mtownid == city.getId()) {
                            cur_pos2 = i;
                            mtownname = city.getName();
                        }
                    }
                    Map itemT = new HashMap(2);
                    itemT.put("townid", city.getId());
                    itemT.put("townname", city.getName());
                    townL.add(itemT);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 左边省份列表，已选择项的文字颜色加深
    class SelectedAdapter extends SimpleAdapter {

        public SelectedAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * The color is set on every call, in both branches, because a recycled convertView may
         * still carry the dark color from another row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView listItem = (TextView) view.findViewById(R.id.kamake_provicename);
            if (position == cur_pos1) {
                listItem.setTextColor(Color.parseColor("#323232"));
            } else {
                listItem.setTextColor(Color.parseColor("#969696"));
            }
            return view;
        }
    }

    /**
     * Town-list counterpart of SelectedAdapter, driven by cur_pos2; it leaves the color alone when
     * the row has no town text view.
     */
    class SelectedAdapterT extends SimpleAdapter {

        public SelectedAdapterT(Context context, List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView listItem = (TextView) view.findViewById(R.id.kamake_townname);
            if (listItem != null) {
                if (position == cur_pos2) {
                    listItem.setTextColor(Color.parseColor("#323232"));
                } else {
                    listItem.setTextColor(Color.parseColor("#969696"));
                }
            }
            return view;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call below so the analytics SDK can time the
        // visit.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the screen without setResult, so the caller gets the default RESULT_CANCELED
        // and no extras.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
