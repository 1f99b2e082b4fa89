/*
 * Shows a two-screen browser inside a ViewFlipper: child 0 is a genre list fetched once when the
 * view is created, and child 1 is a paged list of stations for the chosen genre. Picking a
 * category stores its id, resets paging, flips forward and requests page 1. Scrolling to the end
 * raises pageStation before each further request, and a failed later page lowers it again.
 * pageStation, isMoreStation, selectedIdCategory and stationArrayList are shared by the key
 * handler, the load-more listener and both response callbacks. The back key first hides the
 * player, then returns from the station list to the genres and empties the stations.
 */
package com.dormelin.app.fragment;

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
import com.dormelin.app.adapter.CategoryExpandableListAdapter;
import com.dormelin.app.adapter.StationListAdapter;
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

public class CategoryStationFragment extends Fragment implements RequestUrlConstant, StationListAdapter.StationInterfaceClick, CategoryExpandableListAdapter.CategoryInterfaceClick {
    private ProgressBar progressBar;
    private LinearLayout emptyLayout;
    private ViewFlipper viewFlipper;
    //Categories
    private ExpandableListView categoryListView;
    private CategoryExpandableListAdapter categoryListAdapter;
    /**
     * Replaced, not refilled, on every successful genre response, so the adapter is rebuilt each
     * time to point at the new array.
     */
    private SparseArray<Category> categoryArrayList = new SparseArray<>();
    //Station
    private LoadMoreListView stationListView;
    private StationListAdapter stationListAdapter;
    /**
     * The station adapter is built once over this list, so responses change it in place with clear
     * and addAll and then call notifyDataSetChanged.
     */
    private ArrayList<Station> stationArrayList = new ArrayList<>();
    /**
     * Set false when a page comes back with no stations; after that, load-more only closes its
     * footer until chooseCategory sets it true again.
     */
    private Boolean isMoreStation = true;
    /**
     * One-based page number that is read when a request is built and while its callback runs, so
     * it must not be changed while a request is pending.
     */
    private int pageStation = 1;
    /**
     * -1 means no category is chosen; the load-more listener checks for it so it never pages
     * without a genre.
     */
    private int selectedIdCategory = -1;

    @Override
    public void onResume() {
        super.onResume();

        // The view must be focusable and hold focus, or its key listener gets no back presses.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Debug.e("CategoryChannelFragment", "KEYCODE_BACK" + keyCode);
                // Acts on every action except ACTION_UP, so one back press is handled on the down
                // event and the matching up event is ignored.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Debug.e("CategoryChannelFragment", "KEYCODE_BACK if");
                        // An open player takes priority, so one back press only hides it and the
                        // list screen stays as it is.
                        if (((MainActivity) getActivity()).checkPlayerStatus()) {
                            ((MainActivity) getActivity()).hidePlayer();
                            return true;
                        }

                        // Child 1 is the station list; going back to the genres clears the
                        // stations so they never flash the next time a category opens. On the
                        // genre screen the key is not consumed and falls through to the activity.
                        if (viewFlipper.getDisplayedChild() == 1) {
                            viewFlipper.showPrevious();
                            stationArrayList.clear();
                            stationListAdapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_category_channel, container, false);
        // Views must be bound before the request below, because its callbacks write to
        // progressBar, emptyLayout and the list views.
        initViews(view);

        getAllCategoryRequest();

        return view;
    }

    private void initViews(View view) {
        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

        stationListView = (LoadMoreListView) view.findViewById(R.id.listView_station);
        categoryListView = (ExpandableListView) view.findViewById(R.id.expandableListView_category);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar_category);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ln_empty_list);

        stationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page number is raised before the request, because
                // getStationsByCategoryRequest reads pageStation to build its offset.
                if (isMoreStation && selectedIdCategory != -1) {
                    pageStation++;
                    getStationsByCategoryRequest(selectedIdCategory);
                } else {
                    // The footer must still be closed when no request is made, or the list would
                    // stay in its loading state.
                    stationListView.onLoadMoreComplete();
                }
            }
        });

        stationListAdapter = new StationListAdapter(getActivity(), stationArrayList, this);
        stationListView.setAdapter(stationListAdapter);
    }

    /**
     * Requests the top-level genres (parentid 0) as JSON, with the spinner shown and the empty
     * view hidden until the answer arrives.
     */
    private void getAllCategoryRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("k", "YOUR_SHOUTCAST_API_KEY");
        params.put("parentid", "0");
        params.put("f", "json");
        progressBar.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        CacheRequest cacheRequest = new CacheRequest(Request.Method.GET, AppFunction.getUrlGET("http://api.shoutcast.com/genre/secondary", params),
                new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // Bytes are decoded with the charset named in the response headers;
                            // the nested try lets a bad encoding and bad JSON be handled apart.
                            String jsonString = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers));

                            try {
                                JSONObject genreListObj = new JSONObject(jsonString).getJSONObject("response");

                                // On any other status, the previous genres stay and only the
                                // spinner is hidden.
                                if (genreListObj.getInt("statusCode") == STATUS_200) {
                                    JSONArray genres = genreListObj.getJSONObject("data").getJSONObject("genrelist").getJSONArray("genre");
                                    categoryArrayList.clear();
                                    categoryArrayList = AppFunction.getCategoryListSparseArray(JsonParser.getCategoryList(genres));

                                    categoryListAdapter = new CategoryExpandableListAdapter(getActivity(), categoryArrayList, CategoryStationFragment.this);
                                    categoryListView.setAdapter(categoryListAdapter);

                                    progressBar.setVisibility(View.GONE);
                                    AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressBar.setVisibility(View.GONE);
                                AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure that comes after the user left the screen is dropped.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();
                Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);
            }
        });
        // Volley delivers the listeners on the main thread, so they can touch the views directly.
        AppController.getInstance().addToRequestQueue(cacheRequest);
    }

    /**
     * Fetches one page of audio/mpeg stations for a genre and either replaces or extends
     * stationArrayList, depending on pageStation.
     */
    private void getStationsByCategoryRequest(int idCategory) {
        HashMap<String, String> params = new HashMap<>();
        params.put("k", "YOUR_SHOUTCAST_API_KEY");
        params.put("genre_id", String.valueOf(idCategory));
        params.put("mt", "audio/mpeg");
        params.put("f", "json");
        // The limit value is "offset,count", with the offset derived from the current page and the
        // count fixed by Constants.limit.
        params.put("limit", String.valueOf(AppFunction.getOffset(pageStation)) + "," + Constants.limit);
        // Only page 1 shows the full-screen spinner; later pages rely on the list's load-more
        // footer.
        if (pageStation == 1) {
            progressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        CacheRequest cacheRequest = new CacheRequest(Request.Method.GET, AppFunction.getUrlGET("http://api.shoutcast.com/station/advancedsearch", params),
                new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            String jsonString = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers));

                            try {
                                JSONObject stationListObj = new JSONObject(jsonString).getJSONObject("response");

                                // A status other than 200 is handled as an answer that can't be
                                // used.
                                if (stationListObj.getInt("statusCode") == STATUS_200) {
                                    JSONArray stations = stationListObj.getJSONObject("data").getJSONObject("stationlist").getJSONArray("station");
                                    List<Station> arrayStations = JsonParser.getStationList(stations);
                                    // Clearing happens only for page 1, so opening a category
                                    // again replaces the old list, while later pages append.
                                    if (pageStation == 1) {
                                        stationArrayList.clear();
                                    }

                                    // An empty page marks the end of the genre's stations instead
                                    // of adding rows.
                                    if (arrayStations.size() > 0) {
                                        stationArrayList.addAll(arrayStations);
                                        stationListAdapter.notifyDataSetChanged();
                                    } else {
                                        isMoreStation = false;
                                    }
                                    // Page 1 finishes by hiding the spinner and choosing between
                                    // list and empty view; later pages only close the footer.
                                    if (pageStation == 1) {
                                        progressBar.setVisibility(View.GONE);
                                        AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                                    } else {
                                        stationListView.onLoadMoreComplete();
                                    }
                                } else throw new JSONException("statusCode " + stationListObj.getInt("statusCode"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressBar.setVisibility(View.GONE);
                                AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                                // A failed later page is asked for again at the next load-more.
                                if (pageStation > 1) {
                                    // For example, a failed page 3 sets pageStation back to 2, so
                                    // the next load-more asks for page 3 again.
                                    pageStation--;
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
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();
                Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();

                // Same split as on success: page 1 hides the spinner and chooses the empty view,
                // while a later page is rolled back so it is retried.
                if (pageStation == 1) {
                    progressBar.setVisibility(View.GONE);
                    AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                } else {
                    pageStation--;
                    stationListView.onLoadMoreComplete();
                }
            }
        });
        AppController.getInstance().addToRequestQueue(cacheRequest);
    }

    @Override
    public void chooseCategory(Category category) {
        // An id of -1 leaves the genre screen showing and sends no request.
        selectedIdCategory = category.getId();
        if (selectedIdCategory != -1) {
            viewFlipper.showNext();
            // Paging state is reset before the request, which builds page 1 from it; stale
            // stations are cleared when page 1 arrives.
            pageStation = 1;
            isMoreStation = true;
            getStationsByCategoryRequest(selectedIdCategory);
        }
    }

    @Override
    public void openStation(Station station) {
        ((MainActivity) getActivity()).openPlayerStation(station);
    }

    @Override
    public void openStationInfo() {

    }
}
