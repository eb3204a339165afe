/*
 * Shows a list for one source type, which is passed in as an argument. The first row is a grid of
 * that type's sites and the remaining rows are its categories. onCreateView inflates the view once
 * and reuses it, but refills mListItems and notifies the adapter on every call. CommonAdapter
 * reads that list through a weak reference to the fragment, maps WebSiteInfo to view type 2 and
 * WMCategory to type 1, and binds each row with the matching holder. The site row nests a
 * BaseAdapter grid over a copied site list, and tapping a category row can open a book list.
 */
package com.braletor.store.content.bl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.bb.CategoryTool;
import com.api.bb.WMCategory;
import com.api.bb.WMSite;
import com.api.content.BookContentFetcherCollection;
import com.braletor.read.R;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.XApp;
import com.braletor.ui.X_BookListActivity;
import com.braletor.widget.FTGridView;
import com.braletor.widget.XMViewUtil;
import com.braletor.wr.widget.RecyclerViewItemDecoration;
import com.shuyu.frescoutil.FrescoHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RefreshRecyclerAdapterManager;

public class BLCategoryFragment extends BaseFragment {
    /**
     * Mixed row list: index 0 holds one WebSiteInfo and later entries are WMCategory objects; the
     * adapter reads it directly, so it must be filled before notifying.
     */
    private LinkedList<Object> mListItems;
    RefreshRecyclerAdapterManager adapterManager;
    private CommonAdapter mAdapter;
    /**
     * Inflated once and kept across onCreateView calls, so the same view tree and adapter survive
     * being re-attached.
     */
    private View contentView;



    /**
     * Factory that stores srcType in the arguments bundle; onCreateView reads it back under the
     * same "srcType" key, so the two keys must match.
     */
    public static BLCategoryFragment Instance(int srcType){
        BLCategoryFragment fragment = new BLCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("srcType",srcType);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView so the list outlives view recreation;
        // onCreateView only clears and refills it.
        mListItems = new LinkedList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the layout and wires the RefreshRecyclerView with a linear
        // layout manager, size-4 dividers and RecyclerMode.NONE; later calls reuse contentView.
        if (contentView == null){
            contentView = inflater.inflate(R.layout.xw_common_xcommonlist_layout,container,false);
            RefreshRecyclerView rcv = (RefreshRecyclerView) contentView.findViewById(R.id.recyclerView);
            // The ad slot in the shared list layout is hidden for this screen.
            contentView.findViewById(R.id.ad_container).setVisibility(View.GONE);
            mAdapter = new CommonAdapter(this);
            rcv.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
            adapterManager = new RefreshRecyclerAdapterManager(mAdapter,new LinearLayoutManager(XApp.getInstance()));
            adapterManager.setMode(RecyclerMode.NONE).into(rcv, XApp.getInstance());
        }else{
            // A reused view may still be attached to its previous container, and a View can have
            // only one parent, so it is detached before being returned to be added again.
            ViewGroup vp = (ViewGroup) contentView.getParent();
            if (vp != null){
                vp.removeView(contentView);
            }
        }

        Bundle bundle = getArguments();
        final int srcType = bundle.getInt("srcType");

        // Cleared first so repeated onCreateView calls do not duplicate rows; the site row must be
        // added before the categories so it sits at position 0.
        mListItems.clear();
        //书源
        mListItems.add(new WebSiteInfo(CategoryTool.getSiteInfoByWebSiteType(srcType)));
        // Categories follow the site row; if there are no categories, the list shows only the site
        // grid.
        mListItems.addAll(BookContentFetcherCollection.getCategoryListByWebSiteType(srcType));
        mAdapter.notifyDataSetChanged();

        return contentView;
    }

    @Override
    public void onDestroy() {
        // Drops the manager reference when the fragment is destroyed; the adapter itself holds the
        // fragment only weakly.
        adapterManager = null;
        super.onDestroy();
    }




    /**
     * Static nested class holding weak references, so the adapter does not keep the fragment
     * alive; every callback re-fetches the fragment and behaves as an empty list once it is
     * collected.
     */
    private static class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        WeakReference<BLCategoryFragment> fragmentRef;
        protected WeakReference<LayoutInflater> inflaterRef;
        BLCategoryFragment getFragment() {
            return (fragmentRef != null) ? fragmentRef.get() : null;
        }

        CommonAdapter(BLCategoryFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.inflaterRef = new WeakReference<>(LayoutInflater.from(XApp.getInstance()));
        }

        /**
         * Returns the cached inflater, recreating it from the application context if the weak
         * reference was cleared; synchronized so the check and the replacement happen as one step.
         */
        synchronized LayoutInflater getInflater() {
            LayoutInflater inflater = (inflaterRef != null) ? inflaterRef.get() : null;
            if (inflater == null) {
                inflater = LayoutInflater.from(XApp.getInstance());
                inflaterRef = new WeakReference<>(inflater);
            }
            return inflater;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Type 1 builds a category row and type 2 builds the site-grid row; rows are inflated
            // without a parent, so full-width, wrap-content layout params are set by hand.
            switch (viewType) {
                case 1: {
                    View row = getInflater().inflate(R.layout.mx_category_item_layout, null);
                    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    holder = new BLWenkuCategoryCategoryViewHolder(row);
                }
                break;
                case 2: {
                    View row = getInflater().inflate(R.layout.xw_category_data_layout, null);
                    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    holder = new SiteViewHolder(row);
                }
                break;
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes from the runtime class of the item: position 0, a WebSiteInfo, gives
            // 2; a WMCategory at position 3 gives 1; any other object, or a collected fragment,
            // gives -1.
            BLCategoryFragment fragment = getFragment();
            if (fragment != null) {
                Object obj = fragment.mListItems.get(position);
                if (obj instanceof WMCategory) {
                    return 1;
                }else if(obj instanceof WebSiteInfo){
                    return 2;
                }else {
                    return -1;
                }
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BLCategoryFragment fragment = getFragment();
            if (fragment == null) { return; }


            // Dispatching on the holder's class mirrors the type chosen in getItemViewType, so
            // each cast of the list item matches the holder it is bound to.
            if (holder instanceof BLWenkuCategoryCategoryViewHolder) {
                BLWenkuCategoryCategoryViewHolder hd = (BLWenkuCategoryCategoryViewHolder) holder;
                hd.setData((WMCategory) fragment.mListItems.get(position));
            }else if (holder instanceof SiteViewHolder){
                SiteViewHolder hd = (SiteViewHolder) holder;
                hd.setData((WebSiteInfo) fragment.mListItems.get(position));
            }
        }

        @Override
        public int getItemCount() {
            BLCategoryFragment fragment = getFragment();
            // Reports zero rows once the fragment is gone, so the RecyclerView asks for no items.
            if (fragment == null) { return 0; }
            return fragment.mListItems.size();
        }
    }


    private static class BLWenkuCategoryCategoryViewHolder extends RecyclerView.ViewHolder{
        private FrescoImageView ivCover;
        private TextView txtName;

        private WMCategory mData;

        public BLWenkuCategoryCategoryViewHolder(View itemView) {
            super(itemView);
            // The listener reads mData at click time, so it follows whatever setData bound last;
            // only categories whose srcType is 18 start X_BookListActivity, and taps on other
            // categories do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mData.srcType == 18){
                        String bookName = BookContentFetcherCollection.getBBookNameBySourceType(18);
                        // Started from the application context, passing the looked-up book name,
                        // the category id and the category title.
                        XApp.getInstance().startActivity(X_BookListActivity.Instance(XApp.getInstance(),bookName,mData.categoryId,mData.title));
                    }
                }
            });
            txtName = itemView.findViewById(R.id.txt_name);
            ivCover = itemView.findViewById(R.id.iv_cover);
        }



        public void setData(WMCategory category){
            mData = category;
            XMViewUtil.setText(txtName,category.title);
            // Loads mData.cover into ivCover through FrescoHelper each time the row is rebound.
            FrescoHelper.loadFrescoImage(ivCover,"",mData.cover,false);
        }
    }

    /**
     * Row marker type for the adapter; the constructor copies the given sites into a new
     * ArrayList, so later changes to the caller's list do not appear here.
     */
    static class WebSiteInfo{
        List<WMSite> sites;

        public WebSiteInfo(List<WMSite> sites) {
            this.sites = new ArrayList<>();
            this.sites.addAll(sites);
        }
    }

    private static class SiteViewHolder extends RecyclerView.ViewHolder{
        private FTGridView gridView;
        /**
         * Copy of the bound row's sites, refilled on each setData; the inner grid adapter reads
         * this same list.
         */
        private List<WMSite> mData;

        public SiteViewHolder(View itemView) {
            super(itemView);
            mData = new ArrayList<>();
            gridView = itemView.findViewById(R.id.ft_list);
        }

        public void setData(WebSiteInfo info){
            mData.clear();
            mData.addAll(info.sites);
            // A fresh grid adapter is created on every bind; as an inner class it reads this
            // holder's mData.
            GridViewHolder wtHolder = new GridViewHolder();
            gridView.setAdapter(wtHolder);
            wtHolder.notifyDataSetChanged();
        }

        private class GridViewHolder extends BaseAdapter{

            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public WMSite getItem(int position) {
                return mData.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Returns 0 for every position, so all sites share one id.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the grid offers one and inflates a new one otherwise;
                // the title and background are set on every call, so a reused row does not keep
                // the previous site's values.
                if (convertView == null) {
                    convertView = LayoutInflater.from(XApp.getInstance()).inflate(R.layout.mx_website_item_layout, null);
                }
                TextView text = convertView.findViewById(R.id.txt_title);
                text.setText(getItem(position).name);
                text.setBackgroundResource(getItem(position).coverId);
                return convertView;
            }
        }

    }
}
