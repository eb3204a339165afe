/*
 * A RecyclerView holder for one novel row with a cover and four text fields. The constructor binds
 * the views and attaches one shared click listener to each of the five child views rather than to
 * the whole row. That listener opens the detail screen for mData, which is the book last given to
 * setData. setData fills in placeholder text when the author or category is empty.
 */
package com.brimeto.base.rank.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brimeto.base.rank.BaseBook;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.widget.XMViewUtil;

import lib.lhh.fiv.library.FrescoImageView;

public class NovelViewHolder extends RecyclerView.ViewHolder {
    private TextView txtName;
    private TextView txtAuthor;
    private TextView txtBrief;
    private TextView txtCategory;
    private FrescoImageView ivCover;
    private BaseBook mData;
    public NovelViewHolder(View itemView) {
        super(itemView);
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the intent and startActivity use the application instance, not an activity
                // context.
                XApp.getInstance().startActivity(XWNovelDetailActivity.Instance(XApp.getInstance(), mData));
            }
        };
        txtName = (TextView) itemView.findViewById(R.id.txt_name);
        txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
        txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
        txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
        ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        txtName.setOnClickListener(cl);
        txtAuthor.setOnClickListener(cl);
        txtBrief.setOnClickListener(cl);
        txtCategory.setOnClickListener(cl);
        ivCover.setOnClickListener(cl);
    }

    public void setData(BaseBook book){
        mData = book;
        XMViewUtil.setText(txtName, mData.title);
        String author = mData.author;
        if (TextUtils.isEmpty(author)){
            // An empty or null author is replaced by a fixed placeholder string.
            author = "大神";
        }
        XMViewUtil.setText(txtAuthor, author);

        String category = mData.category;
        // Category falls back first to subCategory and then to a fixed string. For example,
        // category "" and subCategory "玄幻" shows 玄幻, and both empty shows 大神作品.
        if (TextUtils.isEmpty(category)){
            category = mData.subCategory;
        }
        if (TextUtils.isEmpty(category)){
            category = "大神作品";
        }
        XMViewUtil.setText(txtCategory, category);
        XMViewUtil.setText(txtBrief, mData.brief);
        XMViewUtil.setCoverData(ivCover, mData.cover, R.color.ft_pic_placeholde_color);
    }

    static public NovelViewHolder Instance(Context context){
        // Inflates with no parent, so the root takes no layout params from the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.xw_common_novel_item_layout, null);
        return new NovelViewHolder(view);
    }
}
