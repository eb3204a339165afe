/*
 * RecyclerView adapter that shows a list of BaseBook items, each bound into a NovelViewHolder. It
 * copies the caller's list when built, so later changes to that list don't show until updateData
 * refills it.
 */
package com.braletor.read;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.rank.widget.NovelViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CommonNovelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  final List<BaseBook> books;
  Context context;

  public CommonNovelAdapter(Context c, List<BaseBook> data) {
      context = c;
      books = new ArrayList<>(data);
  }

  //更新数据
  public synchronized void updateData(List<BaseBook> data){
    // The field is final, so the same list is emptied and refilled in place, and the whole view is
    // then redrawn.
    books.clear();
    books.addAll(data);
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (viewType){
      case 0:
        return  NovelViewHolder.Instance(context);
      default:
        return null;
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if(holder instanceof NovelViewHolder){
        BaseBook book = books.get(position);
        ((NovelViewHolder) holder).setData(book);
      }
  }

  @Override
  public int getItemCount() {
    return books.size();
  }

  @Override
  public int getItemViewType(int position) {
    // A single view type, so onCreateViewHolder always takes its NovelViewHolder branch.
    return 0;
  }
}
