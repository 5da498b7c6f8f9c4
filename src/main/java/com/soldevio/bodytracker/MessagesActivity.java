/*
 * Lists the messages that are currently due, each opening MessageActivity with its id, and
 * switches between the list and an empty-state panel depending on whether the list has entries.
 * messagesUpdate builds the list from preferences, once in initLayout and again on each later
 * resume, so flags cleared in MessageActivity show up when the user comes back. The purchase flags
 * from the intent are passed to the premium-message check and forwarded to each opened message.
 */
package com.soldevio.bodytracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevio.bodytracker.adapter.MessagesAdapter;
import com.soldevio.bodytracker.helper.Message;
import com.soldevio.bodytracker.helper.SimpleDividerItemDecoration;
import com.soldevio.bodytracker.settings.MainPreferences;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class MessagesActivity extends BaseActivity {
    private FrameLayout waitContainer;
    private FrameLayout dataContainer;
    private RelativeLayout noneContainer;

    /**
     * Set to false right after initLayout, so the first onResume, which follows onCreate, does not
     * rebuild the list that was just built. onResume then sets it to true, so every later resume
     * rebuilds the list.
     */
    private boolean isDataChanged;
    private boolean isLocalMonthlySubscribed;
    private boolean isLocalYearlySubscribed;
    private boolean isLocalUnlimited;

    private ArrayList<Message> messages;
    private MessagesAdapter mMessagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initExtra();
        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isDataChanged) {
            messagesUpdate();
            // messagesUpdate allocates a new list, so the adapter must be handed the new reference
            // before it is told to refresh.
            mMessagesAdapter.setMessages(messages);
            mMessagesAdapter.notifyDataSetChanged();
            if (messages.size() > 0) {
                noneContainer.setVisibility(View.GONE);
                dataContainer.setVisibility(View.VISIBLE);
            } else {
                dataContainer.setVisibility(View.GONE);
                noneContainer.setVisibility(View.VISIBLE);
            }
        }
        isDataChanged = true;
    }

    private void initExtra() {
        isLocalUnlimited = getIntent().getBooleanExtra("is_unlimited", false);
        isLocalMonthlySubscribed = getIntent().getBooleanExtra("is_sub_1", false);
        isLocalYearlySubscribed = getIntent().getBooleanExtra("is_sub_2", false);
    }

    private void initLayout() {
        messagesUpdate();
        isDataChanged = false;
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        dataContainer = findViewById(R.id.data_container);
        noneContainer = findViewById(R.id.noneContainer);
        // The retry button has no use on this screen, and the error text is reused as the
        // empty-state message.
        MaterialButton btnTryAgain = findViewById(R.id.btn_try_again);
        btnTryAgain.setVisibility(View.GONE);
        final TextView textViewError = findViewById(R.id.text_view_error);
        textViewError.setTypeface(fontLight);
        textViewError.setText(R.string.no_email);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, R.drawable.line_divider_padding, getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)));
        // messages must already exist when the adapter is created, which is why messagesUpdate
        // runs first in initLayout.
        recyclerView.setAdapter(mMessagesAdapter = new MessagesAdapter(this, fontBold, fontLight, messages));
        mMessagesAdapter.setOnItemClickListener(new MessagesAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v, int id) {
                // The clicked message's id selects the branch in MessageActivity. is_sub_1 carries
                // the monthly flag and is_sub_2 the yearly one.
                final Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("is_unlimited", isLocalUnlimited);
                intent.putExtra("is_sub_1", isLocalMonthlySubscribed);
                intent.putExtra("is_sub_2", isLocalYearlySubscribed);
                startActivity(intent);
            }
        });
        if (messages.size() > 0) {
            noneContainer.setVisibility(View.GONE);
            dataContainer.setVisibility(View.VISIBLE);
        } else {
            dataContainer.setVisibility(View.GONE);
            noneContainer.setVisibility(View.VISIBLE);
        }
    }

    private void waitData() {
        noneContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.VISIBLE);
    }

    private void showData() {
        noneContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.VISIBLE);
    }

    private void noneData() {
        waitContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.INVISIBLE);
        noneContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The premium offer (id 5) is added before the rate message (id 1), so it appears first when
     * both are due. The last argument is the flag that MessageActivity sets to false when that
     * message is opened.
     */
    private void messagesUpdate() {
        messages = new ArrayList<>();
        if (MainPreferences.getInstance(this).isUnlimitedMessage(isLocalUnlimited)) {
            messages.add(new Message(5, getString(R.string.drawer_item_pro), getString(R.string.buy_text), MainPreferences.getInstance(this).getIsDialog("PREF_IS_UNLIMITED_DIALOG")));
        }
        if (MainPreferences.getInstance(this).isRateMessage()) {
            messages.add(new Message(1, getString(R.string.rate_dialog_title), getString(R.string.rate_dialog_message), MainPreferences.getInstance(this).getIsDialog("PREF_IS_RATE_DIALOG")));
        }
    }

    @Override
    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_messages;
    }
}
