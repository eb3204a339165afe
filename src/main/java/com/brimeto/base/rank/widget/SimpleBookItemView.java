/*
 * A compact book tile showing only the title and cover, which opens the book's detail screen when
 * tapped. Each constructor inflates the layout into this FrameLayout through initView. setData
 * stores the book and fills the two views, and the click handler reads that stored book when it
 * runs.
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

import com.brimeto.base.rank.BaseBook;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.read.R;
import com.braletor.widget.XMViewUtil;

import lib.lhh.fiv.library.FrescoImageView;

public class SimpleBookItemView extends FrameLayout{
    private TextView txtBookName;
    private FrescoImageView ivCover;
    BaseBook book;
    public SimpleBookItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    public SimpleBookItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SimpleBookItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.xw_simple_book_item_view, this);

        // The lookup runs on this view, which works because the layout was just inflated into it.
        txtBookName = (TextView) findViewById(R.id.txt_name);
        ivCover = (FrescoImageView) findViewById(R.id.iv_cover);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until setData has given a book, taps do nothing.
                if (book != null){
                    getContext().startActivity(XWNovelDetailActivity.Instance(getContext(), book));
                }
            }
        });
    }

    public void setData(BaseBook book){
        this.book = book;
        // The book passed in must not be null, since its fields are read directly.
        XMViewUtil.setText(txtBookName, book.title);
        XMViewUtil.setCoverData(ivCover, this.book.cover, R.color.ft_pic_placeholde_color);
    }
}
