/*
 * Shows the current trip's chat and refreshes it by polling on the main thread every 3 s while the
 * fragment is resumed. Each poll asks the server for messages after afterId, appends the new ones
 * to the messages list that the adapter reads directly, and raises afterId to the highest id seen.
 * Sending posts the text and, on success, clears the input and pulls at once instead of waiting
 * for the next poll. The list only grows during the fragment's life; no code removes messages.
 */
package com.garmetix.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetix.app.ApiClient;
import com.garmetix.app.R;
import com.garmetix.app.SessionStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
    /**
     * Passed by reference to ChatAdapter, so appending here and then calling notifyDataSetChanged
     * is how new messages reach the screen.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    private ChatAdapter adapter;
    /**
     * Highest message id received so far; starts at 0 and only grows.
     */
    private long afterId = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each pull until onPause removes it. The 3 s delay counts from when the
     * request is sent, not from its answer.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            pull();
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView rv = view.findViewById(R.id.chatList);
        adapter = new ChatAdapter(messages);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);
        view.findViewById(R.id.btnSend).setOnClickListener(v -> send());
        if (SessionStore.tripId() <= 0) Toast.makeText(requireContext(), "请先加入行程再聊天", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting instead of calling pull directly runs the first pull right away and starts the 3
        // s cycle.
        handler.post(poll);
    }

    @Override
    public void onPause() {
        // Stops the cycle; a request already in flight still calls back afterwards.
        handler.removeCallbacks(poll);
        super.onPause();
    }

    private void pull() {
        int tid = SessionStore.tripId();
        if (tid <= 0) return;
        // Example: trip 7 after message 42 gives "&trip_id=7&after_id=42".
        String q = "&trip_id=" + tid + "&after_id=" + afterId;
        ApiClient.getApi("chat_list", q, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                JSONArray items = data.optJSONArray("items");
                if (items == null || items.length() == 0) return;
                // Pulls overlap, so an answer may repeat messages that an earlier one added: those
                // at or below the id seen before this answer are skipped.
                long seen = afterId;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject m = items.optJSONObject(i);
                    // Example: afterId 42 and an answer with ids 41, 43 and 44 adds 43 and 44 and
                    // leaves afterId at 44. An item without an id reads as 0 and is skipped.
                    if (m != null && m.optLong("id") > seen) {
                        messages.add(m);
                        afterId = Math.max(afterId, m.optLong("id"));
                    }
                }
                // One refresh covers the whole list, since a single answer can add several
                // messages.
                adapter.notifyDataSetChanged();
                // The page may be gone by the time the answer comes.
                if (getView() == null) return;
                RecyclerView rv = requireView().findViewById(R.id.chatList);
                rv.scrollToPosition(messages.size() - 1);
            }

            @Override
            public void onErr(String message, int code) {}
        });
    }

    private void send() {
        int tid = SessionStore.tripId();
        if (tid <= 0) {
            Toast.makeText(requireContext(), "请先加入行程", Toast.LENGTH_SHORT).show();
            return;
        }
        com.google.android.material.textfield.TextInputEditText et =
                requireView().findViewById(R.id.chatInput);
        String body = et.getText() == null ? "" : et.getText().toString().trim();
        // Blank or whitespace-only text is not sent and shows no message.
        if (body.isEmpty()) return;
        try {
            JSONObject req = new JSONObject();
            req.put("trip_id", tid);
            req.put("body", body);
            ApiClient.postApi("chat_send", req, new ApiClient.Callback() {
                @Override
                public void onOk(JSONObject data) {
                    // The input is cleared only after the server accepts the message, so a failed
                    // send keeps the text for another try.
                    et.setText("");
                    // Pulls at once so the sent message appears without waiting up to 3 s.
                    pull();
                }

                @Override
                public void onErr(String message, int code) {
                    if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Reached when building the request JSON fails; nothing is sent.
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the fragment's list directly and never copies it, so the list must be changed and
     * notified on the main thread.
     */
    static class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.VH> {
        private final List<JSONObject> data;

        ChatAdapter(List<JSONObject> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            JSONObject m = data.get(position);
            // Messages marked is_me show a fixed own-message label instead of the sender name.
            String who = m.optBoolean("is_me") ? "我" : m.optString("name");
            h.meta.setText(who + " · " + m.optString("created_at"));
            h.body.setText(m.optString("body"));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        static class VH extends RecyclerView.ViewHolder {
            TextView meta, body;

            VH(@NonNull View itemView) {
                super(itemView);
                meta = itemView.findViewById(R.id.chatMeta);
                body = itemView.findViewById(R.id.chatBody);
            }
        }
    }
}
