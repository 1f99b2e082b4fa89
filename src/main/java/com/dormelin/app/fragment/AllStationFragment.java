/*
 * Shows every station from a paged station search in a list with pull-to-refresh and load-more.
 * The paging state lives in page and isMore: onCreateView and a refresh reset them to the first
 * page, and load-more raises page. getAllStationRequest then sends a GET through the app's request
 * queue and merges the parsed stations into stationArrayList, which the StationListAdapter shows.
 * Each outcome turns off the indicator that matches the kind of load (the full-screen progress
 * bar, the swipe spinner or the list footer) and updates the empty view. A tapped station is
 * passed to MainActivity.openPlayerStation.
 */
package com.dormelin.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dormelin.app.AppController;
import com.dormelin.app.R;
import com.dormelin.app.activities.MainActivity;
import com.dormelin.app.adapter.StationListAdapter;
import com.dormelin.app.model.Station;
import com.dormelin.app.utils.AppFunction;
import com.dormelin.app.utils.CacheRequest;
import com.dormelin.app.utils.Constants;
import com.dormelin.app.utils.JsonParser;
import com.dormelin.app.utils.RequestUrlConstant;
import com.dormelin.app.utils.widget.LoadMoreListView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllStationFragment extends Fragment implements StationListAdapter.StationInterfaceClick, RequestUrlConstant {

    private LinearLayout emptyLayout;
    private LoadMoreListView stationListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private StationListAdapter stationListAdapter;
    /**
     * Created with the fragment, not with the view, so it outlives view recreation; the adapter
     * holds this same list, and a page 1 response clears it before adding.
     */
    private ArrayList<Station> stationArrayList = new ArrayList<>();
    private ProgressBar stationProgressBar;
    /**
     * Becomes false once a page comes back empty; load-more then only closes its footer until a
     * reset to page 1 sets it true again.
     */
    private Boolean isMore = true;
    /**
     * One-based page number; a failed load of a later page moves it back by one.
     */
    private int page = 1;

    public AllStationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_channel, container, false);
        initViews(view);
        // Each view creation loads the list the fragment keeps again from page 1.
        page = 1;
        isMore = true;
        getAllStationRequest(false);
        return view;
    }

    private void initViews(View view) {
        stationListView = (LoadMoreListView) view.findViewById(R.id.listView_station);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.station_swipe_refresh);
        stationProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_station);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ln_empty_list);
        // A pull resets paging and reloads page 1 with isRefresh true, so the swipe spinner shows
        // the progress instead of the progress bar.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                isMore = true;
                getAllStationRequest(true);
            }
        });

        stationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With no more pages, the footer is closed at once and no request is sent.
                if (isMore) {
                    // The page goes up before the request, and a failed load brings it back down.
                    page++;
                    getAllStationRequest(false);
                } else stationListView.onLoadMoreComplete();
            }

        });

        // The adapter shares stationArrayList, so the response handler changes it in place and
        // then calls notifyDataSetChanged.
        stationListAdapter = new StationListAdapter(getActivity(), stationArrayList, this);
        stationListView.setAdapter(stationListAdapter);

    }

    /**
     * isRefresh tells a pull-to-refresh apart from a first load or a load-more; the page field,
     * read again when the reply arrives, picks the offset and decides whether the list is replaced
     * or extended.
     */
    private void getAllStationRequest(final Boolean isRefresh) {


        HashMap<String, String> params = new HashMap<>();
        params.put("k", "YOUR_SHOUTCAST_DEV_ID");
        params.put("genre_id", "0");
        params.put("mt", "audio/mpeg");
        params.put("f", "json");
        // The limit value joins the offset from AppFunction.getOffset(page) and Constants.limit
        // with a comma; f asks for JSON, and the other values are fixed for every page.
        params.put("limit", "" + AppFunction.getOffset(page) + "," + Constants.limit);

        // Only the first non-refresh load covers the screen with the progress bar and hides the
        // empty view; later pages rely on the list footer.
        if (!isRefresh) {
            if (page == 1) {
                stationProgressBar.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
        }
        // CacheRequest hands the raw NetworkResponse to the listener, so decoding and JSON parsing
        // happen here and not in the request.
        CacheRequest cacheRequest = new CacheRequest(Request.Method.GET,
                AppFunction.getUrlGET("http://api.shoutcast.com/station/advancedsearch", params),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // A reply that comes after the user left the screen is dropped.
                        if (getActivity() == null) return;
                        try {
                            // The body is decoded with the charset named in the response headers,
                            // or with Volley's default when the headers name none.
                            String jsonString =
                                    new String(response.data,
                                            HttpHeaderParser.parseCharset(response.headers));

                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                // Expected shape: response.statusCode, then
                                // response.data.stationlist.station as an array; a missing key
                                // throws JSONException and goes to the catch below.
                                JSONObject responseObject = jsonObject.getJSONObject("response");
                                int statusCode = responseObject.getInt("statusCode");
                                // Any other statusCode is handled as an answer that can't be used.
                                if (statusCode == STATUS_200) {
                                    JSONObject jsonObjectData = responseObject.getJSONObject("data");
                                    JSONObject jsonObjectStationList = jsonObjectData.getJSONObject("stationlist");
                                    JSONArray jsonArray = jsonObjectStationList.getJSONArray("station");
                                    List<Station> stationList = JsonParser.getStationList(jsonArray);
                                    // Page 1 replaces the list, so a refresh drops the old rows
                                    // only when new data has arrived, not when the request starts.
                                    if (page == 1)
                                        stationArrayList.clear();

                                    // An empty page ends paging; the adapter is told either way,
                                    // as page 1 may have cleared the list.
                                    if (stationList.size() > 0) {
                                        stationArrayList.addAll(stationList);
                                    } else isMore = false;
                                    stationListAdapter.notifyDataSetChanged();

                                    // A refresh stops the spinner and a first load hides the
                                    // progress bar, and both then pass the list size to
                                    // showEmptyLayout; a later page only closes the load-more
                                    // footer.
                                    if (isRefresh) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                                    } else {
                                        if (page == 1) {
                                            stationProgressBar.setVisibility(View.GONE);
                                            AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                                        } else stationListView.onLoadMoreComplete();
                                    }
                                } else throw new JSONException("statusCode " + statusCode);
                            } catch (JSONException e) {
                                // The indicator that was started is stopped, and a failed later
                                // page is asked for again at the next load-more.
                                e.printStackTrace();
                                Toast.makeText(getActivity(), R.string.message_error_server, Toast.LENGTH_LONG).show();
                                stationProgressBar.setVisibility(View.GONE);
                                AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                                if (isRefresh) mSwipeRefreshLayout.setRefreshing(false);
                                else if (page > 1) {
                                    page--;
                                    stationListView.onLoadMoreComplete();
                                }
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        // The indicator that was started is stopped again to match the kind of
                        // load, and a failed later page is asked for again.
                        Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();
                        if (isRefresh) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                        } else {
                            if (page == 1) {
                                stationProgressBar.setVisibility(View.GONE);
                                AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                            } else {
                                page--;
                                stationListView.onLoadMoreComplete();
                            }
                        }
                    }
                });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(cacheRequest);
    }

    /**
     * The cast needs the hosting activity to be MainActivity; with any other host it throws
     * ClassCastException.
     */
    @Override
    public void openStation(Station station) {
        ((MainActivity) getActivity()).openPlayerStation(station);
    }

    /**
     * Nothing happens for the info action on this screen.
     */
    @Override
    public void openStationInfo() {

    }
}
