/*
 * A reusable view that shows a book's title, author, category, brief and cover, and opens the
 * book's detail screen when tapped. All three constructors inflate the layout into this
 * FrameLayout through initView and bind the child views. setData stores the book and fills the
 * views. The click handler reads the stored book when the tap happens, so it always opens the book
 * from the latest setData call.
 */
package com.brimeto.base.rank.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.bmob.v3.Bmob;

import com.brimeto.base.rank.BaseBook;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.read.R;
import com.braletor.widget.XMViewUtil;

import lib.lhh.fiv.library.FrescoImageView;

public class BaseBookItemView extends FrameLayout {
    private TextView txtName;
    private TextView txtAuthor;
    private TextView txtBrief;
    private TextView txtCategory;
    private FrescoImageView ivCover;
    /**
     * Package-private; written by setData and read by the click listener at tap time.
     */
    BaseBook book;
    public BaseBookItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BaseBookItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaseBookItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        // Passing this as the root attaches the inflated layout as children of this view, and the
        // returned view is this view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.xw_base_book_item_view, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the intent with Bmob's application context but starts it from this view's
                // context.
                getContext().startActivity(XWNovelDetailActivity.Instance(Bmob.getApplicationContext(), book));
            }
        });
        txtName = (TextView) view.findViewById(R.id.txt_name);
        txtAuthor = (TextView) view.findViewById(R.id.txt_author);
        txtBrief = (TextView) view.findViewById(R.id.txt_brief);
        txtCategory = (TextView) view.findViewById(R.id.txt_category);
        ivCover = (FrescoImageView) view.findViewById(R.id.iv_cover);
    }

    public void setData(BaseBook book){
        this.book = book;
        XMViewUtil.setText(txtName, this.book.title);
        XMViewUtil.setText(txtAuthor, this.book.author);
        XMViewUtil.setText(txtCategory, this.book.category);
        XMViewUtil.setText(txtBrief, this.book.brief);
        String url = this.book.cover;
        XMViewUtil.setCoverData(ivCover, this.book.cover, R.color.ft_pic_placeholde_color);
    }
}
