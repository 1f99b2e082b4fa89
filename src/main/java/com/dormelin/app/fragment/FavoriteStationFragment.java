/*
 * Lists the favourite stations read from the local database, with no network or paging. The whole
 * list is reloaded when the view is created, on pull-to-refresh, and when a "FAVORITE_STATION"
 * broadcast arrives. The receiver is registered on the application context in onResume and
 * unregistered in onDestroy. Tapping a station hands it to the host MainActivity's player.
 */
package com.dormelin.app.fragment;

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
import com.dormelin.app.adapter.StationListAdapter;
import com.dormelin.app.helper.DatabaseHandler;
import com.dormelin.app.model.Station;
import com.dormelin.app.utils.AppFunction;
import com.dormelin.app.utils.RequestUrlConstant;
import com.dormelin.app.utils.widget.LoadMoreListView;

import java.util.ArrayList;

public class FavoriteStationFragment extends Fragment implements StationListAdapter.StationInterfaceClick, RequestUrlConstant {
    private ProgressBar stationProgressBar;
    private LoadMoreListView stationListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private StationListAdapter stationListAdapter;
    private ArrayList<Station> stationArrayList = new ArrayList<>();
    private LinearLayout emptyLayout;
    /**
     * Reloads with the spinner path, the same way the first load does.
     */
    private BroadcastReceiver mFavoriteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked for null first, so an intent without an action is ignored.
            if (action != null && action.equals("FAVORITE_STATION")) {
                getFavoritesStations(false);
            }
        }
    };

    public FavoriteStationFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FAVORITE_STATION");
        // It is registered on the application context, so the unregister call must use that same
        // context.
        getActivity().getApplicationContext().registerReceiver(mFavoriteReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorite_channel, container, false);

        initViews(view);

        getFavoritesStations(false);

        return view;
    }

    private void initViews(View view) {
        stationListView = (LoadMoreListView) view.findViewById(R.id.listView_station);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.station_swipe_refresh);
        stationProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_station);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ln_empty_list);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Passing true skips the spinner, because the swipe indicator is already showing
                // and is stopped after the reload.
                getFavoritesStations(true);
            }
        });
        stationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The whole list is loaded at once, so every load-more request is closed straight
                // away.
                stationListView.onLoadMoreComplete();
            }
        });

        stationListAdapter = new StationListAdapter(getActivity(), stationArrayList, this);
        stationListView.setAdapter(stationListAdapter);
    }

    /**
     * Reads the database on the calling thread and replaces the list contents in place, so the
     * adapter built in initViews sees the new rows.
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
        // Both paths end by choosing between list and empty view; they differ only in which
        // progress indicator is turned off.
        if (isRefresh) {
            mSwipeRefreshLayout.setRefreshing(false);
            AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
        } else {
            stationProgressBar.setVisibility(View.GONE);
            AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
        }
    }

    @Override
    public void openStationInfo() {

    }

    @Override
    public void openStation(Station station) {
        ((MainActivity) getActivity()).openPlayerStation(station);
    }

    @Override
    public void onDestroy() {
        // Unregisters from the application context used in onResume, before the fragment's own
        // teardown.
        getActivity().getApplicationContext().unregisterReceiver(mFavoriteReceiver);
        super.onDestroy();
    }
}
