/*
 * Shows an info screen of labels, footer columns, an email button and a link button. onCreateView
 * finds the views and wires the two clicks. Each onCUEDataUpdate fills every label from CUEData
 * and falls back to a string resource per field. mLinkUrl holds the address the link button opens:
 * it is seeded from a resource when empty and replaced on each data update.
 */
package com.selrodor.live.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.StringUtils;
import com.selrodor.live.utils.media.CueHelper;

@Keep
public class CUEInfoFragment extends BaseCueDataFragment {

    private TextView mTitleLabel;
    private TextView mSubtitleLabel;
    private TextView mBodyText;
    private TextView mEmailLabel;
    private TextView mFomoLabel;
    private TextView mFomoButton;
    private TextView mDisclaimerLabel;

    private TextView mFooterTitleLeft;
    private TextView mFooterTitleCenter;
    private TextView mFooterTitleRight;
    private TextView mFooterBodyLeft;
    private TextView mFooterBodyCenter;
    private TextView mFooterBodyRight;
    /**
     * This is a fragment field, not a view, so it keeps the last URL from an update when the view
     * is recreated.
     */
    private String mLinkUrl;

    @Keep
    public static CUEInfoFragment newInstance() {
        return new CUEInfoFragment();
    }

    @Override
    protected int getTitle() {
        return R.string.fragment_title_info;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cue_fragment_info, container, false);

        mTitleLabel = view.findViewById(R.id.cueinfo_titleTV);
        mSubtitleLabel = view.findViewById(R.id.cueinfo_subtitleTV);
        mBodyText = view.findViewById(R.id.cueinfo_bodyTV);
        mEmailLabel = view.findViewById(R.id.cueinfo_emailButton);
        mFomoLabel = view.findViewById(R.id.cueinfo_fomoTV);
        mFomoButton = view.findViewById(R.id.cueinfo_fomoButton);
        mDisclaimerLabel = view.findViewById(R.id.cueinfo_disclaimerTV);

        mFooterTitleLeft = view.findViewById(R.id.cueinfo_footerTitleLeftTV);
        mFooterTitleCenter = view.findViewById(R.id.cueinfo_footerTitleCenterTV);
        mFooterTitleRight = view.findViewById(R.id.cueinfo_footerTitleRightTV);
        mFooterBodyLeft = view.findViewById(R.id.cueinfo_footerBodyLeftTV);
        mFooterBodyCenter = view.findViewById(R.id.cueinfo_footerBodyCenterTV);
        mFooterBodyRight = view.findViewById(R.id.cueinfo_footerBodyRightTV);

        // Without a LinkMovementMethod, links in the disclaimer text would show but not respond to
        // taps.
        mDisclaimerLabel.setMovementMethod(LinkMovementMethod.getInstance());

        mEmailLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the label's current text, so the address sent to is always the one on
                // screen.
                CueHelper.sendEmail(requireContext(), mEmailLabel.getText().toString());
            }
        });
        mFomoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens whatever URL was last stored, either the resource seed or the latest data
                // value.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLinkUrl));
                startActivity(intent);
            }
        });

        // The URL is seeded only while empty, so recreating the view does not overwrite a URL set
        // by an earlier data update.
        if(TextUtils.isEmpty(mLinkUrl)) {
            mLinkUrl = getString(R.string.kLINKURL_INITIAL_VALUE);
        }

        return view;
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData data) {
        // The defaults are looked up again on each update, so they follow the current resource
        // configuration, such as the locale.
        String defaultTitle = getString(R.string.kTITLE_INITIAL_VALUE);
        String defaultSubtitle = getString(R.string.kSUBTITLE_INITIAL_VALUE);
        String defaultBody = getString(R.string.kBODY_INITIAL_VALUE);
        String defaultEmail = getString(R.string.cue_support_email);
        String defaultFomo = getString(R.string.kFOMO_INITIAL_VALUE);
        String defaultFomoButton = getString(R.string.kFOMOBUTTON_INITIAL_VALUE);
        // The resource's text keeps its links.
        CharSequence defaultDisclaimer = getText(R.string.kDISCLAIMER_INITIAL_VALUE);
        String defaultFooterTitleLeft = getString(R.string.kFOOTERTITLELEFT_INITIAL_VALUE);
        String defaultFooterTitleCenter = getString(R.string.kFOOTERTITLECENTER_INITIAL_VALUE);
        String defaultFooterTitleRight = getString(R.string.kFOOTERTITLERIGHT_INITIAL_VALUE);
        String defaultFooterBodyLeft = getString(R.string.kFOOTERBODYLEFT_INITIAL_VALUE);
        String defaultFooterBodyCenter = getString(R.string.kFOOTERBODYCENTER_INITIAL_VALUE);
        String defaultFooterBodyRight = getString(R.string.kFOOTERBODYRIGHT_INITIAL_VALUE);
        String defaultLinkUrl = getString(R.string.kLINKURL_INITIAL_VALUE);

        // Each field is picked separately. If one data field is missing, only that label falls
        // back, and the others still show the data.
        mTitleLabel.setText(StringUtils.valueOrDefault(data.getTitle(), defaultTitle));
        mSubtitleLabel.setText(StringUtils.valueOrDefault(data.getSubtitle(), defaultSubtitle));
        mBodyText.setText(StringUtils.valueOrDefault(data.getBody(), defaultBody));
        mEmailLabel.setText(StringUtils.valueOrDefault(data.getEmail(), defaultEmail));
        mFomoLabel.setText(StringUtils.valueOrDefault(data.getFomo(), defaultFomo));
        mFomoButton.setText(StringUtils.valueOrDefault(data.getFomoButton(), defaultFomoButton));
        mDisclaimerLabel.setText(StringUtils.valueOrDefault(data.getDisclaimer(), defaultDisclaimer));

        mFooterTitleLeft.setText(StringUtils.valueOrDefault(data.getFooterLeftTitle(), defaultFooterTitleLeft));
        mFooterTitleCenter.setText(StringUtils.valueOrDefault(data.getFooterCenterTitle(), defaultFooterTitleCenter));
        mFooterTitleRight.setText(StringUtils.valueOrDefault(data.getFooterRightTitle(), defaultFooterTitleRight));
        mFooterBodyLeft.setText(StringUtils.valueOrDefault(data.getFooterLeftBody(), defaultFooterBodyLeft));
        mFooterBodyCenter.setText(StringUtils.valueOrDefault(data.getFooterCenterBody(), defaultFooterBodyCenter));
        mFooterBodyRight.setText(StringUtils.valueOrDefault(data.getFooterRightBody(), defaultFooterBodyRight));

        // Updates only the stored field, because the click listener reads mLinkUrl when it fires.
        mLinkUrl = StringUtils.valueOrDefault(data.getLinkUrl(), defaultLinkUrl);

    }
}
