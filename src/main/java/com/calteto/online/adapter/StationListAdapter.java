/*
 * Turns a list of Station objects into rows showing the station's name, its genres text and a logo
 * loaded over the network. Rows are reused through a holder kept in each view's tag, and each bind
 * rewrites every field so that nothing from the row's previous station remains. A tap anywhere on
 * a row passes that row's Station to the StationInterfaceClick from the constructor, unless that
 * callback is null.
 */
package com.calteto.online.adapter;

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
    /**
     * The adapter keeps the caller's list reference, so the caller changes that list and then
     * calls notifyDataSetChanged for the rows to follow.
     */
    private ArrayList<Station> stationArrayList;
    private StationInterfaceClick stationInterfaceClick;

    public interface StationInterfaceClick {
        void openStation(Station station);

        void openStationInfo();
    }

    public StationListAdapter(Context context, ArrayList<Station> stationArrayList, StationInterfaceClick stationInterfaceClick) {
        this.mContext = context;
        this.stationArrayList = stationArrayList;
        this.stationInterfaceClick = stationInterfaceClick;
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
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup viewGroup) {
        StationHolder stationHolder;
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.item_list_station, null);
            stationHolder = new StationHolder(convertView);
            convertView.setTag(stationHolder);
        } else {
            stationHolder = (StationHolder) convertView.getTag();
        }

        final Station station = stationArrayList.get(pos);
        // Views are recycled, so an empty name or genre clears the text left from the station the
        // row showed before.
        if (!TextUtils.isEmpty(station.getName())) {
            // Name and genre get the same cleanup: lowercased, "&amp;" turned back into "&", then
            // passed through capsFirst. getGenresStation is called twice, once for the emptiness
            // check and once for the text.
            String nameStation = station.getName().toLowerCase().replace("&amp;","&");
            stationHolder.stationNameTextView.setText(AppFunction.capsFirst(nameStation));
        } else {
            stationHolder.stationNameTextView.setText("");
        }

        if (!TextUtils.isEmpty(AppFunction.getGenresStation(station))) {
            String nameGenre = AppFunction.getGenresStation(station).toLowerCase().replace("&amp;","&");
            stationHolder.stationCategoryTextView.setText(AppFunction.capsFirst(nameGenre));
        } else {
            stationHolder.stationCategoryTextView.setText("");
        }

        // The logo URL goes to the shared Volley image loader. Until the image arrives, or if the
        // load fails, the row shows img_default as set up in StationHolder.
        stationHolder.stationImageView.setImageUrl(station.getLogo(),
                AppController.getInstance().getImageLoader());

        // A station whose id is -1 gets the red stroke background and every other id the green
        // one. The background is set on every bind because rows are reused.
        if (station.getId() != -1) {
            stationHolder.stationImageView.setBackgroundResource(R.drawable.rectangle_background_green_stroke);
        } else {
            stationHolder.stationImageView.setBackgroundResource(R.drawable.rectangle_background_red_stroke);
        }

        // The listener covers the whole row and is replaced on each bind, so it captures the
        // station at this position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stationInterfaceClick != null) {
                    stationInterfaceClick.openStation(station);
                }
            }
        });

        return convertView;
    }

    private class StationHolder {
        TextView stationNameTextView;
        TextView stationCategoryTextView;
        ImageView stationInfoView;
        NetworkImageView stationImageView;

        /**
         * The default and error images are set once, when the row is first inflated, and then
         * apply to every later logo load in that row.
         */
        StationHolder(View v) {
            stationNameTextView = (TextView) v.findViewById(R.id.tv_station_name);
            stationCategoryTextView = (TextView) v.findViewById(R.id.tv_station_category);
            stationImageView = (NetworkImageView) v.findViewById(R.id.iv_station_image);
            stationInfoView = (ImageView) v.findViewById(R.id.iv_station_info);
            stationImageView.setDefaultImageResId(R.drawable.img_default);
            stationImageView.setErrorImageResId(R.drawable.img_default);
        }
    }
}
