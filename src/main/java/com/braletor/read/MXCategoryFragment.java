/*
 * Fragment that lists, for one site type given in its arguments, a header of site tiles followed
 * by that type's categories. onCreateView builds the view once and reuses it afterwards, then
 * refills the shared mListItems with one WebSiteInfo and the WMCategory entries and notifies the
 * adapter. CommonAdapter maps each item's class to a view type, WMCategory to 1 and WebSiteInfo to
 * 2, each with its own holder. Tapping a category opens a book list; tapping a site tile opens an
 * activity chosen by the site's type.
 */
package com.braletor.read;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.bb.CategoryTool;
import com.api.bb.WMCategory;
import com.api.bb.WMSite;
import com.api.bb.WebSiteInfo;
import com.api.content.BookContentFetcherCollection;
import com.braletor.store.content.bl.X_XBLActivity;
import com.braletor.store.content.cool.X_CoolWebSiteActivity;
import com.braletor.store.content.girl.X_XGirlActivity;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.XApp;
import com.braletor.ui.X_BookCityActivity;
import com.braletor.ui.X_BookListActivity;
import com.braletor.widget.FTGridView;
import com.braletor.widget.XMViewUtil;
import com.braletor.wr.widget.RecyclerViewItemDecoration;
import com.shuyu.frescoutil.FrescoHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class MXCategoryFragment extends BaseFragment {
  protected Context activity;
  private View contentView;
  private CommonAdapter mAdapter;
  private LinkedList<Object> mListItems;
  RefreshRecyclerView recyclerView;

  /**
   * Stores the site type under the key "webSiteType", the same key onCreateView reads back; build
   * the fragment through this method so getArguments is not null there.
   */
  public static MXCategoryFragment Instance(int webSiteType) {
    MXCategoryFragment mxCategoryFragment = new MXCategoryFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("webSiteType", webSiteType);
    mxCategoryFragment.setArguments(bundle);
    return mxCategoryFragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // CommonAdapter's inflater is built from this context when the adapter is created in
    // onCreateView, which runs after this assignment.
    activity = getActivity();
    mListItems = new LinkedList<>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The inflated view is cached in contentView, so the layout, adapter and list setup run only
    // the first time the fragment's view is created.
    if (contentView == null) {
      contentView = inflater.inflate(R.layout.xw_common_xcommonlist_layout, container, false);
      recyclerView = (RefreshRecyclerView) contentView.findViewById(R.id.recyclerView);
      contentView.findViewById(R.id.ad_container).setVisibility(View.GONE);
      mAdapter = new CommonAdapter();
      recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
      RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getContext()))
          .setMode(RecyclerMode.NONE)
          .into(recyclerView,getContext());
    } else {
      // A reused view can still be attached to the parent it had before; detaching it lets the
      // caller attach it again, since a view can't have two parents.
      ViewGroup viewgroup = (ViewGroup) contentView.getParent();
      if (viewgroup != null) {
        viewgroup.removeView(contentView);
      }
    }
    Bundle arguments = getArguments();
    int webSiteType = arguments.getInt("webSiteType");
    // The items are rebuilt on every onCreateView, so clearing first keeps a reused view from
    // listing them twice. Position 0 always holds the site header and the categories start at
    // position 1.
    mListItems.clear();
    mListItems.add(new WebSiteInfo(CategoryTool.getSiteInfoByWebSiteType(webSiteType)));
    mListItems.addAll(BookContentFetcherCollection.getCategoryListByWebSiteType(webSiteType));
    // The adapter reads mListItems directly and the list is changed in place, so it must be told
    // to redraw all rows.
    mAdapter.notifyDataSetChanged();
    return contentView;
  }

  /**
   * Row for one WMCategory; the click listener reads mData, so it relies on setData having run for
   * this row.
   */
  private class CategoryViewHolder extends RecyclerView.ViewHolder {
    private WMCategory mData;
    private FrescoImageView ivCover;
    private TextView txtName;

    public CategoryViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Source type 21 always opens the book list with the category name used as both id and
          // title plus "-rateUp"; other sources do the same only when their source name equals
          // "XBBook" ignoring case, and otherwise use the four-argument form with the category's
          // own categoryId.
          if (mData.srcType == 21) {
            String categoryNameByCategoryId = BookContentFetcherCollection.getCategoryNameByCategoryId(mData.srcType, mData.categoryId);
            String sourceNameBySourceType = BookContentFetcherCollection.getBBookNameBySourceType(mData.srcType);
            startActivity(X_BookListActivity.Instance(XApp.getInstance(), sourceNameBySourceType, categoryNameByCategoryId, categoryNameByCategoryId, "-rateUp",""));
          } else {
            String categoryNameByCategoryId = BookContentFetcherCollection.getCategoryNameByCategoryId(mData.srcType, mData.categoryId);
            String sourceNameBySourceType = BookContentFetcherCollection.getBBookNameBySourceType(mData.srcType);
            if (sourceNameBySourceType.equalsIgnoreCase("XBBook")) {
              startActivity(X_BookListActivity.Instance(XApp.getInstance(), sourceNameBySourceType, categoryNameByCategoryId, categoryNameByCategoryId, "-rateUp",""));

            } else {
              startActivity(X_BookListActivity.Instance(XApp.getInstance(), sourceNameBySourceType, mData.categoryId, categoryNameByCategoryId));
            }
          }
        }
      });
      txtName = (TextView) itemView.findViewById(R.id.txt_name);
      ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
    }

    public void setData(WMCategory category) {
      this.mData = category;
      XMViewUtil.setText(txtName, mData.categoryName);
      // A cover of zero or less means no image and hides the view; otherwise it is made visible
      // again, because a recycled holder may have been hidden for an earlier row.
      if (mData.cover <= 0) {
        ivCover.setVisibility(View.GONE);
      }else{
        ivCover.setVisibility(View.VISIBLE);
        FrescoHelper.loadFrescoImage(ivCover, "", mData.cover, false);
      }
    }
  }

  /**
   * Header row that shows the sites of one WebSiteInfo as a grid of tiles.
   */
  private class SiteViewHolder extends RecyclerView.ViewHolder {
    private FTGridView gridView;

    private List<WMSite> mData = new ArrayList<>();

    public SiteViewHolder(View itemView) {
      super(itemView);
      gridView = (FTGridView) itemView.findViewById(R.id.ft_list);
    }

    public void setData(WebSiteInfo siteInfo) {
      // Copies siteData into the holder's own list, which the grid adapter and the click listener
      // both read; each bind builds a new adapter and listener over that same list.
      mData.clear();
      mData.addAll(siteInfo.siteData);
      GridViewHolder gridViewHolder = new GridViewHolder();
      gridView.setAdapter(gridViewHolder);
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
          // The grid position indexes mData just as the adapter's getItem does; a null entry is
          // ignored.
          WMSite wmSite = mData.get(pos);
          if (wmSite != null) {
            // Type 1 opens X_XBLActivity, 2 X_BookCityActivity, 5 and 6 X_CoolWebSiteActivity with
            // true and false as its flag, 4 X_XGirlActivity; any other type does nothing.
            switch (wmSite.type){
              case 1:
                startActivity(X_XBLActivity.Instance(XApp.getInstance()));
                break;
              case 2:
                startActivity(X_BookCityActivity.Instance(XApp.getInstance(),false));
                break;
              case 5:
                startActivity(X_CoolWebSiteActivity.Instance(XApp.getInstance(),true));
                break;
              case 6:
                startActivity(X_CoolWebSiteActivity.Instance(XApp.getInstance(),false));
                break;
              case 4:
                startActivity(X_XGirlActivity.Instance(XApp.getInstance()));
                break;
              default:
                break;
            }
          }
        }
      });
      gridViewHolder.notifyDataSetChanged();
    }

    /**
     * Grid adapter over the enclosing holder's mData; every item id is 0 and a recycled tile only
     * has its title and background reset.
     */
    private class GridViewHolder extends BaseAdapter {
      public int getCount() {
        return mData.size();
      }

      public WMSite getItem(int position) {
        return mData.get(position);
      }

      public long getItemId(int position) {
        return 0L;
      }

      public View getView(int position, View view, ViewGroup vp) {
        if (view == null) {
          // Inflated with no parent, so no parent supplies layout params for the root.
          view = LayoutInflater.from(XApp.getInstance()).inflate(R.layout.mx_website_item_layout, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.txt_title);
        textView.setText(getItem(position).name);
        // coverId is used as a background resource id for the title text.
        textView.setBackgroundResource(getItem(position).coverId);
        return view;
      }
    }
  }

  /**
   * Adapter over the fragment's mListItems that chooses a holder from each item's class.
   */
  private class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set when the adapter is created, so activity must already hold the context from onCreate.
     */
    protected LayoutInflater inflater = LayoutInflater.from(activity);

    CommonAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == 1) {
        View categoryItem = inflater.inflate(R.layout.mx_category_item_layout, null);
        // Rows are inflated with no parent, so full width and content height are set here
        // explicitly.
        categoryItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CategoryViewHolder(categoryItem);
      } else if (viewType == 2) {
        View inflate = inflater.inflate(R.layout.xw_category_data_layout, null);
        inflate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new SiteViewHolder(inflate);
      }
      return null;
    }

    @Override
    public int getItemViewType(int position) {
      Object data = mListItems.get(position);
      if (data instanceof WMCategory) {
        return 1;
      }
      if (data instanceof WebSiteInfo) {
        return 2;
      }
      return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The cast is chosen by holder type, which matches because getItemViewType picked the holder
      // from the same item's class.
      if(holder instanceof CategoryViewHolder){
        WMCategory data = (WMCategory) mListItems.get(position);
        ((CategoryViewHolder) holder).setData(data);
      }else if (holder instanceof SiteViewHolder){
        WebSiteInfo siteInfo = (WebSiteInfo) mListItems.get(position);
        ((SiteViewHolder) holder).setData(siteInfo);
      }
    }

    @Override
    public int getItemCount() {
      return mListItems.size();
    }
  }
}
