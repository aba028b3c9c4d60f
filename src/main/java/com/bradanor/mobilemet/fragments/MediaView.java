package com.bradanor.mobilemet.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.activities.PlayerActivity;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The media page: the streams of the media index that sits beside the page's stream (index.json
 * in the folder of the page's "url"), by title. A tap plays the stream in PlayerActivity.
 */
public class MediaView extends ListFragment {
    private static final String TAG = "MediaView";
    private static final String INDEX = "index.json";

    /** A stream of the index; the list shows its title. */
    static class MediaItem {
        final String title;
        final String url;

        MediaItem(String title, String url) {
            this.title = title;
            this.url = url;
        }

        @NonNull
        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PageModel page = SybeMexConfig.getPage(this);
        new IndexTask().execute(page.url);
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.logPageView(requireContext().getApplicationContext(), this);
    }

    @Override
    public void onListItemClick(@NonNull ListView list, @NonNull View view, int position, long id) {
        MediaItem item = (MediaItem) list.getItemAtPosition(position);

        Intent intent = new Intent(requireActivity(), PlayerActivity.class);
        intent.putExtra("url", item.url);
        startActivity(intent);
    }

    /**
     * Downloads the index beside the page's url; it holds {"items":[{"title","url"}]}. Gives an
     * empty list when it can't be had.
     */
    private class IndexTask extends AsyncTask<String, Void, List<MediaItem>> {
        @Override
        protected List<MediaItem> doInBackground(String... pageUrl) {
            List<MediaItem> items = new ArrayList<MediaItem>();

            try {
                URL index = new URL(new URL(pageUrl[0]), INDEX);
                HttpURLConnection connection = (HttpURLConnection) index.openConnection();
                ByteArrayOutputStream body = new ByteArrayOutputStream();

                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        body.write(buffer, 0, count);
                    }
                } finally {
                    connection.disconnect();
                }

                JSONArray list = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8))
                        .getJSONArray("items");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    items.add(new MediaItem(item.getString("title"), item.getString("url")));
                }
            } catch (IOException | JSONException e) {
                Logger.eLog(TAG, "Cannot read the media index of " + pageUrl[0], e,
                        ApplicationContextManager.getInstance().getAppContext());
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<MediaItem> items) {
            if (!isAdded()) {
                return;
            }
            setEmptyText(getString(R.string.mediaNoItems));
            setListAdapter(new ArrayAdapter<MediaItem>(requireContext(), android.R.layout.simple_list_item_1, items));
        }
    }
}
