package com.alterel.xcamera.ui.panel.emotion;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.network.HttpFetcher;
import com.alterel.xcamera.util2.IoUtils;
import com.alterel.xcamera.util2.JsonUtils;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.NetworkUtils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Hot-text panel: a list of ready phrases for the emoji subtitle. Choosing one hands it to the
 * listener (setEmotionText); the close button calls onEmotionCancelled. The phrase equal to the
 * current subtitle text is marked.
 * <p>
 * The phrases come from the hot-text config of the content server and are kept in a file. At most
 * once a day (ConfigStore's last hot-text update time), with a network, the version file
 * (getHotTextConfigDownloadUrl, {"v": n}) is read. A version above the stored one (last hot-text
 * version code) fetches the content file (getHotTextContentJsonDownloadUrl,
 * {"v": n, "data": ["phrase", ...]}), which replaces the kept file and the stored version.
 */
public class EmotionTextFragment extends Fragment {

    /**
     * The camera screen: light phrases on its dark panel. Other modes use dark phrases.
     */
    public static final int MODE_CAMERA = 2;

    static final String CACHE_FILE = "hottext_config.json";
    private static final long UPDATE_INTERVAL_MS = 24 * 60 * 60 * 1000L;

    private static boolean updating = false;

    private EmotionTextListener listener;
    private int mode;
    private String currentText = "";
    private ListView listView;
    private ArrayAdapter<String> adapter;

    public void setListener(EmotionTextListener listener) {
        this.listener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Marks the phrase equal to text and scrolls the list to it.
     */
    public void setInputText(String text) {
        updateText(text);
        if (adapter != null && adapter.getPosition(text) >= 0) {
            listView.setSelection(adapter.getPosition(text));
        }
    }

    /**
     * Marks the phrase equal to text, if any.
     */
    public void updateText(String text) {
        currentText = text;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_emotion_text, container, false);
        root.findViewById(R.id.emotion_text_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmotionCancelled();
                }
            }
        });
        listView = (ListView) root.findViewById(R.id.emotion_text_list);
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_emotion_text,
                readPhrases(getActivity())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                int color = getItem(position).equals(currentText) ? R.color.text_green
                        : mode == MODE_CAMERA ? R.color.white : R.color.light_text_color;
                view.setTextColor(getResources().getColor(color));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String phrase = adapter.getItem(position);
                updateText(phrase);
                if (listener != null) {
                    listener.setEmotionText(phrase);
                }
            }
        });
        startUpdateIfDue(getActivity().getApplicationContext());
        return root;
    }

    private void startUpdateIfDue(final Context context) {
        if (updating || !isUpdateDue(context)) {
            return;
        }
        updating = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> phrases = update(context);
                updating = false;
                if (phrases == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.clear();
                            adapter.addAll(phrases);
                        }
                    }
                });
            }
        }).start();
    }

    static boolean isUpdateDue(Context context) {
        return NetworkUtils.isConnected(context)
                && System.currentTimeMillis() - ConfigStore.getLastHotTextUpdateTime() > UPDATE_INTERVAL_MS;
    }

    /**
     * One update, on the calling thread. The time is stored before fetching, so a failed fetch
     * also waits a day. Returns the new phrases, or null when nothing newer was kept.
     */
    static List<String> update(Context context) {
        ConfigStore.setLastHotTextUpdateTime(System.currentTimeMillis());
        HotTextConfig check = parse(fetch(ConfigStore.getHotTextConfigDownloadUrl()));
        if (check == null || check.version <= ConfigStore.getLastHotTextVersionCode()) {
            return null;
        }
        String content = fetch(ConfigStore.getHotTextContentJsonDownloadUrl());
        HotTextConfig config = parse(content);
        if (config == null || config.data == null || config.data.isEmpty()) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(context.getFilesDir(), CACHE_FILE));
            out.write(content.getBytes("utf-8"));
        } catch (Exception e) {
            Logger.warn("hot text not kept: " + e);
            return null;
        } finally {
            IoUtils.closeQuietly(out);
        }
        ConfigStore.setLastHotTextVersionCode(config.version);
        return config.data;
    }

    /**
     * The kept phrases, or none before the first successful update.
     */
    static List<String> readPhrases(Context context) {
        File file = new File(context.getFilesDir(), CACHE_FILE);
        HotTextConfig config = null;
        try {
            config = file.exists() ? JsonUtils.fromReader(new FileReader(file), HotTextConfig.class) : null;
        } catch (Exception e) {
            Logger.warn("hot text unreadable: " + e);
        }
        return config == null || config.data == null ? new ArrayList<String>() : new ArrayList<String>(config.data);
    }

    private static String fetch(String url) {
        try {
            byte[] bytes = HttpFetcher.downloadBytes(url);
            return bytes == null ? null : new String(bytes, "utf-8");
        } catch (Exception e) {
            Logger.warn("hot text fetch failed: " + url + " " + e);
            return null;
        }
    }

    private static HotTextConfig parse(String json) {
        try {
            return json == null ? null : JsonUtils.fromJson(json, HotTextConfig.class);
        } catch (Exception e) {
            Logger.warn("hot text config invalid: " + e);
            return null;
        }
    }

    static class HotTextConfig {
        @SerializedName("v")
        long version;

        @SerializedName("data")
        List<String> data;
    }

    public interface EmotionTextListener {
        /**
         * A phrase was chosen.
         */
        void setEmotionText(String text);

        /**
         * The panel's close button was pressed.
         */
        void onEmotionCancelled();
    }
}
