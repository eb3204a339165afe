/*
 * Shows one book topic as a single RecyclerView: a header with cover and description, a
 * highlighted first book, then books paired with recommend titles, then the remaining books. The
 * screen is opened either with the topic object serialized in the intent (type 0) or with a topic
 * id (type 1) that a Bmob query resolves before display. setData installs a fresh adapter, which
 * flattens the topic into a mixed row list; each row's class selects one of four view types and
 * holders.
 */
package com.braletor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.rank.BBBookTopic;
import com.brimeto.base.rank.BaseBook;
import com.braletor.app.util.ToastUtil;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.ui.XApp;
import com.braletor.widget.XMViewUtil;

import java.util.ArrayList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

public class X_BookTopicDetailActivity extends BaseAppCompatActivity {


    /**
     * Current topic; the header binding and the recommend-title colour read it, so setData assigns
     * it before building the adapter.
     */
    private BBBookTopic mData;
    Toolbar toolbar;
    RecyclerView bookListView;

    //传入书单对象
    public static Intent Instance(Context context, BBBookTopic topic) {
        // NEW_TASK lets a non-Activity context start this screen; CLEAR_TOP finishes activities
        // above an existing instance of it in the task; onCreate reads the topic back with
        // getSerializableExtra.
        Intent intentMain = new Intent(context, X_BookTopicDetailActivity.class);
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentMain.putExtra("book_data", topic);
        intentMain.putExtra("type", 0);
        return intentMain;
    }

    //传入书单id，打开后再查询
    public static Intent Instance(Context context, String topicId) {
        // The same "book_data" key carries a String id here, and type 1 tells onCreate to read it
        // as a string and query.
        Intent intentMain = new Intent(context, X_BookTopicDetailActivity.class);
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentMain.putExtra("book_data", topicId);
        intentMain.putExtra("type", 1);
        return intentMain;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_topic_detail_info);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.xw_hint_main_tab_title_topic);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        StatusBarCompat.compat(this);
        bookListView = (RecyclerView) findViewById(R.id.book_list);
        // A missing type reads as -1 and, like 1, takes the id branch.
        int type = getIntent().getIntExtra("type", -1);
        if (type == 0) {//直接带有书单数据

            mData = (BBBookTopic) getIntent().getSerializableExtra("book_data");
            setData(mData);
        } else {//只有书单id，需要查询
            String topicId = getIntent().getStringExtra("book_data");
            // Without an id there is nothing to query, so the screen closes at once.
            if (TextUtils.isEmpty(topicId)) {
                finish();
                return;
            }
            // The list stays hidden while the query runs; setData makes it visible again.
            bookListView.setVisibility(View.GONE);
            showLoading();
            BmobQuery<BBBookTopic> query = new BmobQuery<BBBookTopic>();
            // Matches the topic's "id" column; only the first result is used.
            query.addWhereEqualTo("id", topicId);
            query.findObjects(new FindListener<BBBookTopic>() {
                @Override
                public void done(List<BBBookTopic> object, BmobException e) {
                    // A null or empty result, whatever the exception, shows a toast and closes the
                    // screen.
                    if (object == null || object.isEmpty()) {
                        dismissLoading();
                        ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                        finish();
                        return;
                    }
                    final BBBookTopic topic = object.get(0);
                    // Views are touched only inside this Runnable, which runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            mData = topic;
                            setData(mData);
                        }
                    });
                }
            });

        }
    }

    /**
     * Each call replaces the layout manager and adapter, so calling it again rebuilds the whole
     * list.
     */
    public void setData(BBBookTopic topic) {
        mData = topic;
        bookListView.setVisibility(View.VISIBLE);
        toolbar.setTitle(mData.title);
        LinearLayoutManager layoutManager = new LinearLayoutManager(XApp.getInstance());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        bookListView.setLayoutManager(layoutManager);
        GalleryAdapter adapter = new GalleryAdapter(XApp.getInstance(), mData);
        bookListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }


    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Rows in display order: one TopicHeaderNode, one FirstBookNode, then a String title
         * followed by a BaseBook for each recommend title, then the remaining BaseBooks.
         */
        private List<Object> mDatas = new ArrayList<>();
        BBBookTopic topic;

        public GalleryAdapter(Context context, BBBookTopic topic) {
            this.topic = topic;
            // The header node stores cover and description, but onBindViewHolder binds the header
            // from mData.
            mDatas.add(new TopicHeaderNode(this.topic.coverUrl, this.topic.desc));
            try {
                // With 5 books and 2 titles the rows are header, first(book0), title0, book1,
                // title1, book2, book3, book4: 8 rows, and book0 never appears as a plain BaseBook
                // row.
                if (!topic.bookList.isEmpty()) {
                    mDatas.add(new FirstBookNode(topic.bookList.get(0)));
                    int i = 1;
                    for (String recommendTitle : this.topic.recommendTitles) {
                        mDatas.add(recommendTitle);
                        mDatas.add(this.topic.bookList.get(i));
                        i++;

                    }
                    mDatas.addAll(this.topic.bookList.subList(i, this.topic.bookList.size()));
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }


        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Values 0 to 3 match the numbers getItemViewType assigns; any other type yields null.
            if (viewType == 0) {
                View itemTag = LayoutInflater.from(XApp.getInstance()).inflate(R.layout.xw_topic_detail_header_layout, viewGroup, false);
                return new TopicHeaderViewHolder(itemTag);
            } else if (viewType == 1) {
                View itemTag = LayoutInflater.from(XApp.getInstance()).inflate(R.layout.xw_topic_detail_first_book_layout, viewGroup, false);
                return new FirstBookViewHolder(itemTag);
            } else if (viewType == 2) {
                View itemTag = LayoutInflater.from(XApp.getInstance()).inflate(R.layout.xw_topic_detail_recommend_title_layout, viewGroup, false);
                return new RecommendTitleViewHolder(itemTag);
            } else if (viewType == 3) {
                View itemTag = LayoutInflater.from(XApp.getInstance()).inflate(R.layout.xw_topic_detail_base_book_item_view, viewGroup, false);
                return new BaseBookViewHolder(itemTag);
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // The row's class decides the type; a class outside the four known ones gives -1.
            Object data = mDatas.get(position);
            if (data instanceof TopicHeaderNode) {
                return 0;
            } else if (data instanceof FirstBookNode) {
                return 1;
            } else if (data instanceof String) {
                return 2;
            } else if (data instanceof BaseBook) {
                return 3;
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Binds by holder class; the header binds from the activity's mData, the other rows
            // from their entries in mDatas.
            if (viewHolder instanceof BaseBookViewHolder) {
                ((BaseBookViewHolder) viewHolder).setData(((BaseBook) mDatas.get(position)));
            } else if (viewHolder instanceof TopicHeaderViewHolder) {
                ((TopicHeaderViewHolder) viewHolder).setData(mData);
            } else if (viewHolder instanceof FirstBookViewHolder) {
                ((FirstBookViewHolder) viewHolder).setData(((FirstBookNode) mDatas.get(position)));
            } else if (viewHolder instanceof RecommendTitleViewHolder) {
                ((RecommendTitleViewHolder) viewHolder).setData(((String) mDatas.get(position)));
            }
        }
    }

    public class TopicHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView descText;
        FrescoImageView coverView;

        public TopicHeaderViewHolder(View itemView) {
            super(itemView);
            descText = (TextView) itemView.findViewById(R.id.txt_desc);
            coverView = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }

        public void setData(BBBookTopic data) {
            descText.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.VISIBLE);
            // A null cover URL skips the image load; the description is always set.
            if (data.coverUrl != null) {
                XMViewUtil.setCoverData(coverView, data.coverUrl, R.color.ft_pic_placeholde_color);
            }
            XMViewUtil.setText(descText, data.desc);
        }
    }

    public class FirstBookViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, briefText;
        FrescoImageView coverView;
        BaseBook book;

        public FirstBookViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            briefText = (TextView) itemView.findViewById(R.id.txt_desc);
            coverView = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
            // The listener reads the book field at click time, so it opens the book most recently
            // bound to this recycled holder.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), book));
                }
            });
        }

        public void setData(FirstBookNode node) {
            this.book = node.simpleBaseBook;
            XMViewUtil.setText(nameText, book.title);
            XMViewUtil.setText(briefText, book.brief);
            XMViewUtil.setCoverData(coverView, node.simpleBaseBook.cover, R.color.ft_pic_placeholde_color);

        }
    }

    public class RecommendTitleViewHolder extends RecyclerView.ViewHolder {

        TextView descText;
        public RecommendTitleViewHolder(View itemView) {
            super(itemView);
            descText = (TextView) itemView.findViewById(R.id.txt_desc);
            // The colour is taken once, when the holder is created, from the topic current at that
            // moment.
            descText.setTextColor(mData.themeColor);
        }

        public void setData(String data) {
            XMViewUtil.setText(descText, data);
        }
    }

    public class BaseBookViewHolder extends RecyclerView.ViewHolder {

        private TextView txtName, txtAuthor, txtBrief, txtCategory;
        private FrescoImageView ivCover;
        BaseBook book;
        public BaseBookViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
            txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
            // As in FirstBookViewHolder, the click opens whichever book was bound last.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), book));
                }
            });

        }

        public void setData(BaseBook data) {
            this.book = data;
            // Margins are raw pixel values, not dp, reapplied to the existing layout params on
            // every bind.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if(layoutParams != null){
                layoutParams.setMargins(30, 40, 30, 20);
            }

            XMViewUtil.setText(txtName, data.title);
            XMViewUtil.setText(txtAuthor, data.author);
            XMViewUtil.setText(txtCategory, data.category);
            XMViewUtil.setText(txtBrief, data.brief);
            String url =  book.cover;
            XMViewUtil.setCoverData(ivCover,data.cover, R.color.ft_pic_placeholde_color);
        }
    }

    /**
     * Wraps the first book so getItemViewType can tell it apart from plain BaseBook rows.
     */
    private class FirstBookNode {
        public BaseBook simpleBaseBook;

        FirstBookNode(BaseBook simpleBase) {
            this.simpleBaseBook = simpleBase;
        }
    }

    /**
     * Marks the header row; its url and desc are stored, but the header binding reads mData.
     */
    private class TopicHeaderNode {
        public String url, desc;

        public TopicHeaderNode(String url, String desc) {
            this.url = url;
            this.desc = desc;
        }
    }

}
