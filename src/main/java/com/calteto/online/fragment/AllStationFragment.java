/*
 * Shows every station from a remote station search as a paged list that grows as the user scrolls
 * and reloads from the start on pull-to-refresh. Pages are fetched with a Volley CacheRequest, and
 * the JSON reply is parsed into Station objects and put into stationArrayList, the same list the
 * StationListAdapter reads; the adapter is then told to redraw. The fields page and isMore carry
 * state between the refresh listener, the load-more listener and the reply handlers. The isRefresh
 * flag of each request decides which indicator its reply must stop. initViews has to run before
 * the first request, because the request and its handlers use the views it looks up.
 */
package com.calteto.online.fragment;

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
import com.calteto.online.adapter.StationListAdapter;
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

public class AllStationFragment extends Fragment
        implements StationListAdapter.StationInterfaceClick, RequestUrlConstant {

    private LoadMoreListView stationListView;
    private StationListAdapter stationListAdapter;
    /**
     * Created with the fragment rather than with its view, so the list outlives a rebuilt view. It
     * is handed to each new adapter and refilled from page 1 in onCreateView.
     */
    private ArrayList<Station> stationArrayList = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout emptyLayout;
    private ProgressBar stationProgressBar;
    /**
     * Set to false once a page comes back with no stations, which stops further load-more requests
     * until a refresh or a new view resets it to true.
     */
    private Boolean isMore = true;
    /**
     * One-based number of the page being fetched or last fetched; page 1 means the reply replaces
     * the list rather than extending it.
     */
    private int page = 1;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_all_channel, container, false);
        initViews(view);
        // the kept list is loaded again from page 1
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

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts over from page 1 with isMore reset, and passes true so the
                // reply stops the swipe spinner instead of the progress bar.
                page = 1;
                isMore = true;
                getAllStationRequest(true);
            }
        });

        stationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With isMore false no request is sent, and onLoadMoreComplete is called at once
                // so the list leaves its loading state.
                if (isMore) {
                    page++;
                    getAllStationRequest(false);
                } else {
                    stationListView.onLoadMoreComplete();
                }
            }
        });

        // The adapter gets this fragment as its click callback, so row taps arrive in openStation.
        stationListAdapter = new StationListAdapter(getActivity(), stationArrayList, this);
        stationListView.setAdapter(stationListAdapter);
    }

    private void getAllStationRequest(final Boolean isRefresh) {
        HashMap<String, String> params = new HashMap<>();
        // The query is sent as GET parameters that getUrlGET builds into the URL. limit takes the
        // form "offset,count", with the offset worked out by AppFunction.getOffset from the
        // current page and the count taken from Constants.limit.
        params.put("k", "YOUR_SHOUTCAST_API_KEY");
        params.put("genre_id", "0");
        params.put("mt", "audio/mpeg");
        params.put("f", "json");
        params.put("limit", String.valueOf(AppFunction.getOffset(page)) + "," + Constants.limit);

        // Only the first page of a non-refresh load shows the central progress bar and hides the
        // empty layout. A refresh already shows the swipe spinner, and later pages rely on the
        // list's load-more state.
        if (!isRefresh && page == 1) {
            stationProgressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        CacheRequest cacheRequest = new CacheRequest(Request.Method.GET,
                AppFunction.getUrlGET("http://api.shoutcast.com/station/advancedsearch", params),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // a reply that comes after the user left the screen is dropped
                        if (getActivity() == null) {
                            return;
                        }
                        String jsonString;
                        try {
                            // The body bytes are decoded with the charset that HttpHeaderParser
                            // reads from the reply headers.
                            jsonString = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers));
                            try {
                                // The expected shape is response.statusCode, then
                                // response.data.stationlist.station as an array. Any missing key
                                // throws JSONException and lands in the catch below.
                                JSONObject jsonObject = new JSONObject(jsonString)
                                        .getJSONObject("response");
                                // STATUS_200 comes from RequestUrlConstant, which this class
                                // implements. Any other status is turned into a JSONException, so
                                // it takes the same error path as bad JSON.
                                if (jsonObject.getInt("statusCode") == STATUS_200) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    JSONObject stationData = data.getJSONObject("stationlist");
                                    JSONArray station = stationData.getJSONArray("station");

                                    List<Station> stationList = JsonParser.getStationList(station);

                                    // The list is cleared only when the reply arrives, so during a
                                    // refresh the old stations stay on screen until the new first
                                    // page replaces them.
                                    if (page == 1) {
                                        stationArrayList.clear();
                                    }
                                    if (stationList.size() > 0) {
                                        stationArrayList.addAll(stationList);
                                    } else {
                                        // An empty page marks the end of the data. On a refresh,
                                        // page 1 then shows the empty layout of the cleared list.
                                        isMore = false;
                                    }
                                    stationListAdapter.notifyDataSetChanged();
                                    // A refresh stops the swipe spinner, and a first load hides
                                    // the progress bar; in both cases showEmptyLayout then chooses
                                    // between the list and the empty layout from the list's size.
                                    // A later page only ends the load-more state.
                                    if (isRefresh) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        AppFunction.showEmptyLayout(stationArrayList.size(),
                                                stationListView, emptyLayout);
                                    } else {
                                        if (page == 1) {
                                            stationProgressBar.setVisibility(View.GONE);
                                            AppFunction.showEmptyLayout(stationArrayList.size(),
                                                    stationListView, emptyLayout);
                                        } else {
                                            stationListView.onLoadMoreComplete();
                                        }
                                    }
                                } else {
                                    throw new JSONException("statusCode " + jsonObject.getInt("statusCode"));
                                }
                            } catch (JSONException e) {
                                // On bad JSON or another status, each indicator is stopped as on an
                                // error, and a failed later page is asked for again.
                                e.printStackTrace();
                                Toast.makeText(getActivity(), R.string.message_error_server,
                                        Toast.LENGTH_LONG).show();
                                stationProgressBar.setVisibility(View.GONE);
                                AppFunction.showEmptyLayout(stationArrayList.size(),
                                        stationListView, emptyLayout);
                                if (isRefresh) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                } else if (page > 1) {
                                    page--;
                                    stationListView.onLoadMoreComplete();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                    return;
                }
                // The toast text comes from AppFunction.getErrorRequest, which builds it from the
                // Volley error.
                Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()),
                        Toast.LENGTH_LONG).show();
                // Error handling follows the same split as success, so whichever indicator was
                // started is stopped. page is stepped back, so the next load-more asks for the
                // failed page again.
                if (isRefresh) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    AppFunction.showEmptyLayout(stationArrayList.size(),
                            stationListView, emptyLayout);
                } else {
                    if (page == 1) {
                        stationProgressBar.setVisibility(View.GONE);
                        AppFunction.showEmptyLayout(stationArrayList.size(),
                                stationListView, emptyLayout);
                    } else {
                        page--;
                        stationListView.onLoadMoreComplete();
                    }
                }
            }
        });

        AppController.getInstance().addToRequestQueue(cacheRequest);
    }

    @Override
    public void openStation(Station station) {
        // The host activity must be a MainActivity, since the cast fails for any other. Playing
        // the chosen station is left to its openPlayerStation.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.openPlayerStation(station);
    }

    @Override
    public void openStationInfo() {

    }
}
