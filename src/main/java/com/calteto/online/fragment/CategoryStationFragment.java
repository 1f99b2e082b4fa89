/*
 * Shows a two-page browser: top-level genres fetched from a remote web API, and, once one is
 * picked, that genre's stations fetched a page at a time as the list scrolls. Categories are
 * requested once when the view is created. chooseCategory flips the view flipper forward, resets
 * the paging state and starts the first station request, and each load-more bumps pageStation
 * before asking again. The station list, page counter, more flag and selected id are shared by the
 * request callbacks, the load-more listener and the back-key handler, which flips back and clears
 * the stations.
 */
package com.calteto.online.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dormelin.app.AppController;
import com.dormelin.app.R;
import com.dormelin.app.activities.MainActivity;
import com.calteto.online.adapter.CategoryExpandableListAdapter;
import com.calteto.online.adapter.StationListAdapter;
import com.dormelin.app.model.Category;
import com.dormelin.app.model.Station;
import com.dormelin.app.utils.AppFunction;
import com.dormelin.app.utils.CacheRequest;
import com.dormelin.app.utils.Constants;
import com.dormelin.app.utils.Debug;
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

/**
 * Implements both adapter click interfaces, so the category adapter calls chooseCategory and the
 * station adapter calls openStation on this fragment.
 */
public class CategoryStationFragment extends Fragment implements RequestUrlConstant,
        StationListAdapter.StationInterfaceClick,
        CategoryExpandableListAdapter.CategoryInterfaceClick {

    /**
     * Displayed child 1 is the station page reached through chooseCategory; the back key returns
     * from it to child 0.
     */
    private ViewFlipper viewFlipper;

    // station
    private LoadMoreListView stationListView;
    private StationListAdapter stationListAdapter;
    /**
     * The same list is handed to stationListAdapter, and the code only clears or appends to it in
     * place before calling notifyDataSetChanged.
     */
    private ArrayList<Station> stationArrayList = new ArrayList<>();

    private LinearLayout emptyLayout;
    // category
    private ExpandableListView categoryListView;
    private CategoryExpandableListAdapter categoryListAdapter;
    /**
     * Replaced as a whole on each successful category response, with a new adapter built around
     * it; its size decides whether the empty layout shows.
     */
    private SparseArray<Category> categoryArrayList = new SparseArray<>();

    /**
     * Turns false once a station page comes back empty, which stops further load-more requests
     * until chooseCategory sets it true again.
     */
    private Boolean isMoreStation = true;
    /**
     * 1-based page of the current category; page 1 replaces the list and drives the progress bar,
     * while later pages append and close the load-more footer.
     */
    private int pageStation = 1;
    /**
     * -1 means no category is chosen; chooseCategory and onLoadMore make no request while it holds
     * that value.
     */
    private int selectedIdCategory = -1;

    private ProgressBar progressBar;

    public CategoryStationFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view has to be focusable and hold focus for the key listener below to receive
        // the back key, so this is applied on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Debug.e("CategoryChannelFragment", "KEYCODE_BACK" + keyCode);
                // Acts on every action except key-up, so back is handled on its down event;
                // returning true consumes it, while false lets the activity handle back as usual.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Debug.e("CategoryChannelFragment", "KEYCODE_BACK if");
                        // An open player is closed first, and only when none is showing does back
                        // leave the station page.
                        if (((MainActivity)getActivity()).checkPlayerStatus()) {
                            ((MainActivity)getActivity()).hidePlayer();
                            return true;
                        } else {
                            if (viewFlipper.getDisplayedChild() == 1) {
                                viewFlipper.showPrevious();
                                // Clearing here means the next category starts from an empty list;
                                // pageStation and isMoreStation are reset later by chooseCategory.
                                stationArrayList.clear();
                                stationListAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_channel, container, false);
        // Views and the station adapter have to exist before the request, because its callbacks
        // touch progressBar, emptyLayout and categoryListView.
        initViews(view);
        getAllCategoryRequest();
        return view;
    }

    private void initViews(View view) {
        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        // station
        stationListView = (LoadMoreListView) view.findViewById(R.id.listView_station);
        // category
        categoryListView = (ExpandableListView) view.findViewById(R.id.expandableListView_category);
        // progressBar
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar_category);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ln_empty_list);
        // Each scroll to the end asks for the next page only while more stations may exist and a
        // category is chosen; otherwise the footer is closed at once so the list does not stay
        // waiting.
        stationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (isMoreStation && selectedIdCategory != -1) {
                    // Incremented before the request, which reads pageStation both for its offset
                    // and to decide how to report the result.
                    pageStation++;
                    getStationsByCategoryRequest(selectedIdCategory);
                } else {
                    stationListView.onLoadMoreComplete();
                }
            }
        });

        // setadapter for staion
        stationListAdapter = new StationListAdapter(getActivity(), stationArrayList, this);
        stationListView.setAdapter(stationListAdapter);
    }

    /**
     * Fetches top-level genres (parentid 0) as JSON with the progress bar showing. The JSON,
     * status and network-error paths hide it and let showEmptyLayout choose between the list and
     * the empty layout by categoryArrayList.size().
     */
    private void getAllCategoryRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("k", "YOUR_SHOUTCAST_API_KEY");
        params.put("parentid", "0");
        params.put("f", "json");

        progressBar.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        CacheRequest getAllCategoryReq = new CacheRequest(Request.Method.GET,
                AppFunction.getUrlGET("http://api.shoutcast.com/genre/secondary", params),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // Decodes the body with the charset named in the response headers, as
                            // read by Volley's HttpHeaderParser.
                            String json = new String(
                                    response.data,
                                    HttpHeaderParser.parseCharset(response.headers));
                            try {
                                // Expects response.statusCode plus response.data.genrelist.genre;
                                // any missing key throws JSONException and lands in the catch
                                // below.
                                JSONObject jsonObject = new JSONObject(json).getJSONObject("response");
                                if (jsonObject.getInt("statusCode") == STATUS_200) {
                                    JSONArray jsonArray = jsonObject.getJSONObject("data")
                                            .getJSONObject("genrelist")
                                            .getJSONArray("genre");
                                    categoryArrayList.clear();
                                    categoryArrayList = AppFunction.getCategoryListSparseArray(JsonParser.getCategoryList(jsonArray));
                                    // A new adapter is built on each response, with this fragment
                                    // as its click callback so that a tapped category reaches
                                    // chooseCategory.
                                    categoryListAdapter = new CategoryExpandableListAdapter(getActivity(), categoryArrayList, CategoryStationFragment.this);
                                    categoryListView.setAdapter(categoryListAdapter);
                                    // show  empty layout if not data display
                                    progressBar.setVisibility(View.GONE);
                                    AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressBar.setVisibility(View.GONE);
                                // show  empty layout if not data display
                                AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);

                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // dropped when the user has left the screen
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();
                        Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        // show  empty layout if not data display
                        AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);
                    }
                });
        AppController.getInstance().addToRequestQueue(getAllCategoryReq);
    }


    /**
     * Requests one page of audio/mpeg stations for genre idcat; the limit value is built as
     * offset,count from AppFunction.getOffset(pageStation) and Constants.limit. For example, with
     * pageStation 1 the list is replaced and showEmptyLayout decides by its size, while with
     * pageStation 2 the results are appended and the load-more footer is closed.
     */
    private void getStationsByCategoryRequest(int idcat) {
        HashMap<String, String> params = new HashMap<>();
        params.put("k", "YOUR_SHOUTCAST_API_KEY");
        params.put("genre_id", String.valueOf(idcat));
        params.put("mt", "audio/mpeg");
        params.put("f", "json");
        params.put("limit", String.valueOf(AppFunction.getOffset(pageStation)) + "," + Constants.limit);
        // network request
        if (pageStation == 1) {
            progressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        CacheRequest getStationsByCategoryReq = new CacheRequest(Request.Method.GET,
                AppFunction.getUrlGET("http://api.shoutcast.com/station/advancedsearch", params),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            String json = new String(
                                    response.data,
                                    HttpHeaderParser.parseCharset(response.headers));
                            try {
                                JSONObject jsonObject = new JSONObject(json).getJSONObject("response");
                                // A non-200 status is handled like an answer that can't be read.
                                if (jsonObject.getInt("statusCode") == STATUS_200) {
                                    JSONArray jsonArray = jsonObject.getJSONObject("data")
                                            .getJSONObject("stationlist")
                                            .getJSONArray("station");
                                    List<Station> tempList = JsonParser.getStationList(jsonArray);
                                    // The first page replaces whatever an earlier category left in
                                    // the list.
                                    if (pageStation == 1) {
                                        stationArrayList.clear();
                                    }
                                    if (tempList.size() > 0) {
                                        stationArrayList.addAll(tempList);
                                        stationListAdapter.notifyDataSetChanged();
                                    } else {
                                        // An empty page marks the end of the category: nothing is
                                        // appended and onLoadMore stops asking.
                                        isMoreStation = false;
                                    }

                                    if (pageStation == 1) {
                                        // show  empty layout if not data display
                                        progressBar.setVisibility(View.GONE);
                                        AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                                    } else {
                                        stationListView.onLoadMoreComplete();
                                    }

                                } else {
                                    throw new JSONException("statusCode " + jsonObject.getInt("statusCode"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressBar.setVisibility(View.GONE);
                                // show  empty layout if not data display
                                AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                                // a failed later page is asked for again at the next load-more
                                if (pageStation > 1) {
                                    pageStation--;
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
                        // dropped when the user has left the screen
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();
                        Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();
                        // On page 1 a failure shows the empty layout when nothing is listed. A
                        // later page rolls pageStation back, so a failed page 3 leaves it at 2 and
                        // the next load-more asks for 3 again.
                        if (pageStation == 1) {
                            progressBar.setVisibility(View.GONE);
                            // show  empty layout if not data display
                            AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                        } else {
                            pageStation--;
                            stationListView.onLoadMoreComplete();
                        }
                    }
                });
        AppController.getInstance().addToRequestQueue(getStationsByCategoryReq);
    }

    @Override
    public void chooseCategory(Category category) {
        // Called by the category adapter. For a real id it flips to the station page, resets
        // paging to page 1 with more stations assumed, and starts the first request; the old
        // stations are cleared only when page 1 answers.
        selectedIdCategory = category.getId();
        if(selectedIdCategory != -1) {
            viewFlipper.showNext();
            pageStation = 1;
            isMoreStation = true;
            getStationsByCategoryRequest(selectedIdCategory);
        }

    }

    /**
     * Passes the tapped station to the hosting MainActivity, which opens its player; the cast
     * requires this fragment to live in MainActivity.
     */
    @Override
    public void openStation(Station station) {
        ((MainActivity)getActivity()).openPlayerStation(station);
    }

    @Override
    public void openStationInfo() {

    }
}
