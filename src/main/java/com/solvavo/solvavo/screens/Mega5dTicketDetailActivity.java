/*
 * Shows one Mega 5D ticket passed as a JSON string. The title uses ticket_number and falls back to
 * id. The body lists every key with underscores turned into spaces, so draw_date becomes "draw
 * date: …". An extra that cannot be parsed leaves only the fallback title.
 */
package com.solvavo.solvavo.screens;

import android.os.Bundle;
import android.widget.TextView;

import com.solvavo.solvavo.R;

import base.BaseActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** One Mega 5D ticket, from the "ticket_data" extra (the ticket's JSON): its fields, one a line. */
public class Mega5dTicketDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mega5d_ticket_detail);
        TextView title = findViewById(R.id.detail_title);
        TextView fields = findViewById(R.id.detail_fields);
        try {
            JSONObject ticket = new JSONObject(getIntent().getStringExtra("ticket_data"));
            title.setText("Ticket " + ticket.optString("ticket_number", ticket.optString("id")));
            StringBuilder lines = new StringBuilder();
            // Lines come out in the JSONObject's iteration order; nothing here sorts them.
            for (Iterator<String> keys = ticket.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A newline goes only between entries, so there is no trailing blank line.
                if (lines.length() > 0) {
                    lines.append('\n');
                }
                lines.append(key.replace('_', ' ')).append(": ").append(ticket.optString(key));
            }
            fields.setText(lines);
        } catch (JSONException | NullPointerException e) {
            title.setText("Ticket not available");
        }
    }
}
