/*
 * Shows a help screen with a vertical list of FAQ entries and a button that emails support.
 * onCreateView sets up the RecyclerView with its layout manager. Each onCUEDataUpdate localizes
 * the data's FAQs, installs a new FaqAdapter and binds the button to the data's email address or
 * the resource default. FaqAdapter shows every body collapsed to one line, and tapping an entry
 * switches it between collapsed and expanded.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEFaq;
import com.selrodor.live.utils.StringUtils;
import com.selrodor.live.utils.media.CueHelper;
import com.selrodor.live.utils.media.FaqLocalizer;

@Keep
public class CUEHelpFragment extends BaseCueDataFragment {

    private View mHelpMoreButton;
    private RecyclerView mRecyclerView;

    @Keep
    public static CUEHelpFragment newInstance() {
        return new CUEHelpFragment();
    }

    @Override
    protected int getTitle() {
        return R.string.fragment_title_help;
    }

    @Override
    protected void prepareActionBar(@NonNull ActionBar actionBar) {
        super.prepareActionBar(actionBar);
        // Replaces the default up arrow with a menu icon on this screen.
        actionBar.setHomeAsUpIndicator(R.drawable.cue_menu_dark);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cue_fragment_help, container, false);

        mHelpMoreButton = view.findViewById(R.id.cue_help_more_button);
        mRecyclerView = view.findViewById(R.id.cue_help_list);

        Context context = view.getContext();
        // The list is vertical and not reversed, so the first FAQ appears at the top.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        return view;
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData data) {
        Context context = requireContext();
        String defaultSupportEmail = getString(R.string.cue_support_email);
        final CUEFaq[] faqs = data.getFaqs();
        // The adapter gets the localized array, not the raw one from the data.
        final CUEFaq[] localizedFaqs = FaqLocalizer.localizeFaqs(context, faqs);
        final String supportEmail = StringUtils.valueOrDefault(data.getEmail(), defaultSupportEmail);
        // A new adapter is installed on every data update, which replaces the whole list.
        mRecyclerView.setAdapter(new FaqAdapter(mRecyclerView.getContext(), localizedFaqs));

        mHelpMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the address captured at update time, so a later update rebinds the button
                // with a new listener.
                CueHelper.sendEmail(requireContext(), supportEmail);
            }
        });
    }

    /**
     * Declared without a type parameter, so onBindViewHolder has to cast each holder to
     * FaqViewHolder.
     */
    static final class FaqAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final CUEFaq[] faqs;

        FaqAdapter(@NonNull Context context, CUEFaq[] faqs) {
            this.inflater = LayoutInflater.from(context);
            this.faqs = faqs;
        }

        @Override
        public int getItemCount() {
            return faqs.length;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View faqView = inflater.inflate(R.layout.cue_li_faq, parent, false);
            final FaqViewHolder viewHolder = new FaqViewHolder(faqView);
            faqView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the entry. A collapsed body reports one line, so it gets false and
                    // expands. An expanded body of, say, 3 lines gets true and collapses.
                    viewHolder.bodyView.setSingleLine(viewHolder.bodyView.getLineCount() > 1);
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            FaqViewHolder faqView = (FaqViewHolder) viewHolder;
            CUEFaq faq = faqs[position];
            faqView.titleView.setText(faq.getTitle());
            faqView.bodyView.setText(faq.getBody());
            // Every bind resets the body to collapsed, so a recycled holder does not keep the
            // expanded state of an earlier entry.
            faqView.bodyView.setSingleLine(true);
        }

        final class FaqViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView bodyView;

            FaqViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.cue_li_help_title);
                bodyView = itemView.findViewById(R.id.cue_li_help_body);
            }
        }
    }
}
