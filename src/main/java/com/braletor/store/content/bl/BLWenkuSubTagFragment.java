/*
 * Shows tags parsed by TagChannelMeta.parseBLWenkuTagMeta in a four-column staggered grid, with
 * each cell given a random text size and colour. The inflated view is kept across onCreateView
 * calls, but the tag list and a new MasonryAdapter are built on every call. Tapping a tag opens a
 * book list for that tag's source type.
 */
package com.braletor.store.content.bl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.content.BookContentFetcherCollection;
import com.braletor.bean.TagChannelMeta;
import com.braletor.read.R;
import com.braletor.read.widget.SpacesItemDecoration;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.XApp;
import com.braletor.ui.X_BookListActivity;
import com.braletor.widget.XMViewUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BLWenkuSubTagFragment extends BaseFragment {

    private View contentView;
    private RecyclerView hotRecyclerView;
    /**
     * Shared by every holder and seeded with the current time, so sizes and colours are picked
     * again on each bind, including rebinds while scrolling and after notifyDataSetChanged.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private static int[] bgColorList = new int[]{-3456712, -16724890, -130920, -39424, -16777216 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Recorded before contentView is assigned, so the spacing decoration is added only once;
        // adding it on every reuse would stack the spacing.
        boolean firstCreate = contentView == null;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.bl_blwenku_tag, container, false);
            hotRecyclerView = (RecyclerView)contentView.findViewById(R.id.recycle_recommend_view);
        } else {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }
        // The metadata is parsed and copied into a new list for a new adapter on every call,
        // including when the view is reused.
        TagChannelMeta channelMeta = TagChannelMeta.parseBLWenkuTagMeta();

        List<TagChannelMeta.Tag> list = new LinkedList<>(channelMeta.tagList);
        MasonryAdapter adapter = new MasonryAdapter(list);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        hotRecyclerView.setLayoutManager(layoutManager);
        hotRecyclerView.setAdapter(adapter);
        SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration(4);
        if (firstCreate) {
            hotRecyclerView.addItemDecoration(spacesItemDecoration);
        }
        adapter.notifyDataSetChanged();
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-binding here draws new random sizes and colours for the visible tags.
        if (hotRecyclerView != null) {
            if (hotRecyclerView.getAdapter() != null) {
                hotRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }


    public static class MasonryView extends RecyclerView.ViewHolder {

        TextView titleView;
        TagChannelMeta.Tag tag;

        /**
         * The inflated root is the TextView itself, and its click reads the tag field at click
         * time, so a recycled holder opens whichever tag it was last bound to.
         */
        public MasonryView(View itemView) {
            super(itemView);
            titleView = (TextView) itemView;
            titleView.setBackgroundColor(0xfff2f2f2);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TagChannelMeta.Tag tag1 = tag;
                    Map<String, Object> modelParams = new HashMap<>();
                    // Only tags with source type 18 pass their tag string as the "tags" model
                    // parameter; every other source gets an empty map.
                    if (tag.srcType == 18) {
                        modelParams.put("tags", tag1.tag);
                    }
                    XApp.getInstance().startActivity(X_BookListActivity.Instance(XApp.getInstance(),
                            BookContentFetcherCollection.getBBookNameBySourceType(tag1.srcType),
                            tag1.title, null, modelParams, "", ""));
                }
            });
        }

        public void setData(TagChannelMeta.Tag tag) {
            this.tag = tag;
            // Random text size between 12 and 17
            titleView.setTextSize(12 + Math.abs(5)*random.nextFloat());
            // getTextSize returns pixels while setTextSize(float) takes sp, so at 14sp and density
            // 2 the text is 28px and the top and bottom padding are each 29px.
            int padding = (int) titleView.getTextSize();
            titleView.setPadding(0, (int) (padding * 1.05f), 0, (int) (padding * 1.05f));
            XMViewUtil.setText(titleView, this.tag.title);
            titleView.setShadowLayer(2,2,2,0x0ffeeeee);
            // The colour is drawn from the 5 entries of bgColorList independently of the tag.
            titleView.setTextColor(bgColorList[random.nextInt(bgColorList.length)]);
        }

    }

    /**
     * Keeps a reference to the list it is given; one holder is bound for each tag in it.
     */
    public static class MasonryAdapter extends RecyclerView.Adapter<MasonryView> {

        private List<TagChannelMeta.Tag> products;

        public MasonryAdapter(List<TagChannelMeta.Tag> products) {
            this.products = products;
        }

        @Override
        public MasonryView onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(XApp.getInstance()).inflate(R.layout.ft_recommend_search_key_text, parent, false);
            return new MasonryView(convertView);
        }

        @Override
        public void onBindViewHolder(MasonryView holder, int position) {
            holder.setData(products.get(position));
        }

        @Override
        public int getItemCount() {
            return products.size();
        }


    }

}
