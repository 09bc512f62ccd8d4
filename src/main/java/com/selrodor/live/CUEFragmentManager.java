/*
 * Decides for each incoming tone whether the screen under the given tag should change. It hands
 * the tone to the shown fragment when that fragment can take it, and returns a new fragment
 * otherwise. It only looks up the current fragment; the caller performs any replacement.
 * triggerDemoTone builds a screen for a demo tone from its type, whatever is currently shown.
 */
package com.selrodor.live;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selrodor.live.fragments.BaseLightShowFragment;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaGameFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.fragments.CUEUpnFragment;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUETriggerable;

@Keep
public class CUEFragmentManager {
    private static final String TAG = "CUEFragmentManager";
    private static final boolean DEBUG = false;

    @NonNull
    private final FragmentManager mFragmentManager;

    @NonNull
    private final String mFragmentTag;

    public CUEFragmentManager(@NonNull FragmentManager fragmentManager, @NonNull String fragmentTag) {
        mFragmentManager = fragmentManager;
        mFragmentTag = fragmentTag;
    }

    public Fragment triggerDemoTone(@NonNull CUETone cueTone) {
        // Non-demo tones return null. A light show receives the tone before it is returned,
        // selfie-cam and trivia screens get it as an argument, and other types return null.
        if (cueTone.getId() != CUETone.DEMO_ID) return null;

        switch (cueTone.getType()) {
            case CUETriggerable.TYPE_LIGHTSHOW: {
                BaseLightShowFragment lightShowFragment = BaseLightShowFragment.newInstance();
                lightShowFragment.triggerTone(cueTone);
                return lightShowFragment;
            }
            case CUETriggerable.TYPE_SELFIECAM: {
                return CUESelfieCamFragment.newInstance(cueTone);
            }
            case CUETriggerable.TYPE_TRIVIA: {
                return CUETriviaInstructionsFragment.newInstance(cueTone);
            }
            default: return null;
        }
    }

    /**
     * @return Null if no UI update is needed
     */
    public Fragment triggerTone(@NonNull CUETone cueTone) {
        // Null when nothing is shown yet.
        Fragment topFragment = mFragmentManager.findFragmentByTag(mFragmentTag);

        // While the selfie camera is shown, every tone is ignored, demo tones included.
        if (topFragment instanceof CUESelfieCamFragment) return null;

        if (cueTone.getId() == CUETone.IGNORE_ID) {
            return null;
        } else if (cueTone.getId() == CUETone.DEMO_ID) {
            if (topFragment instanceof CUEDemoListFragment) {
                CUEDemoListFragment demoFrag = (CUEDemoListFragment) topFragment;
                demoFrag.triggerTone(cueTone);
            }
            return null;
        }

        switch (cueTone.getType()) {
            case CUETriggerable.TYPE_UNKNOWN: {
                break;
            }
            case CUETriggerable.TYPE_LIGHTSHOW: {
                // An existing light show takes the tone in place and null is returned. Otherwise a
                // new one is primed with it; for example, a light-show tone while help is shown
                // returns a new CUELightShowFragment.
                if (topFragment instanceof CUELightShowFragment) {
                    ((CUELightShowFragment) topFragment).triggerTone(cueTone);
                } else {
                    CUELightShowFragment newFragment = CUELightShowFragment.newInstance();
                    newFragment.triggerTone(cueTone);
                    return newFragment;
                }
                break;
            }
            case CUETriggerable.TYPE_SELFIECAM: {
                return CUESelfieCamFragment.newInstance(cueTone);
            }
            case CUETriggerable.TYPE_TRIVIA: {
                // A trivia tone while the game is running leaves the game in place; otherwise the
                // instructions screen is returned.
                if (!(topFragment instanceof CUETriviaGameFragment)) {
                    return CUETriviaInstructionsFragment.newInstance(cueTone);
                }
                break;
            }
            case CUETriggerable.TYPE_UPN: {
                // UPN always returns a new screen, even when a UPN screen is already shown.
                return CUEUpnFragment.newInstance(cueTone);
            }
            default: {
                break;
            }
        }

        return null;
    }
}
