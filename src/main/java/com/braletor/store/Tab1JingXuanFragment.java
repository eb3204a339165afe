/*
 * Shows a home screen of book sections, each filled with books picked at random from one list of a
 * HomeData object, plus buttons that reshuffle one section or open another screen. onCreateView
 * inflates the layout and binds views only once, keeps that root view for later calls, and on
 * every call redraws all sections through setData. Each section method copies its list from
 * homeData, then removes entries at random indexes so no list position is shown twice in one
 * section, and binds each pick to one item view. fetchData sets the LOADING state and then calls
 * loadData.
 */
package com.braletor.store;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.HomeData;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.rank.widget.BaseBookItemView;
import com.brimeto.base.rank.widget.SimpleBookItemView;
import com.braletor.read.R;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.store.content.bl.X_XBLActivity;
import com.braletor.store.content.cool.X_CoolWebSiteActivity;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.XApp;
import com.braletor.ui.X_BookListActivity;
import com.braletor.widget.XMViewUtil;
import com.pulltorefresh.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

public class Tab1JingXuanFragment extends BaseFragment {

    /**
     * Root view inflated on the first onCreateView and reused afterwards; every findViewById in
     * this class searches it, so initView and setRankData only work once it is set.
     */
    private View contentView;

    /**
     * Buttons that either redraw one section with new picks or open another screen; all are looked
     * up and bound in initView.
     */
    private View txtBoyHyH, txtGirlHyH, txtRecommendHyH, txtBlHyH, txtLoveMore, txtJingDianHyH;
    private TextView txtRank1, txtRank2, txtRank3, txtRank4;
    /**
     * Three slots per reshuffle section; each group of three is filled by its own method from one
     * list of homeData.
     */
    private SimpleBookItemView boyHyhBook1, boyHyhBook2, boyHyhBook3;
    private SimpleBookItemView girlHyhBook1, girlHyhBook2, girlHyhBook3;
    private SimpleBookItemView gameHyhBook1, gameHyhBook2, gameHyhBook3;
    private SimpleBookItemView jingDianHyhBook1, jingDianHyhBook2, jingDianHyhBook3;
    /**
     * Six slots filled by setLoveData and five by setDJDZKData; these counts set how many books
     * each of those lists must hold.
     */
    private BaseBookItemView loveBookBaseItemView1, loveBookBaseItemView2, loveBookBaseItemView3, loveBookBaseItemView4, loveBookBaseItemView5, loveBookBaseItemView6;
    private BaseBookItemView djdzkBaseItemView1, djdzkBaseItemView2, djdzkBaseItemView3, djdzkBaseItemView4, djdzkBaseItemView5;
    /**
     * Starts from a default HomeData so the first onCreateView can draw every section before any
     * fetch; setData replaces it.
     */
    HomeData homeData = HomeData.newDefault();

    /**
     * Looks the string up through the application singleton's resources, not through the
     * fragment's own context.
     */
    public String getResString(int id) {
        return XApp.getInstance().getResources().getString(id);
    }

    private PullToRefreshScrollView mScrollView;

    private LoadingLayout mLoadingLayout;

    private NetworkErrorLayout mNetworkErrLayout;

    private EmptyViewLayout mEmptyViewLayout;

    /**
     * State codes for setState; in this class only fetchData passes one, LOADING.
     */
    private final static int LOADING = 1;

    private final static int LOADING_COMPLETED = 2;

    private final static int LOADING_FAILED = 3;

    private final static int NORMAL = 4;

    public enum RefreshType {
        REFRESH, LOAD_MORE
    }

    // 下拉刷新的请求方式 Refresh：刷新，LOAD_MORE:加载更多
    private RefreshType mRefreshType = RefreshType.REFRESH;

    Map<String, Object> extraParams = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only when none is kept, so the listeners and slot lookups in initView
        // run once, not on each view recreation.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.mx_fragment_jingxuan, container, false);
            mScrollView = (PullToRefreshScrollView) contentView.findViewById(R.id.pull_refresh_list);
            mEmptyViewLayout = (EmptyViewLayout) contentView.findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout) contentView.findViewById(R.id.pb_loading);
            mNetworkErrLayout = (NetworkErrorLayout) contentView.findViewById(R.id.networkTips);
            // A retry from the network error view always asks for a full refresh, not a load-more,
            // before fetching again.
            mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mRefreshType = RefreshType.REFRESH;
                    fetchData();
                }
            });
            initView();

        } else {
            // A kept view may still sit in the container of an earlier view; Android throws
            // IllegalStateException when a view that has a parent is added again, so it is
            // detached here first.
            ViewGroup vg = (ViewGroup) contentView.getParent();
            if (vg != null) {
                vg.removeView(contentView);
            }
        }
        // Runs on both paths, so each time the view is shown every section gets a fresh random
        // selection from the current homeData.
        setData(homeData);

        return contentView;
    }

    /**
     * Binds every button and slot from contentView; it must run after contentView is inflated and
     * before any section method, which write into these fields.
     */
    private void initView() {
        txtBoyHyH = contentView.findViewById(R.id.btn_boyhyh);
        txtGirlHyH = contentView.findViewById(R.id.btn_girlhyh);
        txtBlHyH = contentView.findViewById(R.id.btn_gamehyh);
        txtLoveMore = contentView.findViewById(R.id.btn_lovemore);
        txtRecommendHyH = contentView.findViewById(R.id.txt_recommend_djdzk);
        txtJingDianHyH = contentView.findViewById(R.id.btn_jingdianhyh);
        // Each reshuffle button redraws only its own section, leaving the other sections as they
        // are.
        txtBoyHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBoyTJ();
            }
        });
        txtGirlHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGirlTJ();
            }
        });
        txtBlHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGameTJ();
            }
        });
        txtJingDianHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setJingDianTJ();
            }
        });
        // The see-more button and the fourth rank entry open the same activity.
        txtLoveMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(X_CoolWebSiteActivity.Instance(XApp.getInstance()));
            }
        });
        txtRecommendHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(X_BookListActivity.Instance(XApp.getInstance(), "XRecommend", "小编推荐", null, null, "", ""));
            }
        });
        // The four rank entries go to different screens: the first two open the book list activity
        // with different list keys and flags, and the third and fourth open their own activities.
        txtRank1 = (TextView) contentView.findViewById(R.id.txt_rank1);
        txtRank2 = (TextView) contentView.findViewById(R.id.txt_rank2);
        txtRank3 = (TextView) contentView.findViewById(R.id.txt_rank3);
        txtRank4 = (TextView) contentView.findViewById(R.id.txt_rank4);
        txtRank1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_BookListActivity.Instance(XApp.getInstance(), "B_DailyNewBook", "每日更新", "-updateDate", "最后更新", true));
            }
        });
        txtRank2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_BookListActivity.Instance(XApp.getInstance(), "B_NewBook", "新书榜", "-updateDate", "上榜时间：", false));
            }
        });
        txtRank3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_XBLActivity.Instance(XApp.getInstance()));
            }
        });
        txtRank4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_CoolWebSiteActivity.Instance(XApp.getInstance()));
            }
        });
        boyHyhBook1 = (SimpleBookItemView) contentView.findViewById(R.id.s_base_book_1);
        boyHyhBook2 = (SimpleBookItemView) contentView.findViewById(R.id.s_base_book_2);
        boyHyhBook3 = (SimpleBookItemView) contentView.findViewById(R.id.s_base_book_3);
        girlHyhBook1 = (SimpleBookItemView) contentView.findViewById(R.id.ss_base_book_1);
        girlHyhBook2 = (SimpleBookItemView) contentView.findViewById(R.id.ss_base_book_2);
        girlHyhBook3 = (SimpleBookItemView) contentView.findViewById(R.id.ss_base_book_3);
        gameHyhBook1 = (SimpleBookItemView) contentView.findViewById(R.id.sss_base_book_1);
        gameHyhBook2 = (SimpleBookItemView) contentView.findViewById(R.id.sss_base_book_2);
        gameHyhBook3 = (SimpleBookItemView) contentView.findViewById(R.id.sss_base_book_3);
        jingDianHyhBook1 = (SimpleBookItemView) contentView.findViewById(R.id.ssss_base_book_1);
        jingDianHyhBook2 = (SimpleBookItemView) contentView.findViewById(R.id.ssss_base_book_2);
        jingDianHyhBook3 = (SimpleBookItemView) contentView.findViewById(R.id.ssss_base_book_3);
        loveBookBaseItemView1 = (BaseBookItemView) contentView.findViewById(R.id.love_base_book_1);
        loveBookBaseItemView2 = (BaseBookItemView) contentView.findViewById(R.id.love_base_book_2);
        loveBookBaseItemView3 = (BaseBookItemView) contentView.findViewById(R.id.love_base_book_3);
        loveBookBaseItemView4 = (BaseBookItemView) contentView.findViewById(R.id.love_base_book_4);
        loveBookBaseItemView5 = (BaseBookItemView) contentView.findViewById(R.id.love_base_book_5);
        loveBookBaseItemView6 = (BaseBookItemView) contentView.findViewById(R.id.love_base_book_6);
        djdzkBaseItemView1 = (BaseBookItemView) contentView.findViewById(R.id.v_base_book_11);
        djdzkBaseItemView2 = (BaseBookItemView) contentView.findViewById(R.id.v_base_book_12);
        djdzkBaseItemView3 = (BaseBookItemView) contentView.findViewById(R.id.v_base_book_13);
        djdzkBaseItemView4 = (BaseBookItemView) contentView.findViewById(R.id.v_base_book_14);
        djdzkBaseItemView5 = (BaseBookItemView) contentView.findViewById(R.id.v_base_book_15);
    }

    /**
     * Example: with five boy recommendations, nextInt(5) may return 2, leaving four; nextInt(4)
     * and then nextInt(3) pick from what is left, so the three slots get three different list
     * positions.
     */
    private void setBoyTJ() {
        // Works on a copy, so removing picks never shrinks homeData's own list and the next
        // reshuffle draws from the full set again.
        List<BBNovel> candidates = new ArrayList<>(homeData.boyRecommends);
        // Seeded from the clock on each call, so two calls within the same millisecond produce the
        // same picks.
        Random random = new Random(System.currentTimeMillis());
        // Removing at a random index both picks a book and takes it out of later draws; the list
        // needs at least three entries, since nextInt with a bound of zero throws
        // IllegalArgumentException.
        BBNovel book1 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book2 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book3 = candidates.remove(random.nextInt(candidates.size()));
        boyHyhBook1.setData(BaseBook.createBaseBook(book1));
        boyHyhBook2.setData(BaseBook.createBaseBook(book2));
        boyHyhBook3.setData(BaseBook.createBaseBook(book3));
    }

    private void setGirlTJ() {
        // Same draw as the boy section; a LinkedList walks to each index on removal, which gives
        // the same result as an ArrayList.
        List<BBNovel> candidates = new LinkedList<>(homeData.girlRecommends);
        Random random = new Random(System.currentTimeMillis());
        BBNovel book1 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book2 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book3 = candidates.remove(random.nextInt(candidates.size()));
        girlHyhBook1.setData(BaseBook.createBaseBook(book1));
        girlHyhBook2.setData(BaseBook.createBaseBook(book2));
        girlHyhBook3.setData(BaseBook.createBaseBook(book3));
    }

    /**
     * Same three-pick draw over the classic list; it also needs at least three entries.
     */
    private void setJingDianTJ() {
        List<BBNovel> candidates = new ArrayList<>(homeData.jingdian);
        Random random = new Random(System.currentTimeMillis());
        BBNovel book1 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book2 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book3 = candidates.remove(random.nextInt(candidates.size()));
        jingDianHyhBook1.setData(BaseBook.createBaseBook(book1));
        jingDianHyhBook2.setData(BaseBook.createBaseBook(book2));
        jingDianHyhBook3.setData(BaseBook.createBaseBook(book3));
    }

    /**
     * Same three-pick draw over blRecommends, filling the slots bound to the btn_gamehyh button.
     */
    private void setGameTJ() {
        List<BBNovel> candidates = new ArrayList<>(homeData.blRecommends);
        Random random = new Random(System.currentTimeMillis());
        BBNovel book1 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book2 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book3 = candidates.remove(random.nextInt(candidates.size()));

        gameHyhBook1.setData(BaseBook.createBaseBook(book1));
        gameHyhBook2.setData(BaseBook.createBaseBook(book2));
        gameHyhBook3.setData(BaseBook.createBaseBook(book3));
    }


    /**
     * Draws six distinct positions, so jqnnList must hold at least six books or the sixth nextInt
     * gets a bound of zero and throws.
     */
    private void setLoveData() {
        List<BBNovel> candidates = new ArrayList<>(homeData.jqnnList);
        Random random = new Random(System.currentTimeMillis());
        BBNovel book1 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book2 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book3 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book4 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book5 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book6 = candidates.remove(random.nextInt(candidates.size()));

        loveBookBaseItemView1.setData(BaseBook.createBaseBook(book1));
        loveBookBaseItemView2.setData(BaseBook.createBaseBook(book2));
        loveBookBaseItemView3.setData(BaseBook.createBaseBook(book3));
        loveBookBaseItemView4.setData(BaseBook.createBaseBook(book4));
        loveBookBaseItemView5.setData(BaseBook.createBaseBook(book5));
        loveBookBaseItemView6.setData(BaseBook.createBaseBook(book6));
    }

    /**
     * Draws five distinct positions from dhdzkList, which must hold at least five books for the
     * same reason.
     */
    private void setDJDZKData() {
        List<BBNovel> candidates = new ArrayList<>(homeData.dhdzkList);
        Random random = new Random(System.currentTimeMillis());
        BBNovel book1 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book2 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book3 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book4 = candidates.remove(random.nextInt(candidates.size()));
        BBNovel book5 = candidates.remove(random.nextInt(candidates.size()));
        djdzkBaseItemView1.setData(BaseBook.createBaseBook(book1));
        djdzkBaseItemView2.setData(BaseBook.createBaseBook(book2));
        djdzkBaseItemView3.setData(BaseBook.createBaseBook(book3));
        djdzkBaseItemView4.setData(BaseBook.createBaseBook(book4));
        djdzkBaseItemView5.setData(BaseBook.createBaseBook(book5));
    }

    /**
     * Sets fixed labels and fixed cover images for the four rank entries; the images are looked up
     * from contentView on each call rather than kept in fields.
     */
    private void setRankData() {
        XMViewUtil.setText(txtRank1, "每日更新");
        XMViewUtil.setCoverData((FrescoImageView) contentView.findViewById(R.id.iv_rank1), R.drawable.rank_bg_001);
        XMViewUtil.setText(txtRank2, "新书榜");
        XMViewUtil.setCoverData((FrescoImageView) contentView.findViewById(R.id.iv_rank2), R.drawable.rank_bg_003);
        XMViewUtil.setText(txtRank3, "耽美馆");
        XMViewUtil.setCoverData((FrescoImageView) contentView.findViewById(R.id.iv_rank4), R.drawable.rank_bg_002);
        XMViewUtil.setText(txtRank4, "爽文馆");
        XMViewUtil.setCoverData((FrescoImageView) contentView.findViewById(R.id.iv_rank3), R.drawable.rank_bg_004);
    }

    /**
     * Stores the given data as the source for all later reshuffles, then fills every section from
     * it.
     */
    private void setData(HomeData homeData) {
        this.homeData = homeData;
        // A null argument is still stored, and nothing is drawn, so the sections keep what they
        // showed before.
        if (this.homeData == null) return;
        // Each call below draws from its own list, so this order only sets which section is filled
        // first.
        setBoyTJ();
        setGameTJ();
        setGirlTJ();
        setLoveData();
        setDJDZKData();
        setRankData();
        setJingDianTJ();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 获取数据
     */
    public void fetchData() {
        // Marks the state as LOADING before calling loadData.
        setState(LOADING);
        loadData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called by fetchData after the state has been set to LOADING.
     */
    protected void loadData() {

    }

    /**
     * Receives one of the state codes declared above; fetchData passes LOADING.
     */
    public void setState(int what) {

    }

}
