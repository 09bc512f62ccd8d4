/*
 * Shows the onboarding invitation page, with a description whose links can be tapped and are shown
 * without underlines. Its submit button forwards the click to the host's InvitationListener, which
 * is looked up in onAttach and cleared in onDetach.
 */
package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selrodor.live.R;
import com.selrodor.live.utils.LinkUtils;
import com.selrodor.live.utils.SupportFragmentUtils;

@Keep
public class CUEInvitationFragment extends Fragment {

    /**
     * Set only between onAttach and onDetach, and used without a null check in the submit click.
     */
    private InvitationListener mListener;

    @Keep
    public static CUEInvitationFragment newInstance() {
        return new CUEInvitationFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = SupportFragmentUtils.getListener(this, InvitationListener.class);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_onboarding_invitation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView description = view.findViewById(R.id.cue_onboarding_invitation_description);
        // The movement method makes links in the description respond to taps. Underlines are then
        // removed from those links.
        description.setMovementMethod(LinkMovementMethod.getInstance());
        LinkUtils.stripLinkUnderlines(description);

        View nextButton = view.findViewById(R.id.cue_onboarding_invitation_submit);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the next navigation step to the host, and this fragment keeps no state of
                // its own.
                mListener.onInvitationSubmitClick();
            }
        });
    }


    /**
     * The host must implement this so SupportFragmentUtils can supply it on attach.
     */
    interface InvitationListener {
        void onInvitationSubmitClick();
    }
}
