package com.cyrelor.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicindia.reader.R;
import com.cyrelor.base.ItemObservable;
import com.cyrelor.base.net.ApiClient2;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.views.BundleButton;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A bundle: its header (name, sub-name, cover, description and button) above the list of its
 * sections. The host hears of the cover once the bundle has loaded.
 */
public class BundleFragment extends BrowseFragment {

    public interface BundleListener {
        void onCoverLoaded(Map<String, String> urls);
    }

    private BundleItemHeaderView headerView;

    public static BundleFragment newInstance(String itemId, String loaderType) {
        BundleFragment fragment = new BundleFragment();
        Bundle args = new Bundle();
        args.putString("id", itemId);
        args.putString("type", loaderType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The header sits above the list, not in it: it clears itself when detached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View list = super.onCreateView(inflater, container, savedInstanceState);
        Context context = inflater.getContext();

        headerView = new BundleItemHeaderView(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        headerView.setPadding(padding, padding, padding, padding);
        ImageView cover = new ImageView(context);
        cover.setId(R.id.bundle_cover);
        cover.setAdjustViewBounds(true);
        headerView.addView(cover);
        TextView name = new TextView(context);
        name.setId(R.id.bundle_name);
        name.setTextSize(20);
        headerView.addView(name);
        TextView subName = new TextView(context);
        subName.setId(R.id.bundle_subName);
        headerView.addView(subName);
        BundleButton button = new BundleButton(context, null);
        button.setId(R.id.bundle_button);
        headerView.addView(button);
        headerView.setVisibility(View.GONE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ApiClient2.getInstance(getActivity()).bundle(getArguments().getString("id"), new Callback<ItemBundle>() {
            @Override
            public void success(final ItemBundle bundle, Response response) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // ApiClient2 calls back on its HTTP thread: the views and the Handler need the UI one.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        headerView.setVisibility(View.VISIBLE);
                        headerView.bind(bundle, new ItemObservable(0, bundle, new Handler()));
                        if (activity instanceof BundleListener) {
                            ((BundleListener) activity).onCoverLoaded(bundle.cover);
                        }
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("BundleFragment", "bundle error = " + error);
            }
        });
    }
}
