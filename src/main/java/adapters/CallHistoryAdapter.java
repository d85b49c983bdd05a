package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;

import com.solvavo.solvavo.R;
import com.solvavo.solvavo.screens.CallHistoryActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The call history's rows: incoming or outgoing (the caller_id against this user), the other
 * side's name, the call_status, the duration (duration_seconds) and when (created_at).
 */
public final class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.Holder> {
    private final ArrayList calls;
    private final int myId;

    public CallHistoryAdapter(CallHistoryActivity screen, ArrayList calls, View.OnClickListener onClick) {
        this.calls = calls;
        this.myId = new ApiClient(screen).getUserId();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView details;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.call_title);
            details = view.findViewById(R.id.call_details);
        }
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_history, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        JSONObject call = (JSONObject) calls.get(position);
        boolean outgoing = call.optInt("caller_id") == myId;
        String other = call.optString(outgoing ? "receiver_name" : "caller_name", "");
        holder.title.setText((outgoing ? "Outgoing call" : "Incoming call") + (other.isEmpty() ? "" : " · " + other));
        int seconds = call.optInt("duration_seconds", call.optInt("duration"));
        holder.details.setText(String.format(Locale.US, "%s · %d:%02d · %s", call.optString("call_status"),
                seconds / 60, seconds % 60, call.optString("created_at")));
    }
}
