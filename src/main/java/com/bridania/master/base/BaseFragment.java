package com.bridania.master.base;

import androidx.fragment.app.Fragment;

/**
 * Base fragment of the host library's screens.
 */
public class BaseFragment extends Fragment {
}
