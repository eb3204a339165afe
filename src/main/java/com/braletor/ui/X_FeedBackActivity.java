/*
 * Shows this app installation's feedback history and lets the user send a new question. onCreate
 * builds the list, starts an asynchronous query for up to 100 FeedBack rows whose BID matches this
 * installation, and wires the submit button. The query callback and each submission write into
 * mHistoryFeedBacks and then call updateView, which sorts newest-first and refreshes
 * FeedBackAdapter. The adapter reads that same list by index, so sorting must finish before each
 * refresh. Opening the screen also clears the user's new-reply flag.
 */
package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.app.util.ToastUtil;
import com.braletor.content.FeedBack;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class X_FeedBackActivity extends BaseAppCompatActivity {

    /**
     * Built when the class loads, so XApp.getInstance() must already return the running
     * application at that point. The pattern comes from a string resource and formats every row's
     * date.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(XApp.getInstance().getResources().getString(R.string.txt_reply_data_format));
    /**
     * The only data source for FeedBackAdapter. The server query and local submissions both add to
     * it, and updateView reorders it in place.
     */
    private final List<FeedBack> mHistoryFeedBacks = new LinkedList<FeedBack>();
    private ListView mListView;
    private FeedBackAdapter mAdapter;

    /**
     * NEW_TASK lets a non-activity context start this screen. CLEAR_TOP reuses an instance already
     * in the task by finishing the activities above it.
     */
    public static Intent Instance(Context context) {
        return new Intent(context, X_FeedBackActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_act_feedback_layout);

        StatusBarCompat.compat(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.hint_act_title_feedback);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.content_list);
        mAdapter = new FeedBackAdapter();
        mListView.setAdapter(mAdapter);
        // This first refresh shows an empty list until the query callback adds the history.
        updateView();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showLoading();
        BmobQuery<FeedBack> query = new BmobQuery<FeedBack>();
        // Limits results to rows saved under this installation id, so the history is tied to the
        // install.
        query.addWhereEqualTo("BID", new BmobInstallation().getInstallationId());
        query.setLimit(100);
        // The server sorts ascending and is limited to 100 rows, so a longer history returns its
        // oldest 100 entries. The order on screen comes from updateView, not from this query.
        query.order("questionDate");
        query.findObjects(new FindListener<FeedBack>() {
            @Override
            public void done(List<FeedBack> result, BmobException e) {
                dismissLoading();
                // On failure, the toast shows the exception's message, or a fallback string when
                // that message is empty. The list keeps whatever it already held.
                if (e != null) {
                    String msg = e.getLocalizedMessage();
                    ToastUtil.showToast(TextUtils.isEmpty(msg) ? getResources().getString(R.string.ft_hint_get_feedbacklist_error) : msg);
                } else {
                    mHistoryFeedBacks.addAll(result);
                    updateView();
                }
            }
        });
        findViewById(R.id.btn_sub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView v_question = (TextView) findViewById(R.id.txt_question_content);
                String content = v_question.getText().toString().trim();
                // Length is checked after trimming. For example, "  abc  " trims to "abc", which
                // has length 3, so it falls through to the too-short toast and nothing is sent.
                if (!TextUtils.isEmpty(content) && content.length() >= 5) {
                    final FeedBack feedBack = FeedBack.getNewFeedBack();
                    feedBack.setQuestContent(content);
                    // Matching depends on FeedBack's equals. On a match, the existing entry's
                    // questionDate is moved to now, so the sort lifts it to the top, and no save
                    // is sent.
                    if (mHistoryFeedBacks.contains(feedBack)) {
                        mHistoryFeedBacks.get(mHistoryFeedBacks.indexOf(feedBack)).questionDate = System.currentTimeMillis();
                        updateView();
                        ToastUtil.showToast(getResources().getString(R.string.hint_tip_question_content_repeat));
                    } else {
                        showLoading(getResources().getString(R.string.hint_subing));
                        feedBack.save(new SaveListener<String>() {
                            @Override
                            public void done(String objectId, BmobException e) {
                                // The entry is added and the input cleared whether or not the save
                                // failed. e only decides which toast appears.
                                mHistoryFeedBacks.add(feedBack);
                                dismissLoading();
                                v_question.setText("");
                                updateView();
                                String msg = getResources().getString(R.string.hint_new_feedback_tip);
                                ToastUtil.showToast(e != null ? getResources().getString(R.string.hint_new_feedback_error) : msg);
                            }
                        });
                    }
                } else {
                    ToastUtil.showToast(getResources().getString(R.string.hint_tip_question_content_short));
                }
            }
        });

        // Clears the new-reply flag in the in-memory state and in the stored value, then pushes
        // the update. This happens on every open, before the query result arrives.
        XApp.getInstance().getAppUserState().hasNewReply = false;
        XApp.getInstance().getAppUserState().setValue("hasNewReply", false);
        XApp.getInstance().updateUserAppState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 刷新界面
     */
    private void updateView() {
        // Sorts descending by questionDate. For example, dates 100, 300 and 200 become 300, 200,
        // 100, and equal dates return 0.
        Collections.sort(mHistoryFeedBacks, new Comparator<FeedBack>() {
            @Override
            public int compare(FeedBack lhs, FeedBack rhs) {
                return lhs.questionDate > rhs.questionDate ? -1 : (lhs.questionDate == rhs.questionDate ? 0 : 1);
            }
        });
        // Setting the adapter again makes the ListView rebuild all rows from the freshly sorted
        // list before the change notice.
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private class FeedBackAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mHistoryFeedBacks.size();
        }

        @Override
        public FeedBack getItem(int position) {
            return mHistoryFeedBacks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated once per new view. The holder is stored in the tag so that
                // recycled views skip the findViewById calls.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.ft_feedback_list_item_layout, null);
                ViewHolder vHolder = new ViewHolder(convertView);
                convertView.setTag(vHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.setData(getItem(position));
            return convertView;
        }

        private class ViewHolder {
            View replyContainer;
            TextView questionText;
            TextView replyText;
            TextView replyDateText;

            ViewHolder(View itemView) {
                replyContainer = itemView.findViewById(R.id.v_reply);
                questionText = (TextView) itemView.findViewById(R.id.txt_question_content);
                replyText = (TextView) itemView.findViewById(R.id.txt_reply_content);
                replyDateText = (TextView) itemView.findViewById(R.id.txt_reply_date);
            }

            public void setData(FeedBack item) {
                // If the item is null or has empty question text, the method returns early. A
                // recycled row then keeps the texts and visibility it showed last.
                if (item == null || TextUtils.isEmpty(item.questContent))
                    return;
                String content = item.questContent;
                questionText.setText(content);
                if (TextUtils.isEmpty(item.reply)) {
                    replyContainer.setVisibility(View.GONE);
                } else {
                    replyText.setText(item.reply);
                    replyContainer.setVisibility(View.VISIBLE);
                }
                // The default is the current time. If updatedAt does not parse with the 24-hour
                // "HH" pattern, the row shows now instead.
                java.util.Date date = new java.util.Date(System.currentTimeMillis());
                try {
                    date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(item.getUpdatedAt());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The parsed time, or the current time as a fallback, is shown with the shared
                // resource-defined pattern.
                replyDateText.setText(dateFormat.format(date));
            }
        }
    }
}
