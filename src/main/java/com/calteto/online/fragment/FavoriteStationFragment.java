/*
 * Lists favourite stations read from the local database through DatabaseHandler, with no network
 * request involved. The list is loaded when the view is created, again on pull-to-refresh, and
 * again whenever a FAVORITE_STATION broadcast arrives through a receiver registered on the
 * application context. All three paths go through getFavoritesStations, which replaces the shared
 * station list and refreshes the adapter. Tapping a station opens it in MainActivity's player.
 */
package com.calteto.online.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dormelin.app.R;
import com.dormelin.app.activities.MainActivity;
import com.calteto.online.adapter.StationListAdapter;
import com.dormelin.app.helper.DatabaseHandler;
import com.dormelin.app.model.Station;
import com.dormelin.app.utils.AppFunction;
import com.dormelin.app.utils.RequestUrlConstant;
import com.dormelin.app.utils.widget.LoadMoreListView;

import java.util.ArrayList;

public class FavoriteStationFragment extends Fragment implements StationListAdapter.StationInterfaceClick, RequestUrlConstant {

    // station
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LoadMoreListView stationListView;
    private StationListAdapter stationListAdapter;
    /**
     * Shared with stationListAdapter and only changed in place, always followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Station> stationArrayList = new ArrayList<>();

    private LinearLayout emptyLayout;
    private ProgressBar stationProgressBar;


    public FavoriteStationFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // check favorite station
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FAVORITE_STATION");
        getActivity().getApplicationContext().registerReceiver(mFavoriteReceiver,intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite_channel, container, false);
        initViews(view);
        getFavoritesStations(false);
        return view;
    }

    private void initViews(View view) {
        // station
        stationListView = (LoadMoreListView)view.findViewById(R.id.listView_station);
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.station_swipe_refresh);
        stationProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_station);
        emptyLayout = (LinearLayout)view.findViewById(R.id.ln_empty_list);
        // refresh
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFavoritesStations(true);
            }
        });
        // All favourites arrive at once, so a load-more request is closed immediately.
        stationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                stationListView.onLoadMoreComplete();
            }
        });
        // setadapter for staion
        stationListAdapter = new StationListAdapter(getActivity(),stationArrayList, this);
        stationListView.setAdapter(stationListAdapter);
    }

    /**
     * Reloads from the database on each FAVORITE_STATION broadcast; the null check covers an
     * intent that carries no action.
     */
    private BroadcastReceiver mFavoriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("FAVORITE_STATION")) {
                getFavoritesStations(false);
            }
        }

    };


    /**
     * Rebuilds the list from scratch on every call. A true isRefresh comes from the swipe gesture,
     * so its spinner is stopped at the end; false uses the progress bar, shown before the database
     * read and hidden after. Both paths end with showEmptyLayout choosing list or empty layout by
     * the count.
     */
    private void getFavoritesStations(Boolean isRefresh) {
        stationArrayList.clear();
        if (!isRefresh) {
            stationProgressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        DatabaseHandler db = new DatabaseHandler(getActivity());
        stationArrayList.addAll(db.getAllFavoriteStations());
        stationListAdapter.notifyDataSetChanged();
        // show  empty layout if not data display
        if (isRefresh) {
            mSwipeRefreshLayout.setRefreshing(false);
            AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
        } else {
            stationProgressBar.setVisibility(View.GONE);
            AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
        }
    }

    @Override
    public void openStation(Station station) {
        ((MainActivity)getActivity()).openPlayerStation(station);
    }

    @Override
    public void openStationInfo() {

    }


    @Override
    public void onDestroy() {
        // Unregisters from the application context, the same context the receiver was registered
        // on in onResume.
        getActivity().getApplicationContext().unregisterReceiver(mFavoriteReceiver);
        super.onDestroy();
    }
}
