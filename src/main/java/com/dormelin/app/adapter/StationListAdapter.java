/*
 * Binds a list of Station objects to rows that show the name, the genre text, a logo loaded over
 * the network and a border colour. getView recycles rows through a StationHolder stored in the
 * view tag. On a row tap it hands the station to the StationInterfaceClick listener supplied at
 * construction. The list is the caller's own ArrayList, so the caller changes it and then calls
 * notifyDataSetChanged.
 */
package com.dormelin.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dormelin.app.AppController;
import com.dormelin.app.R;
import com.dormelin.app.model.Station;
import com.dormelin.app.utils.AppFunction;

import java.util.ArrayList;

public class StationListAdapter extends BaseAdapter {

    private Context mContext;
    private StationInterfaceClick stationInterfaceClick;
    /**
     * Held by reference, not copied; getCount and getView read it directly, so changes made
     * outside appear after notifyDataSetChanged.
     */
    private ArrayList<Station> stationArrayList;

    public StationListAdapter(Context context, ArrayList<Station> arrayList, StationInterfaceClick listener) {
        this.mContext = context;
        this.stationArrayList = arrayList;
        this.stationInterfaceClick = listener;

    }

    @Override
    public int getCount() {
        return stationArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return stationArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just row positions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final StationHolder stationHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list_station, null);

            stationHolder = new StationHolder(convertView);
            convertView.setTag(stationHolder);
        } else {
            stationHolder = (StationHolder) convertView.getTag();
        }
        final Station station = stationArrayList.get(position);
        // An empty name or genre clears the text, so a recycled row keeps nothing of an earlier
        // station.
        if (!TextUtils.isEmpty(station.getName()))
            stationHolder.stationNameTextView.setText(AppFunction.capsFirst(station.getName().toLowerCase().replace("&amp;", "&")));
        else stationHolder.stationNameTextView.setText("");
        // The genre text comes from AppFunction.getGenresStation and is cleaned like the name:
        // lowercased, "&amp;" turned into "&", and the first letter capitalised.
        if (!TextUtils.isEmpty(AppFunction.getGenresStation(station)))
            stationHolder.stationCategoryTextView.setText(AppFunction.capsFirst(AppFunction.getGenresStation(station).toLowerCase().replace("&amp;", "&")));
        else stationHolder.stationCategoryTextView.setText("");
        // The image loader is passed on each bind; while the logo loads, or if loading fails, the
        // row shows the default and error images set in the holder.
        stationHolder.stationImageView.setImageUrl(station.getLogo(),
                AppController.getInstance().getImageLoader());

        // A station id of -1 gets the red stroke, and any other id gets the green one.
        if (station.getId() != -1)
            stationHolder.stationImageView.setBackgroundResource(R.drawable.rectangle_background_green_stroke);
        else
            stationHolder.stationImageView.setBackgroundResource(R.drawable.rectangle_background_red_stroke);

        // The whole row is clickable, and the listener is replaced on each bind so it carries the
        // current station.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stationInterfaceClick != null) {
                    stationInterfaceClick.openStation(station);
                }
            }
        });

        return convertView;
    }

    /**
     * Callbacks for the host: openStation receives the tapped station, while openStationInfo takes
     * no argument.
     */
    public interface StationInterfaceClick {
        public void openStation(Station station);

        public void openStationInfo();
    }

    /**
     * Views of one row, found once when the row is inflated.
     */
    private class StationHolder {
        TextView stationNameTextView;
        TextView stationCategoryTextView;
        NetworkImageView stationImageView;
        ImageView stationInfoView;

        StationHolder(View v) {
            stationNameTextView = (TextView) v.findViewById(R.id.tv_station_name);
            stationCategoryTextView = (TextView) v.findViewById(R.id.tv_station_category);
            stationImageView = (NetworkImageView) v.findViewById(R.id.iv_station_image);
            stationInfoView = (ImageView) v.findViewById(R.id.iv_station_info);

            // Set when the holder is created, so every row falls back to img_default for a missing
            // or failing logo.
            stationImageView.setDefaultImageResId(R.drawable.img_default);
            stationImageView.setErrorImageResId(R.drawable.img_default);
        }
    }
}
