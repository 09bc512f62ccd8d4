/*
 * Shows a list of demos built from CUE data and runs the chosen demo as a flow of child fragments
 * in one container. Tapping an item opens a loading fragment; when loading finishes,
 * onDemoLoadingFinished replaces it with a trigger fragment. A detected tone replaces the whole
 * flow with the fragment that CUEFragmentManager returns. The toolbar is hidden while any child
 * fragment exists and reappears, with tone listening restarted, once the child back stack is
 * empty. Permission and tone-listening calls are forwarded to listeners obtained through
 * SupportFragmentUtils.getListener.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.CUEControllerHolder;
import com.selrodor.live.CUEFragmentManager;
import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.media.DemoItemFactory;
import com.selrodor.live.utils.media.DemoItemFactory.DemoItem;

import java.util.List;

@Keep
public class CUEDemoListFragment extends CameraFragment implements CUEControllerHolder, CUEPermissionController, CUEDemoLoadingFragment.DemoLoadingListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "CUEDemoListFragment";
    private RecyclerView mList;
    private View mToolbar;
    private DemoListAdapter mAdapter;
    /**
     * Used both as the fragment tag and as the back-stack name of every flow transaction.
     * findFragmentByTag returns the current flow fragment, and triggerTone pops flow entries by
     * this name.
     */
    private static final String DEMO_FLOW_TAG = "cue-demo";
    /**
     * Created in onActivityCreated, and triggerTone relies on it being set by then.
     */
    private CUEFragmentManager mCUEFragmentManager;
    private CUEPermissionController mPermissionController;
    private CUEControllerHolder mCueControllerHolder;

    @Keep
    public static CUEDemoListFragment newInstance() {
        return new CUEDemoListFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCUEFragmentManager = new CUEFragmentManager(getChildFragmentManager(), DEMO_FLOW_TAG);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPermissionController = SupportFragmentUtils.getListener(this, CUEPermissionController.class);
        mCueControllerHolder = SupportFragmentUtils.getListener(this, CUEControllerHolder.class);
        // Registered in onAttach but uses mToolbar, so it relies on onCreateView having run before
        // the back stack first changes.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The flow counts as started while any child fragment exists. Returning to the
                // empty list shows the toolbar and resumes tone listening.
                boolean visible = !isFlowStarted();
                mToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) {
                    startToneListening();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cue_fragment_demo_list, container, false);
        mList = view.findViewById(R.id.cue_demo_list);
        mToolbar = view.findViewById(R.id.app_bar_container);
        return view;
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        List<DemoItem> items = DemoItemFactory.createDemoItems(cueData);
        mAdapter = new DemoListAdapter(requireContext(), items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped item's position comes from its view, and that position picks the demo
                // type for the loading fragment.
                int index = mList.getChildAdapterPosition(v);
                CUEDemoLoadingFragment fragment = CUEDemoLoadingFragment.newInstance(mAdapter.items.get(index).getType());
                showFlowFragment(fragment);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onDemoLoadingFinished(@NonNull Uri innerUri) {
        showFlowFragment(CUEDemoTriggerFragment.newInstance(innerUri));
    }


    @Override
    public boolean onBackPressed() {
        // Back is handled only while a flow is open. From the list itself, false is returned so
        // the caller can handle it.
        if (!isFlowStarted()) {
            return false;
        }
        return SupportFragmentUtils.handleBackPress(requireFragmentManager());
    }

    private boolean isFlowStarted() {
        return !getChildFragmentManager().getFragments().isEmpty();
    }

    @Override
    public boolean isRunning() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(DEMO_FLOW_TAG);
        // Only a BaseToneFragment in the flow can report running. An empty flow or any other
        // fragment gives false.
        if (fragment instanceof BaseToneFragment) {
            return ((BaseToneFragment) fragment).isRunning();
        }
        return false;
    }

    public void triggerTone(@NonNull CUETone tone) {
        // pop the current demo flow
        getChildFragmentManager().popBackStack(DEMO_FLOW_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // CUEFragmentManager chooses which fragment the tone opens, and it is shown like any other
        // flow step.
        Fragment fragment = mCUEFragmentManager.triggerDemoTone(tone);
        showFlowFragment(fragment);
    }

    @Override
    public void requestPermissions(@NonNull String[] permissions) {
        mPermissionController.requestPermissions(permissions);
    }

    @Override
    public void onPermissionsAccepted() {
        mPermissionController.onPermissionsAccepted();
    }

    @Override
    public void startToneListening() {
        mCueControllerHolder.startToneListening();
    }

    @Override
    public void stopToneListening() {
        mCueControllerHolder.stopToneListening();
    }

    private void showFlowFragment(@NonNull Fragment fragment) {
        // Each step replaces the single flow container and is added to the back stack, so back
        // returns to the previous step. commitAllowingStateLoss lets the commit proceed after
        // state is saved, at the cost of losing it on restore.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.cue_demo_flow, fragment, DEMO_FLOW_TAG)
                .addToBackStack(DEMO_FLOW_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    protected int getCameraType() {
        return Integer.MIN_VALUE;
    }

    /**
     * items is package-visible so the click listener in onCUEDataUpdate can map a clicked position
     * to its DemoItem.
     */
    static final class DemoListAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        final List<DemoItem> items;
        @NonNull
        private final View.OnClickListener itemClickListener;

        private DemoListAdapter(@NonNull Context context, @NonNull List<DemoItem> items, @NonNull View.OnClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.itemClickListener = clickListener;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DemoItemViewHolder itemViewHolder = (DemoItemViewHolder) holder;
            DemoItem item = items.get(position);
            itemViewHolder.titleView.setText(item.getTitleRes());
            itemViewHolder.descriptionView.setText(item.getSubtitleRes());
            itemViewHolder.iconView.setImageResource(item.getIconRes());
            // The second icon of each DemoItem goes into the view named personsView.
            itemViewHolder.personsView.setImageResource(item.getSecondIconRes());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.cue_li_demo_item, parent, false);
            // All item views share one listener, which works out the clicked item from the view's
            // adapter position.
            view.setOnClickListener(itemClickListener);
            return new DemoItemViewHolder(view);
        }

        static final class DemoItemViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;
            private final TextView descriptionView;
            private final ImageView iconView;
            private final ImageView personsView;

            DemoItemViewHolder(View itemView) {
                super(itemView);
                this.titleView = itemView.findViewById(R.id.cue_demo_item_title);
                this.descriptionView = itemView.findViewById(R.id.cue_demo_item_description);
                this.iconView = itemView.findViewById(R.id.cue_demo_item_icon);
                this.personsView = itemView.findViewById(R.id.cue_demo_item_persons);
            }
        }
    }
}
