/*
 * Lists home-screen components stored in the database and lets the user reorder them by drag and
 * drop. The static mCompState picks the mode: 1 shows the draggable manage list backed by mData,
 * and any other value shows the plain add list backed by aData. onCreateView builds both adapters
 * and calls initData, which loads the rows whose state equals mCompState in ascending sort order.
 * A drop only rearranges the manage adapter and raises sortHasChange; onPause then writes each
 * item's list position back as its sort value, so a new order is stored only once the fragment
 * pauses.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.cumt.iportal.R;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mobeta.android.dslv.DragSortListView;
import com.minonix.iportal.componment.ComponmentSelectAdapter;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuUtil;

import java.util.ArrayList;
import java.util.List;

public class IndexCardManageFragment extends SherlockFragment {

    /**
     * Static and set in onAttach, and used by getHelper and the adapters, so onAttach must run
     * before onCreateView; every instance of this fragment shares it.
     */
    private static SherlockFragmentActivity mCtx;

    public static boolean needRefresh = false;
    private LinearLayout manageLayout;
    private LinearLayout addLayout;
    private DragSortListView manageListView;
    private ListView addListView;
    private List<Component> mData = new ArrayList<Component>();
    private List<Component> aData = new ArrayList<Component>();
    private Dao<Component, Long> componmentDao;
    /**
     * Static and read both in onCreateView and in initData, so it has to be set before the view is
     * created; 1 selects the manage mode and every other value selects the add mode.
     */
    public static int mCompState = 1; // 默认
    private ComponmentSelectAdapter mAdapter;
    private ComponmentSelectAdapter aAdapter;
    private TextView rightView;
    private TextView centerView;

    public IndexCardManageFragment() {
    }

    private DBHelper dbHelper = null;

    /**
     * Fetches the shared helper once per fragment; it needs mCtx, so it only works after onAttach.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = (SherlockFragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_componment_config, null);
        manageLayout = (LinearLayout) view.findViewById(R.id.componment_manage_layout);
        addLayout = (LinearLayout) view.findViewById(R.id.componment_add_layout);
        // Exactly one of the two layouts is shown: the manage layout when mCompState is 1, and the
        // add layout otherwise.
        manageLayout.setVisibility(mCompState == 1 ? LinearLayout.VISIBLE : LinearLayout.GONE);
        addLayout.setVisibility(mCompState == 1 ? LinearLayout.GONE : LinearLayout.VISIBLE);
        manageListView = (DragSortListView) view.findViewById(R.id.componment_manage_list);
        addListView = (ListView) view.findViewById(R.id.componment_add_list);
        // Both adapters exist before initData fills the lists, so initData only has to call
        // notifyDataSetChanged to show the rows.
        aAdapter = new ComponmentSelectAdapter(mCtx, aData, getHelper());
        addListView.setAdapter(aAdapter);
        mAdapter = new ComponmentSelectAdapter(mCtx, mData, getHelper());
        manageListView.setAdapter(mAdapter);
        manageListView.setDropListener(onDrop);
        // Single choice lets moveCheckState in the drop listener carry the checked row to its new
        // position.
        manageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        rightView = (TextView) view.findViewById(R.id.right_actionbar_text_base);
        centerView = (TextView) view.findViewById(R.id.title_actionbar_base);
        SeuUtil.setListEmptyView(mCtx, addListView, R.drawable.no_data);
        initData();
        return view;
    }

    private void initData() {
        try {
            // Loads only the rows of the current mode in ascending sort; for example, rows with
            // sort values 2, 0 and 1 come back in the order 0, 1, 2.
            componmentDao = getHelper().getComponentDao();
            QueryBuilder<Component, Long> qb = componmentDao.queryBuilder();
            qb.where().eq("state", mCompState);
            qb.orderBy("sort", true);
            List<Component> rs = qb.query();

            // 显示在首页上的mData
            if (mCompState == 1) {
                // Cleared first so that calling initData again does not duplicate rows.
                mData.clear();
                Dao<MicroApp, Long> microAppDao = getHelper().getMicroAppDao();
                for (Component comp : rs) {
                    // When not logged in, a component with appId 0 is always kept. Any other is
                    // kept only if its MicroApp's auth type is 2, 3 or 5; one whose MicroApp is
                    // missing is left out.
                    if (!MainActivity.isLogin) {
                        // 未登录时只保留授权类型为2、3、5的应用组件
                        if (comp.getAppId() == 0) {
                            mData.add(comp);
                        } else {
                            QueryBuilder<MicroApp, Long> appQb = microAppDao.queryBuilder();
                            appQb.where().eq("orginAppId", comp.getAppId());
                            MicroApp info = appQb.queryForFirst();
                            if (info != null && ((info.getAuthType() == 2) || (info.getAuthType() == 3) || (info.getAuthType() == 5))) {
                                mData.add(comp);
                            }
                        }
                    } else {
                        mData.add(comp);
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // 显示不在首页上的mData
                aData.clear();
                Dao<MicroApp, Long> microAppDao = getHelper().getMicroAppDao();
                for (Component comp : rs) {
                    if (!MainActivity.isLogin) {
                        // 未登录时只保留授权类型为2、3、5的应用组件
                        if (comp.getAppId() == 0) {
                            aData.add(comp);
                        } else {
                            QueryBuilder<MicroApp, Long> appQb = microAppDao.queryBuilder();
                            appQb.where().eq("orginAppId", comp.getAppId());
                            MicroApp info = appQb.queryForFirst();
                            if (info != null && ((info.getAuthType() == 2) || (info.getAuthType() == 3) || (info.getAuthType() == 5))) {
                                aData.add(comp);
                            }
                        }
                    } else {
                        aData.add(comp);
                    }
                }
                aAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each item's index in mData as its sort value and updates that row. With mData as [C,
     * A, B], C, A and B get sort 0, 1 and 2. If a later update throws, the rows already updated
     * keep their new values.
     */
    private void sortComponent() {
        try {
            componmentDao = getHelper().getComponentDao();
            for (int i = 0; i < mData.size(); i++) {
                Component compoment = mData.get(i);
                compoment.setSort(i);
                componmentDao.update(compoment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by the drop listener and cleared by onPause, so the database is written only after a
     * real move, and at most once per pause.
     */
    private boolean sortHasChange = false;

    @Override
    public void onPause() {
        super.onPause();
        if (sortHasChange) {
            sortComponent();
            sortHasChange = false;
        }
    }

    /**
     * Moves the dragged item inside the adapter and carries the single-choice check along with it.
     * The change reaches the database when the screen is left (onPause runs sortComponent).
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop on the same position is ignored and does not mark the order as changed.
            if (from != to) {
                sortHasChange = true;
                Component item = mAdapter.getItem(from);
                mAdapter.remove(item);
                mAdapter.insert(item, to);
                manageListView.moveCheckState(from, to);
            }
        }
    };
}
